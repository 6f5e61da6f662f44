/*
 * Volley request that hands its map to Volley through getParams and parses the raw reply into a
 * JSONObject. Volley calls parseNetworkResponse on a worker thread and deliverResponse afterwards,
 * so the listener only ever receives an already parsed object.
 */
package co.altaro.idinsights.internet;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request whose params go as the form body and whose answer is one JSONObject.
 */
public class MyJsonObjectRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;

    public MyJsonObjectRequest(int method, String url, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map as the body for methods that carry one; a null or empty map
        // sends no body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in Content-Type, or UTF-8 when the header names none. The
            // cache headers are kept so Volley's cache rules apply to the reply.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not a JSON object, or an unknown charset, reaches the error listener
            // as a ParseError, never the response listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
