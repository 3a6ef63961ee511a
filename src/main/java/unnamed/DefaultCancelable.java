package unnamed;

/**
 * Default blockable event
 */
public final class DefaultCancelable extends BaseCancelable {
}
