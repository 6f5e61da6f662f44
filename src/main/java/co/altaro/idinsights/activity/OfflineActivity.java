/*
 * Hosts the offline setup flow as a series of fragments in one container, and switches screens on
 * the navigation events the fragments report through from(). Before any fragment runs it sets up
 * the local database and flags the shared Project as offline. Most transitions push onto the back
 * stack so Back returns to the previous screen. ON_APP_LOADED pops the load screen first and
 * replaces without a back stack entry. Once a respondent is chosen, it leaves for the attribute or
 * main screen.
 */
package co.altaro.idinsights.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OfflineNavigation;
import co.altaro.idinsights.app.OfflineNavigationListener;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.fragment.OfflineFragments.LoadAppFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineChooseExistingProjectFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineChooseRespondentFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineCodeFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineOptionsFragment;
import co.altaro.idinsights.server.Model.Project;

public class OfflineActivity extends AppCompatActivity implements OfflineNavigationListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        getSupportActionBar().setTitle("Offline Mode");
        // Set up here before the first fragment is shown. AttributeActivity's offline save later
        // goes through DBAdapter.getInstance().
        DBAdapter.init(this);
        Project.getInstance().setOffline(true);
        // The first screen is not added to the back stack, so Back from it leaves the activity. A
        // recreated activity keeps the screens its fragment manager restores.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, OfflineCodeFragment.getInstance()).commit();
        }
    }

    @Override
    public void from(OfflineNavigation direction, Bundle data) {
        switch (direction) {
            case ON_LOAD_APP_CANCEL:
                // Drops the load screen's back stack entry and returns to the screen beneath it.
                getSupportFragmentManager().popBackStack();
                break;
            case ON_PROJECT_CODE_EXIST:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, OfflineOptionsFragment.getInstance(data)).addToBackStack(null).commit();
                break;
            case ON_PROJECT_CODE_NOT_EXIST:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, LoadAppFragment.getInstance(data)).addToBackStack(null).commit();
                break;
            case ON_APP_LOADED:
                getSupportFragmentManager().popBackStack();//FIRST GO BACK TO CLEAR BACK STACK
                // The options screen is added without a back stack entry, so Back from it does not
                // reopen the load screen.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, OfflineOptionsFragment.getInstance(data)).commit();
                break;
            case ON_START_SESSION:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, OfflineChooseRespondentFragment.getInstance(data)).addToBackStack(null).commit();
                break;
            case ON_CHOOSE_EXISTING_PROJECT:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, OfflineChooseExistingProjectFragment.getInstance(data)).addToBackStack(null).commit();
                //CHOOSING EXISTING PROJECT TO CONTINUE RESPONDENT SURVEYS FOR EXISTING PROJECT
                break;
            case ON_CHOOSE_RESPONDENT:
                // Setting the flag again right before leaving makes AttributeActivity store
                // answers in the local database instead of posting them.
                Project.getInstance().setOffline(true);
                // The same choice as the online login: attribute questions first if the project
                // has any. Both branches finish this activity.
                if (Project.getInstance().getAttributes().size() > 0) { //ATTRIBUTES EXIST
                    startActivity(new Intent(OfflineActivity.this, AttributeActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(OfflineActivity.this, MainActivity.class));
                    finish();
                }
                break;
        }
    }

}
