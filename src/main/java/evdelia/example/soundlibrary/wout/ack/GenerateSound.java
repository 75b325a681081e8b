package evdelia.example.soundlibrary.wout.ack;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Used to generate the sound.
 */
public class GenerateSound {

    /**
     * Declare variables.
     */
    public static final String TAG = GenerateSound.class.getSimpleName();
    Communication communication;
    String mClass;
    int mAudioFormat, mAudioChannel, mAudioRecordSampleRate;
    int mAudioBufferSize;
    private int[] mSampleRates;
    private String msg = "";
    /**
     * The start delay only ever grows; a delay smaller than the current one is ignored.
     */
    private int time = Constants.TIME_DELAY, mAlphaNumericStatus;
    private int outputLength = 0;
    private AudioTrack audioTrack = null;
    private Context mContext;
    private double carPhase = 0.0;
    private String input = "";
    private short[] generatedOutput;
    /**
     * Set from generateSound until the task that plays its message has finished.
     */
    private boolean sending;

    /**
     * Constructor for Generate Sound.
     *
     * @param mContext  The context.
     * @param className Name identifying the calling class.
     */
    public GenerateSound(Context mContext, String className) {
        this.mContext = mContext;
        this.mClass = className;
    }

    public GenerateSound(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Constructor for call back implementation.
     *
     * @param mContext      The context.
     * @param className     Name identifying the calling class.
     * @param communication Callback notified after transmitting.
     */
    public GenerateSound(Context mContext, String className, Communication communication) {
        this.mContext = mContext;
        this.communication = communication;
        this.mClass = className;
    }

    /**
     * Call from Sound Generator
     *
     * @param str                  Input string sent by Sound Generator.
     * @param delay                Delay to start the sound.
     * @param alphaNumericOrDigits Status whether it is alpha numeric or digits.
     */
    public void generateSound(String str, int delay, int alphaNumericOrDigits) {


        // Because time is kept across calls, one long delay stays in force for all later sends.
        if (delay > time) {
            this.time = delay;
        }
        // The buffers below stay with the message that is still waiting or playing; a fresh
        // generator plays this one.
        if (sending) {
            new GenerateSound(mContext, mClass, communication).generateSound(str, time, alphaNumericOrDigits);
            return;
        }
        this.mAlphaNumericStatus = alphaNumericOrDigits;

        this.msg = "";
        this.input = str;
        outputLength = 0;
        int length = str.length();
        /**
         * If String Consists of digits only.
         */
        if (mAlphaNumericStatus == Constants.DIGITS_ONLY) {
            StringBuilder strConv = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // Each input digit is padded to two characters, matching the two-character symbols
                // read in doInBackground.
                strConv.append("0" + str.charAt(i));
            }
            Log.i(TAG, "Converted String : " + strConv.toString());
            if (str.matches("\\p{Nd}{1,9}")) {
                // The length is written as "0" plus the count, so it only forms one two-character
                // symbol for lengths up to 9; an empty, longer or non-digit string leaves msg empty.
                msg = Constants.MESSAGE_HEADER_DIGITS + "0" +
                        length + strConv.toString() +
                        Constants.MESSAGE_FOOTER_DIGITS;
            }
            Log.i(TAG, "playing message : " + msg);
            // Eight bit slots per two-character symbol, so msg.length() * 8 is twice what the
            // digit path writes.
            generatedOutput = new short[Constants.LENGTH * msg.length() * Constants.PLAY_SOUND_RATE_DIGITS];
        } else if (Constants.ALPHA_NUMERIC_ONLY == mAlphaNumericStatus) {
            try {
                byte[] byteString = input.getBytes("UTF8");
                // Only one-byte (ASCII) characters fit a seven-bit symbol; any other message
                // leaves msg empty. So str.length() is the byte count that the CRC covers.
                if (byteString.length != str.length()) {
                    throw new UnsupportedEncodingException("Not ASCII : " + str);
                }
                byte crc = CRCGen.crcGeneration(byteString, str.length());
                Log.i(TAG, " CRC Value : " + (char) crc);
                // One slot a character; the CRC byte takes the last slot.
                byte[] btResult = new byte[str.length() + 1];
                for (int i = 0; i < byteString.length; i++)
                    btResult[i] = byteString[i];
                btResult[byteString.length] = crc;
                msg = new String(btResult, "UTF8");
            } catch (UnsupportedEncodingException e) {
                Log.i(TAG, "Exception : " + e.toString());
            }
            if (!TextUtils.isEmpty(msg)) {
                // Framing is added after the CRC, so the CRC covers only the payload.
                msg = Constants.MESSAGE_HEADER_ALPHANUMERIC +
                        msg +
                        Constants.MESSAGE_FOOTER_ALPHANUMERIC;
            }
            Log.i(TAG, "Input Message With CRC : " + msg);
            // Twelve bit slots per character: eleven Hamming bits plus one separator.
            generatedOutput = new short[Constants.LENGTH * msg.length() * Constants.PLAY_SOUND_RATE_ALPHANUMERIC];
        } else {
            return;
        }

        sending = true;
        transmitSound();
    }

    /**
     * Used to handle the Async task for transmitting sound.
     */
    public void transmitSound() {
        Handler handler = new Handler();
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new TransmitSound().execute();
            }
        }, time);
    }

    /**
     * Plays the generated sound samples.
     */
    protected void playSound() {
        int minBufferSize = AudioTrack.getMinBufferSize(Constants.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Constants.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
        long startTime = System.currentTimeMillis();
        // Writes one symbol at a time; play() is called again after each write, and a MODE_STREAM
        // write blocks until its data has been queued.
        if (mAlphaNumericStatus == Constants.DIGITS_ONLY) {
            int sampleSize = Constants.LENGTH * Constants.PLAY_SOUND_RATE_DIGITS;
            for (int i = 0; i < generatedOutput.length; i += sampleSize) {
                audioTrack.write(generatedOutput, i, sampleSize);
                audioTrack.play();
            }
        } else {
            int sampleSize = Constants.LENGTH * Constants.PLAY_SOUND_RATE_ALPHANUMERIC;
            for (int i = 0; i < generatedOutput.length; i += sampleSize) {
                audioTrack.write(generatedOutput, i, sampleSize);
                audioTrack.play();
            }
        }
        long timeTaken = System.currentTimeMillis() - startTime;
        Log.i(TAG, "Time taken for playing :" + timeTaken);
    }

    /**
     * Used to convert a number written in binary digits to decimal.
     *
     * @param n Number whose decimal digits are binary digits.
     * @return The decimal value.
     */
    public int getDecimalFromBinary(int n) {
        int binary = n;
        int decimal = 0;
        int power = 0;
        int tmp = 0;
        while (true) {
            if (binary == 0) {
                break;
            } else {
                tmp = binary % 10;
                decimal += tmp * Math.pow(2, power);
                binary = binary / 10;
                power++;
            }
        }
        return decimal;
    }

    /**
     * Used to Convert to 4 bits
     *
     * @param n The value to convert.
     * @return The bits, most significant first.
     */
    public int[] toBinary4Bits(int n) {
        // Values above 15 would overrun this array; digit symbols stay within 0..15.
        int bnum[] = new int[Constants.TO_BINARY_4];
        int b[] = new int[Constants.TO_BINARY_4];
        int i, l = bnum.length - 1;
        int temp = n;
        // Zero returns four zero bits straight away.
        if (temp == 0) {
            for (i = 0; i < bnum.length; i++) {
                bnum[i] = 0;
            }
            return bnum;
        }
        i = 0;
        while (temp > 0) {
            int rem = temp % 2;
            bnum[i] = rem;
            temp = temp / 2;
            i++;
        }
        int k = 0;
        for (int j = l; j >= 0; j--) {
            b[k] = bnum[j];
            k++;
        }
        return b;
    }

    /**
     * Used to Convert to 7 bits
     *
     * @param n The value to convert.
     * @return The bits, most significant first.
     */
    public int[] toBinary(int n) {
        // Seven bits suit ASCII; a char of 128 or more would overrun the array.
        int bnum[] = new int[Constants.TO_BINARY_7];
        int b[] = new int[Constants.TO_BINARY_7];
        int i, l = bnum.length - 1;
        int temp = n;
        if (temp == 0) {
            for (i = 0; i < bnum.length; i++) {
                bnum[i] = 0;
            }
            return bnum;
        }
        i = 0;
        while (temp > 0) {
            int rem = temp % 2;
            bnum[i] = rem;
            temp = temp / 2;
            i++;
        }
        int k = 0;
        for (int j = l; j >= 0; j--) {
            b[k] = bnum[j];
            k++;
        }
        return b;
    }

    /**
     * Used to generated Sound
     *
     * @param l Number of samples to generate.
     */
    void generate(int l) {
        short[] buffer = new short[l];
        short[] sbuf = new short[l];
        int i;
        for (i = 0; i < l; i++) {
            // Phase depends only on the sample index within the chunk plus carPhase, so continuity
            // between chunks relies on carPhase.
            buffer[i] += (short) Math.round(Constants.AMPLITUDE * Math.sin(2 * Constants.M_PI * Constants.CARRIER * (i / (float) Constants.RATE) + this.carPhase));
            sbuf[i] = (short) (Constants.HEXA_VALUE * buffer[i]);
        }
        // Moves carPhase to the end of this chunk: 220 samples at 8000 Hz and 44000 Hz is exactly
        // 40 cycles.
        this.carPhase = this.carPhase + 2 * Constants.M_PI * Constants.CARRIER * i / Constants.RATE;
        // Keep the phase within one full turn
        this.carPhase = this.carPhase - 2 * Constants.M_PI * (int) (this.carPhase / (2 * Constants.M_PI));
        // Appends to generatedOutput; outputLength must be reset before each message or this
        // overruns.
        System.arraycopy(sbuf, 0, generatedOutput, outputLength, sbuf.length);
        outputLength += sbuf.length;
    }

    /**
     * Used to generate the separator sound after each character.
     */
    void generateNextBit() {
        // The separator is a three-quarter-turn shift, kept apart from the bit shifts of a half
        // turn for 0 and a quarter turn for 1.
        this.carPhase += 3 * Constants.M_PI / 2;
        generate(Constants.LENGTH);
    }

    /**
     * Used to generate the Bit Sound for the given bit.
     *
     * @param c The bit value.
     */
    void generateBit(int c) {
        // Bits are sent as phase jumps relative to the previous chunk, so the receiver must
        // compare neighbouring chunks.
        if (c == 0) { // 0 bit
            this.carPhase += Constants.M_PI;
        } else { // 1 bit
            this.carPhase += Constants.M_PI / 2;
        }
        generate(Constants.LENGTH);
    }


    /**
     * Used to create an audio record available.
     *
     * @return The audio recorder.
     */
    public AudioRecord findAudioRecord() {
        AudioRecord recorder = null;
        int bufferSize = AudioRecord.getMinBufferSize(Constants.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "bufferSize : " + bufferSize);
        // Requests one hundred times the minimum buffer so longer recordings fit without overrun.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, Constants.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 100);
        return recorder;
    }

    public class TransmitSound extends AsyncTask<String, String, String> {
        char ascii;

        /**
         * Used to Transmit Sound with Binary Conversion
         *
         * @param params Unused.
         * @return null
         */
        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "TransmitSound IS Called....");
            Log.i(TAG, "Message Length :" + msg.length());
            if (mAlphaNumericStatus == Constants.DIGITS_ONLY) {
                // Symbols are two characters each, so msg must have an even length.
                int symbols[] = new int[msg.length() / 2];
                int k = 0;
                for (int i = 0; i < msg.length(); i = i + 2) {
                    // Each two-character pair is parsed as one number, e.g. "13" becomes 13, then
                    // encoded in four bits.
                    symbols[k] = Integer.parseInt(String.valueOf(msg.charAt(i)) +
                            String.valueOf(msg.charAt(i + 1)));
                    //Converting to binary
                    int bnum[] = toBinary4Bits(symbols[k]);
                    // Four data bits gain three parity bits, giving seven code bits.
                    int[] withHamming = Hamming.generateCodeWord(bnum, Constants.TO_BINARY_4);
                    for (int l = 0; l < withHamming.length; l++) {
                        generateBit(withHamming[l]);//Generate Bit Used to generate sound depending on the binary value of the character.
                    }
                    generateNextBit();
                    k++;
                }
            } else if (Constants.ALPHA_NUMERIC_ONLY == mAlphaNumericStatus) {
                int bnum[] = null;
                int[] withHamming;
                for (int i = 0; i < msg.length(); i++) {
                    ascii = msg.charAt(i);
                    bnum = toBinary(ascii);
                    withHamming = Hamming.generateCodeWord(bnum, Constants.TO_BINARY_7);
                    for (int l = 0; l < withHamming.length; l++) {
                        generateBit(withHamming[l]);//Generate Bit Used to generate sound depending on the binary value of the character.
                    }
                    generateNextBit();
                }
            }

            playSound();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            sending = false;
            if (audioTrack != null) {
                // The track is released on the UI thread after playback, and the field is cleared
                // so it cannot be reused.
                audioTrack.flush();
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            // Only the transmit caller gets the callback; with that class name and no
            // Communication given, this throws.
            if (Constants.SOUND_TRANSMIT.equals(mClass)) {
                communication.communicator();
            }
        }
    }


}
