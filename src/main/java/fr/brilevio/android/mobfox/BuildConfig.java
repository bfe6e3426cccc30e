package fr.brilevio.android.mobfox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
