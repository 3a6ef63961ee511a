/*
 * Shows one news item in a single pane through NewsFragment, built from the "news_uri" and
 * "feed_predicate" extras. Back and up normally use the base behaviour. Only when the intent
 * carries the recreate action do they rebuild the task with HomeActivity instead.
 */
package com.mirero.news.presentation.activity.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import unnamed.NewsFragment;
import unnamed.SinglePaneActivity;

public class NewsViewActivity extends SinglePaneActivity {

    /**
     * No action is set, so intents made here never trigger handleRecreate. A caller that wants
     * that behaviour must set the action itself.
     */
    public static Intent createIntent(Context ctx, Uri newsUri, String feedPredicate) {
        Intent i = new Intent(ctx, NewsViewActivity.class);
        i.putExtra("news_uri", newsUri);
        i.putExtra("feed_predicate", feedPredicate);
        return i;
    }

    public static void launch(Context ctx, Uri newsUri, String feedPredicate) {
        ctx.startActivity(createIntent(ctx, newsUri, feedPredicate));
    }

    /**
     * With the "com.mirero.recreate" action, back or up rebuilds the task with HomeActivity and
     * finishes this one. Returns true when that happened.
     */
    private boolean handleRecreate() {
        Intent p = getIntent();
        String action = p == null ? null : p.getAction();
        if ("com.mirero.recreate".equals(action)) {
            TaskStackBuilder.create(this)
                    .addNextIntent(new Intent(this, HomeActivity.class))
                    .startActivities();
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean isPortraitOnly() {
        return false;
    }

    @Override
    protected Fragment createFragment() {
        // Both extras may be missing, in which case NewsFragment receives nulls.
        return NewsFragment.newInstance(
                (Uri) getIntent().getParcelableExtra("news_uri"),
                getIntent().getStringExtra("feed_predicate"));
    }

    @Override
    public void onBackPressed() {
        if (!handleRecreate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When handleRecreate returns false, this case falls through to default, so the
                // base class still handles up.
                if (handleRecreate()) {
                    return true;
                }
            default: return super.onOptionsItemSelected(item);
        }
    }
}
