/*
 * Launches NRTimes under Robolectric from its launch intent, against a DeparturesStub process
 * started once per class, with stations.xml rewritten before every test. start builds the
 * activity, fresh or from a saved Bundle, and waits for the station spinner; listTrains picks a
 * station, presses Go and waits for the answer; waitFor polls while idling the main looper so
 * background work can finish. The tests then check the spinner, the train rows, the WebView's last
 * URL and the log.
 */
package org.za.sullivan.NRTimes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Runs NRTimes as Android starts it, against stubs/DeparturesStub.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NRTimesTest {
    private static Process stub;
    private static String host;
    /**
     * Holds the activity built last by start; the recreation test uses it to save and tear down
     * the first activity before start replaces it.
     */
    private ActivityController<NRTimes> controller;

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the stub
        // process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DeparturesStub.java", "" + port)
            .redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, which it does only after server.start(), so
        // no test sends a request before it listens; stderr is merged, so an error line also ends
        // the wait.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        host = "http://127.0.0.1:" + port + "/";
        // Later assertions expect loaded URLs to begin with host, so this is set before any
        // activity is built.
        System.setProperty("nrtimes.host", host);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void putStations() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "data/org.za.sullivan.NRTimes");
        folder.mkdirs();
        Files.writeString(new File(folder, "stations.xml").toPath(),
            "<stations><station url=\"DKG\"/><station url=\"RDH\"/><station url=\"NONE\"/></stations>");
    }

    private NRTimes start(Bundle saved) {
        // Resolving the launcher intent checks that the manifest makes NRTimes the app's entry
        // activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("org.za.sullivan.NRTimes");
        assertEquals(NRTimes.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(NRTimes.class, launch);
        NRTimes activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
        waitFor(() -> spinner(activity).getAdapter() != null);
        return activity;
    }

    static void waitFor(BooleanSupplier done) {
        // Checks first, then sleeps 50 ms and runs queued main-thread work, for at most 500 rounds
        // (about 25 s); the final assert fails the test if done never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Spinner spinner(NRTimes activity) {
        return (Spinner) activity.findViewById(R.id.spStation);
    }

    private static ListView trains(NRTimes activity) {
        return (ListView) activity.findViewById(R.id.lvTrains);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> train(NRTimes activity, int position) {
        // Each row item is a map with keys such as time, destination and ontime.
        return (Map<String, String>) trains(activity).getAdapter().getItem(position);
    }

    /** Chooses the station at index and presses Go; waits for the trains to replace the waiting line. */
    private static void listTrains(NRTimes activity, int index) {
        spinner(activity).setSelection(index);
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.bGo).performClick();
        assertEquals("Fetching trains, please wait...", train(activity, 0).get("destination"));
        // Done when the list is empty, as for NONE, or when row 0 has a time, which the
        // placeholder row leaves empty; the count is checked first so train(0) never reads an
        // empty adapter.
        waitFor(() -> trains(activity).getAdapter().getCount() == 0 || !train(activity, 0).get("time").isEmpty());
    }

    @Test
    public void startShowsMainScreenAndFinishClosesIt() {
        NRTimes activity = start(null);
        assertEquals("Go", ((Button) activity.findViewById(R.id.bGo)).getText().toString());
        assertEquals("Finish", ((Button) activity.findViewById(R.id.bFinish)).getText().toString());
        for (int id : new int[] { R.id.spStation, R.id.lvTrains, R.id.tvCellID }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(View.GONE, web.getVisibility());
        // The hidden WebView has already loaded the board for DKG, the first station in
        // stations.xml.
        assertEquals(host + "service/ldbboard/dep/DKG", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.bFinish).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stationsFillTheSpinnerInFileOrderOrNoneWithoutTheFile() {
        Spinner stations = spinner(start(null));
        assertEquals(3, stations.getAdapter().getCount());
        assertEquals("DKG", stations.getAdapter().getItem(0));
        assertEquals("RDH", stations.getAdapter().getItem(1));
        assertEquals("NONE", stations.getAdapter().getItem(2));

        new File(Environment.getExternalStorageDirectory(), "data/org.za.sullivan.NRTimes/stations.xml").delete();
        NRTimes empty = start(null);
        assertEquals(0, spinner(empty).getAdapter().getCount());
        empty.FetchTrainsJSON(); // Go's worker with no station chosen
    }

    @Test
    public void goListsTheChosenStationsTrains() {
        NRTimes activity = start(null);
        listTrains(activity, 0);
        assertEquals(4, trains(activity).getAdapter().getCount());
        assertEquals("07:12", train(activity, 0).get("time"));
        assertEquals("", train(activity, 0).get("ontime"));
        assertEquals(" 5 ", train(activity, 1).get("ontime"));
        // The stub HTML-escapes destinations, so an & arrives as &amp;, and the row must show it
        // decoded.
        View row = trains(activity).getAdapter().getView(2, null, trains(activity));
        assertEquals("Brighton & Hove", ((TextView) row.findViewById(R.id.destination)).getText().toString());

        listTrains(activity, 2);
        assertEquals(0, trains(activity).getAdapter().getCount());
    }

    @Test
    public void tappingATrainShowsItsPageAndBackHidesIt() {
        NRTimes activity = start(null);
        listTrains(activity, 1);
        // Clicks position 1 with id 1; the expected page is that row's link from the stub,
        // service/details/ followed by the train's id.
        trains(activity).performItemClick(null, 1, 1);
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(host + "service/details/6", shadowOf(web).getLastLoadedUrl());

        // Back goes straight to onKeyDown, which is expected to hide the WebView.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.getVisibility() != View.VISIBLE);
    }

    @Test
    public void callStateChangesAreLogged() {
        NRTimes activity = start(null);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow passes the new state to registered listeners, so the app must have registered
        // one during start.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
        assertTrue(ShadowLog.getLogsForTag("telephony-example").stream()
            .anyMatch(log -> log.msg.equals("State changed: Ringing")));
    }

    @Test
    public void recreatedActivityKeepsStationAndTrains() {
        NRTimes activity = start(null);
        listTrains(activity, 1);
        Bundle saved = new Bundle();
        // State is saved from the first activity, which is then torn down, as on a configuration
        // change.
        controller.saveInstanceState(saved).pause().stop().destroy();

        NRTimes restored = start(saved);
        assertEquals(1, spinner(restored).getSelectedItemPosition());
        assertEquals(2, trains(restored).getAdapter().getCount());
        assertEquals("Guildford", train(restored, 1).get("destination"));
    }
}
