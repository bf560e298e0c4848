package com.garvirio.beta;

/**
 * The app's build constants (the crash-report configuration names this class).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garvirio.beta";
}
