package com.quavobex.libs.gson.internal.bind;

import com.quavobex.libs.gson.TypeAdapter;

/** Type adapter that delegates to another type adapter for serialization. */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

    /** Returns the type adapter to which serialization is delegated. */
    public abstract TypeAdapter<T> getSerializationDelegate();
}
