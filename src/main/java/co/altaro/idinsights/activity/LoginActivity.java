/*
 * Signs a respondent in online. It checks the two codes, posts them to the login endpoint,
 * optionally lets the user pick a language, then posts again to the app endpoint to load the
 * project into the shared Project singleton before moving on. The codes may arrive prefilled
 * through intent extras. projectCode, respondentCode and languageCode are fields so that loadApp,
 * reached either straight from the login response or from the picker's Select button, reuses what
 * login captured. The offline button instead flags the project offline and hands over to the
 * offline flow.
 */
package co.altaro.idinsights.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.R;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.internet.MyJsonObjectRequest;
import co.altaro.idinsights.server.Api2Object.ProjectLoaderOnline;
import co.altaro.idinsights.server.Model.Language;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyRequestParams;
import co.altaro.idinsights.server.Reader;
import co.altaro.idinsights.utils.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class LoginActivity extends AppCompatActivity {

    TextInputEditText projectEditText;
    TextInputEditText respondentEditText;
    Button loginButton;
    TextView message;
    Button offlineButton;
    /**
     * Set by login from the trimmed inputs and read again by loadApp, so login must run before
     * loadApp.
     */
    String projectCode;
    String respondentCode;
    /**
     * Starts as the server's default from the login response and is replaced by the picker's
     * choice before loadApp sends it.
     */
    String languageCode;
    /**
     * Prefill values from the launching intent, left empty when there are no extras.
     */
    String projectCodeIntent = "", respondentCodeIntent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Bundle extras = getIntent().getExtras();
        //region LOAD INTENT EXTRAS IF THE APP GETS CALLED EXTERNALLY
        if (extras != null) {
            // A missing key falls back to the empty string, so setText below never receives null.
            projectCodeIntent = extras.getString("PROJECT_CODE", "");
            respondentCodeIntent = extras.getString("RESPONDENT_CODE", "");
        }
        //endregion

        projectEditText = (TextInputEditText) findViewById(R.id.project_code);
        respondentEditText = (TextInputEditText) findViewById(R.id.respondent_code);
        projectEditText.setText(projectCodeIntent);
        respondentEditText.setText(respondentCodeIntent);
        loginButton = (Button) findViewById(R.id.login);
        message = (TextView) findViewById(R.id.message);
        offlineButton = (Button) findViewById(R.id.offline);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offline();
            }
        });
    }

    /**
     * The offline flag is set before OfflineActivity starts, and finish removes the login screen
     * so Back does not return to it.
     */
    private void offline() {
        Project.getInstance().setOffline(true);
        startActivity(new Intent(LoginActivity.this, OfflineActivity.class));
        finish();
    }

    private void login() {
        // Trimming keeps surrounding spaces from counting toward the six-character minimum.
        projectCode = projectEditText.getText().toString().trim();
        respondentCode = respondentEditText.getText().toString().trim();
        if (validate(projectCode, respondentCode)) {
            // No request is queued when validation fails. The field errors set by validate are all
            // the feedback the user gets.
            MyJsonObjectRequest r = new MyJsonObjectRequest(Request.Method.POST, MyUrl.LOGIN_NEW,
                    MyRequestParams.login(projectCode, respondentCode), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("appdev", response.toString());
                    Reader reader = new Reader(response);
                    // An invalid reply shows the server's message in the message view and leaves
                    // the user on this screen.
                    if (reader.isValid()) {
                        List<Language> languages = reader.loadLanguages();
                        languageCode = reader.getDefaultLanguage();
                        // The picker is shown only when this response holds more than one
                        // language, and preselects the server's default code. Otherwise the app
                        // loads straight away with that default.
                        if (languages.size() > 1) {
                            showLanguagePicker(languages);
                        } else {
                            loadApp();
                        }
                    } else {
                        reader.showMessage(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("appdev", error.toString());
                    Reader.volleyError(getApplicationContext(), error);
                }
            });
            MyApp.getInstance().addToRequestQueue(r);
        }
    }

    /**
     * Second request. It sends the chosen language with both codes, and on a valid reply
     * ProjectLoaderOnline fills the shared Project from the reply's data.
     */
    private void loadApp() {
        MyJsonObjectRequest r = new MyJsonObjectRequest(Request.Method.POST, MyUrl.APP_NEW,
                MyRequestParams.app(projectCode, respondentCode, languageCode), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("appdev", response.toString());
                Reader reader = new Reader(response);
                if (reader.isValid()) {
                    ProjectLoaderOnline p = new ProjectLoaderOnline(Project.getInstance(), reader.getData());
                    try {
                        p.load();
                        // goNext runs only after load returns, so a JSONException keeps the user
                        // here with a toast instead of opening a half-loaded project.
                        goNext();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "There was an error!", Toast.LENGTH_SHORT).show();
                        Log.d("appdev", e.toString());
                    }
                } else {
                    reader.showMessage(message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors on this request are only logged, so the user stays on the login
                // screen without a message.
                Log.d("appdev", error.toString());
            }
        });
        MyApp.getInstance().addToRequestQueue(r);
    }

    /**
     * Uses the attributes just loaded into Project to choose the next screen. Both branches finish
     * this activity, so Back cannot return to login.
     */
    private void goNext() {
        if (Project.getInstance().getAttributes().size() > 0) { // ATTRIBUTES EXIST
            startActivity(new Intent(LoginActivity.this, AttributeActivity.class));
            finish();
        } else {//SKIP ATTRIBUTES
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Both fields are checked before returning, so both errors can show at once, and
     * setError(null) clears an error left from an earlier attempt. The isEmpty test is already
     * covered by the length test: "ABC12" (5 chars) fails and "ABC123" passes.
     */
    private boolean validate(String pC, String rC) {
        boolean valid = true;
        if (pC.isEmpty() || pC.length() < 6) {
            projectEditText.setError("Project code too short!");
            valid = false;
        } else {
            projectEditText.setError(null);
        }
        if (rC.isEmpty() || rC.length() < 6) {
            respondentEditText.setError("Respondent code too short!");
            valid = false;
        } else {
            respondentEditText.setError(null);
        }
        return valid;
    }

    /**
     * Builds the picker dialog in code: a 50dp-high row with a "Selected:" label and a 50dp flag
     * image, above a vertical radio group with one button per language. Cancelable is false, so
     * Back or a tap outside cannot dismiss it, and Select is the way to continue.
     */
    private void showLanguagePicker(final List<Language> languages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Select Language");
        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(LoginActivity.this);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.setLayoutParams(l);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll = new LinearLayout(LoginActivity.this);
        LinearLayout.LayoutParams ll_ = new LinearLayout.LayoutParams(MATCH_PARENT, Utils.dpToPx(LoginActivity.this, 50));
        ll.setLayoutParams(ll_);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(LoginActivity.this);
        textView.setText("Selected: ");
        LinearLayout.LayoutParams l_ = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        l_.gravity = Gravity.CENTER;
        textView.setLayoutParams(l_);

        final ImageView imageView = new ImageView(LoginActivity.this);
        LinearLayout.LayoutParams l2_ = new LinearLayout.LayoutParams(Utils.dpToPx(LoginActivity.this, 50), Utils.dpToPx(LoginActivity.this, 50));
        imageView.setLayoutParams(l2_);

        ll.addView(textView);
        ll.addView(imageView);

        final RadioGroup rg = new RadioGroup(LoginActivity.this);
        rg.setLayoutParams(l);
        rg.setOrientation(RadioGroup.VERTICAL);
        // Parallel to languages: ids[i] is the generated view id of the button for
        // languages.get(i), which lets a checked id be mapped back to its language.
        final int[] ids = new int[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            final Language l0 = languages.get(i);
            RadioButton rb = new RadioButton(LoginActivity.this);
            rb.setText(l0.getName());
            rb.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            rb.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rb.setLayoutParams(new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // generateViewId gives each button a distinct id, which RadioGroup needs to track
            // which one is checked.
            ids[i] = View.generateViewId();
            rb.setId(ids[i]);
            rg.addView(rb);
        }
        // Preselects the first language whose code equals the server default and shows its image.
        // If none match, nothing is checked and the image stays empty.
        for (int j = 0; j < languages.size(); j++) {
            if (languages.get(j).getCode().equals(languageCode)) {
                rg.check(ids[j]);
                Glide.with(LoginActivity.this).load(languages.get(j).getImage()).into(imageView);
                break;
            }
        }
        layout.addView(ll);
        layout.addView(rg);
        builder.setView(layout);

        // The listener is attached after the preselection above, so that initial check does not
        // fire it, and its image is loaded directly instead.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == checkedId) {
                        Glide.with(LoginActivity.this).load(languages.get(i).getImage()).into(imageView);
                        break;
                    }
                }
            }
        });

        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing checked this is -1, which matches no generated id, so the dialog
                // closes without loading the app. If ids[1] is checked, languageCode becomes
                // languages.get(1).getCode() and loadApp runs once.
                int check = rg.getCheckedRadioButtonId();
                for (int i = 0; i < ids.length; i++) {
                    Log.d("appdev", check + " (" + ids[i] + ") -> " + languages.get(i).getCode());
                    if (ids[i] == check) {
                        languageCode = languages.get(i).getCode();
                        loadApp();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

}
