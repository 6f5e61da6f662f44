/*
 * Receives scheduled broadcasts and alerts the user about a session that can still be continued.
 * onReceive reads project, respondent and session ids, two display codes and a message from the
 * intent extras. It then asks the breakpoint table whether that respondent's session should
 * continue and whether the current session id still matches the one the alarm carried. Only when
 * both hold does it build a title and text with the breakpoint timestamp. If MyApp reports the app
 * running it shows a long Toast; otherwise sendNotification posts a notification that opens
 * SplashActivity with the two codes.
 */
package co.altaro.idinsights.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.activity.SplashActivity;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DBAdapter;

public class Alarm extends BroadcastReceiver {
    public static final String PROJECT_ID = "PROJECT_ID";
    public static final String RESPONDENT_ID = "RESPONDENT_ID";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String PROJECT_CODE = "PROJECT_CODE";
    public static final String RESPONDENT_CODE = "RESPONDENT_CODE";
    /**
     * Extras are matched by this exact key string, so senders must use the constant rather than
     * retyping the name.
     */
    public static final String MESSAGE = "MEESAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("devtag", "OnReceive Alarm");
        // Missing int extras fall back to 0 and missing string extras come back null, which the
        // concatenation at the title prints as "null".
        int project_id = intent.getIntExtra(PROJECT_ID, 0);
        int respondent_id = intent.getIntExtra(RESPONDENT_ID, 0);
        int session_id = intent.getIntExtra(SESSION_ID, 0);
        String project_code = intent.getStringExtra(PROJECT_CODE);
        String respondent_code = intent.getStringExtra(RESPONDENT_CODE);
        String message = intent.getStringExtra(MESSAGE);

        // initialize db
        DBAdapter.init(context);

        // Each Breakpoint() call builds a new adapter over the shared helper, so the queries below
        // each get their own.
        if (DBAdapter.getInstance().Breakpoint().shouldContinueSession(project_id, respondent_id)) {
            Log.d("devtag", "Should continue session!");
            Log.d("devtag", DBAdapter.getInstance().Breakpoint().getSessionId(project_id, respondent_id) + "=" + session_id);
            // only alert for the session this alarm was scheduled for
            if (DBAdapter.getInstance().Breakpoint().getSessionId(project_id, respondent_id) == session_id) {
                String time = DBAdapter.getInstance().Breakpoint().getTimestamp(project_id, respondent_id);
                String notification_title = "Project_code=" + project_code + "; Respondent_code=" + respondent_code;
                String notification_text = message + " (Ended at " + time + ")";
                if (!MyApp.isAppRunning()) {
                    sendNotification(context, notification_title, notification_text, project_code, respondent_code);
                } else {
                    Toast.makeText(context, "Alarm\n" + notification_title + "\n" + notification_text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void sendNotification(Context context, String title, String text, String project_code, String respondent_code) {
        Log.d("devtag", "notification!");
        Intent resultIntent = new Intent(context, SplashActivity.class);
        resultIntent.putExtra(PROJECT_CODE, project_code);
        resultIntent.putExtra(RESPONDENT_CODE, respondent_code);
        // With CLEAR_TOP and SINGLE_TOP, a SplashActivity already on top of its task is reused and
        // receives this intent instead of a new instance being stacked.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. Request code 0 is shared by every
        // alarm notification, so FLAG_UPDATE_CURRENT gives a pending one this alarm's codes.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String CHANNEL_ID = "idinsights_channel_id_10";
        // The user-visible name of the channel.
        CharSequence name = "My Notifications";
        // The user-visible description of the channel.
        String description = "Channel description";

        int importance = NotificationManager.IMPORTANCE_HIGH;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On Android O and later, re-creating a channel with an existing id keeps its first
            // importance, lights and vibration, so changes below only apply under a new id.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // On Android O and later the channel governs sound, so this setting only takes effect on
        // older versions.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo2)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setContentIntent(resultPendingIntent);

        if (mNotificationManager != null) {
            // The fixed id 1 makes each new alarm notification replace the previous one instead of
            // adding another.
            mNotificationManager.notify(1, notificationBuilder.build());
        }
    }
}
