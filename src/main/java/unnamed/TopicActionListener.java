package unnamed;

import android.net.Uri;

/**
 * Callbacks from topic list items, keyed by channel id or by URI.
 */
public interface TopicActionListener {
    void onUriClick(Uri uri);

    void onTopicClick(long channelId);

    void onTopicCheck(long channelId, boolean checked);

    void onUriLongClick(Uri uri);

    void onTopicLongClick(long channelId);

    void onTopicCheckLongClick(long channelId, boolean checked);
}
