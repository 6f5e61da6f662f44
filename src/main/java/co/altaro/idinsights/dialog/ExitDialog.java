/*
 * A borderless confirmation dialog for leaving the app: the No button only dismisses it, while Yes
 * finishes the hosting activity and then ends the whole process. Window styling happens in two
 * stages: the title is removed and the background made transparent while the view is created, and
 * the bounce animation is set once the activity exists.
 */
package co.altaro.idinsights.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import co.altaro.idinsights.R;

public class ExitDialog extends DialogFragment{

    public ExitDialog() {

    }

    public static ExitDialog getInstance(){
        return new ExitDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature only takes effect before the dialog's content is set, which is why
        // it is called here rather than in a later callback.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background removes the default dialog frame, so only the inflated
        // layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.dialog_exit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button bYes = (Button) view.findViewById(R.id.yesButton);
        Button bNo = (Button) view.findViewById(R.id.noButton);

        bNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Exiting right after finish() ends the process outright, so no other activity
                // left in the task is brought back to the screen.
                System.exit(0);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            // The null check guards against a dialog whose window is not yet created; the
            // animation style then applies to this dialog's show and dismiss.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.BounceAnimation;
        }
    }

}
