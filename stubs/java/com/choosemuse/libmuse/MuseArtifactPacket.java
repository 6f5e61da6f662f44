/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: an artifact packet (it sends none).
 */
package com.choosemuse.libmuse;

public class MuseArtifactPacket {
}
