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

    /** Scales the five values in place so that they add up to total instead of 1. */
    public void scaledValues(int total) {
        Neutrality *= total;
        Happiness *= total;
        Sadness *= total;
        Anger *= total;
        Fear *= total;
    }
}
