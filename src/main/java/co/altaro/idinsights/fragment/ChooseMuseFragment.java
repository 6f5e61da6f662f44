/*
 * Lets the user choose how to go on with the headband: it shows the action bar with a localized
 * title, an image button that reports CHOOSE_MUSE and an explicit button that reports
 * CHOOSE_MUSE_EXPLICIT to the host activity. The explicit button is made visible only when the
 * respondent from the Project singleton is in test mode or may continue without the headband. The
 * host must implement AppListener.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Project;

public class ChooseMuseFragment extends Fragment {

    ImageView button;
    Button explicit;

    AppListener listener = null;

    public static ChooseMuseFragment getInstance(){
        return new ChooseMuseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_choose_muse, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws ClassCastException unless the host is an AppCompatActivity; the action bar can
        // still be null when the theme has none, hence the check.
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = compatActivity.getSupportActionBar();
        if (actionBar != null){
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(AppText.getString("MUSE_HEADBAND_TITLE"));
        }

        button = (ImageView) view.findViewById(R.id.button);
        // An ImageView does not handle clicks by default, so it is made clickable to act as the
        // main button.
        button.setClickable(true);
        explicit = (Button) view.findViewById(R.id.explicit);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

        /*
         * Text from localization
         */
        title.setText(AppText.getString("MUSE_HEADBAND_TITLE"));
        subtitle.setText(AppText.getString("MUSE_HEADBAND_SUBTITLE"));
        explicit.setText(AppText.getString("MUSE_HEADBAND_EXPLICIT"));

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (Project.getInstance().getRespondent().isAllowWithout())  explicit.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal path, which goes on to pairing with the headband.
                listener.from(Navigation.CHOOSE_MUSE);
            }
        });

        explicit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips pairing and the signal screen.
                listener.from(Navigation.CHOOSE_MUSE_EXPLICIT);
            }
        });

        // Visibility is only ever set to visible here, so in any other case the explicit button
        // keeps whatever visibility the layout declares.
        if ( Project.getInstance().getRespondent().isTestMode() || Project.getInstance().getRespondent().isAllowWithout()) {
            explicit.setVisibility(View.VISIBLE);
        }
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
}
