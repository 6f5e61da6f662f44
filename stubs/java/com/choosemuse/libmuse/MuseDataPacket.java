/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: one data packet. EEG packets hold one value in microvolts
 * per channel, BATTERY packets the charge in percent as the first value, HSI_PRECISION packets
 * the fit of each sensor per channel (1 is a good fit, higher is worse).
 */
package com.choosemuse.libmuse;

import java.util.ArrayList;

public class MuseDataPacket {

    private final MuseDataPacketType type;
    private final ArrayList<Double> values;

    MuseDataPacket(MuseDataPacketType type, ArrayList<Double> values) {
        this.type = type;
        this.values = values;
    }

    public MuseDataPacketType packetType() {
        return type;
    }

    public double getEegChannelValue(Eeg channel) {
        return values.get(channel.ordinal());
    }

    public ArrayList<Double> values() {
        return values;
    }
}
