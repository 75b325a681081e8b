/*
 * Tests jobs 2 and 4. SoundReceive listens while GenerateSound plays a digits or alphanumeric
 * message into the SoundPipe. The receiver must broadcast RECEIVER_SUCCESS_ACK with status and
 * message, show the message and re-enable its button. A second receiver then hears the
 * acknowledgement the first plays back. Two more tests count played samples: three quick sends
 * from one generator all play in full, and messages the symbols cannot carry play nothing.
 */
package evdelia.example.soundlibrary.wout.ack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 2 and 4: what GenerateSound plays reaches a SoundReceive, which acknowledges it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPipe.Speaker.class)
public class SoundReceiveTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SoundPipe.install();
    }

    @Test
    public void digitsArriveAndAreAcknowledged() throws Exception {
        receive("250", Constants.DIGITS_ONLY);
    }

    @Test
    public void alphanumericMessageArrivesAndIsAcknowledged() throws Exception {
        receive("Hi 42", Constants.ALPHA_NUMERIC_ONLY);
    }

    private void receive(String message, int mode) throws Exception {
        Button button = new Button(app);
        TextView amount = new TextView(app);
        SoundReceive receiver = new SoundReceive();
        receiver.init(app, button, amount);
        receiver.processSound(mode);
        // Listening keeps the button disabled until a message is received.
        assertFalse(button.isEnabled());

        new GenerateSound(app).generateSound(message, 1000, mode);
        // Each finished reception adds one RECEIVER_SUCCESS_ACK broadcast, so the number of AMOUNT
        // extras counts receptions.
        SoundPipe.runUntil(() -> amounts().size() == 1, 20000);

        Intent received = SoundPipe.broadcasts(Constants.RECEIVER_SUCCESS_ACK).get(0);
        // The broadcast is addressed to this app's own package.
        assertEquals(app.getPackageName(), received.getPackage());
        assertEquals("success", received.getStringExtra(Constants.RECEIVER_PAYMENT_STATUS));
        assertEquals(message, amount.getText().toString());
        assertTrue(button.isEnabled());

        // A second receiver hears what the first plays back: the acknowledgement "222".
        SoundReceive listener = new SoundReceive();
        // This receiver's microphone begins where it first reads, after the message was played, so
        // what it hears is the acknowledgement.
        listener.init(app, new Button(app), new TextView(app));
        listener.processSound(mode);
        SoundPipe.runUntil(() -> amounts().size() == 2, 20000);
        // The broadcasts arrive oldest first: the message, then ACK_STRING.
        assertEquals(List.of(message, Constants.ACK_STRING), amounts());
    }

    @Test
    public void eachOfThreeQuickSendsFromOneGeneratorIsPlayed() throws Exception {
        // A one-element array lets the callbacks count completions from inside a lambda.
        int[] done = {0};
        // The third argument runs once per finished send. Three completions mean no queued send
        // was dropped by the one before it.
        GenerateSound sound = new GenerateSound(app, Constants.SOUND_TRANSMIT, () -> done[0]++);
        for (String message : new String[] {"1", "2", "3"}) {
            sound.generateSound(message, 1000, Constants.DIGITS_ONLY);
        }
        // After the wait, the length check below shows that each of the three sends played all 16
        // characters.
        SoundPipe.runUntil(() -> done[0] == 3, 10000);
        // "1" framed: "11111111", "01", "01", "1313", eight slots a character.
        assertEquals(3 * 16 * Constants.PLAY_SOUND_RATE_DIGITS * Constants.LENGTH, SoundPipe.playedLength());
    }

    @Test
    public void messagesTheSymbolsCannotCarryPlayNothing() throws Exception {
        int[] done = {0};
        // '1234567890' and '12.50' in digits mode, and 'café' in alphanumeric mode, are each
        // expected to play no sample. Each still runs its callback, which is what lets the wait
        // for three end.
        for (String digits : new String[] {"1234567890", "12.50"}) {
            new GenerateSound(app, Constants.SOUND_TRANSMIT, () -> done[0]++).generateSound(digits, 1000, Constants.DIGITS_ONLY);
        }
        new GenerateSound(app, Constants.SOUND_TRANSMIT, () -> done[0]++).generateSound("café", 1000, Constants.ALPHA_NUMERIC_ONLY);
        SoundPipe.runUntil(() -> done[0] == 3, 10000);
        assertEquals(0, SoundPipe.playedLength());
    }

    /**
     * Gives the AMOUNT extra of each RECEIVER_SUCCESS_ACK broadcast, oldest first.
     */
    private List<String> amounts() {
        return SoundPipe.broadcasts(Constants.RECEIVER_SUCCESS_ACK).stream()
                .map(intent -> intent.getStringExtra(Constants.AMOUNT))
                .collect(Collectors.toList());
    }
}
