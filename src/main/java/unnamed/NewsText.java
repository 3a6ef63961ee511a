package unnamed;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Text of the news preview in the list.
 */
public final class NewsText {

    private NewsText() {
    }

    /**
     * Keeps only the text of the description: markup, images and scripts are dropped. A blank
     * description gives null.
     */
    public static String cleanDescription(String description) {
        if (StringUtils.isBlank(description)) {
            return null;
        }
        return Jsoup.clean(description, Safelist.none()).trim();
    }
}
