/*
 * Sends survey data to the server. Attribute, end-of-session and image data go as POST requests
 * through the app's Volley request queue, while videos go as multipart uploads through
 * AsyncHttpClient. Attribute and end-session posts are skipped when the current respondent is in
 * test mode; image and video uploads are sent without that check. Each call returns at once, and
 * results arrive later on callbacks that only log, do nothing, or pass the result to the caller's
 * handler.
 */
package co.altaro.idinsights.server;

import android.util.Base64;
import android.util.Log;

import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.internet.MyJsonObjectRequest;
import co.altaro.idinsights.server.Model.Project;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Writer {

    /**
     * Project.getInstance() must already hold a respondent, because its test-mode flag is read
     * before anything is sent.
     */
    public static void postAttributes(Map<String, String> params) {

        if (!Project.getInstance().getRespondent().isTestMode()) {

            MyJsonObjectRequest request = new MyJsonObjectRequest(
                    Request.Method.POST,
                    MyUrl.ATTRIBUTES,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("trace", response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("trace", error.toString());
                        }
                    });

            MyApp.getInstance().addToRequestQueue(request);

        }
    }

    /**
     * The body comes from MyRequestParams.endSession(). Both callbacks are empty, so the app
     * cannot tell whether the post succeeded or failed.
     */
    public static void endSession() {

        if (!Project.getInstance().getRespondent().isTestMode()) {

            MyJsonObjectRequest request = new MyJsonObjectRequest(
                    Request.Method.POST,
                    MyUrl.END_SESSION,
                    MyRequestParams.endSession(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            MyApp.getInstance().addToRequestQueue(request);

        }

    }

    public static void postImage(byte[] data, String filename) {

        Log.d("trace", "POSTING IMAGE " + filename);

        // The image is held in memory both as bytes and as Base64 text, which is about a third
        // larger, and is sent as a form field next to the filename.
        String encoded = Base64.encodeToString(data, Base64.DEFAULT);

        Map<String, String> params = new HashMap<>();
        params.put("filename", filename);
        params.put("data", encoded);

        MyJsonObjectRequest request = new MyJsonObjectRequest(
                Request.Method.POST,
                MyUrl.UPLOAD_IMAGE,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("trace", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("trace", error.toString());
                    }
                });



        MyApp.getInstance().addToRequestQueue(request);

    }

    /**
     * filename is the local path read from disk, while toSave is the name sent to the server in
     * the "filename" field. res receives the upload's success or failure.
     */
    public static void postVideo(String filename, String toSave, AsyncHttpResponseHandler res) {

        Log.d("trace", "filename="+filename);
        Log.d("trace", "toSave="+toSave);

        RequestParams params = new RequestParams();
        File videofile = new File(filename);

        // A missing file makes no request; res gets a failure, so the caller goes on as after a
        // failed upload.
        if (!videofile.exists()) {
            Log.d("trace", filename+" does not exist!");
            res.sendFailureMessage(0, null, null, new FileNotFoundException(filename));
        } else {
            try {
                params.put("filename", toSave);
                params.put("video", videofile);
                AsyncHttpClient client = new AsyncHttpClient();
                client.post(MyUrl.UPLOAD_VIDEO, params, res);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("trace", e.toString());
            }
        }

    }

}
