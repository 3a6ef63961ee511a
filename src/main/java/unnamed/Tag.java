/*
 * Interface for a named entity that also has an id and an order.
 */
package unnamed;

public interface Tag extends Identifiable, Ordered {

    String getName();
}
