/*
 * Runs a timed calibration pause: it tells the user to close their eyes for a given number of
 * seconds, plays the default notification sound three seconds before the end, and then reports
 * FROM_CALIBRATION to the host activity. Both actions are Runnables posted to one Handler and
 * removed again in onDetach, so leaving the screen early cancels them.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.Navigation;

public class CalibrationFragment extends Fragment {

    private static final String LENGTH = "LENGTH";

    TextView textView;

    AppListener listener = null;

    /**
     * Class-wide count of view creations, incremented in onCreateView and shared by every
     * instance.
     */
    private static int CNT;

    private Handler mHandler;
    private Runnable mRunnableProceed;
    private Runnable mRunnableSound;

    public static CalibrationFragment getInstance(int length) {

        Bundle bundle = new Bundle();
        bundle.putInt(LENGTH, length);

        CalibrationFragment fragment = new CalibrationFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CNT++;
        return inflater.inflate(R.layout.a_fragment_calibration, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textView = (TextView) view.findViewById(R.id.textview);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Calibration lasts at least 30 seconds.
        int length = getArguments().getInt(LENGTH);
        if (length < 30) length = 30;

        textView.setText("Please close your eyes and try to relax for " + length + " seconds. Wait for sound notification.");

        // A Handler built without a Looper binds to the current thread, here the main thread, so
        // both runnables run on the UI thread.
        mHandler = new Handler();
        mRunnableProceed = new Runnable() {
            @Override
            public void run() {
                listener.from(Navigation.FROM_CALIBRATION);
            }
        };

        mRunnableSound = new Runnable() {
            @Override
            public void run() {
                // Any failure in looking up or playing the sound, including a null ringtone, is
                // printed and swallowed, so calibration still moves on.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // Example: a length of 45 posts the proceed step at 45000 ms and the sound at 42000 ms; an
        // argument of 10 is raised to 30, giving 30000 ms and 27000 ms, so the sound delay is
        // never negative.
        mHandler.postDelayed(mRunnableProceed, length * 1000);
        mHandler.postDelayed(mRunnableSound, (length - 3) * 1000);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (AppListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the pending runnables stops them from calling the listener after it is set to
        // null below.
        mHandler.removeCallbacks(mRunnableProceed);
        mHandler.removeCallbacks(mRunnableSound);

        listener = null;
    }
}
