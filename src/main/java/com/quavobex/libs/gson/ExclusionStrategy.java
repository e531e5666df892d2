package com.quavobex.libs.gson;

/** Strategy that decides whether fields or classes should be omitted. */
public interface ExclusionStrategy {

    /**
     * @param f the field object that is under consideration.
     * @return true if the field is to be ignored; false otherwise
     */
    public boolean shouldSkipField(FieldAttributes f);

    /**
     * @param clazz the class object that is under consideration.
     * @return true if ALL fields of the specified class are to be ignored; false otherwise
     */
    public boolean shouldSkipClass(Class<?> clazz);
}
