/*
 * Asks the user to re-enter the offline code that arrived in the fragment arguments under "code",
 * and only sends it to the server if both entries match. The request is a POST that carries the
 * code and the device id. A valid reply is stored through OfflineReader, first the app data and
 * then its images, and the host activity is then told ON_APP_LOADED with the code. An invalid
 * reply, a failed store or a network error is shown to the user instead, and Cancel reports
 * ON_LOAD_APP_CANCEL. The host activity is held as listener only between onAttach and onDetach, so
 * both request callbacks check it first.
 */
package co.altaro.idinsights.fragment.OfflineFragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.R;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.app.OfflineNavigation;
import co.altaro.idinsights.app.OfflineNavigationListener;
import co.altaro.idinsights.internet.MyJsonObjectRequest;
import co.altaro.idinsights.server.MyRequestParams;
import co.altaro.idinsights.server.OfflineReader;
import co.altaro.idinsights.server.Reader;
import co.altaro.idinsights.server.UniqueDeviceInfo;
import co.altaro.idinsights.utils.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadAppFragment extends Fragment {
    Button loadAppButton, cancel;
    TextInputEditText offlineCode;
    /**
     * Copied from the "code" argument in onViewCreated, so getInstance must be given a bundle with
     * that key, or loadApp's equals call hits a null reference.
     */
    String enteredCode;

    /**
     * Built once in onViewCreated, shown just before the request is queued and dismissed in the
     * response and error callbacks.
     */
    Dialog progress;

    OfflineNavigationListener listener;

    /**
     * The args bundle must contain a "code" string, because onViewCreated reads it and loadApp
     * compares input against it.
     */
    public static LoadAppFragment getInstance(Bundle args) {
        LoadAppFragment fragment = new LoadAppFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.offline_fragment_load_app, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadAppButton = (Button) view.findViewById(R.id.load_app);
        cancel = (Button) view.findViewById(R.id.cancel);
        offlineCode = (TextInputEditText) view.findViewById(R.id.offline_code);

        loadAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadApp();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel carries no data, so an empty bundle is enough.
                listener.from(OfflineNavigation.ON_LOAD_APP_CANCEL, new Bundle());
            }
        });

        enteredCode = getArguments().getString("code");
        progress = Utils.makeProgressDialog(getActivity());

    }


    /**
     * Validates the typed code before any network call. Input is trimmed first, so " AB12 "
     * matches an entered "AB12", while "ab12" does not, because the comparison is case-sensitive.
     */
    private void loadApp() {
        String code = offlineCode.getText().toString().trim();

        // code should not be empty
        if(code.isEmpty()) {
            offlineCode.setError("Code cannot be empty!");
            return;
        }

        // code should be same as the previously entered one
        if(!enteredCode.equals(code)) {
            offlineCode.setError("Code does not match previously entered code!");
            return;
        }

        // Clears any error left on the field by an earlier failed attempt.
        offlineCode.setError(null);

        // load the project's structure from the server
        progress.show();

        // The body comes from the typed code plus this device's id, and the result arrives later
        // through one of the two listeners below.
        MyJsonObjectRequest req = new MyJsonObjectRequest(Request.Method.POST,
                MyUrl.OFFLINE_APP,
                MyRequestParams.offlineApp(code, UniqueDeviceInfo.getDeviceId(getActivity())),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that comes after the fragment left its activity is dropped.
                        if(listener == null) return;

                        Log.d("devlog", response.toString());

                        OfflineReader reader = new OfflineReader(response);

                        // Three outcomes: a reply that is not valid, valid but storeApp returned
                        // false (both show the reader's message), or stored, after which the
                        // fragment navigates on.
                        if(reader.isValid()) {
                            // store data into database
                            if(reader.storeApp()) {
                                // A JSONException while storing images is only printed, and
                                // navigation to ON_APP_LOADED still happens.
                                try {
                                    reader.storeImages(getActivity());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // successfully stored all project objects to db
                                Bundle bundle = new Bundle();
                                // After the checks in loadApp this equals the typed code.
                                bundle.putString("code", enteredCode);

                                // call internal notification
                                listener.from(OfflineNavigation.ON_APP_LOADED, bundle);
                            } else {
                                reader.showMessage(getActivity());
                            }
                        } else {
                            // there are some errors, show them
                            reader.showMessage(getActivity());
                        }

                        // dismiss progress
                        progress.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same guard as the response path: once detached, the error is not shown.
                if(listener == null) return;

                Log.d("devlog", error.toString());

                // dismiss progress here
                progress.dismiss();

                // The dialog is dismissed before the error is reported to the user.
                Reader.volleyError(getActivity(), error);
            }
        });

        // Enqueueing returns at once, so loadApp ends here and the button stays usable while the
        // request runs.
        MyApp.getInstance().addToRequestQueue(req);
    }


    /**
     * This method is called only once the Fragment is attached to an Activity
     */
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OfflineNavigationListener, otherwise the cast below
        // throws ClassCastException during attach.
        super.onAttach(activity);

        // associate listener with this activity
        this.listener = (OfflineNavigationListener) activity;
    }

    /**
     * This method is called when this fragment is about to be detached from hosting activity
     */
    @Override
    public void onDetach() {
        // After this the listener is null, which makes any late Volley callback return early.
        super.onDetach();

        // de-associate listener with this activity
        this.listener = null;
    }
}
