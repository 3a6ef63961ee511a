/*
 * Builds the fixed list of news topics, each with a localized title, an icon and an RSS feed URL
 * for the device language. Six topics put a category code in the feed query. The other six search
 * for their own localized title.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.mirero.news.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TopicsProvider {
    private final Context context;

    public TopicsProvider(Context context) {
        super();
        // Keeps the application context rather than the context the caller passed.
        this.context = Preconditions.requireNonNull(context).getApplicationContext();
    }

    private String getString(int resId) {
        return context.getResources().getString(resId);
    }

    private String topicUrl(String locale, String topicId) {
        // Requests RSS output with 20 items for the given language and category code.
        return "http://news.google.com/news?hl=" + locale
                + "&output=rss&cf=all&num=20&topic=" + topicId;
    }

    private String getLanguage() {
        // Read on each getTopics call, so a language change shows up in the next list; for
        // example, English gives en.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Uri.encode escapes the query, so a space in a localized title becomes %20.
     */
    private String searchUrl(String locale, String query) {
        return "http://news.google.com/news?hl=" + locale
                + "&output=rss&cf="
                + "all&num=20&q="
                + Uri.encode(query);
    }

    public List<NewsTopic> getTopics() {
        String locale = getLanguage();

        // Search topics query with their title in the current language. Arrays.asList returns a
        // fixed-size list, so adding or removing throws UnsupportedOperationException.
        return Arrays.asList(
                new NewsTopic(R.string.topic_news, R.drawable.news, topicUrl(locale, "w")),
                new NewsTopic(R.string.entertainment_news, R.drawable.entertaiment, topicUrl(locale, "e")),
                new NewsTopic(R.string.business_news, R.drawable.business, topicUrl(locale, "b")),
                new NewsTopic(R.string.sport_news, R.drawable.sport, topicUrl(locale, "s")),
                new NewsTopic(R.string.style_news, R.drawable.lifestyle, searchUrl(locale, getString(R.string.style_news))),
                new NewsTopic(R.string.technology_news, R.drawable.science, topicUrl(locale, "t")),
                new NewsTopic(R.string.health_news, R.drawable.health, topicUrl(locale, "m")),
                new NewsTopic(R.string.vehicle_news, R.drawable.car, searchUrl(locale, getString(R.string.vehicle_news))),
                new NewsTopic(R.string.jokes_news, R.drawable.fun, searchUrl(locale, getString(R.string.jokes_news))),
                new NewsTopic(R.string.journey_news, R.drawable.traveling, searchUrl(locale, getString(R.string.journey_news))),
                new NewsTopic(R.string.culture_news, R.drawable.culture, searchUrl(locale, getString(R.string.culture_news))),
                new NewsTopic(R.string.computers_news, R.drawable.computers, searchUrl(locale, getString(R.string.computers_news)))
        );
    }
}
