package com.bradatix.showup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
