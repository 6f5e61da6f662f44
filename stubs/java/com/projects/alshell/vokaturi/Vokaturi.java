/*
 * A stand-in written for this app for the Vokaturi speech-emotion library, which no package
 * registry serves. It does not analyse emotion in speech. It records the microphone (16-bit mono
 * PCM) to a WAV file and derives the five values from two plain features of that recording:
 * loudness (RMS) and zero-crossing rate. Loud and high gives anger, loud and low happiness, quiet
 * and high fear, quiet and low sadness, and the middle of both neutrality.
 */
package com.projects.alshell.vokaturi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Vokaturi {

    private static final int RATE = 44100;
    /** RMS of ordinary speech near the phone, in 16-bit sample units. */
    private static final double LOUD = 3000;
    /** Zero crossings per second of high, hissy speech. */
    private static final double HIGH = 3000;

    private final File file;
    private AudioRecord recorder;
    private Thread thread;
    private volatile boolean recording;
    private double sumOfSquares;
    private long samples;
    private long crossings;

    private Vokaturi(File file) {
        this.file = file;
    }

    public static Vokaturi getInstance(Context context) throws VokaturiException {
        int permission = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            throw new VokaturiException("RECORD_AUDIO permission is not granted");
        }
        return new Vokaturi(new File(context.getCacheDir(), "speech.wav"));
    }

    public void startListeningForSpeech() throws VokaturiException {
        int mono = AudioFormat.CHANNEL_IN_MONO;
        int pcm16 = AudioFormat.ENCODING_PCM_16BIT;
        final int size = Math.max(4096, AudioRecord.getMinBufferSize(RATE, mono, pcm16));
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, mono, pcm16, size);
        final OutputStream out;
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("the microphone could not be opened");
            }
            out = new FileOutputStream(file);
            out.write(new byte[44]);
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            throw new VokaturiException(e.toString());
        }
        sumOfSquares = 0;
        samples = 0;
        crossings = 0;
        recording = true;
        recorder.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(out, size / 2);
            }
        });
        thread.start();
    }

    private void record(OutputStream out, int n) {
        short[] buffer = new short[n];
        byte[] bytes = new byte[2 * n];
        short last = 0;
        try {
            while (recording) {
                int read = recorder.read(buffer, 0, n);
                if (read < 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    short s = buffer[i];
                    sumOfSquares += (double) s * s;
                    if ((s < 0) != (last < 0)) {
                        crossings++;
                    }
                    last = s;
                    bytes[2 * i] = (byte) s;
                    bytes[2 * i + 1] = (byte) (s >> 8);
                }
                out.write(bytes, 0, 2 * read);
                samples += read;
            }
            out.close();
        } catch (IOException e) {
            Log.d("AppDebug", "speech recording: " + e);
        }
    }

    public EmotionProbabilities stopListeningAndAnalyze() throws VokaturiException {
        if (recorder == null) {
            throw new VokaturiException("not listening");
        }
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        try {
            writeHeader();
        } catch (IOException e) {
            throw new VokaturiException(e.toString());
        }
        if (samples == 0) {
            throw new VokaturiException("nothing was recorded");
        }
        // Unlike the Vokaturi library, whose values come from its analysis of the voice, these
        // come only from the two features. For example, RMS 1500 with 1500 crossings a second
        // gives loud = high = 0.5, so neutral = 1 and the other four are 0. RMS 3000 or more with
        // 3000 or more crossings a second gives loud = high = 1, neutral 0 and anger 1.
        double loud = Math.min(1, Math.sqrt(sumOfSquares / samples) / LOUD);
        double high = Math.min(1, crossings * (double) RATE / samples / HIGH);
        double neutral = (1 - Math.abs(2 * loud - 1)) * (1 - Math.abs(2 * high - 1));
        double rest = 1 - neutral;
        return new EmotionProbabilities(neutral, rest * loud * (1 - high), rest * (1 - loud) * (1 - high),
                rest * loud * high, rest * (1 - loud) * high);
    }

    private void writeHeader() throws IOException {
        int data = (int) (samples * 2);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes("US-ASCII")).putInt(36 + data).put("WAVE".getBytes("US-ASCII"));
        h.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1);
        h.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes("US-ASCII")).putInt(data);
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        f.write(h.array());
        f.close();
    }

    public File getRecordedAudio() throws VokaturiException {
        if (recorder != null || !file.exists()) {
            throw new VokaturiException("no finished recording");
        }
        return file;
    }
}
