/*
 * Checks how PolarLeService.dataIntents turns one Heart Rate Measurement value into broadcasts.
 * Each RR interval gets its own intent carrying the heart rate, and a value without RR intervals
 * still yields one intent, with RR -1.
 */
package co.altaro.idinsights.polar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PolarLeServiceTest {

    /** Heart rate and RR intervals, "hr/rr" per broadcast, read from a 0x2A37 value. */
    private static String parse(int... bytes) {
        // Each int is narrowed to a byte, so values above 127 such as 200 can be written plainly.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        List<String> out = new ArrayList<>();
        for (Intent intent : PolarLeService.dataIntents(value)) {
            out.add(intent.getIntExtra("co.altaro.idinsights.ACTION_DATA_HEART_RATE", 0) + "/"
                    + intent.getFloatExtra("co.altaro.idinsights.ACTION_DATA_RR_INTERVAL", 0));
        }
        return String.join(" ", out);
    }

    @Test
    public void heartRateFlags() {
        assertEquals("72/-1.0", parse(0x00, 72));
        assertEquals("200/-1.0", parse(0x00, 200));
        assertEquals("300/-1.0", parse(0x01, 0x2C, 0x01));
        assertEquals("72/1.0", parse(0x10, 72, 0x00, 0x04));
        // Flags 0x11 mean a 16-bit little-endian rate (0x2C 0x01 = 300) followed by RR values.
        // 0x0200 = 512 and 0x0400 = 1024 read as 0.5 and 1.0 seconds.
        assertEquals("300/0.5 300/1.0", parse(0x11, 0x2C, 0x01, 0x00, 0x02, 0x00, 0x04));
        // Flag 0x08 adds two energy bytes (0x10 0x00), which are skipped before the RR value.
        assertEquals("72/0.5", parse(0x18, 72, 0x10, 0x00, 0x00, 0x02));
    }
}
