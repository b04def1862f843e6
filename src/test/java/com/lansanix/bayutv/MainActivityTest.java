/*
 * Tests MainActivity under Robolectric against a StationServer that serves a per-test copy of the
 * stub station file. Because the server rereads the file on each request, a test can overwrite the
 * copy before starting the activity. Most tests go through start, which writes the JSON, opens the
 * activity with Launch.open and waits for its fetch. The assertions cover window flags, panel
 * switching, the stream that plays, the full-screen control, social link intents, the about
 * paragraphs, and which sections are left unset when data is missing or the request fails.
 */
package com.lansanix.bayutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each of the five social keys maps to a different link, so a tap's intent can be matched to
     * its own key.
     */
    private static final String SOCIAL = "'social': [{'Facebook': 'f:1', 'Instagram': 'i:1',"
            + " 'Twitter': 't:1', 'Youtube': 'y:1', 'Website': 'w:1'}]";

    private Path station;
    private StationServer server;

    @Before
    public void startServer() throws Exception {
        // Tests write to a copy in a temporary directory, so the shared stub file is never
        // changed.
        station = Files.createTempDirectory("station").resolve("station.json");
        Files.copy(Path.of("stubs/station.json"), station);
        server = new StationServer(station);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity start(String json, String fullScreenInd) throws Exception {
        // A null json keeps the stub content copied in startServer.
        if (json != null) {
            Files.writeString(station, json);
        }
        MainActivity activity = Launch.open(server.apiBase(), fullScreenInd).get();
        Launch.awaitFetch();
        return activity;
    }

    private static void assertOnlyShown(MainActivity activity, int panel) {
        for (int id : Launch.PANELS) {
            // Hidden panels must be GONE; INVISIBLE would fail the check.
            assertEquals(id == panel ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    private static String videoUri(MainActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String tapLink(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            // When no activity was started, the tap is taken to have shown a toast, and its text
            // is returned for the "Error: " checks.
            return ShadowToast.getTextOfLatestToast();
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void startOpensFullScreenWithTheAppBarAndTheStreamPanel() throws Exception {
        MainActivity activity = start(null, null);

        // Full screen is checked in two places: the window flag, and both the status-bar and
        // navigation-bar system UI flags on the decor view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(bars, activity.getWindow().getDecorView().getSystemUiVisibility() & bars);
        for (int id : new int[] {R.id.appBarBayu, R.id.LiveStreamAction, R.id.SocialAction, R.id.AboutMeAction}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertOnlyShown(activity, R.id.Lnrcontent_stream);
    }

    @Test
    public void eachTabShowsOnlyItsOwnPanel() throws Exception {
        MainActivity activity = start(null, null);

        activity.findViewById(R.id.SocialAction).performClick();
        assertOnlyShown(activity, R.id.Lnrcontent_social);
        activity.findViewById(R.id.AboutMeAction).performClick();
        assertOnlyShown(activity, R.id.Lnrcontent_aboutme);
        activity.findViewById(R.id.LiveStreamAction).performClick();
        assertOnlyShown(activity, R.id.Lnrcontent_stream);
    }

    @Test
    public void liveStreamPlaysTheLastStream() throws Exception {
        MainActivity activity = start(null, null);

        // The expected URI is the one the copied stub station file supplies.
        assertEquals("https://tvstation.example/live/main.m3u8", videoUri(activity));
        assertTrue(((VideoView) activity.findViewById(R.id.videoView)).isPlaying());
    }

    /** Taps the full-screen control, which must finish the activity; returns the intent it started. */
    private static Intent tapFullScreenControl(MainActivity activity, String word) {
        Launch.find(activity, word).performClick();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void fullScreenControlStartsTheActivityInAndOutOfFullScreen() throws Exception {
        // A windowed start labels the control "Full screen", and tapping it must request full
        // screen with the extra "y".
        assertEquals("y", tapFullScreenControl(start(null, null), "Full screen").getStringExtra("fullScreenInd"));

        MainActivity fullScreen = start(null, "y");
        // In full screen, the app bar is GONE.
        assertEquals(View.GONE, fullScreen.findViewById(R.id.appBarBayu).getVisibility());
        // Exiting full screen starts the activity with no extras at all, so getExtras is null
        // rather than an empty bundle.
        assertNull(tapFullScreenControl(fullScreen, "Exit full screen").getExtras());
    }

    @Test
    public void socialButtonsToastBeforeTheFetchThenOpenTheirOwnLinks() throws Exception {
        Files.writeString(station, "{'stream': [], " + SOCIAL + ", 'about': []}");
        // The semaphore has no permits, so this task blocks the serial executor and the activity's
        // fetch waits behind it; the first tap therefore runs with no social data and shows an
        // error toast.
        Semaphore fetchHeld = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(fetchHeld::acquireUninterruptibly);
        MainActivity activity = Launch.open(server.apiBase(), null).get();
        assertTrue(tapLink(activity, R.id.socialFacebook).startsWith("Error: "));

        // The release must come before awaitFetch, or awaitFetch's latch would queue behind the
        // blocked task and wait out its timeout.
        fetchHeld.release();
        Launch.awaitFetch();
        assertEquals("f:1", tapLink(activity, R.id.socialFacebook));
        assertEquals("i:1", tapLink(activity, R.id.socialInstagram));
        assertEquals("t:1", tapLink(activity, R.id.socialTwitter));
        assertEquals("y:1", tapLink(activity, R.id.socialYoutube));
        assertEquals("w:1", tapLink(activity, R.id.socialWeb));
    }

    @Test
    public void aboutShowsTheLastElementsParagraphs() throws Exception {
        // There are two about elements, and only the second one's paragraphs are expected on
        // screen.
        MainActivity activity = start("{'stream': [], 'social': [], 'about': [{'paragraph1': 'old', 'paragraph2': 'old',"
                + " 'paragraph3': 'old'}, {'paragraph1': 'one', 'paragraph2': 'two', 'paragraph3': 'three'}]}", null);

        assertEquals("one", text(activity, R.id.about1));
        assertEquals("two", text(activity, R.id.about2));
        assertEquals("three", text(activity, R.id.about3));
    }

    @Test
    public void unreachableApiToastsAndAppliesNothing() throws Exception {
        // With the server stopped before start, the request fails to connect; the error shows as a
        // toast and no section is applied.
        server.stop();
        MainActivity activity = start(null, null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertNull(videoUri(activity));
        assertEquals("", text(activity, R.id.about1));
    }

    @Test
    public void jsonWithoutAnArrayAppliesNoSectionAndAnElementMissingAKeyStopsOnlyItsSection() throws Exception {
        MainActivity withoutAbout = start("{'stream': [{'StreamFileLocation': 's:1'}], " + SOCIAL + "}", null);
        // When the about array is missing, the stream and social sections are not applied either,
        // even though the JSON contains them.
        assertNull(videoUri(withoutAbout));
        assertTrue(tapLink(withoutAbout, R.id.socialWeb).startsWith("Error: "));

        MainActivity activity = start("{'stream': [{'StreamFileLocation': 's:1'}, {}], " + SOCIAL
                + ", 'about': [{'paragraph1': 'one', 'paragraph2': 'two'}]}", null);
        // Values read before a missing key stay applied: the stream keeps s:1 from its first
        // element despite the empty second one, and about gets paragraphs one and two but leaves
        // about3 empty.
        assertEquals("s:1", videoUri(activity));
        assertEquals("two", text(activity, R.id.about2));
        assertEquals("", text(activity, R.id.about3));
    }
}
