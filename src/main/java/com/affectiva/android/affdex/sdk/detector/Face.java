package com.affectiva.android.affdex.sdk.detector;

import android.graphics.PointF;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An instance of Face provides information about a face, which includes the x-y coordinates of facepoints, 
 * and data for any classifiers activated, including scores, Unicode values, and stats such as interocular distance and Euler angles.
 */
public class Face {
    /**
     * A human readable Emotions classifier
     * scores.
     */
    public final Emotions emotions = new Emotions();

    /**
     * A human readable Emojis classifier
     * scores.
     */
    public final Emojis emojis = new Emojis();

    /**
     * A human readable Expressions classifier
     * scores.
     */
    public final Expressions expressions = new Expressions();

    /**
     * A human readable Measurements classifier
     * scores for the current face.
     */
    public final Measurements measurements = new Measurements();
    public final Appearance appearance = new Appearance();
    public final FaceQuality qualities = new FaceQuality();

    private PointF[] facePoints = null;


    public PointF[] getFacePoints() {
        return facePoints;
    }

    /**
     * Sets the x-y coordinates of the facepoints.
     */
    void setFacePoints(PointF[] facePoints) {
        this.facePoints = facePoints;
    }

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Emojis that can be detected by the SDK.  With the exception of EMOJI.UNKNOWN, they have human readable meanings.
     * Each of these EMOJI has a corresponding unicode value that can be retrieved using {@link #getValue()}.
     * Additionally each EMOJI has a shortcode which can be retrieved using {@link #getShortcode()}.
     */
    public enum EMOJI
    {
        RELAXED(0x263A),
        SMILEY(0x1F603),
        LAUGHING(0x1F606),
        KISSING(0x1F617),
        DISAPPOINTED(0x1F61E),
        RAGE(0x1F621),
        SMIRK(0x1f60f),
        WINK(0x1F609),
        STUCK_OUT_TONGUE_WINKING_EYE(0x1f61c),
        STUCK_OUT_TONGUE(0x1f61B),
        FLUSHED(0x1F633),
        SCREAM(0x1F631),
        /**
         * An emoji which is not handled by the emoji retrieval methods.
         */
        UNKNOWN(0x1F610);

        private int value;

        EMOJI(int value)
        {
            this.value = value;
        }

        /**
         * Retrieves the unicode value of the emoji.
         *
         * @return int The unicode value of the emoji.
         */
        public int getValue() { return value; }

        /**
         * Retrieves the unicode text of the emoji.
         *
         * @return String The unicode text of the emoji.
         */
        public String getUnicode(){
            // Code points above 0xFFFF become a surrogate pair, so SMILEY gives a two-char string
            // while RELAXED (0x263A) gives one char.
            return new String(Character.toChars(getValue()));
        }

        /**
         * Retrieves the shortcode of the emoji.
         *
         * @return String The shortcode of the emoji.
         */
        public String getShortcode()
        {
            // Locale.US keeps the lowercasing independent of the device locale, so
            // STUCK_OUT_TONGUE always gives ":stuck_out_tongue:".
            return ":"+ name().toLowerCase(Locale.US) +":";
        }

        /**
         * Truncates toward zero before matching, so 128515.7 becomes 128515 (0x1F603, SMILEY).
         * Every listed code point is below 2^24, so a float holds it exactly. Any value not
         * listed, including the default 0, yields UNKNOWN.
         */
        static EMOJI fromValue(float value) throws IllegalArgumentException {
            
            switch(Float.valueOf(value).intValue())
            {
                case 0x263A:
                    return RELAXED;
                case 0x1F603:
                    return SMILEY;
                case 0x1F606:
                    return LAUGHING;
                case 0x1F617:
                    return KISSING;
                case 0x1F61E:
                    return DISAPPOINTED;
                case 0x1F621:
                    return RAGE;
                case 0x1f60f:
                    return SMIRK;
                case 0x1F609:
                    return WINK;
                case 0x1f61c:
                    return STUCK_OUT_TONGUE_WINKING_EYE;
                case 0x1f61B:
                    return STUCK_OUT_TONGUE;
                case 0x1F633:
                    return FLUSHED;
                case 0x1F631:
                    return SCREAM;
                case 0x1F610:
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * The Emojis class provides human readable scores for emojis detected in an image or on a currently selected face.
     *
     * As with Expressions and Emotions, Emojis also has a clean getter method for accessing the emoji scores.
     */
    public static class Emojis {
        /**
         * One slot per Classifiers.Emojis constant, indexed by ordinal, so reordering that enum
         * moves every getter's slot. Slots never set stay 0.
         */
        float scores [] = new float [Classifiers.Emojis.values().length];

        Emojis(){}
        void setScore(Classifiers.Emojis emojiName,float score){scores[emojiName.ordinal()]=score;}

        /**
         *  Returns current dominant emoji expression on a currently selected face.
         */
        public EMOJI getDominantEmoji() {
            // The DOMINANT slot holds an emoji code point stored as a float, not a probability,
            // and is decoded through EMOJI.fromValue.
            return EMOJI.fromValue(scores[Classifiers.Emojis.DOMINANT.ordinal()]);
        }


        /**
         *  Returns current dominant emoji score on a currently selected face.
         */
        public float getDominant() {
            // Returns the raw DOMINANT slot, which is the code point as a float rather than a
            // score.
            return scores[Classifiers.Emojis.DOMINANT.ordinal()];
        }

        /**
         *  Returns the current relaxed score on a currently selected face.
         */
        public float getRelaxed() { return scores[Classifiers.Emojis.RELAXED.ordinal()]; }

        /**
         *  Returns the current smiley score on a currently selected face.
         */
        public float getSmiley() { return scores[Classifiers.Emojis.SMILEY.ordinal()]; }

        /**
         *  Returns the current laughing score on a currently selected face.
         */
        public float getLaughing() { return scores[Classifiers.Emojis.LAUGHING.ordinal()]; }

        /**
         *  Returns the current kissing score on a currently selected face.
         */
        public float getKissing() { return scores[Classifiers.Emojis.KISSING.ordinal()]; }

        /**
         *  Returns the current disappointed score on a currently selected face.
         */
        public float getDisappointed() { return scores[Classifiers.Emojis.DISAPPOINTED.ordinal()]; }

        /**
         *  Returns the current rage score on a currently selected face.
         */
        public float getRage() { return scores[Classifiers.Emojis.RAGE.ordinal()]; }

        /**
         *  Returns the current smirk score on a currently selected face.
         */
        public float getSmirk() { return scores[Classifiers.Emojis.SMIRK.ordinal()]; }

        /**
         *  Returns the current wink score on a currently selected face.
         */
        public float getWink() { return scores[Classifiers.Emojis.WINK.ordinal()]; }

        /**
         *  Returns the current stuck out tongue winking eye score on a currently selected face.
         */
        public float getStuckOutTongueWinkingEye() { return scores[Classifiers.Emojis.STUCK_OUT_TONGUE_WINKING_EYE.ordinal()]; }

        /**
         *  Returns the current stuck out tongue score on a currently selected face.
         */
        public float getStuckOutTongue() { return scores[Classifiers.Emojis.STUCK_OUT_TONGUE.ordinal()]; }

        /**
         *  Returns the current flushed score on a currently selected face.
         */
        public float getFlushed() { return scores[Classifiers.Emojis.FLUSHED.ordinal()]; }

        /**
         *  Returns the current scream score on a currently selected face.
         */
        public float getScream() { return scores[Classifiers.Emojis.SCREAM.ordinal()]; }

    }

    /**
     * The Emotions class provides human readable scores for emotions detected in an image or on a currently selected face.

     * The Emotions class not only lists the supported emotions, it also helps developers avoid mistyping an emotion name,
     * as direct access to the scores is provided through getter and setter methods.
     */
    public static class Emotions {
        /**
         * One slot per Classifiers.Emotions constant, indexed by ordinal. Slots never set stay 0.
         */
        float scores [] = new float [Classifiers.Emotions.values().length];

        Emotions(){}
        void setScore(Classifiers.Emotions emotionName,float score){scores[emotionName.ordinal()]=score;}

        /**
         * Returns current anger score on a currently selected face.
         */
        public float getAnger(){
            return scores[Classifiers.Emotions.ANGER.ordinal()];
        }

        /**
         * Returns current contempt score on a currently selected face.
         */
        public float getContempt(){
            return scores[Classifiers.Emotions.CONTEMPT.ordinal()];
        }

        /**
         * Returns current disgust score on a currently selected face.
         */
        public float getDisgust(){
            return scores[Classifiers.Emotions.DISGUST.ordinal()];
        }

        /**
         * Returns current engagement score on a currently selected face.
         */
        public float getEngagement(){
            return scores[Classifiers.Emotions.ENGAGEMENT.ordinal()];
        }

        /**
         * Returns current fear score on a currently selected face.
         */
        public float getFear(){
            return scores[Classifiers.Emotions.FEAR.ordinal()];

        }

        /**
         * Returns current joy score on a currently selected face.
         */
        public float getJoy(){
            return scores[Classifiers.Emotions.JOY.ordinal()];
        }

        /**
         * Returns current sadness score on a currently selected face.
         */
        public float getSadness(){
            return scores[Classifiers.Emotions.SADNESS.ordinal()];
        }

        /**
         * Returns current surprise score on a currently selected face.
         */
        public float getSurprise(){
            return scores[Classifiers.Emotions.SURPRISE.ordinal()];
        }

        /**
         * Returns current valence score on a currently selected face.
         */
        public float getValence(){
            return scores[Classifiers.Emotions.VALENCE.ordinal()];
        }
    }

    /**
     * The Expressions class provides human readable scores for facial expressions detected in an image or on a currently selected face.
     *
     * Expressions also provide an easy mechanism to handle various facial expressions through getter and setter methods.
     */
    public static class Expressions {
        /**
         * One slot per Classifiers.Expressions constant, indexed by ordinal. Slots never set stay
         * 0.
         */
        float scores [] = new float [Classifiers.Expressions.values().length];

        Expressions(){}
        void setScore(Classifiers.Expressions expressionName,float score){scores[expressionName.ordinal()]=score;}

        /**
         * Get the current brow furrow expression on a currently selected face.
         */
        public float getBrowFurrow(){
            return scores[Classifiers.Expressions.BROW_FURROW.ordinal()];
        }

        /**
         * Get the current brow raise expression on a currently selected face.
         */
        public float getBrowRaise(){
            return scores[Classifiers.Expressions.BROW_RAISE.ordinal()];
        }

        /**
         * Get the current inner brow raise expression on a currently selected face.
         */
        public float getInnerBrowRaise(){
            return scores[Classifiers.Expressions.INNER_BROW_RAISE.ordinal()];
        }

        /**
         * Returns the current mouth open score on a currently selected face.
         */
        public float getMouthOpen()
        {
            return scores[Classifiers.Expressions.MOUTH_OPEN.ordinal()];
        }

        /**
         * Returns the current eye widen value on a currently selected face.
         */
        public float getEyeWiden()
        {
            return scores[Classifiers.Expressions.EYE_WIDEN.ordinal()];
        }

        /**
         * Returns the cheek raise expression value on a currently selected face.
         */
        public float getCheekRaise(){
            return scores[Classifiers.Expressions.CHEEK_RAISE.ordinal()];
        }

        /**
         *  Returns the eye closure score on a currently selected face.
         */
        public float getEyeClosure()
        {
            return scores[Classifiers.Expressions.EYE_CLOSURE.ordinal()];
        }

        /**
         * Returns the value if the nose is wrinkled on a currently selected face.
         */
        public float getNoseWrinkle(){
            return scores[Classifiers.Expressions.NOSE_WRINKLE.ordinal()];
        }

        /**
         * Returns the value of how much the upper lip is raised on a currently selected face.
         */
        public float getUpperLipRaise(){
            return scores[Classifiers.Expressions.UPPER_LIP_RAISE.ordinal()];
        }

        /**
         * Returns the current lip corner depressor score on a currently selected face.
         */
        public float getLipCornerDepressor(){
            return scores[Classifiers.Expressions.LIP_CORNER_DEPRESSOR.ordinal()];
        }

        /**
         * Returns the current chin raiser value on a currently selected face.
         */
        public float getChinRaise(){
            return scores[Classifiers.Expressions.CHIN_RAISE.ordinal()];
        }

        /**
         * Returns the current lip pucker score on a currently selected face.
         */
        public float getLipPucker(){
            return scores[Classifiers.Expressions.LIP_PUCKER.ordinal()];
        }

        /**
         * Returns the current lip press value on a currently selected face.
         */
        public float getLipPress(){
            return scores[Classifiers.Expressions.LIP_PRESS.ordinal()];
        }

        /**
         * Returns the current score for how much the lip is sucked in on a currently selected face.
         */
        public float getLipSuck(){
            return scores[Classifiers.Expressions.LIP_SUCK.ordinal()];
        }

        /**
         * Returns the current lip stretch expression on a currently selected face.
         */
        public float getLipStretch()
        {
            return scores[Classifiers.Expressions.LIP_STRETCH.ordinal()];
        }

        /**
         * Returns the current dimpler expression on a currently selected face.
         */
        public float getDimpler()
        {
            return scores[Classifiers.Expressions.DIMPLER.ordinal()];
        }

        /**
         * Returns the current jaw drop value on a currently selected face.
         */
        public float getJawDrop()
        {
            return scores[Classifiers.Expressions.JAW_DROP.ordinal()];
        }

        /**
         * Returns the current lid tighten expression value on a currently selected face.
         */
        public float getLidTighten()
        {
            return scores[Classifiers.Expressions.LID_TIGHTEN.ordinal()];
        }

        /**
         * Returns the current smile score on a currently selected face.
         */
        public float getSmile()
        {
            return scores[Classifiers.Expressions.SMILE.ordinal()];
        }

        /**
         * Returns the current smirk score on a currently selected face.
         */
        public float getSmirk()
        {
            return scores[Classifiers.Expressions.SMIRK.ordinal()];
        }

        /**
         * Returns the current attention score on a currently selected face.
         */
        public float getAttention()
        {
            return scores[Classifiers.Expressions.ATTENTION.ordinal()];
        }
    }

    /**
     * Provides the numerical scores for the quality of the image, such as brightness.
     */
    public static class FaceQuality {
        /**
         * One slot per Classifiers.Qualities constant, indexed by ordinal.
         */
        float scores [] = new float [Classifiers.Qualities.values().length];

        FaceQuality(){}
        void setQuality(Classifiers.Qualities quality, float value){scores[quality.ordinal()]=value;}

        /**
         * Returns the brightness value of the image.
         */
        public float getBrightness()
        {
            return scores[Classifiers.Qualities.BRIGHTNESS.ordinal()];
        }

    }

    /**
     * Provides information about orientation and interocular distance, both modeled in a comprehensible way.
     */
    public static class Measurements {
        /**
         * One slot per Classifiers.Measurements constant. Orientation reads this same array, so
         * later setMeasurement calls show up through it.
         */
        float scores [] = new float [Classifiers.Measurements.values().length];

        private Measurements(){}
        void setMeasurement(Classifiers.Measurements measure, float value){scores[measure.ordinal()]=value;}

        /**
         * Retrieves the Interocular Distance on the user's face.
         */
        public float getInterocularDistance(){
            return scores[Classifiers.Measurements.INTEROCULAR_DISTANCE.ordinal()];
        }

        /**
         * Provides access to the orientation settings for Pitch, Roll and Yaw.
         */
        public Orientation orientation = new Orientation();
        /**
         * Provides access to the Pitch, Roll and Yaw on a user's face.
         */
        public class Orientation{

            /**
             * Retrieves the yaw orientation on the face of the user.
             */
            public float getYaw() {return scores[Classifiers.Measurements.YAW.ordinal()];}

            /**
             * Retrieves the roll orientation on the face of the user.
             */
            public float getRoll() {return scores[Classifiers.Measurements.ROLL.ordinal()];}

            /**
             * Retrieves the pitch orientation on the face of the user.
             */
            public float getPitch() {return scores[Classifiers.Measurements.PITCH.ordinal()];}
        }
    }

    /**
     * The genders a face can be reported as.
     */
    public enum GENDER {
        UNKNOWN,
        FEMALE,
        MALE
    }


    public enum GLASSES {
        YES,
        NO
    }
    public enum AGE {
        AGE_UNKNOWN(0.0f), // used to map unknown scores to
        AGE_UNDER_18(1.0f),
        AGE_18_24(2.0f),
        AGE_25_34(3.0f),
        AGE_35_44(4.0f),
        AGE_45_54(5.0f),
        AGE_55_64(6.0f),
        AGE_65_PLUS(7.0f);

        final float value;
        /**
         * Filled by the static block below, not by the constructor. Enum constants are constructed
         * before static fields are initialised, so the map is still null inside the constructor.
         */
        private static Map<Float, AGE> lookup = new HashMap<>();

        AGE(float value) {
            this.value = value;
        }

        /**
         * NaN maps to AGE_UNKNOWN. Only the exact whole values 0.0 to 7.0 are keys, so any other
         * value, such as 2.5, returns null.
         */
        static AGE fromValue(float value) {
            if (Float.isNaN(value)) {
                return AGE.AGE_UNKNOWN;
            }

            return lookup.get(value);
        }

        static {
            // Runs after all constants exist, so every constant's value is a key.
            for (AGE a : AGE.values()) {
                lookup.put(a.value, a);
            }
        }
    }

    public enum ETHNICITY {
        UNKNOWN(0.0f),
        CAUCASIAN(1.0f),
        BLACK_AFRICAN(2.0f),
        SOUTH_ASIAN(3.0f),
        EAST_ASIAN(4.0f),
        HISPANIC(5.0f);

        final float value;
        private static Map<Float, ETHNICITY> lookup = new HashMap<>();

        ETHNICITY(float value) {
            this.value = value;
        }

        static ETHNICITY fromValue(float value) {
            // 6.0 has no constant of its own and is mapped to UNKNOWN here. NaN is also UNKNOWN,
            // and any other value not in the map, such as 2.5, returns null.
            if (Float.isNaN(value) || value == 6.0f) {
                return ETHNICITY.UNKNOWN;
            }
            return lookup.get(value);
        }

        static {
            for (ETHNICITY a : ETHNICITY.values()) {
                lookup.put(a.value, a);
            }
        }
    }

    public static class Appearance {
        /**
         * One slot per Classifiers.Appearance constant, indexed by ordinal. GENDER, AGE and
         * ETHNICITY hold category codes rather than probabilities.
         */
        float scores [] = new float [Classifiers.Appearance.values().length];

        private Appearance(){}

        void setScore(Classifiers.Appearance appearanceClassifier, float score){scores[appearanceClassifier.ordinal()]=score;}

        /**
         * The face's reported gender. Currently one of:
         * <ul>
         *     <li>{@link GENDER#MALE}</li>
         *     <li>{@link GENDER#FEMALE}</li>
         *     <li>{@link GENDER#UNKNOWN}</li>
         * </ul>
         */
        public GENDER getGender() {
            float score = getScore(Classifiers.Appearance.GENDER);

            // Only values other than NaN, 0, 1 and 2 are logged, so logs show only scores that are
            // not exact category codes.
            if (Float.isNaN(score) || score == 0.0f || score == 1.0f || score == 2.0f ) {
            }
            else {
                Log.d("getGender", "score="+Float.toString(score));
            }

            if (score == Float.NaN) {
                return GENDER.UNKNOWN;
            }

            // The scores coming from the native library can have some error in them,
            // so we allow 0.02 error:
            //  -0.02 - 0.02     == UNKNOWN
            //  0.98 - 1.02      == MALE
            //  1.98 - 2.02      == FEMALE
            // And return UNKNOWN for anything else.

            GENDER gender = GENDER.UNKNOWN;
            // The bands do not overlap, so their order does not change the result. A NaN fails
            // every comparison and falls through to UNKNOWN, as does a value between bands such as
            // 1.5.
            if (score >= 1.98f && score <= 2.02f) {
                gender = GENDER.FEMALE;
            }
            else if (score >= 0.98f && score <= 1.02f) {
                gender = GENDER.MALE;
            }
            else if (score >= -0.02f && score <= 0.02f) {
                gender = GENDER.UNKNOWN;
            }

            return gender;
        }

        /**
         * The face's reported glasses. Currently one of:
         * <ul>
         *     <li>{@link GLASSES#YES}</li>
         *     <li>{@link GLASSES#NO}</li>
         * </ul>
         */
        public GLASSES getGlasses() {
            float score = getScore(Classifiers.Appearance.GLASSES);
            if  (score == Float.NaN) {
                return GLASSES.NO;
            }

            // 80 is the cutoff, so 79.9 gives NO. A NaN fails the comparison and also gives NO.
            return score >= 80.0f? GLASSES.YES : GLASSES.NO;
        }

        /**
         * The face's age. Currently one of:
         * <ul>
         *     <li>{@link AGE#AGE_UNKNOWN}</li>
         *     <li>{@link AGE#AGE_UNDER_18}</li>
         *     <li>{@link AGE#AGE_18_24}</li>
         *     <li>{@link AGE#AGE_25_34}</li>
         *     <li>{@link AGE#AGE_35_44}</li>
         *     <li>{@link AGE#AGE_45_54}</li>
         *     <li>{@link AGE#AGE_55_64}</li>
         *     <li>{@link AGE#AGE_65_PLUS}</li>
         * </ul>
         */
        public AGE getAge() {
            return AGE.fromValue(this.getScore(Classifiers.Appearance.AGE));
        }

        /**
         * The face's reported ethnicity. Currently one of:
         * <ul>
         *     <li>{@link ETHNICITY#UNKNOWN}</li>
         *     <li>{@link ETHNICITY#CAUCASIAN}</li>
         *     <li>{@link ETHNICITY#BLACK_AFRICAN}</li>
         *     <li>{@link ETHNICITY#SOUTH_ASIAN}</li>
         *     <li>{@link ETHNICITY#EAST_ASIAN}</li>
         *     <li>{@link ETHNICITY#HISPANIC}</li>
         * </ul>
         */
        public ETHNICITY getEthnicity() {
            // Values with no constant, such as 2.5, give null rather than UNKNOWN, as decided in
            // ETHNICITY.fromValue.
            return ETHNICITY.fromValue(this.getScore(Classifiers.Appearance.ETHNICITY));
        }

        private float getScore(Classifiers.Appearance classifier) {
            return scores[classifier.ordinal()];
        }
    }
}
