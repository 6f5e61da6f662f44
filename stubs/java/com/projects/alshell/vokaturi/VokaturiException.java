/*
 * A stand-in written for this app for the Vokaturi speech-emotion library (not served by any
 * package registry): the error its calls report.
 */
package com.projects.alshell.vokaturi;

public class VokaturiException extends Exception {

    public VokaturiException(String message) {
        super(message);
    }
}
