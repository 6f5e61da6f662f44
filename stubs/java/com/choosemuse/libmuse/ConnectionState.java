/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: the connection states it reports.
 */
package com.choosemuse.libmuse;

public enum ConnectionState {
    CONNECTED
}
