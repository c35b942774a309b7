package unnamed;

/**
 * Tells results from error codes: the lookups of this SDK give a negative value when they find
 * nothing.
 */
public final class ErrorCodes {
    public static boolean isValidResult(int result) {
        return result >= 0;
    }
}
