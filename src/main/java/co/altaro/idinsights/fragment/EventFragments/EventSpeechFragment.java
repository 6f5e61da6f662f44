/*
 * Records a spoken answer for one event, analyses its emotional tone, logs the result and uploads
 * the audio. One button toggles between two states held in listening. The first tap starts the
 * recorder and logs the event start. The second tap stops it and joins the five emotion
 * probabilities into one underscore-separated string, which is logged as the event end. It then
 * uploads the recorded file and notifies the parent. If the emotion library could not be obtained,
 * taps only flip the state, and the second tap still notifies the parent. onDetach stops a
 * recording left running.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyUrl;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.projects.alshell.vokaturi.EmotionProbabilities;
import com.projects.alshell.vokaturi.Vokaturi;
import com.projects.alshell.vokaturi.VokaturiException;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSpeechFragment extends Fragment {

    private static final String POSITION = "POSITION";

    /**
     * Stays null when the library instance could not be created. Each use below checks for null
     * first.
     */
    Vokaturi vokaturiApi;

    /**
     * Only the event's position is stored, and the event is looked up again from Project in
     * onActivityCreated.
     */
    public static EventSpeechFragment getInstance(int position){
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        EventSpeechFragment fragment = new EventSpeechFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    EventListener listener = null;
    Button startStop;
    TextView msg;

    /**
     * Timestamped results for this event. Each stop tap appends one entry and sends the whole
     * array to the data log.
     */
    JSONArray values = new JSONArray();

    Event event;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_speech_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startStop = (Button) view.findViewById(R.id.startStop);
        msg = (TextView) view.findViewById(R.id.msg);
    }

    /**
     * True between a start tap and the following stop tap. Both the click handler and onDetach
     * read it to decide whether a recording is running.
     */
    boolean listening = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int position = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(position);
        try {
            // A failure is only logged and leaves vokaturiApi null, so the button handler then
            // skips all recording, logging and uploading.
            vokaturiApi = Vokaturi.getInstance(getActivity());
        } catch (VokaturiException e) {
            e.printStackTrace();
            Log.d("speech_debug", e.toString());
        }
        startStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap, and every odd tap after it, starts a recording.
                if(!listening){
                    listening = true;
                    if(vokaturiApi != null) {
                        try {
                            vokaturiApi.startListeningForSpeech();
                            // The start is logged only after recording has really begun. If
                            // starting fails, no start is logged and the parent is told to move on
                            // at once.
                            DataLog.getInstance().startEvent(event, System.currentTimeMillis());
                        } catch (VokaturiException e) {
                            e.printStackTrace();
                            Log.d("speech_debug", e.toString());
                            listener.onEvent();
                        }

                        // The same button now serves as the stop control, and the message view is
                        // revealed while recording.
                        startStop.setText("Stop Listening");
                        msg.setVisibility(View.VISIBLE);
                    }
                } else {
                    listening = false;
                    if(vokaturiApi != null){
                        try {
                            // Stopping returns the analysed probabilities for the speech captured
                            // since the start tap.
                            EmotionProbabilities emotionProbabilities = vokaturiApi.stopListeningAndAnalyze();
                            emotionProbabilities.scaledValues(3);
                            Log.d("speech_debug", "Anger: " + emotionProbabilities.Anger);
                            Log.d("speech_debug", "Neutral: " + emotionProbabilities.Neutrality);
                            Log.d("speech_debug", "Sadness: " + emotionProbabilities.Sadness);
                            Log.d("speech_debug", "Happy: " + emotionProbabilities.Happiness);
                            Log.d("speech_debug", "Fear: " + emotionProbabilities.Fear);
                            // The fields are joined in a fixed order: Anger, Neutrality, Sadness,
                            // Happiness, Fear. For example, fields printing as 0.1, 0.5, 0.2, 0.1
                            // and 0.1 give "0.1_0.5_0.2_0.1_0.1".
                            String answer = emotionProbabilities.Anger + "_" + emotionProbabilities.Neutrality + "_" +
                                    emotionProbabilities.Sadness + "_" + emotionProbabilities.Happiness + "_" +
                                    emotionProbabilities.Fear;

                            JSONObject object = new JSONObject();
                            long timestamp = System.currentTimeMillis();
                            try {
                                object.put("timestamp", timestamp);
                                object.put("value", answer);
                                values.put(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            DataLog.getInstance().endEvent(event, timestamp, values);
                        } catch (VokaturiException e) {
                            e.printStackTrace();
                            // When analysis fails, an end is still logged, carrying only entries
                            // added by earlier stops, so the event still gets an end record.
                            DataLog.getInstance().endEvent(event, System.currentTimeMillis(), values);
                        }

                        // The upload is attempted whether or not the analysis succeeded.
                        try {
                            File file = vokaturiApi.getRecordedAudio();
                            uploadFile(file);
                        } catch (VokaturiException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs even when the library is missing, so the parent advances after every
                    // second tap.
                    listener.onEvent();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        // A recording still running when the screen goes is stopped, freeing the microphone.
        if (listening && vokaturiApi != null) {
            try {
                // The analysis result is discarded here; the call matters only for ending the
                // recording.
                vokaturiApi.stopListeningAndAnalyze();
            } catch (VokaturiException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts the recording as a multipart form to MyUrl.DATA, with a name built from the session id
     * and event id. For example, session 7 and event 12 give speech_7_12.wav. Nothing is sent in
     * test mode or when no file exists. The response is only logged and does not affect the event
     * log.
     */
    private void uploadFile(File file) throws FileNotFoundException {
        if(Project.getInstance().getRespondent().isTestMode())
            return;
        if(file == null)
            return;
        // A new client is made for each upload. The post runs asynchronously, so this method
        // returns before any response arrives.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("name", "speech_" + Project.getInstance().getSessionId() + "_" + event.getId() + ".wav");
        // RequestParams.put with a File declares FileNotFoundException for a missing file. That
        // exception propagates to the click handler's catch, and nothing is posted.
        params.put("file", file);
        client.post(MyUrl.DATA, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String res = new String(response);
                if (res.equals("OK")){
                }
                // The server's response body is logged as text whether or not it equals OK.
                Log.d("speech_debug", res);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the upload fails; the body is missing when no response arrived
                Log.d("speech_debug", statusCode + " -> " + (errorResponse == null ? "" : new String(errorResponse)));
            }
        });
    }
}
