package evdelia.example.soundlibrary.wout.ack;

import android.util.Log;

/**
 * To generate the Cyclic Redundancy Code for the message.
 */
public class CRCGen {
    /**
     * Declaring Static Variables.
     */
    private static final String TAG = CRCGen.class.getSimpleName();
    private static final int START_CHAR = Constants.START_CHAR_ALPHA_NUMERIC;
    private static final int END_CHAR = Constants.END_CHAR_ALPHA_NUMERIC;

    /**
     * The constructor is private, so the class cannot be instantiated
     * outside this class.
     */
    private CRCGen() {

    }

    /**
     * This method is used to generate CRC for the message passed.
     * @param msg The message bytes to which CRC has to be generated.
     * @param len The length of the message.
     * @return crc The value of CRC.
     */
    public static byte crcGeneration(final byte[] msg, final int len) {
        /**
         * Defining the variables.
         */
        int crc = 0x7f;
        int crcSum, val;
        final int polynomial = 0x07;

        /**
         * To perform the CRC process.
         */
        for (int j = 0; j < len; j++) {
            // Bytes are sign-extended, but only the low eight bits are read below, so non-ASCII
            // bytes still feed eight bits each.
            val = msg[j];
            for (int i = 0; i < 8; i++) {
                final boolean bit = ((val >> (7 - i) & 1) == 1);
                final boolean c07 = ((crc >> 7 & 1) == 1);
                // The register is never masked inside the loop, so it keeps growing past eight
                // bits; only the final mask trims it.
                crc = crc << 1;
                if (c07 ^ bit) {
                    crc = crc ^ polynomial;
                }
            }
        }
        // The decimal digit sum below depends on this 15-bit value, e.g. 0x1234 is 4660, giving
        // digits summing to 16.
        crc = crc & 0x7fff;
        Log.i(TAG, "crc from CRCGen : " + crc);
        // Sums decimal digits; a crc of zero gives a sum of zero.
        for (crcSum = 0; crc > 0; crc = crc / 10) {
            crcSum = crcSum + (crc % 10);
        }
        Log.i(TAG, "crc Sum : " + crcSum);
        // Adding the length makes equal-CRC messages of different lengths yield different check
        // characters.
        crcSum += len;

        Log.i(TAG, "crc Sum Len : " + crcSum);

        // Sums under 32 are lifted into the printable range so the check byte is never a control
        // character.
        if (crcSum < Constants.ALPHANUMERIC_ALLOW_START) {
            crcSum = crcSum + Constants.ALPHANUMERIC_ALLOW_START;
            // The check byte must never equal the frame markers '*' or '#', or the receiver would
            // see a false frame edge.
            if (crcSum == START_CHAR || crcSum == END_CHAR) {
                crcSum++;
            }
            return (byte) crcSum;
        } else {
            // Sums past '~' wrap back into the printable range, so the check byte fits a
            // seven-bit symbol.
            if (crcSum > Constants.ALPHANUMERIC_ALLOW_END) {
                crcSum = Constants.ALPHANUMERIC_ALLOW_START + (crcSum - Constants.ALPHANUMERIC_ALLOW_START)
                        % (Constants.ALPHANUMERIC_ALLOW_END - Constants.ALPHANUMERIC_ALLOW_START + 1);
            }
            if (crcSum == START_CHAR || crcSum == END_CHAR) {
                crcSum++;
            }
            return (byte) crcSum;
        }
    }
}
