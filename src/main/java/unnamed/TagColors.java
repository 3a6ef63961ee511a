package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Picks a colour for a key from a fixed palette, so one tag always gets the same colour.
 */
public final class TagColors {

    public static final TagColors DEFAULT = new TagColors(Arrays.asList(
            0xfff16364, 0xfff58559, 0xfff9a43e, 0xffe4c62e, 0xff67bf74,
            0xff59a2be, 0xff2093cd, 0xffad62a7, 0xff805781));

    private final List<Integer> colors;

    private TagColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors.get(Math.abs(key.hashCode()) % colors.size());
    }
}
