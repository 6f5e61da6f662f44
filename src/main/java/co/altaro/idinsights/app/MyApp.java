/*
 * Keeps a static handle to the Application, set in onCreate, through which other code reaches one
 * Volley request queue that is created on first use. It also holds a static flag that callers set
 * and read.
 */
package co.altaro.idinsights.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: one Volley queue for every request, and whether a screen of the app is in front.
 */
public class MyApp extends Application {
    private static MyApp mInstance;
    private static boolean appRunning = false;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApp getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context, so the queue outlives any single activity and is
            // reused for every later request.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public static void setAppRunning(boolean running) {
        appRunning = running;
    }

    public static boolean isAppRunning() {
        return appRunning;
    }
}
