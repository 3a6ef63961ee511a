package unnamed;

import android.net.Uri;

/**
 * Ignores every callback. Subclasses override only the events they need.
 */
public class NoOpTopicListener implements TopicActionListener {
    @Override
    public void onUriClick(Uri uri) {
    }

    @Override
    public void onTopicClick(long channelId) {
    }

    @Override
    public void onTopicCheck(long channelId, boolean checked) {
    }

    @Override
    public void onUriLongClick(Uri uri) {
    }

    @Override
    public void onTopicLongClick(long channelId) {
    }

    @Override
    public void onTopicCheckLongClick(long channelId, boolean checked) {
    }
}
