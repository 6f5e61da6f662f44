/*
 * Checks the app's launcher entry: SplashActivity, launched with a project code and a respondent
 * code, moves on to PermissionActivity and hands both codes over unchanged.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import co.altaro.idinsights.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherGoesOnToPermissionsWithTheCodes() {
        // Uses the launch intent the package manager resolves from the manifest; if no launcher
        // activity is declared it returns null, and the putExtra calls below would throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.altaro.idinsights");
        launch.putExtra("PROJECT_CODE", "PRJ001");
        launch.putExtra("RESPONDENT_CODE", "RESP01");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advancing the main looper's clock by one second runs the splash's delayed posts that
        // fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PRJ001", next.getStringExtra("PROJECT_CODE"));
        assertEquals("RESP01", next.getStringExtra("RESPONDENT_CODE"));
    }
}
