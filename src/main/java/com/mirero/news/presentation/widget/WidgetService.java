/*
 * Supplies the rows of a widget's list. Each list gets a WidgetFactory bound to the widget id
 * carried in the service intent. The factory queries news for that widget's feeds, newest first,
 * into a cursor and turns each row into a RemoteViews with title, font size, theme colour,
 * optional image and a fill-in click intent. onCreate loads the cursor and registers a throttled
 * observer (3000 ms) on the news URI that tells the widget manager the list data changed. The host
 * then calls onDataSetChanged to reopen the cursor, and onDestroy closes it and unregisters.
 */
package com.mirero.news.presentation.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.news.presentation.activity.impl.NewsViewActivity;

import unnamed.ImageRequest;
import unnamed.NewsUris;
import unnamed.Preferences;
import unnamed.StringUtils;
import unnamed.ThrottledContentObserver;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is created per request and given the application context, since it
        // outlives any single call.
        return new WidgetService.WidgetFactory(getApplicationContext(), intent);
    }


    public class WidgetFactory implements RemoteViewsFactory {

        private final Context context;
        private final int widgetId;
        private final NewsApplication.AppComponents appComponents;
        private Cursor cursor;
        private ThrottledContentObserver observer;

        public WidgetFactory(Context context, Intent intent) {
            this.context = context;
            appComponents = NewsApplication.getInstance(context);
            // If the intent carries no widget id, 0 is used, and the preference keys become
            // "0.feedsIds" and so on.
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        /**
         * This replaces the cursor field, so callers must close any previous cursor first, as
         * onDataSetChanged does.
         */
        private void loadNews() {
            String ids = Preferences.getString(widgetId + ".feedsIds", null);
            if (StringUtils.isBlank(ids)) {
                ids = null;
            } else {
                // The stored comma list goes straight into the selection, so "3,7" becomes
                // "feed_id IN (3,7)". A blank list leaves the selection null and returns all news.
                ids = "feed_id IN (" + ids + ")";
            }
            cursor = context.getContentResolver().query(
                    NewsUris.getNewsUri(),
                    new String[] { "_id", "news_title", "news_image" },
                    ids, null,
                    "news_date DESC");
        }

        @Override
        public int getCount() {
            // This relies on onCreate having loaded the cursor before the host asks for the count.
            return cursor.getCount();
        }

        @Override
        public long getItemId(int position) {
            // hasStableIds returns true, so the row's _id is used. Only when the position can't be
            // reached does it fall back to the position number.
            return cursor.moveToPosition(position) ? cursor.getLong(cursor.getColumnIndex("_id")) : position;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.item_widget_feed_list);

            // If the position is out of range, the bare inflated layout is returned with nothing
            // set on it.
            if (cursor.moveToPosition(position)) {
                boolean isDark = Preferences.getBoolean(widgetId + ".theme", false);

                remoteView.setTextViewText(android.R.id.text1, cursor.getString(cursor.getColumnIndex("news_title")));
                remoteView.setFloat(android.R.id.text1, "setTextSize", Preferences.getInt(widgetId + ".fontSize", 14));
                remoteView.setTextColor(android.R.id.text1, isDark ? Color.WHITE : Color.BLACK);

                Uri uri = NewsUris.getNewsUriById(cursor.getString(cursor.getColumnIndex("_id")));
                Intent intent = NewsViewActivity.createIntent(context, uri, null);
                // The fill-in intent supplies the data uri and action that the template
                // PendingIntent from NewsWidget lacks.
                intent.setAction("com.mirero.recreate");
                // Setting it on the root content view makes the whole row tappable.
                remoteView.setOnClickFillInIntent(android.R.id.content, intent);

                boolean showImages = Preferences.getBoolean(widgetId + ".images", true);
                if (showImages) {
                    remoteView.setViewVisibility(android.R.id.icon, View.VISIBLE);
                    ImageRequest request = new ImageRequest()
                            .setUri(cursor.getString(cursor.getColumnIndex("news_image")))
                            .setRemoteViewTarget(new ImageRequest.RemoteViewTarget(remoteView, android.R.id.icon))
                            .setResourceId(isDark ? R.drawable.ic_rss_feed_white_24dp : R.drawable.ic_rss_feed_black_24dp)
                            .setLoadSync(true);
                    appComponents.getCache().register(request);
                } else {
                    remoteView.setViewVisibility(android.R.id.icon, View.GONE);
                }
            }

            return remoteView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            loadNews();
            // Changes to any news URI, including descendants, are batched by the throttled
            // observer before the list is told to refresh.
            observer = new ThrottledContentObserver(3000L) {
                @Override
                public void onThrottledChange(boolean selfChange) {
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.feeds_list);
                }
            };
            context.getContentResolver().registerContentObserver(NewsUris.getNewsUri(), true, observer);
        }

        @Override
        public void onDataSetChanged() {
            // The old cursor is closed before loadNews overwrites the field; otherwise it would
            // leak on every refresh.
            cursor.close();
            loadNews();
        }

        @Override
        public void onDestroy() {
            cursor.close();
            // The observer is unregistered here to match its registration in onCreate.
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }
}
