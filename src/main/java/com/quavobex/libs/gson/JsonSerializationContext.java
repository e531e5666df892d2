package com.quavobex.libs.gson;

import java.lang.reflect.Type;

/** Context for serialization that is passed to a custom serializer during invocation of its {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method. */
public interface JsonSerializationContext {

    /**
     * Invokes default serialization on the specified object.
     *
     * @param src the object that needs to be converted to Json.
     * @return the converted {@link JsonElement}.
     */
    public JsonElement serialize(Object src);

    /**
     * Invokes default serialization on the specified object passing the specific type information.
     *
     * @param src the object that needs to be converted to JsonElement
     * @param typeOfSrc the actual genericized type of src object.
     * @return the converted {@link JsonElement}.
     */
    public JsonElement serialize(Object src, Type typeOfSrc);
}
