package unnamed;

/**
 * Of the Tag values, only name has a setter in this class.
 */
public class TagImpl extends Entity implements Tag {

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
