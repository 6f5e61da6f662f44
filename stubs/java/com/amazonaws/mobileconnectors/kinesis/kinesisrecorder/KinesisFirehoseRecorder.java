/*
 * Stand-in for KinesisFirehoseRecorder of the AWS Kinesis recorder library (aws-android-sdk-kinesis),
 * which no package registry serves here; the core library it builds on (credentials, regions) is the
 * real one. Like the real recorder it keeps the saved records in files under the folder it is given,
 * one file per stream. There is no Firehose service to reach, so submitAllRecords sends nothing and
 * keeps the records.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class KinesisFirehoseRecorder {
    private final File directory;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.directory = new File(directory, "KinesisFirehoseRecorder");
    }

    /**
     * Appends the record to the stream's file.
     */
    public synchronized void saveRecord(String record, String streamName) {
        directory.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(directory, streamName), true)) {
            out.write(record.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("failed to save record", e);
        }
    }

    /**
     * Sends nothing: there is no service to submit to, so the records stay saved.
     */
    public synchronized void submitAllRecords() {
        Log.d("AppDebug", "KinesisFirehoseRecorder: no service to submit to; records kept in " + directory);
    }
}
