/*
 * Holds link, title, description, image and author strings. Each setter stores its value and
 * returns the same instance, so calls can be chained.
 */
package unnamed;

/**
 * The fields are protected but the class is final, so only this class and classes in its package
 * can reach them.
 */
public final class Settings {

    protected String link;
    protected String title;
    protected String description;
    protected String image;
    protected String author;

    /**
     * No value is checked, so null is stored as given. Example: new
     * Settings().setLink(a).setTitle(b) sets both fields on one object.
     */
    public Settings setLink(String link) {
        this.link = link;
        return this;
    }

    public String getLink() {
        return link;
    }

    public Settings setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Settings setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getImage() {
        return image;
    }

    public Settings setImage(String image) {
        this.image = image;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public Settings setAuthor(String author) {
        this.author = author;
        return this;
    }

}
