package unnamed;

/**
 * Prioritization Interface
 */
public interface Ordered {
    int getOrder();
}
