package com.quavobex.libs.gson.internal;

/** A simple construction interface for creating objects of a given type. */
public interface ObjectConstructor<T> {

    /**
     * Constructs a new instance.
     */
    public T construct();
}
