package unnamed;

/**
 * Articles are addressed by id; listeners are added and removed by reference.
 */
public interface ArticleController {
    void refresh();

    void removeItem(long id);

    void markRead(long id);

    void select(long id);

    void markUnread(long id);

    boolean isEnabled();

    interface Listener {
        void onChanged(boolean selected);
    }

    boolean addListener(Listener listener);

    boolean removeListener(Listener listener);

    NewsDownloader getStore();

}
