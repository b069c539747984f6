package com.norsalia.metal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
