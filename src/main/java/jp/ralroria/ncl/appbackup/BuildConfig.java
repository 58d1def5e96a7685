package jp.ralroria.ncl.appbackup;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
