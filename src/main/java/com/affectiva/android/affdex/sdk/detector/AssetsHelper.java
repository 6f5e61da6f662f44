package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.affectiva.android.affdex.sdk.AffdexException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

/**
 * Copies folders of the app's assets to its private files folder, where the face engine reads them.
 */
class AssetsHelper {
    private final Context context;
    private final AssetManager assets;

    @Inject
    AssetsHelper(Context context, Resources resources) {
        this.context = context;
        this.assets = resources.getAssets();
    }

    File getAssetsDestination(String assetsPath) {
        return new File(context.getFilesDir(), assetsPath);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    void deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        directory.delete();
    }

    /**
     * Copies an assets folder and its subfolders to getAssetsDestination(assetsPath). The folder is
     * created even when the assets hold nothing under that name.
     */
    void copyAssetsDir(String assetsPath) {
        try {
            getAssetsDestination(assetsPath).mkdirs();
            for (String name : assets.list(assetsPath)) {
                String path = assetsPath + "/" + name;
                // Only folders list children; a file lists none.
                if (assets.list(path).length > 0) {
                    copyAssetsDir(path);
                } else {
                    try (InputStream in = assets.open(path);
                         OutputStream out = new FileOutputStream(getAssetsDestination(path))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new AffdexException("failed to copy assets " + assetsPath, e);
        }
    }
}
