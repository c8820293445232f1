/*
 * Compile-time constants that describe this library build: package name, version number and name,
 * debug switch, channel label and an extra string.
 */
package com.torsavo.pass;

public final class PassConfig {
    public final static String packageName = "com.torsavo.pass";
    public final static int versionCode = 6;
    public final static String versionName = "1.0.6";
    public final static boolean debug = false;
    public final static String channel = "release";
    public final static String extra = "";
}
