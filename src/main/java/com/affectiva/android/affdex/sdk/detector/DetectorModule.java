/*
 * Dagger module that provides the application context passed to it, that context's Resources, and
 * the default Display from the window service, with the Display tagged by the Default qualifier.
 */
package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.WindowManager;

import dagger.Module;
import dagger.Provides;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Module(
        injects = {
                CameraDetector.class,
                FrameDetector.class,
                PhotoDetector.class,
                VideoFileDetector.class
        }
)
class DetectorModule {
    private Context context;

    DetectorModule(Context context) {
        this.context = context;
    }

    // Kept at runtime so that Dagger can match the qualifier by reflection; it marks the default
    // display binding.
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface Default {
    }

    @Provides
    Context provideContext() {
        return context;
    }

    @Provides
    Resources provideResources() {
        return context.getResources();
    }

    @Provides
    @Default
    Display provideDefaultDisplay() {
        // The window manager is asked for the default display again each time this binding is
        // provided.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
