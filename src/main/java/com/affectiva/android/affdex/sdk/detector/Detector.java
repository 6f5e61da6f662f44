/*
 * Base class for face detectors. It holds the application context, a Dagger object graph that
 * fills the injected prefs, assets helper and analytics agent, the chosen face detection mode and
 * face limit, and a BaseProcessor that does the detection work. Construction injects the
 * dependencies, turns analytics on, and copies the packaged classifier files to storage when their
 * version has changed. A processor must be handed over through setProcessor before start, stop,
 * the listener setters or the classifier accessors are used, because each of them dereferences
 * processor without a null check. start pushes the mode and face limit to the processor and starts
 * it, and stop reverses that.
 */
package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Log;

import com.affectiva.android.affdex.sdk.Frame;
import com.affectiva.android.affdex.sdk.R;

import dagger.ObjectGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.security.auth.x500.X500Principal;

public abstract class Detector {
    /**
     * These three fields are filled by objectGraph.inject in the constructor and are null before
     * that call, so enableAnalytics and installClassifiers must run after it.
     */
    @Inject
    Prefs prefs;
    @Inject
    AssetsHelper assetsHelper;
    @Inject
    FirehoseAgent firehoseAgent;
    private final Context appContext;
    /**
     * True from a successful start until the next stop; stop and reset both consult it.
     */
    private boolean running;
    /**
     * Set only through setProcessor; every classifier getter and setter forwards to this object,
     * which holds the on/off state.
     */
    private BaseProcessor processor;
    /**
     * Helpers for optional method tracing, gated on the app being signed with a debug certificate.
     */
    private static class DebugTools {
        private static final X500Principal androidDebugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

        /**
         * Reads the app's own signing certificates, parses each as X.509 and checks whether its
         * subject equals the standard Android debug subject. If the package lookup fails or a
         * certificate cannot be parsed, the exception is swallowed and the current flag is
         * returned, which is false unless a match was already found.
         */
        private static boolean hasDebugSignature(Context context) {
            boolean appIsDebug = false;
            Signature[] packageSigs;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                packageSigs = packageInfo.signatures;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for(Signature packageSig : packageSigs){
                    ByteArrayInputStream cert = new ByteArrayInputStream(packageSig.toByteArray());
                    X509Certificate c = (X509Certificate)cf.generateCertificate(cert);

                    // The flag is overwritten on each pass, so the break below is what keeps a
                    // match. For example, with two signatures where the first is the debug one,
                    // the loop stops with true instead of letting the second overwrite it with
                    // false.
                    appIsDebug = c.getSubjectX500Principal().equals(androidDebugPrincipal);
                    if (appIsDebug) break;
                }
            } catch (PackageManager.NameNotFoundException | CertificateException e) {
            }
            return appIsDebug;
        }


        private static void stopTracing() {
            Debug.stopMethodTracing();
        }

        /**
         * Because && short-circuits, the signature check runs only when tracing is switched on.
         * The return value tells start whether tracing began, so that stop ends only tracing it
         * started.
         */
        private static boolean startTracingIfDebug(Context context) {
            if (isTracingEnabled() && hasDebugSignature(context)) {
                Debug.startMethodTracing("affdex-sdk");
                return true;
            }
            return false;
        }

        private static boolean isTracingEnabled() {
            return false;
        }
    }

    /**
     * Chooses the face detector model name passed to AffdexFaceParams; each constant supplies its
     * own createParams.
     */
    public enum FaceDetectorMode {
        LARGE_FACES {
            @Override
            AffdexFaceParams createParams(File facedetPath, int numberOfFaces) {
                return new AffdexFaceParams(facedetPath, "facedet_0.1", numberOfFaces);
            }
        },
        SMALL_FACES {
            @Override
            AffdexFaceParams createParams(File facedetPath, int numberOfFaces) {
                return new AffdexFaceParams(facedetPath, "facedet_0.1_emoto", numberOfFaces);
            }
        },
        /**
         * Builds the same parameters as LARGE_FACES.
         */
        UNKNOWN() {
            @Override
            AffdexFaceParams createParams(File assetsDestination, int numberOfFaces) {
                return new AffdexFaceParams(assetsDestination, "facedet_0.1", numberOfFaces);
            }
        };

        /**
         * Takes the directory holding the model files and the face limit, and returns the
         * parameters for that mode.
         */
        abstract AffdexFaceParams createParams(File assetsDestination, int numberOfFaces);
    }

    /**
     * Stored here and sent to the processor only in start, which rejects a null value with
     * IllegalStateException.
     */
    private FaceDetectorMode faceDetectionMode;
    private int maxNumFaces;
    private ObjectGraph objectGraph;

    /**
     * The order of steps matters. appContext must be set before getModules reads it, and injection
     * must finish before enableAnalytics and installClassifiers use the injected fields. A null
     * context throws NullPointerException before any other work is done.
     */
    Detector(Context context, Detector.FaceDetectorMode faceDetectorMode, int maxNumFaces) {
        if (context == null) {
            throw new NullPointerException("null context argument provided");
        }
        // Keeps the application context rather than the caller's, so the detector does not hold on
        // to an activity or service context.
        this.appContext = context.getApplicationContext();
        this.objectGraph = ObjectGraph.create(getModules().toArray());
        this.objectGraph.inject(this);
        this.faceDetectionMode = faceDetectorMode;
        this.maxNumFaces = maxNumFaces;

        enableAnalytics();
        installClassifiers();
    }

    /**
     * Package-visible so that subclasses can supply more modules. It runs from the base
     * constructor, so an override executes before the subclass's own field initializers and
     * constructor body.
     */
    List<Object> getModules() {
        List<Object> modules = new ArrayList<>();
        modules.add(new DetectorModule(appContext));
        return modules;
    }

    public interface FaceListener {
        void onFaceDetectionStarted();
        void onFaceDetectionStopped();
    }

    public interface ImageListener {

        /**
         * Called when a frame has finished processing.
         *
         * @param faces list of detected faces; may be empty if no face were detected.
         * @param frame the input frame to be processed.
         * @param timestamp where the frame occurred within a video
         */
        void onImageResults(List<Face> faces, Frame frame, float timestamp);
    }

    private interface VideoListener {

    }

    /**
     * Records whether start began method tracing, so that stop only ends tracing it started.
     */
    private boolean tracing;

    /**
     * Start the SDK and any other stuff that needs to be running in the background.
     */
    public void start() {
        tracing = DebugTools.startTracingIfDebug(appContext);

        if (faceDetectionMode == null) {
            throw new IllegalStateException("Unable to start detector with null face detection mode.");
        }
        // The processor receives the mode and face limit before its own start, so it starts with
        // the configured values.
        processor.setFaceDetectionMode(faceDetectionMode);
        processor.setMaxNumFaces(maxNumFaces);
        processor.start();
        // Set only after processor.start returns; if that call throws, running stays false and a
        // later stop throws.
        running = true;
    }

    /**
     * Both analytics toggles only forward to the injected agent; the constructor has already
     * called enableAnalytics once.
     */
    public void disableAnalytics() {
        firehoseAgent.disable();
    }

    public void enableAnalytics() {
        firehoseAgent.enable();
    }

    /**
     * The reverse of {@link #start()}.
     */
    public void stop() {
        // Calling stop twice, or before any start, throws IllegalStateException.
        if (!running) {
            throw new IllegalStateException("must call start() before stop()");
        }

        if (tracing) {
            DebugTools.stopTracing();
        }
        // Cleared before processor.stop, so the detector counts as stopped even if the processor's
        // stop throws.
        running = false;
        processor.stop();
    }

    protected void reset() {
        // Does nothing when the detector is not running or no processor has been set.
        if (running && processor != null) {
            processor.reset();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public float getPercentFaceDetected() {
        // Forwards straight to the processor; this class keeps no face statistics of its own.
        return processor.getPercentFaceDetected();
    }

    /**
     * Specify an object to be notified upon change in detection state.
     *
     * @param listener instance to be called when face detection starts or stops.
     */
    public void setFaceListener(FaceListener listener) {
        processor.setFaceListener(listener);
    }

    /**
     * Specify an object to be called upon detection of new frames.
     *
     * @param listener instance to be called upon detection of a new frame.
     */
    public void setImageListener(ImageListener listener) {
        processor.setImageListener(listener);
    }

    /**
     * Applies one value to every expression classifier, overwriting earlier individual settings;
     * the individual setters can still change them afterwards.
     */
    public void setDetectAllExpressions(boolean b) {
        for (Classifiers.Expressions e : Classifiers.Expressions.values()) {
            processor.setDetectClassifier(e, b);
        }
    }

    /**
     * Each expression accessor forwards one Classifiers.Expressions constant to the processor's
     * classifier switch.
     */
    public boolean getDetectAttention() {
        return processor.getDetectClassifier(Classifiers.Expressions.ATTENTION);
    }

    public void setDetectAttention(boolean detectAttention) {
        processor.setDetectClassifier(Classifiers.Expressions.ATTENTION, detectAttention);
    }

    public boolean getDetectBrowFurrow() {
        return processor.getDetectClassifier(Classifiers.Expressions.BROW_FURROW);
    }

    public void setDetectBrowFurrow(boolean detectBrowFurrow) {
        processor.setDetectClassifier(Classifiers.Expressions.BROW_FURROW, detectBrowFurrow);
    }

    public boolean getDetectBrowRaise() {
        return processor.getDetectClassifier(Classifiers.Expressions.BROW_RAISE);
    }

    public void setDetectBrowRaise(boolean detectBrowRaise) {
        processor.setDetectClassifier(Classifiers.Expressions.BROW_RAISE, detectBrowRaise);
    }

    public boolean getDetectCheekRaise() {
        return processor.getDetectClassifier(Classifiers.Expressions.CHEEK_RAISE);
    }

    public void setDetectCheekRaise(boolean detectCheekRaise) {
        processor.setDetectClassifier(Classifiers.Expressions.CHEEK_RAISE, detectCheekRaise);
    }

    public boolean getDetectChinRaise() {
        return processor.getDetectClassifier(Classifiers.Expressions.CHIN_RAISE);
    }

    public void setDetectChinRaise(boolean detectChinRaise) {
        processor.setDetectClassifier(Classifiers.Expressions.CHIN_RAISE, detectChinRaise);
    }

    public boolean getDetectEyeClosure() {
        return processor.getDetectClassifier(Classifiers.Expressions.EYE_CLOSURE);
    }

    public void setDetectEyeClosure(boolean detectEyeClosure) {
        processor.setDetectClassifier(Classifiers.Expressions.EYE_CLOSURE, detectEyeClosure);
    }

    public boolean getDetectEyeWiden() {
        return processor.getDetectClassifier(Classifiers.Expressions.EYE_WIDEN);
    }

    public void setDetectEyeWiden(boolean detectEyeWiden) {
        processor.setDetectClassifier(Classifiers.Expressions.EYE_WIDEN, detectEyeWiden);
    }

    public boolean getDetectInnerBrowRaise() {
        return processor.getDetectClassifier(Classifiers.Expressions.INNER_BROW_RAISE);
    }

    public boolean getDetectDimpler() {
        return processor.getDetectClassifier(Classifiers.Expressions.DIMPLER);
    }

    public void setDetectDimpler(boolean detectDimpler) {
        processor.setDetectClassifier(Classifiers.Expressions.DIMPLER, detectDimpler);
    }

    public void setDetectInnerBrowRaise(boolean detectInnerBrowRaise) {
        processor.setDetectClassifier(Classifiers.Expressions.INNER_BROW_RAISE, detectInnerBrowRaise);
    }

    public boolean getDetectLidTighten() {
        return processor.getDetectClassifier(Classifiers.Expressions.LID_TIGHTEN);
    }

    public void setDetectJawDrop(boolean detectJawDrop) {
        processor.setDetectClassifier(Classifiers.Expressions.JAW_DROP, detectJawDrop);
    }

    public boolean getDetectJawDrop() {
        return processor.getDetectClassifier(Classifiers.Expressions.JAW_DROP);
    }

    public void setDetectLidTighten(boolean detectLidTighten) {
        processor.setDetectClassifier(Classifiers.Expressions.LID_TIGHTEN, detectLidTighten);
    }

    public boolean getDetectLipCornerDepressor() {
        return processor.getDetectClassifier(Classifiers.Expressions.LIP_CORNER_DEPRESSOR);
    }

    public void setDetectLipCornerDepressor(boolean detectLipCornerDepressor) {
        processor.setDetectClassifier(Classifiers.Expressions.LIP_CORNER_DEPRESSOR, detectLipCornerDepressor);
    }

    public boolean getDetectLipPress() {
        return processor.getDetectClassifier(Classifiers.Expressions.LIP_PRESS);
    }

    public void setDetectLipPress(boolean detectLipPress) {
        processor.setDetectClassifier(Classifiers.Expressions.LIP_PRESS, detectLipPress);
    }

    public boolean getDetectLipPucker() {
        return processor.getDetectClassifier(Classifiers.Expressions.LIP_PUCKER);
    }

    public void setDetectLipPucker(boolean detectLipPucker) {
        processor.setDetectClassifier(Classifiers.Expressions.LIP_PUCKER, detectLipPucker);
    }

    public boolean getDetectLipStretch() {
        return processor.getDetectClassifier(Classifiers.Expressions.LIP_STRETCH);
    }

    public void setDetectLipStretch(boolean detectLipStretch) {
        processor.setDetectClassifier(Classifiers.Expressions.LIP_STRETCH, detectLipStretch);
    }

    public boolean getDetectLipSuck() {
        return processor.getDetectClassifier(Classifiers.Expressions.LIP_SUCK);
    }

    public void setDetectLipSuck(boolean detectLipSuck) {
        processor.setDetectClassifier(Classifiers.Expressions.LIP_SUCK, detectLipSuck);
    }

    public boolean getDetectMouthOpen() {
        return processor.getDetectClassifier(Classifiers.Expressions.MOUTH_OPEN);
    }

    public void setDetectMouthOpen(boolean detectMouthOpen) {
        processor.setDetectClassifier(Classifiers.Expressions.MOUTH_OPEN, detectMouthOpen);
    }

    public boolean getDetectNoseWrinkle() {
        return processor.getDetectClassifier(Classifiers.Expressions.NOSE_WRINKLE);
    }

    public void setDetectNoseWrinkle(boolean detectNoseWrinkle) {
        processor.setDetectClassifier(Classifiers.Expressions.NOSE_WRINKLE, detectNoseWrinkle);
    }

    public boolean getDetectSmile() {
        return processor.getDetectClassifier(Classifiers.Expressions.SMILE);
    }

    public void setDetectSmile(boolean detectSmile) {
        processor.setDetectClassifier(Classifiers.Expressions.SMILE, detectSmile);
    }

    public boolean getDetectSmirk() {
        return processor.getDetectClassifier(Classifiers.Expressions.SMIRK);
    }

    public void setDetectSmirk(boolean detectSmirk) {
        processor.setDetectClassifier(Classifiers.Expressions.SMIRK, detectSmirk);
    }

    public boolean getDetectUpperLipRaise() {
        return processor.getDetectClassifier(Classifiers.Expressions.UPPER_LIP_RAISE);
    }

    public void setDetectUpperLipRaise(boolean detectUpperLipRaise) {
        processor.setDetectClassifier(Classifiers.Expressions.UPPER_LIP_RAISE, detectUpperLipRaise);
    }

    /**
     * Same pattern as setDetectAllExpressions, but over every Classifiers.Emotions constant.
     */
    public void setDetectAllEmotions(boolean b) {
        for (Classifiers.Emotions e : Classifiers.Emotions.values()) {
            processor.setDetectClassifier(e, b);
        }
    }

    /**
     * Each emotion accessor forwards one Classifiers.Emotions constant to the processor's
     * classifier switch.
     */
    public boolean getDetectAnger() {
        return processor.getDetectClassifier(Classifiers.Emotions.ANGER);
    }

    public void setDetectAnger(boolean detectAnger) {
        processor.setDetectClassifier(Classifiers.Emotions.ANGER, detectAnger);
    }

    public boolean getDetectContempt() {
        return processor.getDetectClassifier(Classifiers.Emotions.CONTEMPT);
    }

    public void setDetectContempt(boolean detectContempt) {
        processor.setDetectClassifier(Classifiers.Emotions.CONTEMPT, detectContempt);
    }

    public boolean getDetectDisgust() {
        return processor.getDetectClassifier(Classifiers.Emotions.DISGUST);
    }

    public void setDetectDisgust(boolean detectDisgust) {
        processor.setDetectClassifier(Classifiers.Emotions.DISGUST, detectDisgust);
    }

    public boolean getDetectEngagement() {
        return processor.getDetectClassifier(Classifiers.Emotions.ENGAGEMENT);
    }

    public void setDetectEngagement(boolean detectEngagement) {
        processor.setDetectClassifier(Classifiers.Emotions.ENGAGEMENT, detectEngagement);
    }

    public boolean getDetectFear() {
        return processor.getDetectClassifier(Classifiers.Emotions.FEAR);
    }

    public void setDetectFear(boolean detectFear) {
        processor.setDetectClassifier(Classifiers.Emotions.FEAR, detectFear);
    }

    public boolean getDetectJoy() {
        return processor.getDetectClassifier(Classifiers.Emotions.JOY);
    }

    public void setDetectJoy(boolean detectJoy) {
        processor.setDetectClassifier(Classifiers.Emotions.JOY, detectJoy);
    }

    public boolean getDetectSadness() {
        return processor.getDetectClassifier(Classifiers.Emotions.SADNESS);
    }

    public void setDetectSadness(boolean detectSadness) {
        processor.setDetectClassifier(Classifiers.Emotions.SADNESS, detectSadness);
    }

    public boolean getDetectSurprise() {
        return processor.getDetectClassifier(Classifiers.Emotions.SURPRISE);
    }

    public void setDetectSurprise(boolean detectSurprise) {
        processor.setDetectClassifier(Classifiers.Emotions.SURPRISE, detectSurprise);
    }

    public boolean getDetectValence() {
        return processor.getDetectClassifier(Classifiers.Emotions.VALENCE);
    }

    public void setDetectValence(final boolean s) {
        processor.setDetectClassifier(Classifiers.Emotions.VALENCE, s);
    }

    /**
     * Emoji classifiers have no individual accessors in this class, so this loop is its only way
     * to toggle them.
     */
    public void setDetectAllEmojis(final boolean s) {
        for (Classifiers.Emojis e : Classifiers.Emojis.values()) {
            processor.setDetectClassifier(e, s);
        }
    }

    /**
     * @deprecated Please use {@link Detector#setDetectAllAppearances(boolean)}.
     */
    @Deprecated
    public void setDetectAllAppearance(final boolean b) {
        setDetectAllAppearances(b);
    }

    /**
     * Sets all detectors in the Appearance category to be enabled/disabled at start time. All of the
     * individual detectors can later be turned on/off using their getters/setters.
     *
     * @param setAllDetectors whether to set all detectors in the category to active or inactive
     */
    public void setDetectAllAppearances(final boolean setAllDetectors) {
        // Loops over every Classifiers.Appearance constant, setting the same value on each.
        for (Classifiers.Appearance a : Classifiers.Appearance.values()) {
            processor.setDetectClassifier(a, setAllDetectors);
        }
    }

    /**
     * Each appearance accessor forwards one Classifiers.Appearance constant to the processor's
     * classifier switch.
     */
    public boolean getDetectGender() {
        return processor.getDetectClassifier(Classifiers.Appearance.GENDER);
    }

    public void setDetectGender(final boolean s) {
        processor.setDetectClassifier(Classifiers.Appearance.GENDER, s);
    }

    public boolean getDetectGlasses() {
        return processor.getDetectClassifier(Classifiers.Appearance.GLASSES);
    }

    public void setDetectGlasses(final boolean s) {
        processor.setDetectClassifier(Classifiers.Appearance.GLASSES, s);
    }

    public boolean getDetectAge() {
        return processor.getDetectClassifier(Classifiers.Appearance.AGE);
    }

    public void setDetectAge(final boolean s) {
        processor.setDetectClassifier(Classifiers.Appearance.AGE, s);
    }

    public boolean getDetectEthnicity() {
        return processor.getDetectClassifier(Classifiers.Appearance.ETHNICITY);
    }

    public void setDetectEthnicity(final boolean s) {
        processor.setDetectClassifier(Classifiers.Appearance.ETHNICITY, s);
    }

    /**
     * No-op.
     */
    @Deprecated
    public void setLicensePath(String path){}

    /**
     * No-op.
     */
    @Deprecated
    public void setLicenseStream(Reader r) {}

    /**
     * Returns the application context stored at construction, not the one the caller passed in.
     */
    Context getContext() {
        return appContext;
    }

    BaseProcessor getProcessor() {
        return processor;
    }

    /**
     * Only replaces the reference; it does not stop a previous processor or copy its classifier
     * settings or listeners.
     */
    void setProcessor(BaseProcessor processor) {
        this.processor = processor;
    }

    /**
     * Reinstalls the packaged classifier directory when the version string in the app resources
     * differs from the one saved in prefs. For example, a saved X against a packaged Y deletes the
     * old Classifiers directory, copies the new one from assets and saves Y. When the two strings
     * match, all file work is skipped, so later constructions stay cheap.
     */
    private void installClassifiers() {

        String installedClassifiersVersion = prefs.getString("installedClassifiersVersion", "");
        String packagedClassifiersVersion = getContext().getString(R.string.classifiers_version);

        boolean classifiersVersionIsNew = !packagedClassifiersVersion.equals(installedClassifiersVersion);
        if (classifiersVersionIsNew) {
            Log.d("Affdex", "installed classifiers version = " + installedClassifiersVersion + ", packaged version = " + packagedClassifiersVersion + "; installing new classifiers");

            // remove any existing classifiers
            File assetsDestination = assetsHelper.getAssetsDestination("Classifiers");
            // The old directory is deleted first so that files missing from the new package do not
            // linger from the earlier install.
            if (assetsDestination.exists()) {
                assetsHelper.deleteDirectory(assetsDestination);
            }

            // copy new classifiers from assets to onboard storage
            assetsHelper.copyAssetsDir("Classifiers");

            // remember what version was installed
            prefs.setString("installedClassifiersVersion", packagedClassifiersVersion);
        }
    }
}
