package com.welnotro.navigator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
