/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: receives connection packets.
 */
package com.choosemuse.libmuse;

public abstract class MuseConnectionListener {

    public abstract void receiveMuseConnectionPacket(MuseConnectionPacket packet, Muse muse);
}
