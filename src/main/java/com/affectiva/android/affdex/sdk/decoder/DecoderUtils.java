/*
 * Finds the color format that a device decoder produces for the first video track of a file.
 * detectColorFormat opens an extractor on that track and creates a decoder for its mime type.
 * readColorFormat then feeds samples to the decoder until it reports an output format, and reads
 * the color format key from it. If the first decoder throws IllegalStateException, it is released
 * and the same read runs on a decoder whose name contains "google", found by scanning the codec
 * list.
 */
package com.affectiva.android.affdex.sdk.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

class DecoderUtils {

    /**
     * Throws IOException if the file cannot be read or opened. Throws RuntimeException if the file
     * has no video track or the decoder ends without reporting an output format.
     */
    static int detectColorFormat(String videoPath) throws IOException {
        MediaExtractor extractor = openVideoExtractor(videoPath);
        // The mime comes from the sample track index, which is the video track because
        // openVideoExtractor has already selected it.
        String mime = getSampleMime(extractor);
        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        int colorFormat;
        try {
            colorFormat = readColorFormat(codec, extractor);
        } catch (IllegalStateException e) {
            // Retry with a 'google' decoder for the same mime type.
            codec.release();
            codec = MediaCodec.createByCodecName(findGoogleDecoder(mime));
            colorFormat = readColorFormat(codec, extractor);
        }
        return colorFormat;
    }

    /**
     * Skips encoders and returns the name of the first decoder that lists exactly mimeType and
     * whose name contains "google". If none matches, it returns the fixed h264 name whatever
     * mimeType was asked for.
     */
    static String findGoogleDecoder (String mimeType) {
        String name = "OMX.google.h264.decoder";

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();

            for (String type : types) {
                if (type.equals(mimeType)) {
                    // First: try the google codec
                    if (codecInfo.getName().contains("google")) {
                        return codecInfo.getName();
                    }
                }
            }
        }
        return name;
    }


    /**
     * Checks that the file is readable first, so an unreadable path fails as
     * FileNotFoundException. On each failure path the extractor is released before the throw.
     */
    private static MediaExtractor openVideoExtractor(String videoPath) throws IOException {
        File videoFile = new File(videoPath);
        if (!videoFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + videoFile);
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoFile.toString());
        } catch (IOException e) {
            extractor.release();
            throw e;
        }

        int trackIndex = findVideoTrack(extractor);
        if (trackIndex < 0) {
            extractor.release();
            throw new RuntimeException("No video track found in " + videoFile);
        }

        // Only the selected track is read, so readSampleData and getSampleTrackIndex deal with
        // video samples only.
        extractor.selectTrack(trackIndex);

        return extractor;
    }

    private static String getSampleMime(MediaExtractor extractor) throws IOException {
        final int trackIndex = extractor.getSampleTrackIndex();
        final MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
        return mediaFormat.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Configures the decoder with no surface, so output goes to buffers and the output format
     * carries a color format. It stops and releases both the decoder and the extractor before it
     * returns or throws.
     */
    private static int readColorFormat(MediaCodec decoder, MediaExtractor extractor){
        MediaFormat mediaFormat = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();

        final int SAMPLE_TRACK_INDEX = extractor.getSampleTrackIndex();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();

        boolean decoderInputDone = false;
        boolean decoderOutputDone = false;
        int saneColorFormat = -1;
        while (!decoderOutputDone) {
            if (!decoderInputDone) {
                // Both timeouts are 10000 microseconds, that is 10 ms. A negative index means no
                // input buffer was free, and the loop moves on to poll output.
                int inputBufIndex = decoder.dequeueInputBuffer(10000L);
                if (inputBufIndex >= 0) {
                    int size = extractor.readSampleData(inputBuffers[inputBufIndex], 0 /*offset*/);
                    // A negative size means the track is exhausted. One empty end-of-stream buffer
                    // is queued, and after that the loop only drains output.
                    if (size < 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decoderInputDone = true;
                    } else {
                        if (extractor.getSampleTrackIndex() != SAMPLE_TRACK_INDEX) {
                            Log.w("DecoderUtil", "WEIRD: got sample from track " +
                                    extractor.getSampleTrackIndex() + ", expected " + SAMPLE_TRACK_INDEX);
                        }
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufIndex, 0, size, presentationTimeUs, 0 /*codec flags*/);
                        extractor.advance();
                    }
                }
            }

            if (!decoderOutputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(info, 10000L);
                // The first format change is enough. The break leaves the loop, but stop and
                // release below still run.
                if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    final MediaFormat newFormat = decoder.getOutputFormat();
                    // format change
                    saneColorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    break;
                }

                // End of stream reached on the output side
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decoderOutputDone = true;
                }
            }
        }

        decoder.stop();
        decoder.release();
        extractor.release();

        if (saneColorFormat == -1) {
            throw new RuntimeException("color format not found");
        }

        return saneColorFormat;
    }

    /**
     * Returns the index of the first track whose mime starts with "video/". Returns -1 when no
     * track matches, including when there are no tracks.
     */
    public static int findVideoTrack(MediaExtractor extractor) {
        // Find first track that has 'video/' in mime type.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

}
