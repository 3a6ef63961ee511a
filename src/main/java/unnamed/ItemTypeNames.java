package unnamed;

/**
 * Maps item types to the type names used by the Google Play billing service.
 */
public final class ItemTypeNames {
    /**
     * Returns "subs", "inapp", or null for any other status, including null.
     */
    public static String toItemType(Purchase.StatusCode s) {
        return Purchase.StatusCode.SECOND.equals(s) ? "subs" : (Purchase.StatusCode.FIRST.equals(s) ? "inapp" : null);
    }
}
