/*
 * Implements every TopicActionListener callback as an empty body, for callers that must supply a
 * listener but ignore topic actions.
 */
package unnamed;

import android.net.Uri;

public class NoOpTopicListener implements TopicActionListener {
    @Override
    public void onMarkAllRead(Uri uri) {
    }

    @Override
    public void onTopicClick(long topicId) {
    }

    @Override
    public void onTopicReadChanged(long topicId, boolean read) {
    }

    @Override
    public void onRemoveRead(Uri uri) {
    }

    @Override
    public void onTopicRemove(long topicId) {
    }

    @Override
    public void onTopicFavoriteChanged(long topicId, boolean favorite) {
    }
}
