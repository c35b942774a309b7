package unnamed;

/**
 * The client credentials a download needs; EsimManager sets them from the app's manifest
 * meta-data, and downloadProfile answers 14000 while either is empty.
 */
public final class DownloadConfig {
    public static volatile String clientId;
    public static volatile String appKey;
}
