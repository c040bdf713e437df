/*
 * Lists the three build types as bare constants, with ordinals 0 to 2.
 */
package com.pelvivio.launcher;

/** The build types: each has its own sites, player package, APK file and settings (see MainActivity.onCreate). */
public enum EBuiltType {
    VRBS,
    VRBG,
    VRBT
}
