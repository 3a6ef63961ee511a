/*
 * Contract for a sync controller: refresh, sync a feed or group, load a news item, set the
 * interval, and tell listeners about syncing changes.
 */
package unnamed;

public interface ArticleController {
    void refresh();

    void syncFeed(long feedId);

    void syncGroup(long groupId);

    void loadNews(long newsId);

    void setSyncInterval(long seconds);

    boolean isRunning();

    interface Listener {
        void onChanged(boolean syncing);
    }

    boolean addListener(Listener listener);

    boolean removeListener(Listener listener);

    NewsDownloader getStore();

}
