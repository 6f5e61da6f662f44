/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: the kinds of data packet it sends.
 */
package com.choosemuse.libmuse;

public enum MuseDataPacketType {
    EEG, BATTERY, HSI_PRECISION
}
