package com.quavobex.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json.
 */
public interface JsonDeserializer<T> {

    /**
     * Called during deserialization when a value of the specified type is encountered.
     *
     * @param json The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @param context The deserialization context
     * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
     * @throws JsonParseException if json is not in the expected format of {@code typeOfT}
     */
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
