package kr.eltaria.coder;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
