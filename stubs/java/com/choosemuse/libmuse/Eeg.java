/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: the four EEG channels.
 */
package com.choosemuse.libmuse;

public enum Eeg {
    EEG1, EEG2, EEG3, EEG4
}
