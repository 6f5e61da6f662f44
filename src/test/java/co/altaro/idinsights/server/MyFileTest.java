/*
 * Checks MyFile's upload. Data written through its per-stream writers is flushed, sent to the test
 * server, and stored there under uploads/<session id> in one folder per stream. A file set with
 * nothing written calls the empty callback instead of sending. The response handler records either
 * outcome in an array so the test can poll for it.
 */
package co.altaro.idinsights.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import co.altaro.idinsights.TestSupport;
import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class MyFileTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void uploadSendsEachFileWithDataUnderItsFolder() throws Exception {
        File data = TestSupport.server();
        MyFile file = new MyFile(1, false);
        file.setWriters(901);
        // The line given to getMuseRawWriter lands in no expected file; only the ECG, facial
        // coding and events files appear in the upload.
        file.getMuseRawWriter().append("1 2 0 1 2 3 4\n");
        file.getPolarCalibWriter().append("60 1.0\n");
        file.getPolarRawWriter().append("1 2 0 60 1.0\n");
        file.getAffecCalibWriter().append("0 0 0 0 0\n");
        file.getEventsWriter().append("[]");
        // flush comes before sendData so the appended lines are in the files when they are sent.
        file.flush();
        final String[] answer = new String[1];
        file.sendData(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                answer[0] = new String(body);
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                answer[0] = "failed " + error;
            }
        }, () -> fail("not empty"));
        // Polls for up to 5 s until either callback has stored a text.
        TestSupport.waitFor(() -> answer[0] != null, 5000);

        File session = new File(data, "uploads/901");
        try (Stream<java.nio.file.Path> files = Files.walk(session.toPath())) {
            assertEquals(new TreeSet<>(Arrays.asList("ECG/calibration.txt", "ECG/raw.txt",
                            "FACIAL_CODING/calibration.txt", "EVENTS/events.txt")),
                    files.filter(Files::isRegularFile).map(p -> session.toPath().relativize(p).toString())
                            .collect(Collectors.toCollection(TreeSet::new)));
        }
        // The raw ECG line arrives byte for byte.
        assertEquals("1 2 0 60 1.0\n", new String(Files.readAllBytes(new File(session, "ECG/raw.txt").toPath())));

        MyFile empty = new MyFile(1, false);
        empty.setWriters(902);
        empty.flush();
        final boolean[] onEmpty = new boolean[1];
        // No handler is passed. The empty callback is checked right after the call, so it has to
        // run before sendData returns.
        empty.sendData(null, () -> onEmpty[0] = true);
        assertEquals(true, onEmpty[0]);
    }
}
