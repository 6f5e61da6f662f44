/*
 * Handles offline-mode server responses. It stores project and respondent data in the local
 * database, and it downloads listed images and saves them as PNG files, recording each URL with
 * its local path. The store methods report failure by returning false and setting a developer-type
 * message, which showMessage then logs. data is set only for a valid response, so callers check
 * isValid first.
 */
package co.altaro.idinsights.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import co.altaro.idinsights.database.DBAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineReader extends Reader {

    public OfflineReader(JSONObject response) {
        super(response);
    }

    /**
     * Returns false on JSONException, leaving the message for showMessage.
     */
    public boolean storeApp() {
        try {
            DBAdapter.getInstance().Project().storeProject(data);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            type = TYPE_DEVELOPER;
            message = e.toString();
            return false;
        }
    }

    public boolean updateRespondents() {
        try {
            DBAdapter.getInstance().Project()
                    .updateRespondents(data.getString(ServerKey.OFFLINE_CODE), data.getJSONArray("respondents"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            type = TYPE_DEVELOPER;
            message = e.toString();
            return false;
        }
    }

    /**
     * Each image loads asynchronously, so this returns before any image is saved. The URL captured
     * by the callback is the full media URL, and that is the value recorded in the database.
     * Throws if "images" is missing or an entry is not a string.
     */
    public void storeImages(Context context) throws JSONException {
        JSONArray images = data.getJSONArray("images");
        for (int i=0; i<images.length(); i++) {
            final String url = MyUrl.mediaUrl(images.getString(i));
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    saveImage(resource, url);
                }
            };
            Glide.with(context).load(url).asBitmap().into(target);
        }
    }

    private void saveImage(Bitmap bitmap, String url) {
        // Names come from System.nanoTime, so downloading the same URL twice creates two files.
        // Only the database row links a URL to its file.
        String filename = System.nanoTime()+".png";
        File file = new File(Environment.getExternalStorageDirectory() + "/idi/images");
        boolean doSave = true;
        if (!file.exists()) {
            doSave = file.mkdirs();
        }

        // If the directory cannot be created, nothing is written or recorded.
        if (doSave) {
            File f = new File(file, filename);
            String path = f.getAbsolutePath();
            try {
                OutputStream fOut = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();

                Log.d("AppDebug", path);

                // Runs only after the PNG has been written and closed. Any exception before this
                // point skips the database insert.
                DBAdapter.getInstance().Image().insert(url, path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
