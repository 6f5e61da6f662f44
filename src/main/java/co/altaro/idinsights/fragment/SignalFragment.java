/*
 * Shows headset sensor contact and battery before recording and receives updates through
 * MuseInfoListener callbacks. The first battery reading hides the calibration spinner and sets
 * batOk, and signal-quality updates are ignored while batOk is false; a low first reading shows a
 * dialog that ends the app. Each accepted quality update lights the sensors with good values and
 * offers continue when at least three of four are good, while test-mode respondents can continue
 * at any time.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import co.altaro.idinsights.app.MuseInfoListener;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Project;

import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;

public class SignalFragment extends Fragment implements MuseInfoListener {

    /**
     * Four indicators in the order bottom-left, top-left, top-right, bottom-right; onSignalQuality
     * reads the first four values in that same order.
     */
    ImageView[] lights;

    TextView msg;

    ImageView battery;

    TextView batteryTextValue;

    Button button;
    SpinKitView cal;
    TextView calText;

    AppListener listener = null;

    public static SignalFragment getInstance() {
        return new SignalFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_signal, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lights = new ImageView[4];
        lights[0] = (ImageView) view.findViewById(R.id.bottom_left);
        lights[1] = (ImageView) view.findViewById(R.id.top_left);
        lights[2] = (ImageView) view.findViewById(R.id.top_right);
        lights[3] = (ImageView) view.findViewById(R.id.bottom_right);
        cal = (SpinKitView) view.findViewById(R.id.cal);
        calText = (TextView) view.findViewById(R.id.calibratingText);
        battery = (ImageView) view.findViewById(R.id.battery);
        // Level 0 until the first reading; onBattery then sets the level to the percentage.
        battery.setImageLevel(0);
        batteryTextValue = (TextView) view.findViewById(R.id.battery_value);
        msg = (TextView) view.findViewById(R.id.msg);
        msg.setText(AppText.getString("PLEASE_WAIT"));
        button = (Button) view.findViewById(R.id.submit);
        button.setText(AppText.getString("CONTINUE_BUTTON"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Project.getInstance().getRespondent().isTestMode()) {
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.from(Navigation.FROM_SIGNAL);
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

    /**
     * Lets the first accepted quality update replace the initial wait text.
     */
    boolean firstSq = true;

    @Override
    public void onSignalQuality(ArrayList<Double> signalQualityValues) {

        if (batOk) {

            if (firstSq) {
                firstSq = false;
                msg.setText(AppText.getString("MUSE_SIGNAL_QUALITY_NOT_OK"));
            }

            // Example: values 1, 2, 3, 1 give 1+1+0+1 = 3, so continue is shown; values 1, 3, 3, 1
            // give 2, so it is hidden unless in test mode.
            int count = 0;
            for (int i = 0; i < 4; i++) {
                count += updateVisibility(lights[i], signalQualityValues.get(i));
            }
            if (count >= 3) {
                msg.setText(AppText.getString("MUSE_SIGNAL_QUALITY_OK"));
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
            } else {
                msg.setText(AppText.getString("MUSE_SIGNAL_QUALITY_NOT_OK"));
                if (!Project.getInstance().getRespondent().isTestMode()) {
                    button.setEnabled(false);
                    button.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    boolean firstBat = true;

    boolean batOk = false;

    @Override
    public void onBattery(int level) {
        // Only the first reading is checked against the limit: below 25 percent, a non-cancelable
        // dialog offers only OK, which finishes the activity and ends the process. Later readings
        // only update the text and icon, so a level that drops later does not block the user.
        if (firstBat) {
            cal.setVisibility(View.INVISIBLE);
            firstBat = false;
            if (level < 25) {
                batOk = false;
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(AppText.getString("MUSE_BATTERY_LOW_TITLE"))
                        .setMessage(AppText.getString("MUSE_BATTER_LOW_MSG"))
                        .setPositiveButton(AppText.getString("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                                System.exit(0);
                            }
                        })
                        .show();
            } else {
                batOk = true;
            }
        }
        batteryTextValue.setText(level + "%");
        battery.setImageLevel(level);
    }

    /**
     * A value of 2 or less counts as good and returns 1, otherwise 0; the light is shown or hidden
     * to match, and visibility is set only when it changes.
     */
    private int updateVisibility(ImageView signalImageView, double sq) {
        int value = 0;
        if (sq <= 2) {
            value = 1;
        }
        if (value == 1) {
            if (signalImageView.getVisibility() != ImageView.VISIBLE) {
                signalImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (signalImageView.getVisibility() != ImageView.INVISIBLE) {
                signalImageView.setVisibility(View.INVISIBLE);
            }
        }
        return value;
    }

}
