/*
 * Process-wide entry point to the database. init must run once with a Context before getInstance,
 * which throws otherwise. Each accessor returns a fresh table adapter built over the one shared DB
 * helper, so adapters hold no state between calls.
 */
package co.altaro.idinsights.database;

import android.content.Context;

import co.altaro.idinsights.database.adapters.AttributeAdapter;
import co.altaro.idinsights.database.adapters.BreakpointAdapter;
import co.altaro.idinsights.database.adapters.ImageAdapter;
import co.altaro.idinsights.database.adapters.OfflineSessionAdapter;
import co.altaro.idinsights.database.adapters.OnlineSessionAdapter;
import co.altaro.idinsights.database.adapters.ProjectAdapter;
import co.altaro.idinsights.database.adapters.RespondentAdapter;

public class DBAdapter {
    private static DBAdapter mInstance;
    /**
     * Static and set in the constructor, so it is filled only once init has built the instance.
     */
    private static DB db;

    private DBAdapter(Context context) {
        db = DB.getInstance(context);
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls do nothing, whatever
     * Context they pass.
     */
    public synchronized static void init(Context context) {
        if (mInstance == null) {
            mInstance = new DBAdapter(context);
        }
    }


    /**
     * Not synchronized and never creates the instance, so it fails with a RuntimeException until
     * init has run in this process.
     */
    public static DBAdapter getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("DBAdapter not initialized");
        }
        return mInstance;
    }

    /**
     * Returns a new adapter on every call; none are cached.
     */
    public ProjectAdapter Project() {
        return new ProjectAdapter(db);
    }

    public OfflineSessionAdapter Session() {
        return new OfflineSessionAdapter(db);
    }

    public OnlineSessionAdapter OnlineSession() {
        return new OnlineSessionAdapter(db);
    }

    public AttributeAdapter Attribute() {
        return new AttributeAdapter(db);
    }

    public ImageAdapter Image() {
        return new ImageAdapter(db);
    }

    public RespondentAdapter Respondent() {
        return new RespondentAdapter(db);
    }

    public BreakpointAdapter Breakpoint() {
        return new BreakpointAdapter(db);
    }
}
