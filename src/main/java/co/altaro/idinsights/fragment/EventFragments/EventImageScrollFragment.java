/*
 * Shows one event's image inside a ScrollView and records how far the user scrolls before pressing
 * submit. Once Glide has loaded the image, the event is started and data gets a first sample of 0
 * percent plus a timestamp. Each touch down or up starts a poller that samples the scroll offset
 * every checkEvery milliseconds. When two samples match, scrolling has stopped, and the position
 * is appended to data as a percentage of the scroll range. Submit stores the whole data string as
 * one entry and ends the event through DataLog and the parent fragment's EventListener; a load
 * error ends it at once with an error entry.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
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

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventImageScrollFragment extends Fragment {

    private static final String POSITION = "POSITION";
    EventListener listener = null;
    Event event;
    Button submit;
    ImageView image;
    ScrollView scrollView;
    JSONArray values = new JSONArray();
    int screenHeight;
    /**
     * -100 marks "not yet measured": the scroll range is computed the first time scrolling settles
     * and then reused.
     */
    int totalHeight = -100;
    Handler handler;
    /**
     * A compact scroll trace. It begins as "0_<ms>", and each settled position adds
     * "!<percent>_<ms>", for example "0_1000!50_4200!100_7800".
     */
    StringBuilder data;
    /**
     * The scroll offset from the previous poll, compared with the current one to detect that
     * scrolling has stopped.
     */
    int lastPos = 0;
    /**
     * Polling interval in milliseconds, used both for the first check and for each repeat check.
     */
    int checkEvery = 100;

    public static EventImageScrollFragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        EventImageScrollFragment f = new EventImageScrollFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_image_scroll_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        image = (ImageView) view.findViewById(R.id.image);
        submit = (Button) view.findViewById(R.id.submit);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // screenHeight is only logged in the shown code; the percentages use the measured scroll
        // range instead.
        screenHeight = size.y;
        Log.d("idlog", "screenHiehgt=" + screenHeight);

        // The single handler for all pollers, so startScrollerTask can cancel a running poller by
        // clearing this handler's queue.
        handler = new Handler();

        int position = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(position);

        data = new StringBuilder();

        final Dialog dialog = Utils.makeProgressDialog(getActivity());
        dialog.show();

        // The media URL is swapped for a local path when offline. If USE_PRODUCT_IMAGE is set, the
        // product logo replaces both, and in every case Glide gets a String.
        String url = MyUrl.mediaUrl(event.getStringAttr("IMAGE", ""));
        if (Project.getInstance().isOffline()) {
            url = DBAdapter.getInstance().Image().getPath(url);
        }
        // dontTransform skips Glide's default fit or crop transformation, so the ImageView's own
        // layout sets the image size and therefore the scroll range.
        Glide.with(getActivity())
                .load(event.getBooleanAttr("USE_PRODUCT_IMAGE", false) ? Project.getInstance().getProduct().getLogo() : url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        dialog.dismiss();
                        // Glide is tied to the activity, so a load can finish after this screen has
                        // gone.
                        if (listener == null) return false;
                        Toast.makeText(getActivity(), "Error while loading image", Toast.LENGTH_SHORT).show();
                        DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                        long end = System.currentTimeMillis();
                        JSONObject entry = new JSONObject();
                        // On error, data is read but not stored; the entry holds only the error
                        // text.
                        String scroll = data.toString();
                        try {
                            entry.put("timestamp", end);
                            entry.put("value", "Error " + e.toString());
                            values.put(entry);
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }

                        DataLog.getInstance().endEvent(event, end, values);
                        listener.onEvent();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        dialog.dismiss();
                        DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                        // The starting sample is 0 percent, stamped at the moment the image is
                        // shown and the event starts.
                        data.append(String.valueOf(0)).append("_").append(String.valueOf(System.currentTimeMillis()));
                        // Submit appears only after a successful load, so the trace always begins
                        // with its 0 sample.
                        submit.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).dontTransform()
                .into(image);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit.setEnabled(false);
                long end = System.currentTimeMillis();
                JSONObject entry = new JSONObject();
                // The full trace becomes the value of a single entry, rather than one entry per
                // scroll stop.
                String scroll = data.toString();
                try {
                    entry.put("timestamp", end);
                    entry.put("value", scroll);
                    values.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataLog.getInstance().endEvent(event, end, values);
                listener.onEvent();
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_UP also starts a poller because a fling keeps scrolling after the finger
                // lifts. Returning false leaves the touch to the ScrollView so scrolling still
                // works.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    startScrollerTask();
                }
                return false;
            }
        });
    }

    // check when scrolling stops
    private void startScrollerTask() {
        // One poller at a time: a new one replaces the one still running.
        handler.removeCallbacksAndMessages(null);
        // This is the reference offset; the poller fires checkEvery ms later and compares against
        // it.
        lastPos = scrollView.getScrollY();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int newPosition = scrollView.getScrollY();
                // Two equal readings 100 ms apart count as stopped; otherwise the poller saves the
                // new offset and checks again.
                if (lastPos == newPosition) {
                    if (totalHeight == -100) {
                        // Measured once as content height minus the scroll view's height, the
                        // largest scroll offset. A 3000 px image in a 1920 px view gives 1080.
                        totalHeight = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
                    }
                    // Truncated integer percentage: offset 540 of a 1080 range gives 50. If the
                    // content is no taller than the view, the range is 0; 0/0 is NaN, which casts
                    // to 0.
                    int percentage = (int) (((double) newPosition / (double) totalHeight) * 100);
                    data.append("!").append(String.valueOf(percentage)).append("_").append(String.valueOf(System.currentTimeMillis()));
                } else {
                    lastPos = newPosition;
                    handler.postDelayed(this, checkEvery);
                }
            }
        }, checkEvery);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement EventListener; it is cleared in onDetach so the Glide
        // error callback can tell the fragment has gone.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Decodes a Bitmap from a URL stream on a background thread and sets it on the given ImageView
     * on the main thread. On any exception it logs the error and sets a null bitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
