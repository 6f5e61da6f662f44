package co.altaro.idinsights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import co.altaro.idinsights.activity.LoginActivity;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DB;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Project;

/**
 * What the tests share: the stub server on the port that idinsights.host names, with a copy of the
 * sample data, and a clean slate of the app's singletons for each test.
 */
public class TestSupport {

    /** Starts the stub server once for the whole test run; returns its data folder. */
    public static synchronized File server() {
        String dir = System.getProperty("stub.dir");
        if (dir == null) {
            try {
                Path copy = Files.createTempDirectory("stub-data");
                Path from = new File(System.getProperty("stub.data", "stubs/server/data")).toPath();
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        Path to = copy.resolve(from.relativize(p).toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(to);
                        } else {
                            Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                int port = URI.create(System.getProperty("idinsights.host")).getPort();
                StubServer.start(port, copy.toFile());
                dir = copy.toString();
                System.setProperty("stub.dir", dir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return new File(dir);
    }

    private static MyApp lastApp;

    /**
     * Forgets the app's singletons, so each test starts as a fresh install would, and drops the
     * answers still on their way to the last test's app.
     */
    public static void reset() {
        if (lastApp != null && lastApp != MyApp.getInstance()) {
            lastApp.getRequestQueue().cancelAll(request -> true);
        }
        lastApp = MyApp.getInstance();
        try {
            Object db = field(DB.class, "mInstance").get(null);
            if (db != null) {
                ((DB) db).close();
            }
            field(DB.class, "mInstance").set(null, null);
            field(DBAdapter.class, "mInstance").set(null, null);
            field(Project.class, "mInstance").set(null, null);
            field(DataLog.class, "mInstance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Logs in through LoginActivity's own screen with the given codes, as the launcher's path
     * brings a user there, and answers the language choice with its preselected default. Returns
     * the activity that login goes on to (AttributeActivity or MainActivity), started.
     */
    public static Activity login(String projectCode, String respondentCode) {
        server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("PROJECT_CODE", projectCode);
        intent.putExtra("RESPONDENT_CODE", respondentCode);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.login).performClick();
        final Dialog[] picker = new Dialog[1];
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d != picker[0]) {
                picker[0] = d;
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return shadowOf(login).peekNextStartedActivity() != null;
        }, 15000);
        Intent next = shadowOf(login).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the network threads answer. */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
