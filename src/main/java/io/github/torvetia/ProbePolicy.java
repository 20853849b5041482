/*
 * Fixed constants: target package name, log tag and a tested version string.
 */
package io.github.torvetia;

public final class ProbePolicy {
    public static final String PACKAGE = "com.android.chrome";
    public static final String LOG_TAG = "Torvetia";
    public static final String TESTED_VERSION = "158.0.8127.107";

    private ProbePolicy() {
    }
}
