package unnamed;

/**
 * A row with an icon and a title on a background colour, with a divider line below it.
 */
public class ListItem extends ListEntry {
    private String title;
    private int icon;
    private int color;
    private int dividerColor;

    public ListItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A drawable resource; 0 shows no icon.
     */
    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * The row's background colour, as a colour value.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The divider's colour as a colour resource; 0 draws no divider.
     */
    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }
}
