/*
 * Decodes a video file with a MediaExtractor feeding a MediaCodec. extractMpegFrames sets both up
 * on the caller's thread. A worker thread then loops: it moves compressed samples into the codec
 * and copies each decoded output buffer into a byte array for the frame listeners. The worker
 * reads the plain listener lists without locking, so listeners are to be added before
 * extractMpegFrames. The stopped flag is the only state that stop and the worker share. When the
 * loop ends by end of stream or by stop, the codec and extractor are released, and then each
 * finished listener is called.
 */
package com.affectiva.android.affdex.sdk.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.affectiva.android.affdex.sdk.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Decodes the video track of a file into YUV frames and hands them to its frame listeners, then
 * tells its finished listeners. Decoding runs on a thread of its own; the listeners are called on
 * that thread.
 */
@SuppressWarnings("deprecation")
public class FrameDecoder {
    public interface DecoderFrameListener {
        /**
         * @param timestamp presentation time in microseconds
         */
        void frameReady(byte[] frameData, int width, int height, Frame.COLOR_FORMAT colorFormat, long timestamp, Frame.ROTATE rotationAngle);
    }

    public interface DecoderFinishedListener {
        void onProcessingFinished();
    }

    public static class FrameDecoderFactory {
        @Inject
        public FrameDecoderFactory() {
        }

        /**
         * @param frameStep every frameStep-th decoded frame is passed on; 1 passes them all
         */
        public FrameDecoder create(String filePath, int frameStep) {
            return new FrameDecoder(filePath, frameStep);
        }
    }

    /**
     * Wait, in microseconds (10 ms), for each input or output dequeue. A timeout just gives a
     * negative index and the loop goes round again, so stopped is rechecked even when the codec is
     * idle.
     */
    private static final long TIMEOUT_US = 10000L;

    private final String filePath;
    private final int frameStep;
    private final List<DecoderFrameListener> frameListeners = new ArrayList<>();
    private final List<DecoderFinishedListener> finishedListeners = new ArrayList<>();
    /**
     * Volatile, so the worker's loop sees a stop set on another thread.
     */
    private volatile boolean stopped;
    private Thread thread;

    /**
     * Built from outside the package through FrameDecoderFactory.
     */
    FrameDecoder(String filePath, int frameStep) {
        this.filePath = filePath;
        this.frameStep = frameStep;
    }

    public void addFrameListener(DecoderFrameListener listener) {
        frameListeners.add(listener);
    }

    public void addFinishedListener(DecoderFinishedListener listener) {
        finishedListeners.add(listener);
    }

    /**
     * Opens the file and starts its decoder before returning, so a file that cannot be decoded
     * throws here; the frames are then decoded in the background.
     */
    public void extractMpegFrames() throws IOException {
        // The format this reports for the file decides below which decoder is created and how its
        // output is labelled.
        int colorFormat = DecoderUtils.detectColorFormat(filePath);

        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(filePath);
        int trackIndex = DecoderUtils.findVideoTrack(extractor);
        extractor.selectTrack(trackIndex);
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        String mime = format.getString(MediaFormat.KEY_MIME);

        final MediaCodec decoder;
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            decoder = MediaCodec.createDecoderByType(mime);
        } else {
            // The default decoder's layout is device specific; the software decoder gives planar
            // frames.
            decoder = MediaCodec.createByCodecName(DecoderUtils.findGoogleDecoder(mime));
            // After switching to the software decoder, its output is treated as planar.
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }
        // Semi-planar maps to NV12; every other case, the forced one included, maps to I420.
        final Frame.COLOR_FORMAT frameFormat = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                ? Frame.COLOR_FORMAT.YUV_NV12 : Frame.COLOR_FORMAT.YUV_I420;
        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Uses the rotation stored in the track, if any. For example, 270 gives BY_90_CCW, and no
        // key gives NO_ROTATION.
        final Frame.ROTATE rotation = Frame.ROTATE.fromDegrees(format.containsKey(MediaFormat.KEY_ROTATION)
                ? format.getInteger(MediaFormat.KEY_ROTATION) : 0);

        // With no output surface, decoded frames land in ByteBuffers that can be copied out.
        decoder.configure(format, null, null, 0);
        decoder.start();

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeFrames(extractor, decoder, width, height, frameFormat, rotation);
            }
        });
        thread.start();
    }

    /**
     * Ends decoding and waits for the decoding thread, unless called from it.
     */
    public void stop() {
        stopped = true;
        // A listener that calls stop runs on the worker itself and would wait on itself forever,
        // so in that case only the flag is set.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt status after giving up the wait.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void decodeFrames(MediaExtractor extractor, MediaCodec decoder, int width, int height, Frame.COLOR_FORMAT colorFormat, Frame.ROTATE rotation) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        int frameIndex = 0;
        try {
            while (!stopped) {
                // Once end of stream has been queued, each pass only drains output.
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
                        // readSampleData returns -1 past the last sample. An empty buffer flagged
                        // END_OF_STREAM then tells the codec no more input follows, and the codec
                        // later puts that flag on an output buffer.
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Negative codes (try again, format or buffers changed) are skipped, and the loop
                // polls again.
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    // frameIndex counts only non-empty buffers, because && skips the increment
                    // otherwise. With frameStep 3, the 1st, 4th, 7th … frames are passed on. A
                    // frameStep of 0 divides by zero.
                    if (info.size > 0 && frameIndex++ % frameStep == 0) {
                        ByteBuffer buffer = decoder.getOutputBuffer(outputIndex);
                        // A fresh copy for each frame, so listeners can keep it after the codec
                        // buffer goes back.
                        byte[] frameData = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(frameData);
                        for (DecoderFrameListener listener : frameListeners) {
                            listener.frameReady(frameData, width, height, colorFormat, info.presentationTimeUs, rotation);
                        }
                    }
                    // Every output buffer must go back, whether it was passed on or not, or the
                    // codec runs out of buffers and stalls.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    // End of stream can arrive on an empty buffer, so this is checked after
                    // release, whatever the size.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // Runs whether the loop ended normally, by stop, or by an exception.
            decoder.stop();
            decoder.release();
            extractor.release();
        }

        // Reached only when decoding ends without throwing. An exception from the codec or a
        // listener skips these calls.
        for (DecoderFinishedListener listener : finishedListeners) {
            listener.onProcessingFinished();
        }
    }
}
