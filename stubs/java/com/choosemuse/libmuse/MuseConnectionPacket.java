/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: a change of connection state.
 */
package com.choosemuse.libmuse;

public class MuseConnectionPacket {

    private final ConnectionState current;

    MuseConnectionPacket(ConnectionState current) {
        this.current = current;
    }

    public ConnectionState getCurrentConnectionState() {
        return current;
    }
}
