package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;

import com.affectiva.android.affdex.sdk.AffdexException;
import com.affectiva.android.affdex.sdk.Frame;
import com.affectiva.android.affdex.sdk.decoder.FrameDecoder;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Detector that decodes a media file and pushes each decoded frame to its FrameProcessor as the
 * decoder delivers it.
 */
public class VideoFileDetector extends Detector implements FrameDecoder.DecoderFinishedListener, FrameDecoder.DecoderFrameListener {
    private FrameDecoder frameDecoder;

    @Inject
    FrameDecoder.FrameDecoderFactory decoderFactory;

    @Inject
    FrameProcessor processor;

    private String filePath;

    /**
     * Creates a VideoFileDetector instance.
     * @param context Application Context
     * @param pathToFile Path to media file to process
     * @param maxNumFaces Maximum number of faces that Affectiva SDK should detect.
     * @param faceMode Face detector mode (LARGE_FACES or SMALL_FACES)
     */
    public VideoFileDetector(Context context, String pathToFile, int maxNumFaces, FaceDetectorMode faceMode) {
        // processor must already be injected when the superclass constructor returns.
        super(context, faceMode, maxNumFaces);

        // The path check comes after super(), so the base detector is already built when this
        // throws.
        if (pathToFile == null) {
            throw new NullPointerException("filePath must not be null");
        }

        filePath = pathToFile;

        processor.setDetectorType(DetectorType.VIDEO);
        setProcessor(processor);
    }

    /**
     * Creates a VideoFileDetector instance.
     * @param context Application Context
     * @param pathToFile Path to media file to process
     */
    public VideoFileDetector(Context context, String pathToFile) {
        this(context, pathToFile, 1, FaceDetectorMode.SMALL_FACES);
    }

    /**
     * Starts the detector and processes the media file you specified.
     */
    @Override
    public void start() {
        // super.start() runs before the decoder is created.
        super.start();
        try {
            decodeFile(filePath);
        }
        catch (Exception ex) {
            // Any failure while creating or running the decoder, including IOException, is
            // rethrown as AffdexException.
            throw new AffdexException("failed to process video", ex);
        }
    }

    @Override
    public void frameReady(byte[] frameData, int width, int height, Frame.COLOR_FORMAT colorFormat, long timestamp, Frame.ROTATE rotationAngle) {
        // Example for the conversion below: a timestamp of 2,500,000 µs is pushed as 2.5 s.
        Frame.ByteArrayFrame byteArrayFrame=new Frame.ByteArrayFrame(frameData, width, height, colorFormat);
        byteArrayFrame.setTargetRotation(rotationAngle);
        // timestamp arrives in microseconds; the processor expects seconds
        processor.pushFrame(byteArrayFrame, timestamp / 1E6F);
    }

    @Override
    public void onProcessingFinished() {
        // do nothing
    }

    @Override
    public void stop() {
        // frameDecoder is created only in start(), so it is null before one; the base detector's
        // stop runs either way. The decoder is stopped before the base detector.
        if (frameDecoder != null) frameDecoder.stop();
        super.stop();
    }

    @Override
    public void reset() {
        super.reset();
    }

    private void decodeFile(String filePath) throws IOException {
        frameDecoder = decoderFactory.create(filePath, 1);
        // Both listeners are registered before extraction begins, so no frame or finish event is
        // missed.
        frameDecoder.addFrameListener(this);
        frameDecoder.addFinishedListener(this);
        frameDecoder.extractMpegFrames();
    }
}
