/*
 * Robolectric tests for PermissionActivity, which is started with a project code and a respondent
 * code. If all five permissions are granted and Bluetooth is either enabled or unsupported, the
 * activity starts LoginActivity and passes both codes on unchanged. If they are not granted, it
 * shows a dialog, asks for every permission, and answers a denial with the not-granted message.
 * Each test starts from state cleared by TestSupport.reset, and start() builds a fresh activity
 * for every run.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * The five permissions granted in the happy path; the denial test expects the activity to
     * request exactly as many as this array holds.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private PermissionActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class);
        intent.putExtra("PROJECT_CODE", "PRJ001");
        intent.putExtra("RESPONDENT_CODE", "RESP01");
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // Draining the main looper runs whatever the activity posted during setup, so a forward to
        // the next screen is already recorded when callers inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void assertGoesToLogin(PermissionActivity a) {
        // getNextStartedActivity consumes the recorded intent and gives null if nothing was
        // started, so a missing forward fails here on next.getComponent().
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PRJ001", next.getStringExtra("PROJECT_CODE"));
        assertEquals("RESP01", next.getStringExtra("RESPONDENT_CODE"));
    }

    @Test
    public void grantedWithBluetoothOnOrAbsentGoesToLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertGoesToLogin(start());

        // The second run of start() builds a new activity in the same test, this time with
        // Bluetooth reported as absent instead of enabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertGoesToLogin(start());
    }

    @Test
    public void deniedPermissionShowsTheDialog() {
        // Nothing is granted in this test, so a dialog comes up first; its positive button
        // triggers the actual permission request.
        PermissionActivity a = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(ALL.length, asked.length);

        // A new int array is zero-filled, and PERMISSION_GRANTED is 0, so every result reads as
        // granted except index 1, which is set to denied (-1).
        int[] results = new int[asked.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        // The callback is called directly with the permissions that were actually asked for,
        // standing in for the user's answer to the system prompt.
        a.onRequestPermissionsResult(10, asked, results);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.permission_not_granted_description),
                ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
    }
}
