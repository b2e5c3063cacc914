package com.lorverix.lifeclock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
