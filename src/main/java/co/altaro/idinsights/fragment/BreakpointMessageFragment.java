/*
 * Shows a message between study stages with a single button that sends the host activity a
 * navigation event: BREAKPOINT when the fragment was created for the end of a phase, otherwise
 * FROM_SESSION_CONTINUE. The message and the flag travel in the arguments bundle, and the host
 * must implement AppListener.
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
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.Navigation;

public class BreakpointMessageFragment extends Fragment {

    TextView textView;

    AppListener listener;

    Button button;

    public static BreakpointMessageFragment getInstance(String message, boolean endPhase){
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("endPhase", endPhase);

        BreakpointMessageFragment fragment = new BreakpointMessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_breakpoint_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = (TextView) view.findViewById(R.id.message);
        button = (Button) view.findViewById(R.id.submit);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing message falls back to "Breakpoint", and a missing flag means the session
        // continues.
        String message = getArguments().getString("message", "Breakpoint");
        final boolean endPhase = getArguments().getBoolean("endPhase", false);

        textView.setText(message);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read once when the activity is created and captured by the click
                // handler.
                if (endPhase) listener.from(Navigation.BREAKPOINT);
                else listener.from(Navigation.FROM_SESSION_CONTINUE);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement AppListener.
        listener = (AppListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
