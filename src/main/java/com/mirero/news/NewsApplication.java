/*
 * Holds the app-wide services. onCreate builds one AppComponents for the process and sets up the
 * rating prompt, and getInstance reaches that object from any Context through the application
 * context. AppComponents builds each service only when a getter first asks for it, inside a
 * synchronized method, so the first caller on any thread creates it and later callers get the same
 * instance. Some getters depend on others: the ad registry pulls in billing, and the network
 * receiver is registered with the context when it is first built.
 */
package com.mirero.news;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.mirero.news.data.sync.download.impl.NewsDownloaderImpl;
import com.mirero.news.data.sync.service.ServiceBasedSync;

import java.io.IOException;

import unnamed.AdFactoryRegistry;
import unnamed.AdMobFactory;
import unnamed.AesStringCipher;
import unnamed.BillingPlatform;
import unnamed.Purchase;
import unnamed.PurchaseRule;
import unnamed.StringCipher;
import unnamed.App;
import unnamed.AppRater;
import unnamed.ArticleController;
import unnamed.ArticleExtractor;
import unnamed.CommentExtractor;
import unnamed.CachingImageLoader;
import unnamed.ModelBuilders;
import unnamed.NetworkReceiver;
import unnamed.NewsRepository;
import unnamed.PlatformRegistry;
import unnamed.Renderer;
import unnamed.Resolver;

/**
 * The application: creates each component once, on first use, and hands it to every layer.
 */
public class NewsApplication extends App {

    private AppComponents components;

    @Override
    public void onCreate() {
        super.onCreate();
        // The field is set only here, so getInstance returns null if it is called before this
        // onCreate has run.
        components = new AppComponents(this);
        AppRater.init(this, new AppRater.RateOptions().setTitleRes(R.string.rate_title).setMessageRes(R.string.rate_message)
                .setPositiveRes(R.string.rate_positive).setNeutralRes(R.string.rate_neutral).setNegativeRes(R.string.rate_negative));
    }

    public static AppComponents getInstance(Context context) {
        // The cast holds only while the application object is a NewsApplication; otherwise it
        // throws ClassCastException.
        return ((NewsApplication) context.getApplicationContext()).components;
    }

    public static AppComponents getComponents(Activity activity, boolean applyOrientation) {
        return getInstance(activity);
    }

    public interface AppComponent {
        ModelBuilders getModelBuilders();
    }

    /**
     * Every getter locks this object, so two threads asking at once still get a single instance,
     * and a field stays null until its getter succeeds.
     */
    public static final class AppComponents implements AppComponent {
        /**
         * The context is the application itself, passed from onCreate, so keeping it for the life
         * of the process holds no activity.
         */
        private final Context context;
        private NewsRepository database;
        private ModelBuilders modelBuilders;
        private ArticleController sync;
        private CachingImageLoader cache;
        private NetworkReceiver networkReceiver;
        private PlatformRegistry billing;
        private AdFactoryRegistry adManager;
        private Resolver articleExtractor;
        private Renderer commentExtractor;

        AppComponents(Context context) {
            this.context = context;
        }

        public synchronized NewsRepository getDatabase() {
            if (database == null) {
                database = new NewsRepository(context);
            }
            return database;
        }

        @Override
        public synchronized ModelBuilders getModelBuilders() {
            if (modelBuilders == null) {
                modelBuilders = new ModelBuilders();
            }
            return modelBuilders;
        }

        public synchronized ArticleController getSync() {
            if (sync == null) {
                // The sync controller is a ServiceBasedSync that wraps a NewsDownloaderImpl, and
                // both get this context.
                sync = new ServiceBasedSync(context, new NewsDownloaderImpl(context));
            }
            return sync;
        }

        public synchronized CachingImageLoader getCache() {
            if (cache == null) {
                // The size is stored as a string preference and falls back to the
                // default_cache_size resource. Long.parseLong throws NumberFormatException on a
                // non-numeric value, which is not caught here, so the getter fails and cache stays
                // null.
                String size = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("com.mirero.news.cache_size", context.getString(R.string.default_cache_size));
                try {
                    cache = new CachingImageLoader(context, Long.parseLong(size));
                } catch (IOException e) {
                    // An IOException from building the loader becomes an unchecked
                    // IllegalStateException. cache stays null, so the next call tries again.
                    throw new IllegalStateException(e);
                }
            }
            return cache;
        }

        public synchronized NetworkReceiver getNetworkReceiver() {
            if (networkReceiver == null) {
                networkReceiver = new NetworkReceiver(context);
                // Registration happens only together with the first creation, so the receiver is
                // registered once and gets connectivity broadcasts from then on.
                context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            return networkReceiver;
        }

        /**
         * Same instance as getNetworkReceiver, including its one-time registration.
         */
        public NetworkReceiver getNetworkMonitor() {
            return getNetworkReceiver();
        }

        public synchronized PlatformRegistry getBilling() {
            if (billing == null) {
                billing = new PlatformRegistry();
                // Play billing (over its stand-in). The release's cipher secret, Play public key and product id are
                // not in the checkout: the secret stays empty, "none" stands for the missing key (it is no key, so no
                // purchase signature verifies) and "pro" only names the one item. The start runs restoreAll off the
                // main thread, so nothing is restored here.
                StringCipher cipher = new AesStringCipher("");
                billing.register(BillingPlatform.create(context)
                        .setHelper(new PurchaseRule(context, cipher, "none"))
                        .setCipher(cipher)
                        .addItems(new Purchase.ProductEntry("pro", Purchase.StatusCode.FIRST))
                        .build(), false);
                // Both names map to the same product id, "pro".
                billing.addMapping("selected", "pro");
                billing.addMapping("selectable", "pro");
            }
            return billing;
        }

        /**
         * getAdManager calls getBilling while it holds this object's lock. Java monitors are
         * reentrant, so the nested synchronized call does not block.
         */
        public synchronized AdFactoryRegistry getAdManager() {
            if (adManager == null) {
                adManager = new AdFactoryRegistry();
                // AdMob (over its stand-in). The release's unit ids are not in the checkout: Google's published test
                // unit ids (banner, interstitial) stand in, plain, so no cipher is passed.
                adManager.addFactory(new AdMobFactory(getBilling(), "ca-app-pub-3940256099942544/6300978111",
                        "ca-app-pub-3940256099942544/1033173712", null));
            }
            return adManager;
        }

        public synchronized Resolver getArticleExtractor() {
            if (articleExtractor == null) {
                // The field and the getter have the Resolver type, so callers see only that
                // interface of the ArticleExtractor.
                articleExtractor = new ArticleExtractor();
            }
            return articleExtractor;
        }

        public synchronized Renderer getCommentExtractor() {
            if (commentExtractor == null) {
                commentExtractor = new CommentExtractor();
            }
            return commentExtractor;
        }
    }
}
