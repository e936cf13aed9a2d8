package amanda.fakecall.vladimirputtin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
