/*
 * Gate run before login. It makes sure the listed runtime permissions are granted and Bluetooth is
 * on, then passes any project and respondent codes it was launched with on to LoginActivity.
 * onCreate gathers the missing permissions and shows an explanation before requesting them. The
 * result callback either exits the app on any refusal or moves on to the Bluetooth check. Request
 * codes 10 and 100 tie each callback to its request.
 */
package co.altaro.idinsights.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import co.altaro.idinsights.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {

    String[] permissions;
    /**
     * Passed through unchanged to LoginActivity, which prefills its fields from the same extra
     * keys.
     */
    String projectCode = "", respondentCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            projectCode = extras.getString("PROJECT_CODE", "");
            respondentCode = extras.getString("RESPONDENT_CODE", "");
        }

        permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        // Only permissions not yet granted are requested. When all are granted, the dialog and the
        // request are skipped.
        final List<String> permissionsList = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(PermissionActivity.this, p) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(p);
            }
        }
        if (!permissionsList.isEmpty()) {
            new AlertDialog.Builder(PermissionActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.permission_dialog_title)
                    .setCancelable(false)
                    .setMessage(R.string.permission_dialog_description)
                    .setPositiveButton(R.string.permission_dialog_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Request code 10 is checked in onRequestPermissionsResult to
                            // recognise this result.
                            ActivityCompat.requestPermissions(PermissionActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 10);
                        }
                    }).create().show();
        } else { //permission are granted
            checkBluetooth();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // flag starts true, so a result with another request code, or an empty result from an
        // interrupted request, counts as granted and goes on to the Bluetooth check.
        boolean flag = true;
        if (requestCode == 10) {
            for (int i = 0; i < permissions.length; i++) {
                // A single denial is enough: camera granted but audio denied still clears the flag
                // and leads to the exit dialog.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    flag = false;
                }
            }
        }
        if (!flag) {
            new AlertDialog.Builder(PermissionActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.permission_not_granted_title)
                    .setCancelable(false)
                    .setMessage(R.string.permission_not_granted_description)
                    .setPositiveButton(R.string.permission_dialog_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            PermissionActivity.this.finish();
                            // finish and then System.exit end the process, so the permissions are
                            // asked for again on the next launch.
                            System.exit(0);
                        }
                    }).create().show();
        } else { //permission are granted
            checkBluetooth();
        }
    }

    private void checkBluetooth() {
        // A null adapter means the device has no Bluetooth, and the app goes on without it.
        BluetoothAdapter myBluetooth = BluetoothAdapter.getDefaultAdapter();
        if (myBluetooth != null) { //BLUETOOTH EXISTS
            if (!myBluetooth.isEnabled()) {//NOT ENABLED
                new AlertDialog.Builder(PermissionActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.permission_bluetooth_title)
                        .setCancelable(false)
                        .setMessage(R.string.permission_bluetooth_description)
                        .setPositiveButton(R.string.permission_dialog_understand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Bluetooth on
                                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
                            }
                        }).create().show();
            } else { //BLUETOOTH IS ENABLED
                goToLogin();
            }
        } else { //BLUETOOTH DOES NOT EXIST, USER CAN USE APP!
            goToLogin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) { //bluetooth intent
            if (resultCode == RESULT_OK) { //USER SELECTED YES
                goToLogin();
            } else { //RESULT CANCELLED -> CHECK AGAIN
                // Declining shows the uncancelable explanation again, so on a device with
                // Bluetooth the user reaches login only after turning it on.
                checkBluetooth();
            }
        }
    }

    private void goToLogin() {
        Intent intent = new Intent(PermissionActivity.this, LoginActivity.class);
        intent.putExtra("PROJECT_CODE", projectCode);
        intent.putExtra("RESPONDENT_CODE", respondentCode);
        startActivity(intent);
        // finish keeps Back on the login screen from returning to this gate.
        finish();
    }
}
