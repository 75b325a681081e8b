/*
 * Tests job 1. SoundTransmit plays a message into the SoundPipe and swaps its play and stop
 * buttons while it waits. When a SoundReceive acknowledges, a SUCCESS_ACK with status success is
 * broadcast and the buttons are restored. With nobody listening, it sends three times and then
 * shows a failure toast. stopPlay restores the buttons at once but lets the current send and
 * listen finish. The sample counts are built on ONE_SEND.
 */
package evdelia.example.soundlibrary.wout.ack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 1: SoundTransmit sends a message and waits for the receiver's acknowledgement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPipe.Speaker.class)
public class SoundTransmitTest {
    /** "250" framed for digits: "11111111", "03", "020500", "1313", eight bit slots a character. */
    private static final int ONE_SEND = 20 * Constants.PLAY_SOUND_RATE_DIGITS * Constants.LENGTH;

    private Application app;
    private Button play;
    private Button stop;
    /**
     * JUnit makes a new test-class instance per test, so each test gets its own SoundTransmit,
     * wired to fresh buttons in setUp.
     */
    private final SoundTransmit transmit = new SoundTransmit();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The pipe is emptied before init, so played lengths count only this test's sends.
        SoundPipe.install();
        play = new Button(app);
        stop = new Button(app);
        transmit.init(app, play, stop, new TextView(app));
    }

    @Test
    public void digitsAreAcknowledged() throws Exception {
        sendToReceiver("250", Constants.DIGITS_ONLY);
    }

    @Test
    public void alphanumericMessageIsAcknowledged() throws Exception {
        sendToReceiver("Hi 42", Constants.ALPHA_NUMERIC_ONLY);
    }

    @Test
    public void aPlayButtonAloneIsEnough() throws Exception {
        SoundTransmit plain = new SoundTransmit();
        // An init with only a play button must still complete a send. The test expects play to be
        // visible again after the acknowledgement.
        plain.init(app, play);
        listen(Constants.DIGITS_ONLY);

        plain.generateSound("250", 1000, Constants.DIGITS_ONLY);
        SoundPipe.runUntil(() -> !SoundPipe.broadcasts(Constants.SUCCESS_ACK).isEmpty(), 20000);
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void generateAppendsSampleBlocks() {
        // Appends two blocks of LENGTH silent samples in a row. The test passes if neither call
        // throws.
        transmit.generate(new short[Constants.LENGTH]);
        transmit.generate(new short[Constants.LENGTH]);
    }

    private void listen(int mode) {
        SoundReceive receive = new SoundReceive();
        receive.init(app, new Button(app), new TextView(app));
        receive.processSound(mode);
    }

    private void sendToReceiver(String message, int mode) throws Exception {
        // The receiver starts before the send so that its microphone hears the whole message.
        listen(mode);

        transmit.generateSound(message, 1000, mode);
        // While a send is waiting, play is hidden and stop is shown.
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        SoundPipe.runUntil(() -> !SoundPipe.broadcasts(Constants.SUCCESS_ACK).isEmpty(), 20000);

        assertEquals("success", SoundPipe.broadcasts(Constants.SUCCESS_ACK).get(0).getStringExtra(Constants.PAYMENT_STATUS));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, stop.getVisibility());
        // No toast means the failure message was never shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsThreeTimesThenGivesUpWhenNobodyAnswers() throws Exception {
        transmit.generateSound("250", 1000, Constants.DIGITS_ONLY);
        SoundPipe.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000);

        assertEquals("Message Sending Fail please resend Again...", ShadowToast.getTextOfLatestToast());
        // Three full sends of '250' were played: 3 × 20 characters × PLAY_SOUND_RATE_DIGITS ×
        // LENGTH samples.
        assertEquals(3 * ONE_SEND, SoundPipe.playedLength());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertTrue(SoundPipe.broadcasts(Constants.SUCCESS_ACK).isEmpty());
    }

    @Test
    public void stopPlayEndsTheRetriesAfterTheCurrentListen() throws Exception {
        transmit.generateSound("250", 1000, Constants.DIGITS_ONLY);
        // Calling stopPlay straight after generateSound flips the buttons back at once, but the
        // send already started still plays.
        transmit.stopPlay();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, stop.getVisibility());

        SoundPipe.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000);
        // Only one send was played, so no retry followed, though the failure toast still appeared.
        assertEquals(ONE_SEND, SoundPipe.playedLength());
    }
}
