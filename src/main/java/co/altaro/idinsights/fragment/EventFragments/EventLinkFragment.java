/*
 * Shows the web page named by an event's LINK attribute and logs when the user finishes with it.
 * Offline, no page is loaded: the event is started and ended at once with an "OFFLINE MODE!"
 * entry, and the parent is told to move on. Online, the page loads in a WebView that keeps every
 * navigation inside itself, the event starts right after loadUrl, and tapping finish ends it with
 * a "finish" entry. The parent fragment, cast to EventListener, receives onEvent in both cases.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLinkFragment extends Fragment {

    private static final String POSITION = "POSITION";
    EventListener listener = null;
    Event event;
    JSONArray values = new JSONArray();
    TextView finish;
    WebView webView;
    String eventUrl = "";
    /**
     * Becomes true when the first page finishes loading and stays true after that.
     */
    boolean loaded = false;

    public static EventLinkFragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        EventLinkFragment f = new EventLinkFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("idlog", "OnCreateView");

        return inflater.inflate(R.layout.a_fragment_link_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d("idlog", "OnViewCreated");

        super.onViewCreated(view, savedInstanceState);

        finish = (TextView) view.findViewById(R.id.finish);
        finish.setEnabled(true);
        finish.setClickable(true);
        finish.setFocusable(true);
        // The underline flag makes the finish text look like a link.
        finish.setPaintFlags(finish.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding resume and pause to the WebView lets it halt and restart its page processing
        // along with the fragment.
        webView.onResume();
    }

    @Override
    public void onStart() {
        Log.d("idlog", "onStart");
        super.onStart();
    }

    @Override
    public void onPause() {
        Log.d("idlog", "onPause");
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onStop() {
        Log.d("idlog", "onStop");
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("idlog", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        int position = getArguments().getInt(POSITION);
        // The position must be a valid index into the project's event list, since the event is
        // looked up directly with no check.
        event = Project.getInstance().getEvents().get(position);

        if(Project.getInstance().isOffline()){
            DataLog.getInstance().startEvent(event, System.currentTimeMillis());
            JSONObject json = new JSONObject();
            long end = System.currentTimeMillis();

            try {
                json.put("timestamp", end);
                json.put("value", "OFFLINE MODE!");
                values.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DataLog.getInstance().endEvent(event, end, values);
            // Offline, this fragment ends its event during creation, so the parent moves on
            // without showing any page.
            listener.onEvent();
        }else {
            eventUrl = event.getStringAttr("LINK", "");

            Log.d("idlog", eventUrl);

            webView.setWebViewClient(new MyWebViewClient());
            WebSettings settings = webView.getSettings();
            // JavaScript is enabled so scripted pages work inside the view.
            settings.setJavaScriptEnabled(true);
            settings.setDisplayZoomControls(true);
            webView.loadUrl(eventUrl);
            // The event's start is taken right after loadUrl is called, so page loading time falls
            // inside the logged span.
            DataLog.getInstance().startEvent(event, System.currentTimeMillis());

            finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject json = new JSONObject();
                    long end = System.currentTimeMillis();
                    try {
                        json.put("timestamp", end);
                        json.put("value", "finish");
                        values.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DataLog.getInstance().endEvent(event, end, values);
                    // Each tap appends another "finish" entry and ends the event again, because
                    // the click handler has no guard against repeats.
                    listener.onEvent();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("idlog", "onAttach");
        super.onAttach(activity);
        // The parent fragment must implement EventListener or this cast throws ClassCastException.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        Log.d("idlog", "onDetach");
        super.onDetach();
        listener = null;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("idlog", url + " finished!");
            if (!loaded) {
                loaded = true;
            }
        }
    }
}
