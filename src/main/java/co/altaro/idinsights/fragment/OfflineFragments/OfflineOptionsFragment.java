/*
 * Screen for one offline project, named by the "code" argument, with three actions: start a
 * session, reload the project from the server, and request respondent codes. Start forwards the
 * fragment's own arguments to the host activity through OfflineNavigationListener. Reload first
 * asks for confirmation in a dialog. It then posts the code and the device id to the offline app
 * URL through Volley and, on a valid response, stores the app and its images. Request checks a
 * number from 1 to 100 and posts it with the code and device id, then updates respondents from the
 * reply. Views are found in onViewCreated; the code and the click handlers are set up later, in
 * onActivityCreated.
 */
package co.altaro.idinsights.fragment.OfflineFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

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

public class OfflineOptionsFragment extends Fragment{

    Button reloadButton;

    Button startButton;

    Button requestButton;

    TextInputEditText numberOfR;

    /**
     * Set by casting the host activity in onAttach and reset to null in onDetach; start() calls
     * through it.
     */
    OfflineNavigationListener listener;

    /**
     * Built once per view in onViewCreated. It is shown while a reload runs, and each reload
     * callback that finds the fragment still attached dismisses it.
     */
    Dialog progress;

    /**
     * Read from the arguments in onActivityCreated. Both network requests send it to identify the
     * project.
     */
    String offlineCode;

    /**
     * The bundle must hold the project code under "code". start() later passes this same bundle on
     * to the activity.
     */
    public static OfflineOptionsFragment getInstance(Bundle bundle){
        OfflineOptionsFragment frag=new OfflineOptionsFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_fragment_options,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startButton=(Button)view.findViewById(R.id.start);
        reloadButton=(Button)view.findViewById(R.id.reload);
        requestButton=(Button)view.findViewById(R.id.request_codes);
        numberOfR=(TextInputEditText)view.findViewById(R.id.number);
        // Needs an activity context, which getActivity() provides here because the view only
        // exists while the fragment is attached.
        progress= Utils.makeProgressDialog(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is non-null when the fragment is built through getInstance, which always
        // sets them.
        offlineCode=getArguments().getString("code");

        // Handlers are attached here, after onViewCreated has assigned the button fields they use.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /**
     * Opens a Yes/No dialog. Only the Yes path goes on to reloadConfirm, which does the network
     * work.
     */
    private void reload(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Reload Project")
                .setMessage("Are you sure you want to reload project?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog=builder.create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, so the replacement
        // listener is set after show(). This View.OnClickListener then handles Yes, dismissing the
        // dialog and starting the reload.
        Button positiveButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                reloadConfirm();
            }
        });
    }

    private void reloadConfirm(){
        // The dialog stays up until a response or error callback dismisses it.
        progress.show();

        String url=MyUrl.OFFLINE_APP;
        MyJsonObjectRequest myJsonObjectRequest=new MyJsonObjectRequest(
                Request.Method.POST,
                url,
                MyRequestParams.offlineApp(offlineCode, UniqueDeviceInfo.getDeviceId(getActivity())),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley may deliver after the fragment has detached. getActivity() is
                        // then null, and the toast and message calls below need a context, so the
                        // callback stops here.
                        if(getActivity()==null) return;
                        Log.d("applog",response.toString());
                        // isValid() comes first; storeApp() is only attempted on a valid response,
                        // and each failing step shows the reader's own message.
                        OfflineReader offlineReader=new OfflineReader(response);
                        if(offlineReader.isValid()){
                            if(offlineReader.storeApp()){
                                try {
                                    // Images are stored only after storeApp() returns true. A
                                    // JSONException here is printed, and the "Project reloaded"
                                    // toast still appears.
                                    offlineReader.storeImages(getActivity());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(getActivity(),"Project reloaded",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                offlineReader.showMessage(getActivity());
                            }
                        }
                        else {
                            offlineReader.showMessage(getActivity());
                        }
                        progress.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same detach guard as the response path, since Reader.volleyError needs
                        // the activity.
                        if(getActivity()==null) return;
                        Log.d("applog",error.toString());
                        Reader.volleyError(getActivity(),error);
                        progress.dismiss();
                    }
                }
        );

        MyApp.getInstance().addToRequestQueue(myJsonObjectRequest);
    }

    private void push() {

    }

    private void start(){
        // Passing the arguments bundle means the "code" entry travels with the start event.
        listener.from(OfflineNavigation.ON_START_SESSION,getArguments());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OfflineNavigationListener, or this cast throws
        // ClassCastException.
        listener=(OfflineNavigationListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }

    private void request(){
        // The number is trimmed and then checked in three stages: empty, not an integer, out of
        // range. Each stage shows an error on the field and stops before any request is sent.
        String n=numberOfR.getText().toString().trim();
        if(n.isEmpty()){
            numberOfR.setError("Number cannot be empty");
            return;
        }
        numberOfR.setError(null);

        // Declared final so the response callback can quote the requested count in its toast.
        final int nn;
        try {
            // Text that is not an int, such as "abc" or "99999999999" (beyond int range), fails
            // here and gets the range message.
            nn=Integer.parseInt(n);
        } catch (NumberFormatException e) {
            numberOfR.setError("Number must be between 1 and 100");
            return;
        }
        // Only 1 to 100 inclusive passes, e.g. "0" and "101" are rejected, "100" is accepted.
        if(nn<1 || nn>100){
            numberOfR.setError("Number must be between 1 and 100");
            return;
        }
        numberOfR.setError(null);

        String url=MyUrl.OFFLINE_REQUEST_RESPONDENTS;
        MyJsonObjectRequest myJsonObjectRequest=new MyJsonObjectRequest(
                Request.Method.POST,
                url,
                MyRequestParams.offlineRequestRespondents(
                        offlineCode,
                        UniqueDeviceInfo.getDeviceId(getActivity()),
                        nn
                ),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Detach guard: the toast, the message and numberOfR all need the fragment
                        // to still be attached.
                        if(getActivity()==null) return;
                        OfflineReader offlineReader=new OfflineReader(response);
                        if(offlineReader.isValid()){
                            // On success the field is cleared so the next request starts empty,
                            // e.g. entering 20 shows "20 respondent codes loaded successfully.".
                            if(offlineReader.updateRespondents()){
                                Toast.makeText(getActivity(),nn +" respondent codes loaded successfully.",Toast.LENGTH_SHORT).show();
                                numberOfR.setText("");
                            }
                            else {
                                offlineReader.showMessage(getActivity());
                            }
                        }
                        else {
                            offlineReader.showMessage(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getActivity()==null) return;
                        Reader.volleyError(getActivity(),error);
                    }
                }
        );

        MyApp.getInstance().addToRequestQueue(myJsonObjectRequest);
    }

}
