package unnamed;

import android.net.Uri;

/**
 * Callbacks from topic list items, keyed by topic id or by URI.
 */
public interface TopicActionListener {
    void onMarkAllRead(Uri uri);

    void onTopicClick(long topicId);

    void onTopicReadChanged(long topicId, boolean read);

    void onRemoveRead(Uri uri);

    void onTopicRemove(long topicId);

    void onTopicFavoriteChanged(long topicId, boolean favorite);
}
