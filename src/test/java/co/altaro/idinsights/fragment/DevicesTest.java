/*
 * Drives MainActivity, logged in as PRJ008/RESP08, through the device flow: strap scan and
 * connect, headband chooser, signal check, session, calibration, events and end. It then checks
 * the ECG, EEG and session files written under the test server's data directory. setUp resets
 * shared state, enables the default Bluetooth adapter and names the strap. Every test logs in
 * through start(), and the click and idle helpers advance the main looper so fragment changes and
 * timed posts happen deterministically. Strap traffic is fed in by calling the captured GATT
 * callback directly.
 */
package co.altaro.idinsights.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.activity.MainActivity;
import co.altaro.idinsights.polar.PolarGattAttributes;
import co.altaro.idinsights.polar.PolarLeService;
import co.altaro.idinsights.server.Model.Project;

import com.choosemuse.libmuse.MuseManagerAndroid;

/**
 * The strap and headband screens from the start button of a project with both devices on
 * (PRJ008/RESP08, who may go on without them). Robolectric's Bluetooth shadows play the strap,
 * the Muse stand-in plays the headband.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * MAC address of the simulated strap; sessions.json must later contain it as the recorded
     * device.
     */
    private static final String STRAP = "00:22:D0:3A:1B:2C";

    /**
     * The directory TestSupport.server() returns, under which uploads/<session id>/... and
     * sessions.json are read.
     */
    private File data;
    private BluetoothAdapter adapter;
    private BluetoothDevice strap;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        data = TestSupport.server();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        strap = adapter.getRemoteDevice(STRAP);
        // The scan test relies on this name: a device named this way is listed, while one named
        // "Speaker" is not.
        shadowOf(strap).setName("Polar H7 3A1B2C");
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time, running every post that falls
        // due, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Fragment screen() {
        // The flow swaps fragments in R.id.container, so this is the screen currently shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // 100 ms after each click lets the click's posted work and fragment transactions finish
        // before the next assertion.
        idle(100);
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    /** Logs in and presses Start on the home screen. */
    private void start() {
        // Logs in through TestSupport.login and keeps the resulting MainActivity for view lookups;
        // the Start click then opens the strap screen.
        main = (MainActivity) TestSupport.login("PRJ008", "RESP08");
        click(R.id.start);
    }

    /** From the strap screen without a strap, to the headband list, and picks the headband. */
    private void pickHeadband() {
        click(R.id.without);
        click(R.id.button);
        idle(1000);
        click(R.id.muse_name);
    }

    /** The strap connects and offers its heart rate service; returns the measurement characteristic. */
    private static BluetoothGattCharacteristic connectStrap(BluetoothGatt gatt) {
        // 0000180d-... is the standard Bluetooth Heart Rate service UUID, under which the app
        // looks for its measurement characteristic.
        BluetoothGattService hrService = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(
                UUID.fromString(PolarGattAttributes.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        hrService.addCharacteristic(hr);
        // The service is made discoverable and notifications on the characteristic allowed before
        // the connection is reported, so discovery and subscription succeed right after connect.
        shadowOf(gatt).addDiscoverableService(hrService);
        shadowOf(gatt).allowCharacteristicNotification(hr);
        shadowOf(gatt).notifyConnection(STRAP);
        idle(100);
        return hr;
    }

    /** The strap notifies a Heart Rate Measurement value, as the platform hands it on. */
    private static void notifyHeartRate(BluetoothGatt gatt, BluetoothGattCharacteristic hr, int... bytes) {
        // Ints are narrowed to bytes keeping the low 8 bits, so callers can write byte values
        // 0–255 (like 0x10) as plain ints.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        hr.setValue(value);
        // Invokes the app's own GATT callback directly, as the platform would when the strap
        // pushes a new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hr, value);
        idle(100);
    }

    @Test
    public void sessionWithStrapAndHeadbandUploadsHeartRateAndEeg() throws Exception {
        // The service instance is built here and registered with the shadow application, so the
        // app's bindService connects to this instance.
        PolarLeService service = Robolectric.buildService(PolarLeService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PolarLeService.class), service.onBind(null));
        start();
        assertTrue(screen() instanceof PolarFragment);
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Speaker");
        // The strap is reported twice and an unrelated device once; the list must end up with one
        // row, so duplicates are merged and the other device is left out.
        for (BluetoothDevice d : Arrays.asList(strap, other, strap)) {
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(d, -60, new byte[0]);
        }
        idle(100);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(STRAP, ((TextView) main.findViewById(R.id.device_address)).getText().toString());

        click(R.id.connect);
        // The Connect click opens a GATT client to the strap; the first one recorded is the one
        // the app is using.
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic hr = connectStrap(gatt);
        assertTrue(screen() instanceof ChooseMuseFragment);

        // Timings the flow relies on: the connected message appears about 1 s after picking,
        // SignalFragment about 2.5 s later, and the battery reading (88%) within 3 s after that.
        click(R.id.button);
        idle(1000);
        assertEquals(View.GONE, shown(R.id.layout_no_headbands));
        click(R.id.muse_name);
        idle(1000);
        assertEquals(View.VISIBLE, shown(R.id.success));
        assertEquals("Connected to Muse-0A1B", ((TextView) main.findViewById(R.id.success_msg)).getText().toString());
        idle(2500);
        assertTrue(screen() instanceof SignalFragment);
        idle(3000);
        assertEquals("88%", ((TextView) main.findViewById(R.id.battery_value)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.top_left));
        click(R.id.submit);
        assertTrue(screen() instanceof SessionFragment);

        click(R.id.start);
        TestSupport.waitFor(() -> screen() instanceof CalibrationFragment, 5000);
        // The session id is read once calibration has begun; it names the upload directory checked
        // below.
        int sid = Project.getInstance().getSessionId();
        // Heart Rate Measurement bytes: flags 0x10 mean an 8-bit rate followed by an RR interval;
        // the rate is 70, and 0x00 0x04 is little-endian 1024 in units of 1/1024 s, i.e. 1.0 s,
        // giving calibration.txt's "70 1.0".
        notifyHeartRate(gatt, hr, 0x10, 70, 0x00, 0x04);
        // 30 s of looper time runs calibration through to EventsFragment.
        idle(30000);
        assertTrue(screen() instanceof EventsFragment);
        // The same encoding at rate 72 is sent during the events screen; it should show up as "72
        // 1.0" at the end of a raw.txt line.
        notifyHeartRate(gatt, hr, 0x10, 72, 0x00, 0x04);
        click(R.id.answer);
        File up = new File(data, "uploads/" + sid);
        // Waits up to 10 s until both the end screen and the EVENTS upload directory exist.
        TestSupport.waitFor(() -> screen() instanceof EndFragment && new File(up, "EVENTS").exists(), 10000);

        assertEquals("70 1.0\n", read(new File(up, "ECG/calibration.txt")));
        assertTrue(read(new File(up, "ECG/raw.txt")).matches("1 \\d+ 801 72 1.0\n"));
        assertTrue(read(new File(up, "EEG/raw.txt")).split("\n")[0].matches("1 \\d+ 801( [0-9.]+){4}"));
        assertTrue(read(new File(up, "EEG/calibration.txt")).startsWith("8"));
        String sessions = read(new File(data, "sessions.json"));
        assertTrue(sessions.contains(STRAP) && sessions.contains("02:00:00:00:0A:1B"));
    }

    @Test
    public void strapTriedAgainIsAddedOnceAndReleasedWhenTheScreenEnds() throws Exception {
        PolarLeService service = Robolectric.buildService(PolarLeService.class).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PolarLeService.class), service.onBind(null));
        start();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -60, new byte[0]);
        idle(100);
        click(R.id.connect);
        BluetoothGatt first = shadowOf(strap).getBluetoothGatts().get(0);
        // Reports the first connection attempt as dropped with a non-success status, so Connect is
        // pressed again.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);

        click(R.id.connect);
        // The retry opens a second GATT client, at index 1, and only that one connects.
        connectStrap(shadowOf(strap).getBluetoothGatts().get(1));
        assertTrue(screen() instanceof ChooseMuseFragment);
        // Although Connect was pressed twice, the project holds one device and one
        // ACTION_DATA_AVAILABLE receiver is registered.
        assertEquals(1, Project.getInstance().getDevices().size());
        assertEquals(1, app.getReceiversForIntent(new Intent("co.altaro.idinsights.ACTION_DATA_AVAILABLE")).size());

        // Reads ShadowActivity's private controller field by reflection to drive MainActivity
        // through pause, stop and destroy; the test depends on this Robolectric internal.
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        ((ActivityController<?>) controller.get(shadowOf(main))).pause().stop().destroy();
        // After destroy, the data receiver is unregistered, no service connection is left bound,
        // and PolarLeService has been stopped.
        assertTrue(app.getReceiversForIntent(new Intent("co.altaro.idinsights.ACTION_DATA_AVAILABLE")).isEmpty());
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertEquals(PolarLeService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    private static String read(File f) throws Exception {
        // Decodes with the platform default charset; the files compared here hold ASCII digits and
        // spaces.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void howToShowsTheFourPages() {
        start();
        click(R.id.howTo);
        assertTrue(screen() instanceof PolarHowToFragment);
        // The tutorial pager and its dot tabs must both count four pages, and the first page's
        // text starts with "Moisten".
        assertEquals(4, ((ViewPager) main.findViewById(R.id.tutorial)).getAdapter().getCount());
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabDots)).getTabCount());
        assertTrue(((TextView) main.findViewById(R.id.text)).getText().toString().startsWith("Moisten"));
    }

    @Test
    public void withoutStrapAndHeadbandGoesToTheSession() {
        start();
        // The skip button is visible because this project and respondent may go on without
        // devices.
        assertEquals(View.VISIBLE, shown(R.id.without));
        click(R.id.without);
        assertTrue(screen() instanceof ChooseMuseFragment);
        assertEquals(View.VISIBLE, shown(R.id.explicit));
        click(R.id.explicit);
        assertTrue(screen() instanceof SessionFragment);
    }

    @Test
    public void noBluetoothGivesThePolarErrorAndTheHomeScreen() {
        // With Bluetooth reported as unsupported, Start shows a toast mentioning bluetooth and
        // leaves the home fragment in place.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bluetooth"));
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void headbandNotConnectingInTimeShowsFailureAndRefreshScansAgain() {
        start();
        pickHeadband();
        // the headband never reports its connection
        MuseManagerAndroid.getInstance().getMuses().get(0).unregisterAllListeners();
        // Still listed after about 14.1 s and showing failure by about 15.1 s, so the connection
        // timeout falls between those two points.
        idle(14000);
        assertEquals(View.VISIBLE, shown(R.id.list_lay));
        idle(1000);
        assertEquals(View.VISIBLE, shown(R.id.failure));
        assertEquals(View.GONE, shown(R.id.list_lay));

        // Refresh clears the list and shows the empty state at once, and the headband reappears
        // after one second of scanning.
        click(R.id.refresh);
        assertEquals(View.VISIBLE, shown(R.id.layout_no_headbands));
        idle(1000);
        assertEquals(View.VISIBLE, shown(R.id.list_lay));
        assertEquals(View.GONE, shown(R.id.layout_no_headbands));
    }

    @Test
    public void leavingTheHeadbandScreenRightAfterItConnectsStaysOnTheChooser() {
        start();
        pickHeadband();
        idle(1000);
        assertEquals(View.VISIBLE, shown(R.id.success));
        // Back is pressed inside the 2.5 s before the move to SignalFragment; once that delay has
        // passed the chooser must still be shown.
        main.onBackPressed();
        idle(3000);
        assertTrue(screen() instanceof ChooseMuseFragment);
    }

    @Test
    public void continueNeedsThreeGoodSensors() {
        start();
        pickHeadband();
        // 1 s to connect, 2.5 s to reach SignalFragment, and 3 s for its first readings, which
        // show Continue.
        idle(1000 + 2500 + 3000);
        SignalFragment signal = (SignalFragment) screen();
        assertEquals(View.VISIBLE, shown(R.id.submit));
        // The two lists differ only in the third value, 2.5 then 1.5; the first hides Continue,
        // and the second shows it again.
        signal.onSignalQuality(list(1.0, 2.0, 2.5, 4.0));
        assertEquals(View.INVISIBLE, shown(R.id.submit));
        assertEquals(View.VISIBLE, shown(R.id.top_left));
        assertEquals(View.INVISIBLE, shown(R.id.top_right));
        signal.onSignalQuality(list(1.0, 2.0, 1.5, 4.0));
        assertEquals(View.VISIBLE, shown(R.id.submit));
    }

    @Test
    public void lowBatteryGivesItsDialogAndNoContinue() {
        start();
        pickHeadband();
        idle(1000 + 2500);
        ((SignalFragment) screen()).onBattery(20);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Battery level too low!", shadowOf(dialog).getTitle().toString());
        idle(3000);
        assertEquals(View.INVISIBLE, shown(R.id.submit));
    }

    private static java.util.ArrayList<Double> list(Double... values) {
        // Wraps the values in a new ArrayList, the list type onSignalQuality is called with.
        return new java.util.ArrayList<>(Arrays.asList(values));
    }
}
