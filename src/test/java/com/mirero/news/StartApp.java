package com.mirero.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.HostsServer;

/**
 * The start command, not a test: runs the program under Robolectric as its host. It creates the manifest's
 * application (Robolectric does), starts the launcher activity the manifest declares, advances the main looper
 * through each screen that opens by itself, writes a PNG of each window to target/screens/ and prints its visible
 * texts. Outside hosts go to the stubs/ replacement server through the http proxy setting; the billing stand-in
 * answers the store's bind intent.
 *
 * <p>mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.open=first|later|both]
 *
 * <p>"first" is a first open on a new install. "later" opens the program again over the files the first open left
 * (target/start-state): a new process, so it runs in a sandbox of its own. "both" (the default) does one after the
 * other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-hdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartApp {

    private static final File SCREENS = new File("target/screens");
    private static final File STATE = new File("target/start-state");

    private Application app;

    @Test
    public void a_firstOpen() throws Exception {
        if (!"later".equals(System.getProperty("start.open"))) {
            run("first");
            saveState();
        }
    }

    /**
     * Another instrumentation set gives another sandbox: the later open starts with fresh classes, as a new
     * process would.
     */
    @Test
    @Config(instrumentedPackages = "com.mirero.news.later")
    public void b_laterOpen() throws Exception {
        if (!"first".equals(System.getProperty("start.open"))) {
            app = RuntimeEnvironment.getApplication();
            if (!STATE.isDirectory()) {
                throw new IllegalStateException("no first open to continue from: run with -Dstart.open=first first");
            }
            copy(STATE, app.getDataDir());
            run("later");
        }
    }

    private void run(String phase) throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = HostsServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        IInAppBillingService.StandIn.offer(app);
        SCREENS.mkdirs();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== " + phase + " open: launcher " + intent.getComponent().getClassName());
        List<ActivityController<? extends Activity>> running = new ArrayList<>();
        int screen = 1;
        while (intent != null && screen <= 8) {
            for (ActivityController<? extends Activity> controller : running) {
                if (!controller.get().isFinishing()) {
                    controller.pause().stop();
                }
            }
            ActivityController<? extends Activity> controller = launch(intent);
            running.add(controller);
            // This screen's own work (timers, loaders, background threads) runs, then it is captured; the next
            // screen is the one it started by itself, if any.
            intent = advance(1500, 4000);
            capture(phase, screen++, controller.get());
        }
        System.out.println("== " + phase + " open: no further screen opens by itself");
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("-- starting " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Advances the main looper in steps of simulated and real time, at least min ms, then until an activity has
     * been started or max ms have passed. Returns the first activity started, or null.
     */
    private Intent advance(long min, long max) throws InterruptedException {
        Intent next = null;
        for (long t = 0; t < max && (t < min || next == null); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        return next;
    }

    private void capture(String phase, int screen, Activity activity) throws IOException, InterruptedException {
        String name = phase + "-" + screen + "-" + activity.getClass().getSimpleName();
        Dialog dialog = ShadowDialog.getLatestDialog();
        write(activity.getWindow().getDecorView(), new File(SCREENS, name + ".png"));
        System.out.println("[" + name + "] " + (activity.isFinishing() ? "(finishing) " : "")
                + "title: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        DrawerLayout drawer = findDrawer(activity.getWindow().getDecorView());
        if (drawer != null && !activity.isFinishing()) {
            // The screen's drawer, pulled out for a look and put back.
            drawer.openDrawer(GravityCompat.START);
            settle(600);
            write(activity.getWindow().getDecorView(), new File(SCREENS, name + "-drawer.png"));
            System.out.println("[" + name + "-drawer]");
            printTexts(drawer.getChildAt(1));
            drawer.closeDrawer(GravityCompat.START);
            settle(600);
        }
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), new File(SCREENS, name + "-dialog.png"));
            System.out.println("[" + name + "-dialog]");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DrawerLayout drawer = findDrawer(group.getChildAt(i));
                if (drawer != null) {
                    return drawer;
                }
            }
        }
        return null;
    }

    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void write(View view, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            Rect rect = new Rect();
            if (text != null && text.toString().trim().length() > 0 && view.getGlobalVisibleRect(rect)) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * What a device keeps between two runs of the program: its data directory.
     */
    private void saveState() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().commit();
        deleteTree(STATE);
        copy(app.getDataDir(), STATE);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
        } else if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
