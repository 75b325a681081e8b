/*
 * Runs job 3 with no screen on the receiving side. A ProcessSound subclass starts listening
 * through the protected recordSound, and a SoundTransmit plays a message into the SoundPipe. The
 * test waits for SUCCESS_ACK, then checks that the receiver's RECEIVER_SUCCESS_ACK broadcast
 * carries status success and the message itself.
 */
package evdelia.example.soundlibrary.wout.ack;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 3: a ProcessSound subclass receives without a screen and acknowledges to the sender. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPipe.Speaker.class)
public class ProcessSoundTest {
    private Application app;

    /** How an app reaches the protected recordSound. */
    private static class Listener extends ProcessSound {
        void listen(int mode, Application app) {
            recordSound(mode, app);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before anything plays or records, so the pipe starts empty and each AudioRecord
        // is given its microphone.
        SoundPipe.install();
    }

    @Test
    public void digitsArriveAndTheSenderHearsTheAcknowledgement() throws Exception {
        receive("250", Constants.DIGITS_ONLY);
    }

    @Test
    public void alphanumericMessageArrivesAndTheSenderHearsTheAcknowledgement() throws Exception {
        receive("Hi 42", Constants.ALPHA_NUMERIC_ONLY);
    }

    private void receive(String message, int mode) throws Exception {
        // The listener starts first, because a microphone hears only from the point where it first
        // reads.
        new Listener().listen(mode, app);
        SoundTransmit transmit = new SoundTransmit();
        transmit.init(app, new Button(app), new Button(app), new TextView(app));
        transmit.generateSound(message, 1000, mode);
        // Waits up to 20 seconds for a SUCCESS_ACK, which shows the acknowledgement was heard. The
        // receiver's own broadcast is read only after that.
        SoundPipe.runUntil(() -> !SoundPipe.broadcasts(Constants.SUCCESS_ACK).isEmpty(), 20000);

        Intent received = SoundPipe.broadcasts(Constants.RECEIVER_SUCCESS_ACK).get(0);
        assertEquals("success", received.getStringExtra(Constants.RECEIVER_PAYMENT_STATUS));
        assertEquals(message, received.getStringExtra(Constants.AMOUNT));
    }
}
