package com.quavobex.libs.gson.internal;

import com.quavobex.libs.gson.stream.JsonReader;

import java.io.IOException;

/** Internal access interface for {@code JsonReader}. */
public abstract class JsonReaderInternalAccess {

    /**
     * Public and non-final, so it is null until some code assigns it.
     */
    public static JsonReaderInternalAccess INSTANCE;

    /** Changes the type of the current property name token to a value token. */
    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
