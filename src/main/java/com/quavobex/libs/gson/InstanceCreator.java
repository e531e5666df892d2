package com.quavobex.libs.gson;

import java.lang.reflect.Type;

/**
 * Creates instances of a specified type. Useful for types that cannot be constructed
 * automatically, such as interfaces or classes without a no-args constructor.
 */
public interface InstanceCreator<T> {

    /**
     * @param type the type of the object to create
     * @return a new instance of the requested type
     */
    public T createInstance(Type type);
}
