package com.quavobex.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface for Json serialization. Classes implementing this interface are called a custom
 * serializer.
 */
public interface JsonSerializer<T> {

    /**
     * Called during serialization when a value of the specified type is encountered.
     *
     * @param src the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @param context the serialization context
     * @return a JsonElement corresponding to the specified object.
     */
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
