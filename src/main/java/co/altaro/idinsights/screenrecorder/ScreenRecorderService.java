/*
 * Runs as a started service driven by two intent actions. ACTION_START shows the foreground
 * notification, takes a MediaProjection from the grant, prepares a MediaRecorder that writes H.264
 * into an MPEG-4 file, and mirrors the screen into the recorder's input surface through a virtual
 * display. ACTION_STOP tears down the recorder, then the display, then the projection, and ends
 * the service. The three fields are shared between the two commands, and any of them can be null
 * when start failed part way, so teardown checks each one.
 */
package co.altaro.idinsights.screenrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import co.altaro.idinsights.R;

import java.io.IOException;

/**
 * Records the screen to an MP4 file. ACTION_START carries the file path, the result code and the
 * projection grant from the capture permission; ACTION_STOP ends the recording and always
 * broadcasts ACTION_CAPTURE_END, which the session waits for.
 */
public class ScreenRecorderService extends Service {

    private static final String ACTION_START = "co.altaro.idinsights.ScreenRecorderService.ACTION_START";
    private static final String ACTION_STOP = "co.altaro.idinsights.ScreenRecorderService.ACTION_STOP";
    private static final String ACTION_CAPTURE_END = "co.altaro.idinsights.ScreenRecorderService.ACTION_CAPTURE_END";
    /**
     * Extras read by startRecording: the result code of the capture-permission result, and the
     * output file path.
     */
    private static final String EXTRA_RESULT_CODE = "co.altaro.idinsights.ScreenRecorderService.EXTRA_RESULT_CODE";
    private static final String EXTRA_FILENAME = "co.altaro.idinsights.ScreenRecorderService.EXTRA_FILENAME";

    private static final String CHANNEL_ID = "idinsights_screen_recording";
    private static final int NOTIFICATION_ID = 2;

    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Any other action does nothing.
        if (ACTION_START.equals(action)) {
            startRecording(intent);
        } else if (ACTION_STOP.equals(action)) {
            stopRecording();
            // The true argument also removes the notification. Nothing binds (onBind returns
            // null), so stopSelf lets the service be destroyed.
            stopForeground(true);
            stopSelf();
            // Sent only after the recorder has been stopped and released, which finishes writing
            // the file.
            sendBroadcast(new Intent(ACTION_CAPTURE_END));
        }
        // If the process is killed, the system does not recreate the service to resume a
        // recording.
        return START_NOT_STICKY;
    }

    // The intent holds the projection grant's extras, so it serves as the grant itself
    private void startRecording(Intent intent) {
        // A projection may only be taken by a foreground service of type mediaProjection (API 29+)
        showNotification();

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The default 0 equals Activity.RESULT_CANCELED, for which the manager returns null, and
        // that case is handled below.
        projection = manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent);
        if (projection == null) {
            // No valid grant came with the intent: nothing is recorded
            Log.d("AppDebug", "Screen recorder: no projection");
            // The notification stays up; ACTION_STOP still removes it and sends the end broadcast.
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: source, output format, encoder and its settings,
        // output file, then prepare. A call out of order throws IllegalStateException.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The video matches the screen in pixels. For example, a 1080×2400 display gives a
        // 1080×2400 video at 30 fps and 4 Mbit/s.
        recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        recorder.setVideoFrameRate(30);
        recorder.setVideoEncodingBitRate(4000000);
        recorder.setOutputFile(intent.getStringExtra(EXTRA_FILENAME));
        try {
            recorder.prepare();
        } catch (IOException e) {
            // The projection is let go on ACTION_STOP
            Log.d("AppDebug", "Screen recorder: " + e);
            recorder.release();
            // Null, so that stopRecording skips the recorder.
            recorder = null;
            return;
        }

        // Android 14 refuses a virtual display for a projection that has no callback
        projection.registerCallback(new MediaProjection.Callback() {}, null);
        // AUTO_MIRROR copies the default display into the recorder's surface. That surface only
        // exists after prepare, so this step must follow it.
        display = projection.createVirtualDisplay("ScreenRecorder", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when nothing was recorded yet
                Log.d("AppDebug", "Screen recorder: " + e);
            }
            // Released even when stop threw, so the encoder is always let go.
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so this runs on every start.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo2)
                .setContentTitle("Screen recording")
                .build();
        // The form that takes a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
