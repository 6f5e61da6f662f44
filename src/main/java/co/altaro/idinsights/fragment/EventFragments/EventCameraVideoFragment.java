/*
 * Records one video of up to 30 seconds for an event of the current project and uploads it unless
 * the respondent is in test mode. It lets the user switch between front and back cameras and shows
 * a blinking tick and an elapsed-time label while recording. The recording and finished flags
 * steer the capture button. A recording stops when the user presses again, when the timer runs
 * out, or when the recorder reports its file-size limit. Each path cancels or hides the timer UI,
 * stops and releases the MediaRecorder, clears recording and calls end(). end() closes the event
 * in DataLog, optionally uploads the file, and notifies the parent fragment. The camera is opened
 * in onActivityCreated and onResume and released in onPause.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.Writer;
import co.altaro.idinsights.utils.Utils;
import co.altaro.idinsights.view.CameraPreview;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCameraVideoFragment extends Fragment {

    private static final String POSITION = "POSITION";

    /**
     * Stores the position in the arguments bundle; onActivityCreated uses it as an index into
     * Project's event list.
     */
    public static EventCameraVideoFragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        EventCameraVideoFragment fragment = new EventCameraVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    LinearLayout cameraPreview;
    TextView timer;
    ImageView switchCamera;
    ImageView capture;
    ImageView cameraTick;
    Event event;

    Dialog progress;

    /**
     * filename is the local path the recorder writes to and the upload reads from; filenameToSave
     * is the name sent with the upload.
     */
    String filename;
    String filenameToSave;

    private Camera camera;
    private CameraPreview preview;
    /**
     * Set by findFrontFacingCamera and findBackFacingCamera to the facing of the camera they
     * found; chooseCamera reads it to open the other one.
     */
    private boolean cameraFront = false;
    private MediaRecorder mediaRecorder;
    private boolean recording = false;
    /**
     * finished becomes true once a recording has stopped successfully; after that, capture presses
     * are ignored.
     */
    private boolean finished = false;
    /**
     * 30 000 ms. timeText writes a fixed "00:" prefix, so the display only fits values below 60 s.
     */
    private static long maxLength = 30 * 1000;

    /**
     * Static, so it is shared by all instances; every find call overwrites it, and -1 means no
     * camera matched.
     */
    public static int cameraId = -1;

    /**
     * Created anew by startTimer for each recording.
     */
    CountDownTimer countDownTimer;

    EventListener listener = null;

    /**
     * Holds the {timestamp, value} entries passed to DataLog.endEvent; end() adds a "video
     * captured" entry.
     */
    JSONArray values = new JSONArray();

    /**
     * Keeps the file-size limit (MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) from being handled more
     * than once.
     */
    boolean maxFileSizeAlreadyReached = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("appdebug", "ON CREATE: EventCameraVideoFragment");
        return inflater.inflate(R.layout.a_fragment_camera_video_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraPreview = (LinearLayout) view.findViewById(R.id.camera_preview);
        timer = (TextView) view.findViewById(R.id.timer);
        capture = (ImageView) view.findViewById(R.id.capture_camera);
        switchCamera = (ImageView) view.findViewById(R.id.change_camera);
        cameraTick = (ImageView) view.findViewById(R.id.tick);

        capture.setEnabled(true);
        capture.setClickable(true);
        switchCamera.setEnabled(true);
        switchCamera.setClickable(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int pos = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(pos);

        progress = Utils.makeProgressDialog(getActivity());

        if (Project.getInstance().getRespondent().isTestMode()) {
            filename = MyFile.getTestVideoFile().getPath();
            // For example, project id 12 gives "testvideo_12.mp4".
            filenameToSave = "testvideo_" + Project.getInstance().getId() + ".mp4";
        } else {
            filename = MyFile.getVideoFile(Project.getInstance().getSessionId(), event.getId()).getPath();
            filenameToSave = MyFile.getVideoFileName(Project.getInstance().getSessionId(), event.getId());
        }
        // initialize must run first, because initializeCamera calls refreshCamera on the preview
        // it creates.
        initialize();
        initializeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initializeCamera does nothing while a camera is held, so the first resume after
        // onActivityCreated opens nothing new; after a pause it reopens the back camera.
        initializeCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause frees the camera device while the fragment is not in the foreground.
        // A recording still running is dropped first, with its timer and recorder, so that after
        // onResume a press records anew.
        if (recording) {
            countDownTimer.cancel();
            cameraTick.setVisibility(View.GONE);
            capture.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.camera_record));
            switchCamera.setVisibility(View.VISIBLE);
            releaseMediaRecorder();
            recording = false;
        }
        releaseCamera();
    }

    private void initialize() {
        Log.d("appdebug","EventCameraVideoFragment: initialize()");
        // camera is still null on the first call; the preview receives a camera later through
        // refreshCamera.
        preview = new CameraPreview(getActivity(), camera);
        cameraPreview.addView(preview);


        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finished) {
                    if (!recording) {
                        // The event's start time is the moment of the first press, logged before
                        // the recorder is prepared.
                        DataLog.getInstance().startEvent(event, System.currentTimeMillis());

                        // On failure end() runs with finished still false, so the event is ended
                        // and the listener notified without any upload.
                        if (!prepareMediaRecorder()) {
                            Toast.makeText(getActivity(), "Error while preparing camera video.", Toast.LENGTH_SHORT).show();
                            end();
                            return;
                        }
                        // The click arrives on the UI thread, where runOnUiThread runs the action
                        // at once, so the recorder has already started by the time recording is
                        // set.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchCamera.setVisibility(View.GONE);
                                capture.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.camera_stop));
                                mediaRecorder.start();
                                startTimer();
                            }
                        });

                        recording = true;
                    } else {
                        // Second press: manual stop.
                        countDownTimer.cancel();
                        cameraTick.setVisibility(View.GONE);
                        finished = true;
                        try {
                            mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            // A stop before any frame was recorded leaves no valid video, so
                            // nothing is uploaded.
                            finished = false;
                        }
                        releaseMediaRecorder();
                        recording = false;
                        end();
                    }
                }
            }
        });

        // Switching is allowed only while not recording, and only when the device has more than
        // one camera; the current camera is released before the other is opened.
        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording) {
                    if (Camera.getNumberOfCameras() > 1) {
                        releaseCamera();
                        chooseCamera();
                    }
                }
            }
        });
    }

    /**
     * Resets and releases the recorder, then locks the camera again so the app regains it after
     * prepareMediaRecorder unlocked it. This needs camera to be non-null whenever a recorder
     * exists.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * findFrontFacingCamera is called only to decide whether to hide the switch button. The back
     * camera is what gets opened, and findBackFacingCamera leaves cameraFront false when it finds
     * one.
     */
    private void initializeCamera() {
        if (camera == null) {
            if (findFrontFacingCamera() < 0) {
                switchCamera.setVisibility(View.GONE);
            }
            camera = Camera.open(findBackFacingCamera());
            preview.refreshCamera(camera);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Toggles the facing: if the current camera is front, the back one is opened, and otherwise
     * the front one. When no camera of the wanted facing exists, none is opened.
     */
    private void chooseCamera() {
        if (cameraFront) {
            cameraId = findBackFacingCamera();
            if (cameraId >= 0) {
                camera = Camera.open(cameraId);
                preview.refreshCamera(camera);
            }
        } else {
            cameraId = findFrontFacingCamera();
            if (cameraId >= 0) {
                camera = Camera.open(cameraId);
                preview.refreshCamera(camera);
            }
        }
    }

    /**
     * Scans the cameras in order and stops at the first front-facing one. It returns -1 if there
     * is none, leaving cameraFront unchanged in that case.
     */
    private int findFrontFacingCamera() {
        cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                cameraFront = true;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Same scan as findFrontFacingCamera, but for the first back-facing camera, which sets
     * cameraFront to false.
     */
    private int findBackFacingCamera() {
        cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                cameraFront = false;
                break;
            }
        }
        return cameraId;
    }

    /**
     * MediaRecorder needs its settings in this order: unlock and set the camera, then the sources,
     * then the profile and output file, then prepare. Setting them out of order throws
     * IllegalStateException.
     */
    private boolean prepareMediaRecorder() {
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOrientationHint(CameraPreview.rotate); // rotate the video to the preview's orientation
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
        // In test mode filename already holds the test file path, so both branches write to the
        // same file.
        if(Project.getInstance().getRespondent().isTestMode())
            mediaRecorder.setOutputFile(MyFile.getTestVideoFile().getPath());
        else
            mediaRecorder.setOutputFile(filename);
        // At 5 000 000 bytes the recorder reports MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED,
        // which is handled below.
        mediaRecorder.setMaxFileSize(5000000);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                switch (what){
                    case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:     //unknown error
                        Log.d("appdebug", "WHAT: Media error unknown!");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:   //duration reached
                        Log.d("appdebug", "WHAT: Max duration reached");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:   //filesize reached
                        // The flag makes sure the stop sequence runs once, even if the recorder
                        // reports the limit again.
                        if(!maxFileSizeAlreadyReached) {
                            Log.d("appdebug", "WHAT: Max filesize reached");
                            Toast.makeText(getActivity(), "Max filesize reached!", Toast.LENGTH_SHORT).show();
                            maxFileSizeAlreadyReached = true;
                            countDownTimer.cancel();
                            cameraTick.setVisibility(View.GONE);
                            finished = true;
                            mediaRecorder.stop();
                            releaseMediaRecorder();
                            recording = false;
                            end();
                        }
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING:
                        Log.d("appdebug", "WHAT: Max filesize reached");
                        break;
                }

                if(extra == 802)
                    Log.d("appdebug", "WHAT: Max filesize reached");
            }
        });

        // When prepare fails, the recorder is released and the camera relocked, and the caller
        // gets false.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("appdebug",e.toString());
            releaseMediaRecorder();
            return false;
        } catch (IllegalStateException e) {
            Log.d("appdebug",e.toString());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    private void startTimer() {
        // Counts down 30 000 ms with a tick every 1000 ms.
        countDownTimer = new CountDownTimer(maxLength, 1000) {
            private boolean tick = true;

            @Override
            public void onTick(long millisUntilFinished) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, with millisUntilFinished at 27 000, elapsed is 3000 ms,
                        // which gives 3 s and the text "00:03/00:30".
                        long elapsedTime = maxLength - millisUntilFinished;
                        long seconds = elapsedTime / 1000;
                        timer.setText(timeText(seconds));
                        // Alternates every tick, so the tick icon blinks once per second.
                        cameraTick.setVisibility(tick ? View.VISIBLE : View.INVISIBLE);
                        tick = !tick;
                    }
                });
            }

            @Override
            public void onFinish() {
                // Acts only if the recording has not already been stopped by a press or by the
                // file-size limit.
                if (recording) {
                    cameraTick.setVisibility(View.GONE);
                    finished = true;
                    mediaRecorder.stop();
                    releaseMediaRecorder();
                    recording = false;
                    end();
                }
            }

            // Pads seconds below 10 with a zero; for example, 12 gives "00:12/00:30".
            private String timeText(long seconds) {
                return "00:" +
                        (seconds < 10 ? "0" : "") + seconds +
                        "/00:" + (maxLength / 1000);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is the parent fragment; the cast throws ClassCastException if the parent
        // does not implement EventListener.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the upload callbacks in end() can tell that the fragment is detached.
        listener = null;
    }

    /**
     * Logs a "video captured" entry and ends the event whether or not the recording succeeded. It
     * uploads only when finished is true and the respondent is not in test mode, showing the
     * progress dialog until the server answers. The listener is notified on both success and
     * failure of the upload.
     */
    private void end() {
        JSONObject entry = new JSONObject();
        long timestamp = System.currentTimeMillis();
        try {
            entry.put("timestamp", timestamp);
            entry.put("value", "video captured");
            values.put(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataLog.getInstance().endEvent(event, timestamp, values);
        if (finished && !Project.getInstance().getRespondent().isTestMode()) {
            progress.show();
            Writer.postVideo(filename, filenameToSave, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("appdebug", responseBody != null ? new String(responseBody) : "null");
                    progress.dismiss();
                    // The screen may have been left while the upload ran.
                    if (listener == null) return;
                    listener.onEvent();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("appdebug", statusCode + " -> " + (responseBody != null ? new String(responseBody) : "null"));
                    progress.dismiss();
                    if (listener == null) return;
                    listener.onEvent();
                }
            });
        } else {
            // No upload is made, so the listener is notified at once.
            listener.onEvent();
        }
    }
}
