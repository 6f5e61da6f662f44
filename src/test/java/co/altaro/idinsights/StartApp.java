package co.altaro.idinsights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaro.idinsights.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app the way its host would: the manifest's launcher activity from a launcher intent,
 * then every screen it goes on to, printing what each one shows. Acting as the device and its
 * user, it grants the permissions asked for, answers dialogs with their positive button and turns
 * Bluetooth on when asked. With the two codes given, it presses Login on the login screen, as the
 * user would with the codes filled in; else it stops there. The stub API server runs beside it.
 * Run with: mvn test -Dtest=StartApp [-Dproject=CODE -Drespondent=CODE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Dialog shown;

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.altaro.idinsights");
        intent.putExtra("PROJECT_CODE", System.getProperty("project", ""));
        intent.putExtra("RESPONDENT_CODE", System.getProperty("respondent", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        String respondent = System.getProperty("respondent", "");
        for (int screen = 0; screen < 10 && intent != null; screen++) {
            Activity activity = Robolectric.buildActivity(
                    RuntimeEnvironment.getApplication().getClassLoader()
                            .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "   ");
            answerDialog();
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            if (forResult != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(forResult.intent.getAction())) {
                BluetoothAdapter.getDefaultAdapter().enable();
                shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            if (activity instanceof LoginActivity && !respondent.isEmpty()) {
                while (shadowOf(activity).getNextStartedActivity() != null) {
                    // What was started before the click (the Bluetooth request) is past.
                }
                System.out.println("   [Login pressed]");
                activity.findViewById(R.id.login).performClick();
                for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                    answerDialog();
                }
            }
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /** Prints a dialog that has just come up and answers it with its positive button. */
    private void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != shown && dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
            shown = dialog;
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView(), "     ");
            ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
