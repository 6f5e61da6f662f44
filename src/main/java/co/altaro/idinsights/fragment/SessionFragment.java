/*
 * The last screen before a session lists the connected devices and shows the project name. When
 * the project has products it also shows the product name and logo, or in blind mode only the
 * product code. Pressing start takes one of four paths: continue an existing session, create one
 * in the local database when offline, request one from the server with getSession when online, or
 * go straight on in test mode. The submitted flag lets one press through; only a failed network
 * request clears it. The host activity must implement AppListener.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.internet.MyJsonObjectRequest;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Device;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyRequestParams;
import co.altaro.idinsights.server.Reader;
import co.altaro.idinsights.utils.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.io.File;

import org.json.JSONObject;

public class SessionFragment extends Fragment {

    TextView name;
    TextView productName;
    Button submit;
    TextView devices;
    LinearLayout productLayout;
    ImageView productLogo;

    Dialog progress;

    AppListener listener = null;

    boolean submitted = false;

    public static SessionFragment getInstance() {
        return new SessionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_session, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        productLayout = (LinearLayout) view.findViewById(R.id.product_layout);
        name = (TextView) view.findViewById(R.id.name);
        productName = (TextView) view.findViewById(R.id.product_name);
        productLogo = (ImageView) view.findViewById(R.id.product_logo);
        submit = (Button) view.findViewById(R.id.start);
        submit.setText(AppText.getString("START_SESSION_BUTTON"));
        devices = (TextView) view.findViewById(R.id.devices);
        // Builds a header line followed by one "type (name)" line per project device, or a dash
        // when there are none.
        String all = AppText.getString("SESSION_CONNECTED_DEVICES") + "\n";
        if (Project.getInstance().getDevices().size() == 0) {
            all += " - ";
        } else {
            for (Device d : Project.getInstance().getDevices()) {
                all += d.getType() + " (" + d.getName() + ")\n";
            }
        }
        devices.setText(all);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progress = Utils.makeProgressDialog(getActivity());
        name.setText(Project.getInstance().getName());
        // Both attributes default to false, so a project without HAS_PRODUCTS hides the product
        // block and one without BLIND shows the name and logo.
        if (Project.getInstance().getBooleanAttr("HAS_PRODUCTS", false)) {
            productLayout.setVisibility(View.VISIBLE);
            if (!Project.getInstance().getBooleanAttr("BLIND", false)) {
                productName.setText(AppText.getString("SESSION_PRODUCT") + " " + Project.getInstance().getProduct().getName());
                // Offline projects hold the logo as a local file path; online ones hold a string
                // that Glide loads directly.
                if (Project.getInstance().isOffline()){
                    Glide.with(getActivity()).load(new File(Project.getInstance().getProduct().getLogo())).into(productLogo);
                }
                else{
                    Glide.with(getActivity()).load(Project.getInstance().getProduct().getLogo()).into(productLogo);
                }
            } else {
                // Blind mode shows the product code instead of its name and hides the logo.
                productName.setText(AppText.getString("SESSION_PRODUCT") + " " + Project.getInstance().getProduct().getCode());
                productLogo.setVisibility(View.GONE);
            }
        } else {
            productLayout.setVisibility(View.GONE);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double tap starting two sessions; the error path of getSession
                // is the only place that clears it.
                if (!submitted) {
                    submitted = true;
                    if (Project.getInstance().isContinueSession()) {
                        listener.from(Navigation.CONTINUE_SESSION);
                    } else {
                        progress.show();
                        if (!Project.getInstance().getRespondent().isTestMode()){
                            if (Project.getInstance().isOffline()){
                                // Offline sessions are written locally with the project,
                                // respondent and product ids and a final argument of 1; the
                                // returned id becomes the project's session id.
                                int id = DBAdapter.getInstance().Session().createSession(Project.getInstance().getId(),
                                        Project.getInstance().getRespondent().getId(), Project.getInstance().getProduct().getId(), 1);
                                Project.getInstance().setSessionId(id);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                listener.from(Navigation.START_SESSION);
                            }
                            else{
                                getSession();
                            }
                        } else {
                            // Test mode creates no session at all and moves on at once.
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            listener.from(Navigation.START_SESSION);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (AppListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void getSession() {
        // Posts the parameters from MyRequestParams.getSession to GET_SESSION through the app's
        // Volley queue. On a valid reply, Reader.getSession fills the project and the flow moves
        // on; otherwise the reply's message is shown and the user stays on this screen with
        // submitted still set.
        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, MyUrl.GET_SESSION, MyRequestParams.getSession(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that comes after the fragment left its activity is dropped.
                if (listener == null) return;
                Reader reader = new Reader(response);
                if (reader.isValid()) {
                    if (reader.getSession(Project.getInstance())) {
                        listener.from(Navigation.START_SESSION);
                    } else {
                        //show response message
                        reader.showMessage(getActivity());
                    }
                } else {
                    reader.showMessage(getActivity());
                }
                // The dialog is dismissed after every response handled here, whatever its outcome.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener == null) return;
                Reader.volleyError(getActivity(), error);
                Log.d("session", error.toString());
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Clearing the flag lets the user press start again after a network failure.
                submitted = false;
            }
        }
        );
        MyApp.getInstance().addToRequestQueue(request);
    }

}
