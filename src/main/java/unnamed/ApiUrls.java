package unnamed;

/**
 * Addresses of the eSIM service, set by EsimController.
 */
public final class ApiUrls {
    public static volatile String checkAcUrl;
}
