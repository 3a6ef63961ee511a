/*
 * Holds the list view mode for the whole process as a lazy singleton, read from the
 * "news_view_mode" preference with a default of 1 (LINE). ViewMode has four fixed instances, each
 * with an id, an icon and a label. cycleViewMode moves to the next mode and saves it.
 */
package unnamed;

import com.mirero.news.R;

public class ViewModePreference {
  public static final class ViewMode {
    public static final ViewMode DEFAULT = new ViewMode(
            0,
            R.drawable.ic_view_list_white_24dp,
            R.string.default_view
    );
    public static final ViewMode LINE = new ViewMode(
            1,
            R.drawable.ic_view_headline_white_24dp,
            R.string.line
    );
    public static final ViewMode CARD = new ViewMode(
            2,
            R.drawable.ic_dashboard_white_24dp,
            R.string.card
    );
    public static final ViewMode GRID = new ViewMode(
            3,
            R.drawable.ic_view_module_white_24dp,
            R.string.grid
    );

    private int id;
    private int iconRes;
    private int labelRes;

    private ViewMode(int id, int icon, int label) {
      this.id = id;
      this.iconRes = icon;
      this.labelRes = label;
    }

    /**
     * Any unknown id falls back to DEFAULT, which lets cycling wrap around: GRID (3) plus 1 gives
     * 4, which maps to DEFAULT (0).
     */
    public static ViewMode fromId(int id) {
      return (id == DEFAULT.getId()) ? DEFAULT :
              (id == LINE.getId()) ? LINE :
                      (id == CARD.getId()) ? CARD :
                              (id == GRID.getId()) ? GRID :
                                      DEFAULT;
    }

    public int getId() {
      return id;
    }

    public int getIconRes() {
      return iconRes;
    }

    public int getLabelRes() {
      return labelRes;
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hashCode depend only on the id, so both stay consistent.
      return o == this ||
              (
                      o != null &&
                              o.getClass() == getClass() &&
                              ((ViewMode) o).getId() == getId()
              );
    }

    @Override
    public int hashCode() {
      return getId() * 31;
    }
  }

  /**
   * volatile makes the double-checked locking in getInstance publish a fully built instance.
   */
  private static volatile ViewModePreference instance;

  private ViewMode viewMode;

  private ViewModePreference() {
    viewMode = ViewMode.fromId(Preferences.getInt("news_view_mode", 1));
  }

  public static ViewModePreference getInstance() {
    if (instance == null) {
      synchronized (ViewModePreference.class) {
        if (instance == null) {
          instance = new ViewModePreference();
        }
      }
    }

    return instance;
  }

  public ViewMode getViewMode() {
    return viewMode;
  }

  /**
   * For example, from CARD (2) it moves to GRID (3) and saves 3.
   */
  public synchronized ViewMode cycleViewMode() {
    viewMode = ViewMode.fromId(viewMode.getId() + 1);
    Preferences.putInt("news_view_mode", viewMode.getId());
    return viewMode;
  }
}
