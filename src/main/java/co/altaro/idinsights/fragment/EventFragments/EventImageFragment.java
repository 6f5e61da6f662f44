/*
 * Shows one event's image and times how long it stays on screen. The image is loaded by Glide
 * behind a progress dialog, from a local file path when the project is offline or from the media
 * URL otherwise. When the image is ready, the event is started in DataLog. Then either runnable is
 * scheduled to end it after a configured delay, or the submit button is shown so the user ends it.
 * A failed load records an error entry and ends the event at once. Every ending path appends a
 * timestamped entry to values, passes the array to DataLog.endEvent and calls listener.onEvent,
 * where listener is the parent fragment.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventImageFragment extends Fragment {

    private static final String POSITION = "POSITION";
    /**
     * Set to the parent fragment in onAttach and cleared in onDetach. The Glide callbacks and
     * runnable check it for null to tell whether the fragment is still attached.
     */
    EventListener listener = null;
    Event event;
    Button submit;
    ImageView image;
    /**
     * Shared by all ending paths: each adds one timestamped entry and then hands the whole array
     * to DataLog.endEvent.
     */
    JSONArray values = new JSONArray();
    /**
     * Set when the image becomes ready; runnable reads it only to log the real elapsed time
     * against the requested delay.
     */
    long testStart;

    /**
     * The position is stored in the arguments Bundle rather than a field, so it is still available
     * when Android recreates the fragment; onActivityCreated reads it back.
     */
    public static EventImageFragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        EventImageFragment f = new EventImageFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_image_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        image = (ImageView) view.findViewById(R.id.image);
        submit = (Button) view.findViewById(R.id.submit);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The position must be a valid index into the project's event list, since the event is
        // looked up directly with no check.
        int position = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(position);

        // IMAGE_HAS_TIMER defaults to true, so the button starts hidden unless the event turns the
        // timer off; onResourceReady shows it again only in the no-timer case.
        if (event.getBooleanAttr("IMAGE_HAS_TIMER", true)) {
            submit.setVisibility(View.GONE);
        }

        // Both Glide callbacks dismiss this dialog first, so it stays up until the load either
        // succeeds or fails.
        final Dialog dialog = Utils.makeProgressDialog(getActivity());
        dialog.show();

        if (Project.getInstance().isOffline()) {
            String url = "";

            // the product logo is used as a path directly, event images come from the local image store
            if (event.getBooleanAttr("USE_PRODUCT_IMAGE", false)) {
                url = Project.getInstance().getProduct().getLogo();
            } else {
                // Offline, the media URL is used as a key into the local image table of DBAdapter,
                // and the returned path is opened as a File.
                url = DBAdapter.getInstance().Image().getPath(MyUrl.mediaUrl(event.getStringAttr("IMAGE", "")));
            }

            File file = new File(url);

            // Both callbacks return false, which lets Glide go on to deliver the result to the
            // ImageView as it normally would.
            Glide.with(getActivity()).load(file).listener(new RequestListener<File, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                    dialog.dismiss();
                    // Glide is tied to the activity, so a load can finish after this screen has gone.
                    if (listener == null) return false;
                    Toast.makeText(getActivity(), "Error while loading image", Toast.LENGTH_SHORT).show();
                    // The event is started and ended within the same callback, so the log holds a
                    // near-zero-length event whose only entry is the error text.
                    DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                    long start = System.currentTimeMillis();
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("timestamp", start);
                        entry.put("value", "image ERROR:" + e.toString());
                        values.put(entry);
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }

                    DataLog.getInstance().endEvent(event, start, values);
                    listener.onEvent();
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    dialog.dismiss();
                    // The timed span starts only once the image is actually shown, so loading time
                    // is not counted.
                    testStart = System.currentTimeMillis();
                    DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                    boolean hasTimer = event.getBooleanAttr("IMAGE_HAS_TIMER", true);
                    if (hasTimer) {
                        // Example: with the defaults of 5 and "SECONDS", the delay is 5 × 1000 =
                        // 5000 ms. With any other unit, the value is taken as milliseconds with a
                        // floor of 100, so 40 becomes 100 and 250 stays 250.
                        int duration = event.getIntAttr("IMAGE_DURATION", 5);
                        String timerIn = event.getStringAttr("IMAGE_TIMER_IN", "SECONDS");
                        if (timerIn.equals("SECONDS")) {
                            duration = duration * 1000;
                        } else {
                            duration = duration < 100 ? 100 : duration;
                        }
                        Log.d("idlog", "DURATION=" + duration);
                        // The delayed post runs runnable on this thread's looper. If the fragment
                        // has been detached by then, runnable returns early because listener is
                        // null.
                        new Handler().postDelayed(runnable, duration);
                    } else {
                        submit.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            }).into(image);

        } else {

            // The online branch mirrors the offline one, but hands Glide the URL string directly,
            // so the listener is typed on String instead of File.
            String url = "";

            if (event.getBooleanAttr("USE_PRODUCT_IMAGE", false)) {
                url = Project.getInstance().getProduct().getLogo();
            } else {
                url = MyUrl.mediaUrl(event.getStringAttr("IMAGE", ""));
            }
            Log.d("idlog", "IMAGE = " + url);

            Glide.with(getActivity()).load(url).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    dialog.dismiss();
                    if (listener == null) return false;
                    Toast.makeText(getActivity(), "Error while loading image", Toast.LENGTH_SHORT).show();
                    DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                    long start = System.currentTimeMillis();
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("timestamp", start);
                        entry.put("value", "image ERROR:" + e.toString());
                        values.put(entry);
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }

                    DataLog.getInstance().endEvent(event, start, values);
                    listener.onEvent();
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    dialog.dismiss();
                    testStart = System.currentTimeMillis();
                    DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                    boolean hasTimer = event.getBooleanAttr("IMAGE_HAS_TIMER", true);
                    if (hasTimer) {
                        int duration = event.getIntAttr("IMAGE_DURATION", 5);
                        String timerIn = event.getStringAttr("IMAGE_TIMER_IN", "SECONDS");
                        if (timerIn.equals("SECONDS")) {
                            duration = duration * 1000;
                        } else {
                            duration = duration < 100 ? 100 : duration;
                        }
                        Log.d("idlog", "DURATION=" + duration);
                        new Handler().postDelayed(runnable, duration);
                    } else {
                        submit.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            }).into(image);
        }

        // This ends the event in the no-timer case, writing the same "image over" entry that
        // runnable writes.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first stops a second tap from ending the event and calling
                // onEvent twice.
                submit.setEnabled(false);
                long end = System.currentTimeMillis();
                JSONObject entry = new JSONObject();
                try {
                    entry.put("timestamp", end);
                    entry.put("value", "image over");
                    values.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataLog.getInstance().endEvent(event, end, values);
                listener.onEvent();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment, not the activity, receives the callback, so the parent must
        // implement EventListener or this cast throws ClassCastException.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Runs after the configured image duration. It ends the event with an "image over" entry and
     * moves the parent on to the next event.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The screen may have been left before the delay passed.
            if (listener == null) return;
            long end = System.currentTimeMillis();
            Log.d("idlog", "IMAGE DURATION = " + (end - testStart) + " ms");
            JSONObject entry = new JSONObject();
            try {
                entry.put("timestamp", end);
                entry.put("value", "image over");
                values.put(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DataLog.getInstance().endEvent(event, end, values);
            listener.onEvent();
        }
    };

}
