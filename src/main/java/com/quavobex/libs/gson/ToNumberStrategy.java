package com.quavobex.libs.gson;

import com.quavobex.libs.gson.stream.JsonReader;

import java.io.IOException;

/** Defines a strategy for deserializing a {@link com.quavobex.libs.gson.stream.JsonToken#NUMBER} to {@link Object}. */
public interface ToNumberStrategy {

    /** Reads a number from the given JSON reader, and returns it as a number. */
    public Number readNumber(JsonReader in) throws IOException;
}
