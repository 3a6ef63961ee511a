package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of an {@link ItemDialog}: its rows, their height and the distance from the top of
 * the screen.
 */
public class ItemDialogBuilder {
    private int topOffset;
    private List<ListEntry> items = new ArrayList<>();
    private boolean cancelable = true;
    private int rowHeight = 48;

    /**
     * Pixels between the top of the screen and the dialog.
     */
    public ItemDialogBuilder setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        return this;
    }

    public ItemDialogBuilder setItems(List<ListEntry> items) {
        this.items = items;
        return this;
    }

    public ItemDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * The height of a row, in dp.
     */
    public ItemDialogBuilder setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        return this;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public List<ListEntry> getItems() {
        return items;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public int getRowHeight() {
        return rowHeight;
    }
}
