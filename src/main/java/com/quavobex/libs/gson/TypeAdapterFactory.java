package com.quavobex.libs.gson;

import com.quavobex.libs.gson.reflect.TypeToken;

/** Creates type adapters for set of related types. Type adapter factories are useful when an adapter must be created for a type and all of its subtypes. */
public interface TypeAdapterFactory {

    /* Returns a type adapter for {@code type}, or null if this factory doesn't support {@code type}. */
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
