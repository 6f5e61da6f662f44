/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: told when the list of headbands found changes.
 */
package com.choosemuse.libmuse;

public abstract class MuseListener {

    public abstract void museListChanged();
}
