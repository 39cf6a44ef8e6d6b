package com.vmware.vdi.orchestratorj.utils;

/**
 * Loads the bridge's native library, once per process, whichever thread asks first.
 */
public class JavaNativeLoader {
    private static boolean loaded = false;

    public static synchronized void loadLibrary() {
        if (!loaded) {
            System.loadLibrary("mfwj");
            loaded = true;
        }
    }
}
