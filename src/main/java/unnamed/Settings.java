package unnamed;

/**
 * Mutable settings holder. Each setter returns this, so values can be set in one chained
 * expression.
 */
public final class Settings {

    protected String code;
    protected String label;
    protected String owner;
    protected String source;
    protected String group;

    public Settings setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Settings setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public Settings setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public String getSource() {
        return source;
    }

    public Settings setSource(String source) {
        this.source = source;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public Settings setGroup(String group) {
        this.group = group;
        return this;
    }

}
