/*
 * Tests the Caat wheel, laid out at 1000 by 1400 under an image from the test server. Touches at
 * given points select at most two emotions, and the selection's valence and arousal are the mean
 * of the chosen ones.
 */
package co.altaro.idinsights.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.server.MyUrl;

@RunWith(RobolectricTestRunner.class)
public class CaatTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void wheelUnderAnImageGivesTheTouchedEmotions() {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Caat caat = new Caat(activity, null);
        caat.layout(0, 0, 1000, 1400);
        caat.setEventImage(MyUrl.mediaUrl("images/package.png"));
        // The image arrives asynchronously, so the test waits up to 10 s for the bitmap before
        // drawing.
        TestSupport.waitFor(() -> caat.bitmap != null, 10000);
        caat.draw(new Canvas());

        // the image moves the wheel down by (1400 - 1000) / 2 - 10 = 190
        assertEquals("nothing", caat.processEvent(500, 890).getSelected());
        Caat.CaatSelection two = caat.processEvent(230, 890);
        assertEquals("nothing & anger", two.getSelected());
        // For nothing and anger, valence is (4 + 2.5) / 2 = 3.25 and arousal is (4 + 5.9) / 2 =
        // 4.95.
        assertEquals((4f + 2.5f) / 2, two.getValence(), 1e-6);
        assertEquals((4f + 5.9f) / 2, two.getArousal(), 1e-6);
        // a third emotion is refused; touching a chosen one again clears it
        assertEquals("nothing & anger", caat.processEvent(80, 890).getSelected());
        // Touching nothing again removes it, leaving anger alone with arousal 5.9.
        Caat.CaatSelection one = caat.processEvent(500, 890);
        assertEquals("anger", one.getSelected());
        assertEquals(5.9f, one.getArousal(), 1e-6);
    }
}
