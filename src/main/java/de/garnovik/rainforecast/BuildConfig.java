package de.garnovik.rainforecast;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
