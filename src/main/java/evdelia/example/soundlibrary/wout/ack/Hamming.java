package evdelia.example.soundlibrary.wout.ack;

import android.util.Log;

/**
 * A hamming code is a linear error-correcting code used to detect
 * and correct-bit errors. They use general algorithm to create codes
 * with a minimum distance of three.
 */
class Hamming {
    /**
     * Static Variables.
     */
    public static final String TAG = Hamming.class.getSimpleName();

    /**
     * The constructor is private, so the class cannot be instantiated
     * outside this class.
     */
    private Hamming() {

    }

    /**
     * To reverse the given bits and pass them to generateCode() method.
     *
     * @param args   The input bits that have to be converted to code word.
     * @param bitLen The number of bits.
     * @return generateCode(arr)
     */
    public static int[] generateCodeWord(final int[] args, final int bitLen) {
        final int[] arr = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            // Reverses the bit order, so index 0 holds the least significant bit; bitLen must
            // equal args.length.
            arr[bitLen - i - 1] = args[i];
        }
        return generateCode(arr);
    }

    /**
     * To generate code word for the passed bits.
     *
     * @param byteArr The input bits that have to be converted to code word.
     * @return codeWord
     */
    static int[] generateCode(final int[] byteArr) {
        /**
         * Defining the variables.
         */
        int parityCount=0;
        int k=0, j = 0;

        // number of parity bits
        for (int i = 0; i < byteArr.length;) {
            // Finds the smallest parity count r with 2^r >= data + r + 1: four data bits give 3,
            // seven give 4.
            if (Math.pow(2, parityCount) == i + parityCount + 1) {
                parityCount++;
            }
            else {
                i++;
            }

        }
        final int[] codeWord = new int[byteArr.length + parityCount];

        for (int i=1;i<=codeWord.length;i++)

        {
            // if i is power of 2 then insert 2 to give space for parity
            if (Math.pow(2, j) == i) {
                // Positions 1, 2, 4 and 8 are powers of two and hold parity; 2 marks them unfilled
                // so getParity skips them.
                codeWord[i - 1] = 2;
                j++;
            }
            else {
                codeWord[k + j] = byteArr[k];
                k++;
            }
        }

        // call getParity() to calculate parity bits
        for (int i = 0; i < parityCount; i++) {
            // Each parity is figured from data bits only, since unfilled slots still hold 2 and
            // are skipped.
            codeWord[(int) Math.pow(2, i) - 1] = getParity(codeWord, i);
        }

        return codeWord;
    }

    /**
     * This method is used to calculate parity bits of the generated code.
     * @param b The codeWord.
     * @param p The power of two of the parity bit.
     * @return parity The parity bits.
     */
    static int getParity(final int[] b, final int p) {


        /**
         * Defining the variables.
         */
        int parity = 0;

        for (int i = 0; i < b.length; i++) {

            if (b[i] != 2) {
                int y = i + 1;

                final String s = Integer.toBinaryString(y);

                // Reads bit p of the 1-based position by parsing its binary string as decimal;
                // this works while positions stay small.
                final int x = (Integer.parseInt(s) / (int) Math.pow(10, p)) % 10;

                if (x == 1 && b[i] == 1) {

                    // update parity
                    parity = (parity + 1) % 2;

                }
            }
        }
        return parity;
    }

    static int[] receive(int[] bits, final int parityCount) {
        // Only 7-bit codes for 4-bit data and 11-bit codes for 7-bit data are decoded; longer
        // input yields two zero bits.
        if (bits.length <= 11) {
            Log.i(TAG, "Length is 11");
            int parity[] = new int[parityCount];
            String syndrome = "";
            for (int powerValue = 0; powerValue < parityCount; powerValue++) {
                for (int i = 0; i < bits.length; i++) {
                    int y = i + 1;
                    String s = Integer.toBinaryString(y);
                    int x = (Integer.parseInt(s) / (int) Math.pow(10, powerValue)) % 10;
                    if (x == 1 && bits[i] == 1) {

                        // update parity
                        parity[powerValue] = (parity[powerValue] + 1) % 2;
                    }
                }
                // Parity bits are prepended, so the highest power ends up as the leading syndrome
                // bit.
                syndrome = parity[powerValue] + syndrome;
            }
            // A nonzero syndrome is the 1-based position of a single flipped bit, which is then
            // flipped back.
            int errorLoc = Integer.parseInt(syndrome, 2);
            // A syndrome past the word's end comes from more than one flipped bit; the word is
            // rejected like an over-long one.
            if (errorLoc > bits.length) {
                return new int[2];
            }
            if (errorLoc != 0) {
                Log.i(TAG, "Error is at location " + errorLoc + ".");

                bits[errorLoc - 1] = (bits[errorLoc - 1] + 1) % 2;
            } else {
                Log.i(TAG, "There is no error in the received data.");
            }

            int j = parityCount - 1;
            int temp[] = null;
            if (bits.length == 11) {
                temp = new int[7];
            } else {
                temp = new int[4];
            }
            int k = 0;
            // Walks from the end, skipping parity positions, so data comes out with the last bit
            // first.
            for (int i = bits.length; i > 0; i--) {
                if (Math.pow(2, j) == i) {
                    j--;
                } else {
                    temp[k] = bits[i - 1];
                    k++;
                }
            }
            return temp;
        }
        return new int[2];
    }
}
