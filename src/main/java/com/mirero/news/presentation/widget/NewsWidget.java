/*
 * Builds and pushes the home-screen widget's RemoteViews for each widget id, reading that widget's
 * settings from Preferences under keys prefixed by the id (for example "7.theme"). updateWidget
 * tints the background and wires the list to WidgetService as its remote adapter. It also sets a
 * click template that opens NewsViewActivity and fills in the header title and image. onUpdate
 * calls updateWidget for each id, and onDeleted removes the same per-widget keys. The list rows
 * themselves come from WidgetService, whose fill-in intents complete the template set here.
 */
package com.mirero.news.presentation.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.news.presentation.activity.impl.NewsViewActivity;

import unnamed.ImageRequest;
import unnamed.Logger;
import unnamed.NewsUris;
import unnamed.Preferences;
import unnamed.StringUtils;

public class NewsWidget extends AppWidgetProvider {

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        boolean isDarkTheme = Preferences.getBoolean(widgetId + ".theme", false);

        // The stored ".aplha" value (default 255) is placed in the top byte as the alpha channel;
        // for example, the dark theme with 255 gives 0xFF303030, an opaque dark grey.
        int bgColor = isDarkTheme ? 0x303030 : 0xF6F6F6;
        bgColor |= (int) ((float) Preferences.getInt(widgetId + ".aplha", 255) / 255 * 255) << 24;
        views.setInt(R.id.background, "setBackgroundColor", bgColor);

        // This is only a template: each row's fill-in intent from WidgetService.getViewAt is
        // merged into it when that row is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, NewsViewActivity.class), 0);
        views.setPendingIntentTemplate(R.id.feeds_list, pendingIntent);

        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent equality ignores extras, so writing the intent into its own data URI keeps each
        // widget's service intent distinct; without it, widgets could share one list factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(widgetId, R.id.feeds_list, serviceIntent);
        views.setEmptyView(R.id.feeds_list, android.R.id.empty);
        views.setTextColor(android.R.id.empty, isDarkTheme ? Color.WHITE : Color.BLACK);

        NewsApplication.AppComponents appComponents = NewsApplication.getInstance(context);
        Cursor feedCursor = null;
        String feedImg = null;
        String feedName = Preferences.getString(widgetId + ".name", null);
        String feedIds = Preferences.getString(widgetId + ".feedsIds", null);
        // A blank id list means the widget shows all news. A list without a comma, such as "12",
        // is a single feed, while "3,7" is several.
        boolean isMyNews = StringUtils.isBlank(feedIds);
        boolean isSingleFeed = !isMyNews && !feedIds.contains(",");
        try {
            // Only a single feed that has no stored name is looked up, so a stored name wins and
            // feedImg then stays null.
            if (isSingleFeed && StringUtils.isBlank(feedName)) {
                feedCursor = context.getContentResolver().query(NewsUris.getFeedsUri(),
                        new String[] { "channel_title", "channel_image" }, "_id = ?", new String[]{feedIds}, null);

                if (feedCursor != null) {
                    if (feedCursor.moveToFirst()) {
                        feedName = feedCursor.getString(0);
                        feedImg = feedCursor.getString(1);
                    }
                    feedCursor.close();
                }
            }
        } catch (Throwable t) {
            // Any failure in the lookup is logged and swallowed, so the widget still updates with
            // the fallback title.
            Logger.error(t);
        } finally {
            // Because this runs in finally, the title falls back to the my_news string even when
            // the query threw or found no row.
            feedName = StringUtils.isBlank(feedName) ? context.getResources().getString(R.string.my_news) : feedName;
        }


        views.setTextViewText(R.id.feedTitle, feedName);
        // The header image request is registered with setLoadSync(true) before updateAppWidget
        // pushes the views. A fixed drawable resource is supplied alongside the uri, which may be
        // null.
        appComponents.getCache().register(new ImageRequest()
                .setUri(feedImg)
                .setRemoteViewTarget(new ImageRequest.RemoteViewTarget(views, R.id.feed_image))
                .setResourceId(R.drawable.ic_rss_feed_white_24dp)
                .setLoadSync(true)
        );

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // These six suffixes must match the keys read in updateWidget and WidgetService, including
        // the ".aplha" spelling.
        for (int i : appWidgetIds) {
            Preferences.remove(i + ".theme");
            Preferences.remove(i + ".fontSize");
            Preferences.remove(i + ".feedsIds");
            Preferences.remove(i + ".images");
            Preferences.remove(i + ".aplha");
            Preferences.remove(i + ".name");
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Each update uses the application context rather than the receiver's short-lived context.
        Context appContext = context.getApplicationContext();
        for (int widgetId : appWidgetIds) {
            updateWidget(appContext, appWidgetManager, widgetId);
        }
    }

}
