/*
 * Collects an offline project code from the user and hands control to the host activity through
 * OfflineNavigationListener. The code is trimmed and must not be empty; the navigation event is
 * then chosen by whether DBAdapter reports a project with that code. The code goes along in a
 * bundle. The listener is taken from the activity in onAttach and cleared in onDetach, so the
 * button handlers rely on the fragment being attached. A second button asks the activity to move
 * to existing projects with an empty bundle.
 */
package co.altaro.idinsights.fragment.OfflineFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OfflineNavigation;
import co.altaro.idinsights.app.OfflineNavigationListener;
import co.altaro.idinsights.database.DBAdapter;

public class OfflineCodeFragment extends Fragment{

    Button login;

    TextInputEditText offlineCode;

    Button chooseExisting;

    /**
     * Set by casting the host activity in onAttach and reset to null in onDetach.
     */
    OfflineNavigationListener listener;

    public static OfflineCodeFragment getInstance(){
        return new OfflineCodeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_fragment_code,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        offlineCode= (TextInputEditText) view.findViewById(R.id.offline_code);
        login= (Button) view.findViewById(R.id.login);
        chooseExisting= (Button) view.findViewById(R.id.existing_project);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        chooseExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseExistingProject();
            }
        });
    }

    private void login(){
        // Trimming makes input of only spaces count as empty, e.g. "   " becomes "" and shows the
        // error without navigating.
        String code=offlineCode.getText().toString().trim();
        if(code.isEmpty()){
            offlineCode.setError("Code cannot be empty!");
            return;
        }
        // Clears an error left over from an earlier empty attempt.
        offlineCode.setError(null);

        Bundle bundle=new Bundle();
        // OfflineOptionsFragment reads its project code from this same "code" key in its
        // arguments.
        bundle.putString("code",code);

        // The same bundle goes out with either event, so the receiver always gets the code whether
        // or not the project is already stored.
        if(DBAdapter.getInstance().Project().projectExists(code)){
            listener.from(OfflineNavigation.ON_PROJECT_CODE_EXIST,bundle);
        }
        else {
            listener.from(OfflineNavigation.ON_PROJECT_CODE_NOT_EXIST,bundle);
        }
    }

    private void chooseExistingProject(){
        // No code is needed for this event, so an empty bundle is sent rather than null.
        listener.from(OfflineNavigation.ON_CHOOSE_EXISTING_PROJECT,new Bundle());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OfflineNavigationListener, or this cast throws
        // ClassCastException when the fragment is attached.
        listener=(OfflineNavigationListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }

}
