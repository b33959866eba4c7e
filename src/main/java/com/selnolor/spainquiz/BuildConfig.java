package com.selnolor.spainquiz;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
