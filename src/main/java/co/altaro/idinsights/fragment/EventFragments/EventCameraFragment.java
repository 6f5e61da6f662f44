/*
 * Shows a live camera preview for one event of the current project, takes a single photo, uploads
 * it unless the respondent is in test mode, and then reports the event as done to the parent
 * fragment. onActivityCreated resolves the event from the position argument and wires everything
 * up. A surface callback opens the camera and starts the preview, and the take button fires the
 * picture callback. That callback waits 800 ms, then posts the image, appends one entry to values
 * and ends the event in DataLog. DataLog.startEvent is called when the fragment is set up, and
 * endEvent is called once the photo is handled.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.Writer;

import java.io.IOException;

import net.bozho.easycamera.DefaultEasyCamera;
import net.bozho.easycamera.EasyCamera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCameraFragment extends Fragment {
    private static final String POSITION = "POSITION";

    /**
     * Stores the position in the arguments bundle; onActivityCreated reads it back as an index
     * into Project's event list.
     */
    public static EventCameraFragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        EventCameraFragment fragment = new EventCameraFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    RelativeLayout cam_unavail;
    SurfaceView surface;
    Button post;
    Button take;

    Event event;

    /**
     * Collects {timestamp, value} entries and is passed whole to DataLog.endEvent; the picture
     * callback adds one "picture taken" entry.
     */
    JSONArray values = new JSONArray();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_camera_event, container, false);
    }

    /**
     * actions is set only when startPreview succeeds, and the take button is shown only in that
     * case, so its click handler runs with actions set.
     */
    EasyCamera.CameraActions actions;
    EasyCamera.PictureCallback callback;
    EasyCamera camera;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cam_unavail = (RelativeLayout) view.findViewById(R.id.cam_unavail);
        post = (Button) view.findViewById(R.id.post);
        take = (Button) view.findViewById(R.id.take);
        surface = (SurfaceView) view.findViewById(R.id.surface);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() is null unless the fragment was built through getInstance.
        int pos = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(pos);

        // The camera is opened only once the surface exists, and the take button becomes visible
        // only after its preview has started. The camera is closed when the surface goes.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                camera = DefaultEasyCamera.open();
                // Rotates the preview display by 90 degrees.
                camera.setDisplayOrientation(90);
                try {
                    actions = camera.startPreview(holder);
                    take.setVisibility(View.VISIBLE);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    cam_unavail.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                camera.close();
            }
        });

        callback = new EasyCamera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] bytes, EasyCamera.CameraActions actions) {
                // The preview is stopped as soon as the JPEG bytes arrive, before the delayed
                // handling below.
                camera.stopPreview();

                // new Handler() binds to the looper of the calling thread, so the runnable runs on
                // that thread 800 ms later.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For example, event id 7 and session id "s1" give "picture_7_s1.jpg".
                        String filename = "picture_" + event.getId() + "_" + Project.getInstance().getSessionId() + ".jpg";
                        // In test mode nothing is uploaded, but the event is still ended and the
                        // listener still notified.
                        if(!Project.getInstance().getRespondent().isTestMode()) {
                            Writer.postImage(bytes, filename);
                        }
                        JSONObject entry = new JSONObject();
                        long timestamp = System.currentTimeMillis();
                        try {
                            entry.put("timestamp", timestamp);
                            entry.put("value", "picture taken");
                            values.put(entry);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The end timestamp is the same value stored in the entry, so the log and
                        // the entry agree.
                        DataLog.getInstance().endEvent(event, timestamp, values);
                        camera.close();
                        // The screen may have been left while the photo was kept.
                        if (listener == null) return;
                        listener.onEvent();
                    }
                }, 800);

            }
        };

        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second press cannot request another picture while the
                // callback is pending.
                take.setEnabled(false);
                actions.takePicture(EasyCamera.Callbacks.create().withJpegCallback(callback));
            }
        });

        // The start is logged when the fragment is set up, not when the button is pressed.
        long timestamp = System.currentTimeMillis();
        DataLog.getInstance().startEvent(event, timestamp);

    }

    // LISTENER
    EventListener listener = null;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is the parent fragment, not the activity; the cast throws
        // ClassCastException if the parent does not implement EventListener.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the delayed runnable can see that the fragment is detached.
        listener = null;
    }
}
