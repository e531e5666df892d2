package com.quavobex.libs.gson.internal;

/** Build-time configuration parameters that Gson was built with */
public final class GsonBuildConfig {

    /** The version of Gson, in {@code major.minor.patch} format */
    public static final String VERSION = "2.10.1";

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private GsonBuildConfig() {}
}
