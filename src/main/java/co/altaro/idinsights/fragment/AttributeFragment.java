/*
 * Shows one attribute question from the shared project's attribute list, picked by the index in
 * the fragment arguments, and reports the chosen option values to the host activity. The answer
 * controls are built at runtime: check boxes when the attribute allows several answers, otherwise
 * a vertical radio group that allows one. Each generated control id is stored at the same index as
 * its option, so on submit the selection maps back to option values. Those values are passed,
 * together with the attribute id, to the activity, which must implement
 * OnAttributeSelectedListener.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Attribute;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.utils.Screen;

import java.util.ArrayList;
import java.util.List;

public class AttributeFragment extends Fragment {

    /**
     * Argument key for the attribute's index in the Project attribute list.
     */
    private static final String POSITION = "POSITION";

    Attribute attribute;

    TextView title;
    LinearLayout holder;
    Button submit;

    /**
     * Set in onAttach and cleared in onDetach; the submit handler calls through it.
     */
    OnAttributeSelectedListener listener = null;

    /**
     * The index is kept in the arguments bundle so it is still there when the framework recreates
     * the fragment.
     */
    public static AttributeFragment getInstance(int position){
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);

        AttributeFragment fragment = new AttributeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_attribute, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        title = (TextView) view.findViewById(R.id.title);
        holder = (LinearLayout) view.findViewById(R.id.holder);
        submit = (Button) view.findViewById(R.id.submit);
        // The button label comes from the localized text table rather than from the layout.
        submit.setText(AppText.getString("SUBMIT_BUTTON"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The index must be within Project.getInstance().getAttributes(), otherwise the list
        // lookup below throws.
        final int position = getArguments().getInt(POSITION);

        attribute = Project.getInstance().getAttributes().get(position);
        title.setText(attribute.getTitle());

        Screen.Size screen = Screen.getScreen(getActivity());

        // viewIds[i] holds the id of the control built for option i; it is the lookup table the
        // submit handler uses to get from a checked view back to an option.
        final int[] viewIds = new int[attribute.getOptions().size()];

        // Both containers are always created, but only the one matching the attribute's mode is
        // filled; the radio group is added to the layout only in single-choice mode.
        final RadioGroup radioGroup = new RadioGroup(getActivity());
        final CheckBox checkBoxes[] = new CheckBox[attribute.getOptions().size()];

        if (attribute.isAllowMultiple()){

            for(int i=0;i<attribute.getOptions().size();i++){
                CheckBox checkBox = new CheckBox(getActivity());
                checkBox.setText(attribute.getOptions().get(i).getTitle());

                // On extra-large screens each control is scaled 1.6 times and given a 200-pixel
                // left margin, since setMargins takes pixels.
                if (screen == Screen.Size.XLARGE){
                    checkBox.setScaleX(1.6f);
                    checkBox.setScaleY(1.6f);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(200, 15, 10, 10);
                    checkBox.setLayoutParams(params);
                }

                // generateViewId returns ids that do not collide with ids from resources, so the
                // lookup in the submit handler cannot match an unrelated view.
                viewIds[i] = View.generateViewId();

                checkBox.setId(viewIds[i]);
                checkBoxes[i] = checkBox;

                holder.addView(checkBox);
            }

        } else {
            radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            for (int i=0;i<attribute.getOptions().size();i++){
                RadioButton radioButton = new RadioButton(getActivity());
                radioButton.setText(attribute.getOptions().get(i).getTitle());
                radioButton.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

                if (screen == Screen.Size.XLARGE){
                    radioButton.setScaleX(1.6f);
                    radioButton.setScaleY(1.6f);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(200, 15, 10, 10);
                    radioButton.setLayoutParams(params);
                }

                viewIds[i] = View.generateViewId();

                radioButton.setId(viewIds[i]);

                // Adding the buttons to the RadioGroup is what makes them mutually exclusive.
                radioGroup.addView(radioButton);
            }
            holder.addView(radioGroup);
        }

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                List<Integer> intOption = new ArrayList<>();

                if (!attribute.isAllowMultiple()){

                    // When nothing is checked this returns -1, which never equals a generated id,
                    // so no value is added and the list stays empty.
                    int selectedValue = radioGroup.getCheckedRadioButtonId();

                    for(int i=0;i<viewIds.length;i++){
                        if (viewIds[i] == selectedValue){
                            intOption.add(attribute.getOptions().get(i).getValue());
                            break;
                        }
                    }
                } else {

                    for(int i=0;i<viewIds.length;i++) {
                        if (checkBoxes[i].isChecked()) {
                            intOption.add(attribute.getOptions().get(i).getValue());
                        }
                    }
                }

                // An empty selection only shows a toast; the listener is not called and the user
                // stays on this question.
                if (intOption.size() == 0) {
                    Toast.makeText(getActivity(), "You have to select answer.", Toast.LENGTH_SHORT).show();
                } else {
                    // Converts to the primitive array the listener expects; for example, option
                    // values 10, 20, 30 with the first and third boxes checked give {10, 30}.
                    int[] selected = new int[intOption.size()];
                    for(int i=0;i<intOption.size();i++){
                        selected[i] = intOption.get(i);
                    }

                    // The attribute's own id is sent, not its position in the list.
                    listener.onSelected(attribute.getId(), selected);
                }
            }
        });
    }

    /**
     * Callback to the host activity; selected holds option values in on-screen order, with exactly
     * one entry for single-choice attributes.
     */
    public interface OnAttributeSelectedListener{
        void onSelected(int attribute, int[] selected);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the listener.
        listener = (OnAttributeSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
