package com.affectiva.android.affdex.sdk.detector;

import java.util.Locale;

/**
 * Every classifier the engine can run, by group. Face keeps one score per constant at the
 * constant's ordinal, so the order of each enum is also the order of those scores.
 */
class Classifiers {
    interface Classifier {
        /**
         * The name analytics report for this classifier; still-image (static) classifiers are
         * marked as such.
         */
        String getId(boolean isStatic);
    }

    private static String id(Enum<?> classifier, boolean isStatic) {
        return classifier.name().toLowerCase(Locale.US) + (isStatic ? "_static" : "");
    }

    enum Expressions implements Classifier {
        BROW_FURROW, BROW_RAISE, INNER_BROW_RAISE, MOUTH_OPEN, EYE_WIDEN, CHEEK_RAISE, EYE_CLOSURE,
        NOSE_WRINKLE, UPPER_LIP_RAISE, LIP_CORNER_DEPRESSOR, CHIN_RAISE, LIP_PUCKER, LIP_PRESS,
        LIP_SUCK, LIP_STRETCH, DIMPLER, JAW_DROP, LID_TIGHTEN, SMILE, SMIRK, ATTENTION;

        @Override
        public String getId(boolean isStatic) {
            return id(this, isStatic);
        }
    }

    enum Emotions implements Classifier {
        ANGER, CONTEMPT, DISGUST, ENGAGEMENT, FEAR, JOY, SADNESS, SURPRISE, VALENCE;

        @Override
        public String getId(boolean isStatic) {
            return id(this, isStatic);
        }
    }

    /**
     * DOMINANT holds the dominant emoji's code point rather than a score.
     */
    enum Emojis implements Classifier {
        DOMINANT, RELAXED, SMILEY, LAUGHING, KISSING, DISAPPOINTED, RAGE, SMIRK, WINK,
        STUCK_OUT_TONGUE_WINKING_EYE, STUCK_OUT_TONGUE, FLUSHED, SCREAM;

        @Override
        public String getId(boolean isStatic) {
            return id(this, isStatic);
        }
    }

    /**
     * FirehoseAgent matches its appearance strings to this order.
     */
    enum Appearance implements Classifier {
        GENDER, GLASSES, AGE, ETHNICITY;

        @Override
        public String getId(boolean isStatic) {
            return id(this, isStatic);
        }
    }

    enum Measurements implements Classifier {
        INTEROCULAR_DISTANCE, YAW, ROLL, PITCH;

        @Override
        public String getId(boolean isStatic) {
            return id(this, isStatic);
        }
    }

    enum Qualities {
        BRIGHTNESS
    }
}
