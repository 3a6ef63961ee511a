/*
 * Hands a live Fragment object to a new activity through a static map. The starting side registers
 * the fragment under a random UUID and puts that key, along with an optional title, into the
 * intent. createFragment looks the key up and removes the entry once it is found, so each
 * registered fragment is handed over at most once. The map is static and so shared by all
 * instances in the process; a key it no longer holds makes createFragment return null.
 */
package com.mirero.news.presentation.activity.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.MessageResolver;
import unnamed.NavigatorProvider;
import unnamed.SinglePaneActivity;
import unnamed.StringUtils;

/**
 * A single-pane Activity that hosts one fragment handed to it.
 */
public class SingleFragmentActivity extends SinglePaneActivity {
    /**
     * Static and concurrent, keyed by UUID string; an entry stays until an activity reads it in
     * createFragment.
     */
    protected static final Map<String, Fragment> fragments = new ConcurrentHashMap<>();

    /**
     * Each call adds a new entry under a fresh random key and returns that key for the intent.
     */
    protected static String registerFragment(Fragment fragment) {
        final UUID uuid = UUID.randomUUID();
        fragments.put(uuid.toString(), fragment);
        return uuid.toString();
    }

    /**
     * Starts {@link SingleFragmentActivity} with the given fragment.
     */
    public static void startFragment(Context context, Fragment fragment) {
        startFragment(context, fragment, null);
    }

    /**
     * Starts {@link SingleFragmentActivity} with given fragment and activity title.
     */
    public static void startFragment(Context context, Fragment fragment, String activityTitle) {
        // A null context or fragment returns early, so nothing is registered and no activity is
        // started.
        if (context == null || fragment == null) {
            return;
        }
        context.startActivity(createFragmentIntent(context, fragment, activityTitle));
    }

    /**
     * Starts {@link SingleFragmentActivity} with the given fragment to provide result.
     */
    public static void startFragmentForResult(Object object, Fragment fragment, int requestCode) {
        startFragmentForResult(object, fragment, null, requestCode);
    }

    /**
     * Starts {@link SingleFragmentActivity} with the given fragment and title to provide result.
     */
    public static void startFragmentForResult(Object object, Fragment fragment, String fragmentTitle, int requestCode) {
        // Only an Activity or a support Fragment can start the activity here; any other object is
        // ignored without registering anything.
        if (object == null || fragment == null) {
            return;
        }
        if (object instanceof Activity) {
            final Activity activity = (Activity) object;
            activity.startActivityForResult(createFragmentIntent(activity, fragment, fragmentTitle), requestCode);
        } else if (object instanceof Fragment) {
            final Fragment f = (Fragment) object;
            f.startActivityForResult(createFragmentIntent(f.getContext(), fragment, fragmentTitle), requestCode);
        }
    }

    /**
     * Registers the fragment as the intent is built, so each intent carries its own key. A blank
     * title falls back to the fragment's resolved title message when the fragment is a
     * NavigatorProvider.
     */
    private static Intent createFragmentIntent(Context context, Fragment fragment, String title) {
        final Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("another_fragment_instance", registerFragment(fragment));
        if (StringUtils.isBlank(title) && fragment instanceof NavigatorProvider) {
            title = new MessageResolver(context).resolve(((NavigatorProvider) fragment).getTitleMessage());
        }
        intent.putExtra("activity_title", title);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Looks up the fragment by the key from the intent and removes it from the map once found,
        // so a second lookup with the same key returns null.
        final String fragmentInstanceKey = getIntent().getStringExtra("another_fragment_instance");
        final Fragment fragment = getFragment(fragmentInstanceKey);
        if (fragment != null) {
            removeFragment(fragmentInstanceKey);
        }
        return fragment;
    }

    protected Fragment getFragment(String key) {
        return fragments.get(key);
    }

    @Override
    protected void onActivityReady(Bundle savedState) {
        super.onActivityReady(savedState);
        // The title is applied only when it is not blank; otherwise the activity keeps its default
        // title.
        final String activityTitle = getIntent().getStringExtra("activity_title");
        if (!StringUtils.isBlank(activityTitle)) {
            setTitle(activityTitle);
        }
    }

    protected void removeFragment(String key) {
        fragments.remove(key);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }
}
