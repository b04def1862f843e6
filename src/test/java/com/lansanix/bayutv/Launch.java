/*
 * Runs MainActivity under Robolectric against a local StationServer and prints what a user would
 * see: the named views with their visibility and text, the video URI and play state, and the
 * latest toast. System properties choose the station file, the fullScreenInd extra and a
 * comma-separated list of views to tap. Each tap reports one of three things: a started intent, a
 * new toast, or which panels are shown. The screen is read only after open and then awaitFetch,
 * and MainActivityTest reuses these along with find and PANELS.
 */
package com.lansanix.bayutv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** The start, which surefire runs only when named: see the README's "Run". */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * The three content panels, in the order tap prints them; MainActivityTest's assertOnlyShown
     * expects exactly one of them to be visible.
     */
    static final int[] PANELS = {R.id.Lnrcontent_stream, R.id.Lnrcontent_social, R.id.Lnrcontent_aboutme};

    @Test
    public void launch() throws Exception {
        StationServer server = new StationServer(Paths.get(System.getProperty("station", "stubs/station.json")));
        try {
            // When the fullScreenInd property is unset, the null leaves the extra off, which is
            // the windowed start.
            MainActivity activity = open(server.apiBase(), System.getProperty("fullScreenInd")).get();
            awaitFetch();
            print(activity, activity.findViewById(android.R.id.content));
            VideoView video = activity.findViewById(R.id.videoView);
            System.out.println("video: " + shadowOf(video).getVideoURIString() + (video.isPlaying() ? ", playing" : "")
                    + "\ntoast: " + ShadowToast.getTextOfLatestToast());
            // An unset tap property splits to a single empty string, which the isEmpty check
            // skips; "a,,b" taps a, then b.
            for (String name : System.getProperty("tap", "").split(",")) {
                if (!name.isEmpty()) {
                    tap(activity, name);
                }
            }
        } finally {
            // Stopping the server in finally releases its port even when a tap or a lookup throws.
            server.stop();
        }
    }

    static ActivityController<MainActivity> open(String apiBase, String fullScreenInd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (fullScreenInd != null) {
            intent.putExtra("fullScreenInd", fullScreenInd);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // The API base is set on the created but not yet started activity, before setup drives the
        // lifecycle, so the fetch started during the lifecycle goes to the local server.
        controller.get().BIMA_API_DN = apiBase;
        return controller.setup();
    }

    /** AsyncTask's executor is serial: once this runs, the fetch is done and has posted its result. */
    static void awaitFetch() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind the fetch on the serial executor, so it counts down only
        // after the fetch has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // If the wait times out after 10 seconds, the result is ignored and execution simply
        // continues.
        done.await(10, TimeUnit.SECONDS);
        // Idling the main looper runs the result the fetch posted, so views are updated before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(MainActivity activity, String name) {
        // getIdentifier returns 0 when no id has this name, which sends the lookup to the
        // controller's buttons by their text, for example "Full screen".
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id != 0) {
            return activity.findViewById(id);
        }
        // The media controller is read from VideoView's private field mMediaController; a null
        // value skips the loop and returns null.
        ViewGroup controller = ReflectionHelpers.getField(activity.findViewById(R.id.videoView), "mMediaController");
        for (int i = 0; controller != null && i < controller.getChildCount(); i++) {
            View child = controller.getChildAt(i);
            if (child instanceof TextView && name.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    private static void print(MainActivity activity, View view) {
        // Views without an id and the content root itself are not printed, but their children
        // still are.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            System.out.println(activity.getResources().getResourceEntryName(view.getId())
                    + (view.isShown() ? "" : " (hidden)")
                    + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(activity, ((ViewGroup) view).getChildAt(i));
        }
    }

    private static void tap(MainActivity activity, String name) {
        View view = find(activity, name);
        System.out.print("tap " + name + ": ");
        if (view == null) {
            System.out.println("no such view");
            return;
        }
        // The toast count is taken before the click so that an older toast is not reported as this
        // tap's.
        int toasts = ShadowToast.shownToastCount();
        view.performClick();
        // getNextStartedActivity consumes the intent, so a later tap sees only the activities it
        // starts itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started " + started.getAction() + " " + started.getData() + " "
                    + started.getComponent() + ", extras " + started.getExtras() + ", finishing " + activity.isFinishing());
        } else if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        } else {
            // Names of the visible panels are printed back to back, and a tap that changes nothing
            // visible prints an empty line.
            for (int id : PANELS) {
                System.out.print(activity.findViewById(id).isShown() ? "shows " + activity.getResources().getResourceEntryName(id) : "");
            }
            System.out.println();
        }
    }
}
