/*
 * Runs a one-off delayed job behind a splash screen and finishes the screen when the job is done.
 * On first creation only, onCreate adds a retained TaskFragment holding a Task and starts it. The
 * Task waits on the main thread and runs the callback on its own thread. Back on the main thread,
 * it marks itself done and asks the fragment's current activity to deliver. onResume also delivers
 * when the task is already done, which covers a task that finished while no activity was attached.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the content layout, waits getDelayMillis() in a task kept by a retained fragment, runs the
 * callback's onDelayComplete off the main thread and then calls finishActivity() on the current
 * instance, so the wait survives recreation.
 */
public abstract class SplashActivity extends AppCompatActivity {

    public interface TaskCallback {
        void onDelayComplete(Context context);
    }

    private static final String TASK_TAG = "splash_task";

    /**
     * Set by onPause and onResume for callers of isPaused; deliver does not read it.
     */
    private boolean paused;
    /**
     * Per-instance guard: both onResume and the task can call deliver, and finishActivity must run
     * only once.
     */
    private boolean delivered;

    protected abstract int getContentLayout();

    protected abstract long getDelayMillis();

    protected abstract TaskCallback getCallback();

    public void finishActivity() {
        finish();
    }

    public boolean isPaused() {
        return paused;
    }

    public TaskFragment findTaskFragment() {
        return (TaskFragment) getSupportFragmentManager().findFragmentByTag(TASK_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayout());
        // After recreation the retained fragment is found again, so the task already running is
        // kept and not restarted; commitNow makes the fragment findable at once.
        if (findTaskFragment() == null) {
            TaskFragment fragment = new TaskFragment();
            // The application context keeps the task from holding an activity that may be
            // destroyed while it waits.
            fragment.task = new Task(getApplicationContext(), getCallback(), getDelayMillis());
            getSupportFragmentManager().beginTransaction().add(fragment, TASK_TAG).commitNow();
            fragment.task.start(fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        TaskFragment fragment = findTaskFragment();
        if (fragment != null && fragment.task.done) {
            deliver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    void deliver() {
        if (!delivered && !isFinishing()) {
            delivered = true;
            finishActivity();
        }
    }

    /**
     * Headless fragment kept across recreation; it holds the task.
     */
    public static class TaskFragment extends Fragment {
        private Task task;

        public TaskFragment() {
            setRetainInstance(true);
        }

        public Task getTask() {
            return task;
        }
    }

    public static class Task {
        private final Context context;
        private final TaskCallback callback;
        private final long delay;
        private volatile boolean done;

        Task(Context context, TaskCallback callback, long delay) {
            this.context = context;
            this.callback = callback;
            this.delay = delay;
        }

        public TaskCallback getCallback() {
            return callback;
        }

        void start(final TaskFragment fragment) {
            // Main-looper handler: the wait and the final step run on the main thread, the same
            // thread as onResume, and only onDelayComplete runs on the new thread. For example,
            // with getDelayMillis returning 2000, the callback starts about 2000 ms after
            // onCreate.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDelayComplete(context);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    done = true;
                                    // The retained fragment reports whichever activity hosts it
                                    // now; this is null between the old instance's destruction and
                                    // the new one's creation, and in that case the new instance's
                                    // onResume delivers.
                                    SplashActivity activity = (SplashActivity) fragment.getActivity();
                                    if (activity != null) {
                                        activity.deliver();
                                    }
                                }
                            });
                        }
                    }, "splash-task").start();
                }
            }, delay);
        }
    }
}
