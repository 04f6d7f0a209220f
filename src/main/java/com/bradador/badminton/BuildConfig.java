package com.bradador.badminton;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
