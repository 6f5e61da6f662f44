/*
 * Shows the project's start screen: logo, name, description and a start button whose label comes
 * from AppText. The logo loads through Glide; offline it comes from a local file path looked up in
 * the DBAdapter image table for the logo's media URL, otherwise straight from that URL. Tapping
 * start reports START_PROJECT to the host activity.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyUrl;

import com.bumptech.glide.Glide;

import java.io.File;

public class MainFragment extends Fragment {

    ImageView logo;
    TextView name, description;
    Button submit;
    AppListener listener = null;

    public static MainFragment getInstance() {
        return new MainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logo = (ImageView) view.findViewById(R.id.logo);
        name = (TextView) view.findViewById(R.id.name);
        description = (TextView) view.findViewById(R.id.description);
        submit = (Button) view.findViewById(R.id.start);

        submit.setText(AppText.getString("START_PROJECT_BUTTON"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Offline projects read the logo from the stored file mapped to the same media URL that
        // online loading uses. A missing LOGO attribute falls back to an empty name.
        if (Project.getInstance().isOffline()) {
            Glide.with(getActivity()).load(new File(
                    DBAdapter.getInstance().Image().getPath(
                            MyUrl.mediaUrl(Project.getInstance().getStringAttr("LOGO", ""))
                    )
            )).into(logo);
        } else {
            Glide.with(getActivity()).load(MyUrl.mediaUrl(Project.getInstance().getStringAttr("LOGO", ""))).into(logo);
        }
        name.setText(Project.getInstance().getName());
        description.setText(Project.getInstance().getDescription());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is left to the host activity; this fragment only reports the button
                // tap.
                listener.from(Navigation.START_PROJECT);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement AppListener, or this cast throws ClassCastException.
        listener = (AppListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
