/*
 * Final thank-you screen: it hides the action bar, shows localized thank-you text, and its exit
 * button finishes the hosting activity and then ends the process. It needs no listener from the
 * host.
 */
package co.altaro.idinsights.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.server.Model.AppText;

public class EndFragment extends Fragment {

    Button btn;

    public static EndFragment getInstance(){
        return new EndFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_end, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        btn = (Button) view.findViewById(R.id.btn);
        // The button and message texts come from the localized text table.
        btn.setText(AppText.getString("EXIT_BUTTON"));

        TextView msg = (TextView) view.findViewById(R.id.msg);
        msg.setText(AppText.getString("THANK_YOU"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();

        ActionBar actionBar = compatActivity.getSupportActionBar();
        // The action bar can be null when the theme has none, so it is hidden only when present.
        if (actionBar != null) actionBar.hide();



        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Exiting right after finish() ends the process outright, so no earlier screen
                // comes back.
                System.exit(0);
            }
        });
    }
}
