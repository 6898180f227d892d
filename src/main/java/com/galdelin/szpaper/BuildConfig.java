package com.galdelin.szpaper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
