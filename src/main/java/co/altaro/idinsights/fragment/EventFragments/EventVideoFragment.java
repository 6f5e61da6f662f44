/*
 * Plays the video of the event at a given index in the Project's event list, logs it to DataLog
 * and then hands control to the parent fragment. Events flagged USE_YOUTUBE_VIDEO are skipped at
 * once with a toast and nothing is logged for them. Otherwise the VIDEO attribute is parsed as a
 * URI, a progress dialog is shown and play wires the VideoView callbacks: preparation dismisses
 * the dialog, starts playback and logs the event's start; an error or the end of playback appends
 * an entry to the shared values array, logs the end and calls the parent's EventListener.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.VideoView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a native video; YouTube videos are not supported yet.
 */
public class EventVideoFragment extends Fragment
{
    private static final String POSITION = "POSITION";

    EventListener listener = null;

    ProgressDialog progressDialog;
    /**
     * The event being shown, read in onActivityCreated and used by every playback callback.
     */
    Event event;

    VideoView videoView;
    WebView youtubeView;

    public static EventVideoFragment getInstance(int position)
    {
        Bundle extra = new Bundle();
        extra.putInt(POSITION, position);
        EventVideoFragment f = new EventVideoFragment();
        f.setArguments(extra);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.a_fragment_video_event, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle bundle)
    {
        super.onViewCreated(v, bundle);
        videoView = (VideoView) v.findViewById(R.id.video);
        youtubeView = (WebView) v.findViewById(R.id.webview);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        int position = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(position);

        // Defaults to false, so events without the attribute take the native branch.
        if (event.getBooleanAttr("USE_YOUTUBE_VIDEO", false))
        {
            videoView.setVisibility(View.GONE);
            youtubeView.setVisibility(View.VISIBLE);

            Log.d("dev", "youtube video id=" + event.getStringAttr("YOUTUBE_VIDEO", ""));
            Toast.makeText(getActivity(), "cant play youtube videos yet", Toast.LENGTH_SHORT).show();
            // Moves on without starting or ending the event in DataLog.
            listener.onEvent();
        }
        else
        {
            Uri uri = Uri.parse(event.getStringAttr("VIDEO", ""));

            // Indeterminate dialog, dismissed when the video is prepared or fails or the screen is
            // destroyed. Cancelling it only hides the dialog and does not stop loading.
            progressDialog = ProgressDialog.show(getActivity(), "", "Buffering video...", true);
            progressDialog.setCancelable(true);

            play(uri);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the parent fragment does not implement EventListener.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The YouTube branch never creates a dialog, so it may be null here.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Shared by the error and completion callbacks; each appends one timestamped entry and passes
     * the whole array to endEvent.
     */
    JSONArray values = new JSONArray();

    private void play(Uri uri)
    {
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        videoView.setVideoURI(uri);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mp)
            {
                progressDialog.dismiss();
                videoView.start();
                // The start is logged when playback begins, so buffering time falls before it.
                DataLog.getInstance().startEvent(event, System.currentTimeMillis());
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1)
            {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Error while loading video..", Toast.LENGTH_SHORT).show();

                // log the error as the event's value
                DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                JSONObject j = new JSONObject();
                long now = System.currentTimeMillis();
                try
                {
                    j.put("timestamp", now);
                    j.put("value", "Error while loading video");
                    values.put(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Start and end are both logged in this callback, so the event has a logged start
                // even when it failed before onPrepared ran.
                DataLog.getInstance().endEvent(event, now, values);
                listener.onEvent();
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own, whose button would also run the completion listener.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                JSONObject j = new JSONObject();
                // The end is logged at the moment playback finishes, so start to end spans the
                // played video.
                long now = System.currentTimeMillis();
                try
                {
                    j.put("timestamp", now);
                    j.put("value", "video over");
                    values.put(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                DataLog.getInstance().endEvent(event, now, values);
                // Reached once per video, since onError returns true and so does not also lead
                // here.
                listener.onEvent();
            }
        });
    }
}
