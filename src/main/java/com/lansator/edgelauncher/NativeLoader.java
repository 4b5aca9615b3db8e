/*
 * Loads the native libraries at most once per process under a class lock: a failure to load
 * c++_shared is ignored, while mem_clean must load.
 */
package com.lansator.edgelauncher;

public class NativeLoader {

    private static boolean librariesLoaded = false;
    public static synchronized void loadLibraries() {
        if (librariesLoaded)
            return;
        else
            try {
                System.loadLibrary("c++_shared");
            } catch (UnsatisfiedLinkError e) {
            }
            System.loadLibrary("mem_clean");
            // Set only after mem_clean loads, so if it throws, the next call tries again.
            librariesLoaded = true;
    }
}
