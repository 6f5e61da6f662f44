/*
 * Runs at launch: it shows a randomly chosen loading spinner, clears some session rows from the
 * local database, then uploads pending data before opening the permission screen. Uploads run as a
 * fixed chain: offline sessions first (getSession, then sendOfflineData, one per session), then
 * online sessions (sendOnlineData), then all attributes in one batch (sendAttributes), and finally
 * openPermissionActivity. Each step is asynchronous and starts the next one from its callback, so
 * control moves through network callbacks rather than returning. A failure skips the rest of the
 * current stage and moves on to the next one. The project and respondent codes from the launching
 * intent are carried unchanged to the next screen.
 */
package co.altaro.idinsights.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.R;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.database.DBModels.OfflineAttributes;
import co.altaro.idinsights.database.DBModels.OfflineSessionLog;
import co.altaro.idinsights.database.DBModels.OnlineSessionLog;
import co.altaro.idinsights.internet.MyJsonObjectRequest;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.MyRequestParams;
import co.altaro.idinsights.server.Reader;
import co.altaro.idinsights.utils.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.ChasingDots;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.CubeGrid;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.FoldingCube;
import com.github.ybq.android.spinkit.style.MultiplePulse;
import com.github.ybq.android.spinkit.style.MultiplePulseRing;
import com.github.ybq.android.spinkit.style.Pulse;
import com.github.ybq.android.spinkit.style.PulseRing;
import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.github.ybq.android.spinkit.style.RotatingPlane;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.WanderingCubes;
import com.github.ybq.android.spinkit.style.Wave;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity{

    /**
     * Spinner shown while the uploads run; setIcon picks its animation.
     */
    SpinKitView icon;
    /**
     * Both codes start as empty strings, and getString with a default never returns null, so the
     * extras passed on in openPermissionActivity are never null.
     */
    String projectCode = "", respondentCode = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content, so this and the
        // fullscreen flag come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        icon = (SpinKitView) findViewById(R.id.icon);

        Bundle b = getIntent().getExtras();
        if(b != null){
            projectCode = b.getString("PROJECT_CODE", "");
            respondentCode = b.getString("RESPONDENT_CODE", "");
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        setIcon();

        // The database singleton must be initialised before any getInstance call below.
        DBAdapter.init(this);

        // Cleanup runs before the tables are read, so any row deleted here is neither logged nor
        // uploaded.
        DBAdapter.getInstance().Session().deleteNotFinishedSessions();
        DBAdapter.getInstance().OnlineSession().deleteSentSessions();

        // Only offlineSessions drives the chain. The other two lists are only logged, because
        // sendOnlineSessions and sendOfflineAttributes re-read their tables and so see rows as
        // earlier stages left them.
        List<OfflineSessionLog> offlineSessions = DBAdapter.getInstance().Session().getAll();
        List<OfflineAttributes> offlineAttributes = DBAdapter.getInstance().Attribute().getAll();
        List<OnlineSessionLog> onlineSessions = DBAdapter.getInstance().OnlineSession().getAll();

        Log.d("devtag", "OFFLINE ATTRIBUTES");
        for(OfflineAttributes a : offlineAttributes){
            Log.d("devtag", a.toString());
        }

        Log.d("devtag", "OFFLINE SESSIONS");
        for(OfflineSessionLog session : offlineSessions){
            Log.d("devtag", session.toString());
        }

        Log.d("devtag", "ONLINE SESSIONS");
        for(OnlineSessionLog session : onlineSessions){
            Log.d("devtag", session.toString());
        }


        // Upload chain: offline sessions -> online sessions -> attributes -> next screen
        if(offlineSessions.size() > 0){
            // The offline stage walks the list by index, starting at 0; getSession and
            // sendOfflineData advance it.
            getSession(offlineSessions, 0);
        } else{
            sendOnlineSessions();
        }
    }

    /**
     * Second stage of the chain. It re-queries the table and either starts uploading at index 0 or
     * goes straight to the attribute stage when nothing is pending.
     */
    private void sendOnlineSessions(){
        List<OnlineSessionLog> onlineSessions = DBAdapter.getInstance().OnlineSession().getAll();

        if(onlineSessions.size() > 0){
            sendOnlineData(onlineSessions, 0);
        } else{
            sendOfflineAttributes();
        }
    }

    /**
     * Third stage: it uploads every attribute row in one request, or moves to the next screen when
     * there are none.
     */
    private void sendOfflineAttributes(){
        List<OfflineAttributes> offlineAttributes = DBAdapter.getInstance().Attribute().getAll();

        if(offlineAttributes.size() > 0){
            sendAttributes(offlineAttributes);
        } else{
            openPermissionActivity();
        }
    }

    /**
     * Every path through the chain ends here, including failures. The half-second delay runs on
     * the main thread's handler, and finish() removes the splash from the back stack so Back does
     * not return to it.
     */
    private void openPermissionActivity(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, PermissionActivity.class);
                i.putExtra("PROJECT_CODE", projectCode);
                i.putExtra("RESPONDENT_CODE", respondentCode);
                startActivity(i);
                finish();
            }
        }, 500);
    }

    /**
     * Builds one JSON array, with an id, respondent_id and parsed attrs for each row, and posts it
     * in a single request.
     */
    private void sendAttributes(List<OfflineAttributes> attributes){
        final JSONArray data = new JSONArray();
        for(OfflineAttributes a : attributes){

            JSONObject newObject = new JSONObject();
            try{
                newObject.put("id", a.getId());
                newObject.put("respondent_id", a.getRespondentId());
                // The stored attributes string must parse as a JSON array. If it does not, the
                // JSONException is caught and only that row is left out of the batch, while the
                // other rows still go.
                JSONArray attrs = new JSONArray(a.getAttributes());
                newObject.put("attrs", attrs);

                data.put(newObject);
            }catch (JSONException e){
                e.printStackTrace();
                Log.d("devtag", e.toString());
            }
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, MyUrl.ATTRIBUTES_MULTIPLE,
                MyRequestParams.postAttributesMultiple(data.toString()), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    Log.d("devtag", response.toString());
                    // The reply lists the ids the server accepted, and only those rows are marked
                    // as sent. If there is no "ids" key, the catch below still opens the next
                    // screen without marking anything.
                    JSONArray ids = response.getJSONArray("ids");
                    String[] array = new String[ids.length()];
                    for(int i = 0; i < ids.length(); i++){
                        array[i] = ids.getString(i);
                    }

                    Log.d("devtag", Arrays.toString(array));

                    DBAdapter.getInstance().Attribute().sentToServer(array);
                    openPermissionActivity();
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.d("devtag", e.toString());
                    openPermissionActivity();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("devtag", error.toString());
                // A network or server error leaves the attribute rows untouched and still moves to
                // the next screen.
                openPermissionActivity();
            }
        });

        MyApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Uploads the online session at index, then calls itself from the callback with index + 1. The
     * list must be non-empty, and index must be within range when called.
     */
    private void sendOnlineData(final List<OnlineSessionLog> sessions, final int index){
        final OnlineSessionLog s = sessions.get(index);

        MyFile file = new MyFile(s.getProjectId(), false);
        file.setSessionId(s.getSessionId());
        file.sendData(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                Log.d("devtag", response);

                // Only a body other than "EMPTY" marks the session as sent. Whether that body
                // parses as JSON does not matter, because its exception is caught.
                if(!response.equals("EMPTY")){
                    try{
                        JSONArray resA = new JSONArray(response);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    DBAdapter.getInstance().OnlineSession().sessionSentToServer(s.getSessionId());
                }

                // For example, with 3 sessions at index 2, in becomes 3, which is at least the
                // size, so the chain moves to attributes; at index 0 it would upload index 1 next.
                int in = index + 1;
                if (in >= sessions.size()) {
                    sendOfflineAttributes();
                } else{
                    sendOnlineData(sessions, in);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("devtag", statusCode + " -> " + (responseBody == null ? "" : new String(responseBody)));
                // One failed upload abandons the remaining online sessions for this launch and
                // moves on to attributes.
                sendOfflineAttributes();
            }
        }, new MyFile.OnEmptyHandler() {
            // Called by MyFile in place of the HTTP handler. It advances exactly like onSuccess
            // but never marks the session as sent.
            @Override
            public void onEmpty() {
                int in = index + 1;
                if (in >= sessions.size()) {
                    sendOfflineAttributes();
                } else{
                    sendOnlineData(sessions, in);
                }
            }
        });
    }


    /**
     * requestedSession comes from the server's reply in getSession and is passed to sendData.
     * Unlike the online path, the session id set here is the row id.
     */
    private void sendOfflineData(final int requestedSession, final List<OfflineSessionLog> sessions, final int index){
        final OfflineSessionLog s = sessions.get(index);

        MyFile file = new MyFile(s.getProjectId(), true);
        file.setSessionId(s.getId());
        file.sendData(requestedSession, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                Log.d("devtag", response);

                if(!response.equals("EMPTY")){
                    try{
                        JSONArray resA = new JSONArray(response);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    // The row id, not a session id, identifies the offline row to mark as sent.
                    DBAdapter.getInstance().Session().sessionSentToServer(s.getId());
                }

                int in = index + 1;
                if (in >= sessions.size()) {
                    sendOnlineSessions();
                } else{
                    // The next offline session goes back through getSession, so each offline
                    // session gets its own server lookup before its upload.
                    getSession(sessions, in);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("devtag", statusCode + " -> " + (responseBody == null ? "" : new String(responseBody)));
                // A failure abandons the remaining offline sessions and skips to the online stage.
                sendOnlineSessions();
            }
        }, new MyFile.OnEmptyHandler() {
            @Override
            public void onEmpty() {
                int in = index + 1;
                if (in >= sessions.size()) {
                    sendOnlineSessions();
                } else{
                    getSession(sessions, in);
                }
            }
        });
    }

    /**
     * First half of each offline step: it posts the session's details and reads which session the
     * server wants uploaded.
     */
    private void getSession(final List<OfflineSessionLog> sessions, final int index){
        final OfflineSessionLog offlineSession = sessions.get(index);

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, MyUrl.GET_SESSION,
                MyRequestParams.requestSessionForOffline(offlineSession), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Reader reader = new Reader(response);
                if(reader.isValid()){
                    int requestedSession = reader.getRequestedSession();

                    // A negative value, or an invalid reply below, ends the whole offline stage,
                    // even if more sessions remain in the list.
                    if(requestedSession < 0){
                        sendOnlineSessions();
                    } else{
                        sendOfflineData(requestedSession, sessions, index);
                    }

                } else{
                    sendOnlineSessions();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("devtag", error.toString());
                // A request error also skips the remaining offline sessions rather than retrying.
                sendOnlineSessions();
            }
        });

        MyApp.getInstance().addToRequestQueue(request);
    }


    /**
     * Picks the spinner style from a random int. Cases 0 to 14 each map to one style, and any
     * other value falls to default, which repeats WanderingCubes.
     */
    private void setIcon(){
        int r = Utils.randInt(0, 20);

        switch (r){
            case 0:
                icon.setIndeterminateDrawable(new ChasingDots());
                break;
            case 1:
                icon.setIndeterminateDrawable(new Circle());
                break;
            case 2:
                icon.setIndeterminateDrawable(new CubeGrid());
                break;
            case 3:
                icon.setIndeterminateDrawable(new DoubleBounce());
                break;
            case 4:
                icon.setIndeterminateDrawable(new FadingCircle());
                break;
            case 5:
                icon.setIndeterminateDrawable(new FoldingCube());
                break;
            case 6:
                icon.setIndeterminateDrawable(new Pulse());
                break;
            case 7:
                icon.setIndeterminateDrawable(new MultiplePulse());
                break;
            case 8:
                icon.setIndeterminateDrawable(new MultiplePulseRing());
                break;
            case 9:
                icon.setIndeterminateDrawable(new PulseRing());
                break;
            case 10:
                icon.setIndeterminateDrawable(new RotatingCircle());
                break;
            case 11:
                icon.setIndeterminateDrawable(new RotatingPlane());
                break;
            case 12:
                icon.setIndeterminateDrawable(new ThreeBounce());
                break;
            case 13:
                icon.setIndeterminateDrawable(new WanderingCubes());
                break;
            case 14:
                icon.setIndeterminateDrawable(new Wave());
                break;
            default:
                icon.setIndeterminateDrawable(new WanderingCubes());
                break;
        }
    }


    /**
     * Posts to the ping endpoint with null params and only logs the reply or error. It does not
     * start or advance any stage of the upload chain.
     */
    private void ping(){
        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, MyUrl.PING, null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
              Log.d("devtag", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("devtag", error.toString());
            }
        });

        MyApp.getInstance().addToRequestQueue(request);
    }
}
