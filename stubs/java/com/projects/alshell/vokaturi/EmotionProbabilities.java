/*
 * A stand-in written for this app for the Vokaturi speech-emotion library (not served by any
 * package registry): the five emotion values of one recording, adding up to 1. See Vokaturi for
 * how this stand-in computes them.
 */
package com.projects.alshell.vokaturi;

public class EmotionProbabilities {

    public double Neutrality;
    public double Happiness;
    public double Sadness;
    public double Anger;
    public double Fear;

    EmotionProbabilities(double neutrality, double happiness, double sadness, double anger, double fear) {
        Neutrality = neutrality;
        Happiness = happiness;
        Sadness = sadness;
        Anger = anger;
        Fear = fear;
    }

    /** Rounds each of the five values in place to the given number of decimal places. */
    public void scaledValues(int decimals) {
        double scale = Math.pow(10, decimals);
        Neutrality = Math.round(Neutrality * scale) / scale;
        Happiness = Math.round(Happiness * scale) / scale;
        Sadness = Math.round(Sadness * scale) / scale;
        Anger = Math.round(Anger * scale) / scale;
        Fear = Math.round(Fear * scale) / scale;
    }
}
