package com.miteno.api

/** SDK version constants. */
public object MiteNoSdk {

    /** Version string of this build. */
    public const val VERSION: String = "1.2.2"
}
