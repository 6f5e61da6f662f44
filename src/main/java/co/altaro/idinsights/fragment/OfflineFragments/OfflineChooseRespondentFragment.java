package co.altaro.idinsights.fragment.OfflineFragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OfflineNavigation;
import co.altaro.idinsights.app.OfflineNavigationListener;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.Api2Object.ProjectLoaderOffline;
import co.altaro.idinsights.server.Model.Language;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.Model.Respondent;
import co.altaro.idinsights.utils.Utils;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the respondents of the project whose code arrives in the arguments. A row either assigns a
 * name first or starts the run, with a language picker when the project has more than one
 * language.
 */
public class OfflineChooseRespondentFragment extends Fragment {
    OfflineNavigationListener listener = null;

    RecyclerView recyclerView;
    String offlineCode;
    JSONObject projectObject;

    ProjectLoaderOffline loader;

    public static OfflineChooseRespondentFragment getInstance(Bundle bundle) {
        OfflineChooseRespondentFragment fragment = new OfflineChooseRespondentFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_fragment_choose_respondent, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The arguments must hold "code". They are also passed on unchanged with
        // ON_CHOOSE_RESPONDENT.
        super.onActivityCreated(savedInstanceState);

        // get offline code of the project
        offlineCode = getArguments().getString("code");

        // get project object
        try {
            projectObject = DBAdapter.getInstance().Project().getProject(offlineCode);

            // The adapter constructor reads respondents and names from the database and may throw.
            // That is caught below, and the list stays empty.
            recyclerView.setAdapter(new MyAdapter(offlineCode, new OnRespondentSelected() {
                @Override
                public void onRespondent(Respondent respondent) {
                    // loader is kept in a field because the language dialog's Select button uses
                    // it later.
                    try {
                        // create instance of loader given respondent selected
                        loader = new ProjectLoaderOffline(DBAdapter.getInstance(), offlineCode, Project.getInstance(), respondent);

                        // check if respondent already finished with testing, if yes then show this message to the user
                        if(loader.isRespondentFinished()) {
                            // A finished respondent only gets this toast and stays on the list.
                            Toast.makeText(getActivity(), "You have finished with testing. Thank you.", Toast.LENGTH_SHORT).show();
                        } else {
                            // load available languages
                            List<Language> languages = loader.loadLanguages();

                            // The picker appears only for two or more languages. With one or none,
                            // the loader loads with its default language and moves on at once.
                            if(languages.size() > 1) {
                                // let user pick language
                                showLanguagePicker(languages, loader.getDefaultLanguage());
                            } else {
                                // no choice of language, so load default language
                                loader.load();

                                // notify parent activity to continue to next activity
                                listener.from(OfflineNavigation.ON_CHOOSE_RESPONDENT, getArguments());
                            }
                        }
                    } catch (JSONException e) {
                        // Errors from creating the loader, reading languages or loading all end
                        // here. The user stays on the list.
                        e.printStackTrace();

                        Log.d("devlog", e.toString());

                        Toast.makeText(getActivity(), "There was an error!", Toast.LENGTH_SHORT).show();
                    }
                }
            }));

        } catch(JSONException e) {
            // something went wrong here
            e.printStackTrace();
            Toast.makeText(getActivity(), "There was an error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is called only once the Fragment is attached to an Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // associate listener with this activity
        this.listener = (OfflineNavigationListener) activity;
    }

    /**
     * This method is called when this fragment is about to be detached from hosting activity
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // de-associate listener with this activity
        this.listener = null;
    }

    /**
     * Builds the dialog in code. A 50dp header row shows "Selected:" and the chosen flag, and
     * below it is one radio button per language. The dialog cannot be cancelled, so Select is the
     * only way out.
     */
    private void showLanguagePicker(final List<Language> languages, String defaultLanguageCode) {
        // show language picker here
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Language");
        builder.setCancelable(false);

        LinearLayout rootLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout horizontalLayout = new LinearLayout(getActivity());
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(getActivity(), 50)));
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(getActivity());
        textView.setText("Selected: ");
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewLayoutParams);

        // initially the image should be selected language code
        final ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(getActivity(), 50),
                Utils.dpToPx(getActivity(), 50)));

        horizontalLayout.addView(textView);
        horizontalLayout.addView(imageView);

        final RadioGroup radioGroup = new RadioGroup(getActivity());
        radioGroup.setLayoutParams(rootLayoutParams);
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        // dynamically created radio buttons on run time
        final int[] viewIds = new int[languages.size()];

        // viewIds[i] holds the id of the button for languages.get(i). The shared index is the only
        // link between a checked id and its language.
        for(int i = 0; i < languages.size(); i++) {
            Language temp = languages.get(i);

            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(temp.getName());
            radioButton.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // Forced left-to-right so every button lays out the same whatever script the language
            // name uses.
            radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));

            // must use view id to map selected language to some language in db
            // id should be used to check which language is selected
            viewIds[i] = View.generateViewId();
            // generateViewId returns ids that do not collide with resource ids or with each other.
            radioButton.setId(viewIds[i]);

            radioGroup.addView(radioButton);
        }

        // Pre-checks the default language. If no code matches, nothing is checked and no flag is
        // shown. Pressing Select then matches no id, and the dialog closes without loading.
        for(int i = 0; i < languages.size(); i++) {
            if(languages.get(i).getCode().equals(defaultLanguageCode)) {
                // Checking here happens before the change listener is set, so the flag is loaded
                // directly below instead.
                radioGroup.check(viewIds[i]);

                // show the flag of the selected language
                Glide.with(OfflineChooseRespondentFragment.this)
                        .load(new File(languages.get(i).getImage()))
                        .into(imageView);

                break;
            }
        }

        rootLayout.addView(horizontalLayout);
        rootLayout.addView(radioGroup);

        builder.setView(rootLayout);

        // listen for any changes to radio button selection
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // iterate through all languages and inflate right flag based on radio button selection
                for(int i = 0; i < viewIds.length; i ++) {
                    // Swaps the flag on every selection change. Only the first matching id is
                    // used.
                    if(viewIds[i] == checkedId) {
                        // inflate the image using glide
                        Glide.with(getActivity())
                                .load(new File(languages.get(i).getImage()))
                                .into(imageView);
                        break;
                    }
                }
            }
        });

        // An AlertDialog button closes the dialog after this handler runs, whether or not a
        // language matched.
        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // find out which generated radio button id is checked
                int languageId = radioGroup.getCheckedRadioButtonId();

                // iterate through all languages and find out language code
                for(int j = 0; j < viewIds.length; j ++) {
                    Log.d("devlog", languageId + " (" + viewIds[j] + ") -> " + languages.get(j).getCode());

                    if(viewIds[j] == languageId) {
                        Log.d("devlog", languages.get(j).getCode());
                        // found language
                        loader.setLanguageCode(languages.get(j).getCode());

                        // The language code is set before load(), so load uses the chosen
                        // language.
                        try {
                            loader.load();

                            // notify parent activity to continue to next activity
                            listener.from(OfflineNavigation.ON_CHOOSE_RESPONDENT, getArguments());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "There was an error", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Reads the respondents and their "NAME" attributes, keyed by respondent id, once at
     * construction. Only the names are read again after an assignment.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private OnRespondentSelected listener;
        private String offlineCode;
        private List<Respondent> respondentList;
        private Map<Integer, String> respondentNames;

        public MyAdapter(String offlineCode, OnRespondentSelected listener) throws JSONException {
            this.offlineCode = offlineCode;
            this.respondentList = DBAdapter.getInstance().Project().getRespondents(offlineCode);
            this.listener = listener;

            // find respondent names if such exists! it is possible no code is assigned
            this.respondentNames = DBAdapter.getInstance().Respondent().getAttrsByType(offlineCode, "NAME");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_item_respondent, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // rid is captured as final so the click handler and assignCode use this row's id.
            final int rid = respondentList.get(holder.getAdapterPosition()).getId();
            String appCode = respondentList.get(holder.getAdapterPosition()).getAppCode();

            holder.textview.setText(appCode);

            // Test-mode rows always show START and never need a name.
            if(respondentList.get(holder.getAdapterPosition()).isTestMode()) {
                // this app is set to test mode
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setTextColor(Color.BLACK);
                holder.name.setText("TEST - with this code you can go through project but nothing will be stored.");

                holder.button.setText("START");
            } else {
                // use the respondent name from db
                String respondentName = respondentNames.get(rid);

                // set starting values for button and name attribute
                if (respondentName == null) {
                    // hide name
                    holder.name.setVisibility(View.GONE);

                    // Without a stored name the button offers ASSIGN instead of START.
                    holder.button.setText("ASSIGN");
                } else {
                    // show name and display "Start" name in the button
                    holder.name.setVisibility(View.VISIBLE);
                    holder.name.setText(respondentName);
                    holder.button.setText("START");
                }
            }

            // click listener to the button to take action on the content of the button
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check runs against the current respondentNames when clicked. After a
                    // name is assigned and the list is rebound, the same row starts instead.
                    if(respondentNames.get(rid) == null && !respondentList.get(holder.getAdapterPosition()).isTestMode()) {
                        // assign this respondent name
                        // only if respondent is not found and project is not set to test mode
                        assignCode(rid);
                    } else {
                        // we have name or we have test mode
                        // call listener to notify parent activity to continue with next step
                        listener.onRespondent(respondentList.get(holder.getAdapterPosition()));
                    }
                }
            });
        }

        /**
         * Asks for a name, stores it as the "NAME" attribute of rid, then reloads the names and
         * rebinds every row.
         */
        private void assignCode(final int rid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Assign Code");

            TextInputLayout layout = new TextInputLayout(getActivity());

            int padding = Utils.dpToPx(getActivity(), 10);
            layout.setPadding(padding, padding, padding, padding);

            final TextInputEditText editText = new TextInputEditText(getActivity());
            editText.setHint("Enter name");
            editText.setTextSize(20f);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            layout.addView(editText);

            builder.setView(layout);

            // real click handling is set on the button after show() so the dialog stays open on invalid input
            builder.setPositiveButton("ASSIGN", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // return on one step back
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();

            // getButton returns the button only after show(). Replacing its listener stops the
            // dialog from closing on its own.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // assign the code
                    String name = editText.getText().toString().trim();

                    // The name is trimmed first, so input that is only whitespace counts as empty
                    // and the dialog stays open.
                    if(name.equals("")) {
                        editText.setError("Name cannot be empty");
                        return;
                    }

                    editText.setError(null);

                    // perform insertion to db of the respondent
                    DBAdapter.getInstance().Respondent().insert(offlineCode, rid, "NAME", name);

                    // retrieve respondents from the database again
                    respondentNames = DBAdapter.getInstance().Respondent().getAttrsByType(offlineCode, "NAME");

                    // Every row is rebound because any row's label and button text depend on the
                    // reloaded map.
                    notifyDataSetChanged();

                    // The dialog closes only after a non-empty name has been processed.
                    dialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return respondentList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView textview, name;
            Button button;

            public ViewHolder(View itemView) {
                super(itemView);

                textview = (TextView) itemView.findViewById(R.id.code);
                name = (TextView) itemView.findViewById(R.id.name);
                button = (Button) itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Lets a list row hand the selected respondent back to the fragment.
     */
    interface OnRespondentSelected {
        public void onRespondent(Respondent respondent);
    }
}
