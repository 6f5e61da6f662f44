/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: receives data and artifact packets.
 */
package com.choosemuse.libmuse;

public abstract class MuseDataListener {

    public abstract void receiveMuseDataPacket(MuseDataPacket packet, Muse muse);

    public abstract void receiveMuseArtifactPacket(MuseArtifactPacket packet, Muse muse);
}
