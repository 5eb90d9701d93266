/*
 * Feeds the telephony shadow a GSM location with LAC 7 and CID 4321, launches NRTimes, then checks
 * what the cell-id loop leaves behind: a held wake lock with its tag, the tvCellID label, exactly
 * one *.CellID.log file holding one CRLF-ended line, and a 20 ms vibration.
 */
package org.za.sullivan.NRTimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The cell-id loop as NRTimes starts it; in a JVM of its own (surefire's reuseForks), so its thread is the first. */
@RunWith(RobolectricTestRunner.class)
public class CellIDTest {
    @Test
    public void everyTickLogsAndShowsTheCellID() throws Exception {
        // The log file is looked for in this folder on external storage, so the folder is created
        // before the activity starts.
        File folder = new File(Environment.getExternalStorageDirectory(), "data/org.za.sullivan.NRTimes");
        folder.mkdirs();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 4321);
        Context app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the loop's first reading already sees CID 4321.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

        NRTimes activity = Robolectric.buildActivity(NRTimes.class).setup().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("PWSPowerManager", shadowOf(lock).getTag());

        TextView label = (TextView) activity.findViewById(R.id.tvCellID);
        // Polls with the main looper idled in between, for up to about 25 seconds, until the loop
        // has written the label once.
        NRTimesTest.waitFor(() -> label.getText().length() > 0);
        assertTrue(label.getText().toString(), label.getText().toString().matches("\\d{1,2} CellID:4321"));
        File[] logs = folder.listFiles((dir, name) -> name.endsWith(".CellID.log"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).matches("\\d+ 4321\r\n"));
        assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
