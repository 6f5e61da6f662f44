package com.affectiva.android.affdex.sdk;

/**
 * Unchecked error raised when the SDK cannot do what it was asked, such as decoding a video file.
 */
public class AffdexException extends RuntimeException {
    public AffdexException(String message, Throwable cause) {
        super(message, cause);
    }
}
