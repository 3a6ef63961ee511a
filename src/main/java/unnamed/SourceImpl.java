package unnamed;

/**
 * Of the Source values, only name has a setter in this class.
 */
public class SourceImpl extends Entity implements Source {

    private String name;
    private int order;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setName(String name) {
        this.name = name;
    }

}
