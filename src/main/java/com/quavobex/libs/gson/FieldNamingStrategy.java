package com.quavobex.libs.gson;

import java.lang.reflect.Field;

/** Strategy that translates field names into their serialized counterparts. */
public interface FieldNamingStrategy {

    /**
     * Translates the name of the field into the desired serialized name.
     *
     * @param f the field being translated
     * @return the desired translation of the field name
     */
    public String translateName(Field f);
}
