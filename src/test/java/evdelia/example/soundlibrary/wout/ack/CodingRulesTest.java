/*
 * Checks the coding rules the sound jobs rest on. Hamming.receive must give back the original data
 * when any one bit of a code word is flipped, for both data lengths. Two flipped bits must instead
 * give a two-element result. CRCGen.crcGeneration must always give a printable check character
 * that is never a frame marker.
 */
package evdelia.example.soundlibrary.wout.ack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the sound jobs rest on: Hamming correction and the check character. */
@RunWith(RobolectricTestRunner.class)
public class CodingRulesTest {

    @Test
    public void hammingCorrectsAnyFlippedBitInBothCodeLengths() {
        // Four data bits go with three parity bits and seven with four, so each call passes
        // receive the parity count that matches how its code word was built.
        assertCorrectsEveryFlip(new int[] {1, 0, 1, 1}, Constants.TO_BINARY_4, 3);
        assertCorrectsEveryFlip(new int[] {1, 0, 0, 1, 0, 1, 1}, Constants.TO_BINARY_7, 4);
    }

    @Test
    public void hammingRejectsTwoFlipsWhoseSyndromeIsPastTheWord() {
        int[] heard = Hamming.generateCodeWord(new int[] {1, 0, 0, 1, 0, 1, 1}, Constants.TO_BINARY_7);
        heard[3] ^= 1;
        heard[7] ^= 1;
        // With indices 3 and 7 both flipped, the test expects a two-element array back rather than
        // the seven data bits.
        assertEquals(2, Hamming.receive(heard, 4).length);
    }

    /**
     * The code word is built once, and each trial flips one bit on a fresh clone, so exactly one
     * bit differs from the intact word. The assertion message names the flipped index.
     */
    private static void assertCorrectsEveryFlip(int[] data, int bitLen, int parityCount) {
        int[] code = Hamming.generateCodeWord(data, bitLen);
        for (int i = 0; i < code.length; i++) {
            int[] heard = code.clone();
            heard[i] ^= 1;
            assertArrayEquals("flipped bit " + i, data, Hamming.receive(heard, parityCount));
        }
    }

    @Test
    public void checkCharacterIsPrintableAndNeverAFrameMarker() {
        // Tries every two-character message of printable ASCII, space (32) through tilde (126): 95
        // × 95 = 9025 pairs.
        for (char a = ' '; a <= '~'; a++) {
            for (char b = ' '; b <= '~'; b++) {
                byte crc = CRCGen.crcGeneration(new byte[] {(byte) a, (byte) b}, 2);
                assertNotEquals(Constants.START_CHAR_ALPHA_NUMERIC, (char) crc);
                assertNotEquals(Constants.END_CHAR_ALPHA_NUMERIC, (char) crc);
            }
        }
        // Runs of 'z' from 1 to 300 bytes must still give a check byte from space to tilde. The
        // byte is compared as signed, so a value of 128 or more would fail as negative.
        for (int length = 1; length <= 300; length++) {
            byte[] message = new byte[length];
            Arrays.fill(message, (byte) 'z');
            byte crc = CRCGen.crcGeneration(message, length);
            assertTrue("length " + length, crc >= ' ' && crc <= '~');
        }
    }
}
