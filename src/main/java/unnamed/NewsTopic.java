/*
 * A news category shown to the user: a title resource, an icon resource and the feed URL it reads
 * from.
 */
package unnamed;

public class NewsTopic implements Identifiable {

    private final int titleRes;
    private final int iconRes;
    private final String url;

    public NewsTopic(int titleRes, int iconRes, String url) {
        super();
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.url = url;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Equality rests only on the URL, with two null URLs counting as equal. Titles and icons are
     * ignored, so topics with different titles but the same URL are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null) {
                result = false;
            } else {
                if (getClass() == o.getClass()) {
                    if (url == null) {
                        if (((NewsTopic) o).url != null) {
                            result = false;
                        }
                    } else {
                        result = url.equals(((NewsTopic) o).url);
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public long getId() {
        // The id is the title resource, not the URL used by equals and hashCode.
        return getTitleRes();
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }
}
