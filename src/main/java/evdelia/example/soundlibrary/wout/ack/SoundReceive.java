/*
 * Records microphone audio in 220-sample blocks on a background task and turns phase changes of
 * one carrier bin into bits, grouping bits into Hamming-coded symbols at each boundary. Symbols
 * are collected into a message framed by start and end markers; digit messages are checked against
 * a leading length digit, and alphanumeric messages against a trailing CRC character. The
 * three-argument init must run before processSound, which calls recordSound to reset the shared
 * buffers and start RecordAudio. The loop runs while state is 1 and stops on a valid message or on
 * timeout. On success, onPostExecute broadcasts the result, shows it and plays an acknowledgement
 * sound.
 */
package evdelia.example.soundlibrary.wout.ack;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

/**
 * This is the class to get amount from the system using microphone and generate status when needed
 */

public class SoundReceive {
    String msg = "";
    /**
     * Loop control shared with the background task: 1 keeps RecordAudio reading, 2 makes it stop
     * after the current block.
     */
    private int state;
    /**
     * Bits of the symbol being received, as '0' and '1' characters; emptied at each symbol
     * boundary.
     */
    private StringBuilder stringBuffer;
    /**
     * Decoded symbols of the current message, between the start and end markers.
     */
    private StringBuilder resBuffer;
    private Context mContext;
    private Button btnUpdate;
    private TextView tvUpdate;
    GenerateSound mGenerateSound;

    /**
     * Unit vector of the carrier from the last block above the threshold. It starts at zero, so
     * the first strong block gives a zero phase change, which counts as a symbol boundary.
     */
    private double[] oldCarrierPhase = { 0.0, 0.0 };
    SimpleFFT simpleFFT;
    private AudioRecord audioRecorder = null;

    public static final String TAG = SoundReceive.class.getSimpleName();
    private int mAlphaNumericStatus;

    /**
     * One SimpleFFT is created here and reused for every block.
     */
    public SoundReceive() {
        simpleFFT = new SimpleFFT();
    }

    /**
     * Initialise the layout and data
     *
     * @param context
     * @param btn     button of sound receive mode
     * @param tv
     */
    public void init(Context context, Button btn, TextView tv) {
        // Sets the button, text view and sound generator that processSound and onPostExecute use.
        mContext = context;
        btnUpdate = btn;
        tvUpdate = tv;
        mGenerateSound = new GenerateSound(mContext, Constants.SOUND_RECIEVE);
    }

    /**
     * Sets only the context, so the button and generator that processSound uses stay unset.
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Starts the sound receiving mode.
     *
     * @param alphaNumericOrDigits need to differentiate the payment mode
     */
    public void processSound(int alphaNumericOrDigits) {
        state = 1;
        mAlphaNumericStatus = alphaNumericOrDigits;
        // The button stays disabled until onPostExecute re-enables it at the end of the session.
        btnUpdate.setEnabled(false);
        // A new recorder is fetched for each session because onPostExecute releases the previous
        // one and sets the field to null.
        audioRecorder = mGenerateSound.findAudioRecord();
        recordSound();

    }

    /**
     * Resets the buffers and starts recording in the background.
     */
    protected void recordSound() {
        state = 1;
        // The buffers must exist before RecordAudio is built, because its strResult field
        // initializer reads resBuffer.
        stringBuffer = new StringBuilder();
        resBuffer = new StringBuilder();
        new RecordAudio().execute();
    }

    /**
     * Becomes true once a start marker is decoded; symbols are kept only while it is true.
     */
    private boolean recordingStart;

    /**
     * Records sound from the microphone for up to 20 seconds and decodes the data.
     * Verify if the sound for sending amount is received or not.
     * On success a broadcast is sent and an acknowledgement sound is generated.
     */
    public class RecordAudio extends AsyncTask<String, String, String> {
        /**
         * Number of symbols added to the current message; a start marker that arrives while it is
         * above zero throws the message away.
         */
        int bufferClearCounter = 0;

        /**
         * Runs when the task is constructed, so it needs the resBuffer that recordSound has just
         * created.
         */
        String strResult = resBuffer.toString();
        String finalResult;
        /**
         * Set only when a message passes its length or CRC check; onPostExecute reports success
         * only then.
         */
        private boolean lengthSuccess;
        String ackStr;

        public RecordAudio() {
            lengthSuccess = false;
        }

        @Override
        protected String doInBackground(String... params) {
            // Each session starts with recordingStart false, so it waits for a fresh start marker.
            audioRecorder.startRecording();
            long startTime = System.currentTimeMillis();
            recordingStart = false;
            Log.i(TAG, "Recoding Started...");
            while (state == 1) {
                short[] readData = new short[220];
                float[] fbuffer = new float[220];
                double[] dbuffer = new double[220];

                // Reads a block of 220 samples, the length n that the single-bin correlation below
                // assumes.
                audioRecorder.read(readData, 0, readData.length);
                if (readData == null) {
                    continue;
                }
                for (int i = 0; i < readData.length; i++) {
                    // Dividing by 0.5f doubles each 16-bit sample as it is stored as a float.
                    fbuffer[i] = readData[i] / 0.5f;
                }

                float[] tbuffer = simpleFFT.fft(Constants.FFT_BUFFER, Constants.RATE, fbuffer);

                for (int i = 0; i < tbuffer.length; i++) {
                    // The FFT output is copied into a 220-element array, so tbuffer must not be
                    // longer than 220.
                    dbuffer[i] = tbuffer[i];
                }
                double[] carrierPhase = new double[2];
                double[] xComplex = {0.0,0.0};
                int n = 220;
                int bin = 40;
                // Correlates the block with a cosine and a sine of 40 cycles per 220 samples,
                // using 2π. For example, at i = 11 the angle is 2π·11·40/220 = 4π, giving cos 1
                // and sin 0.
                for (int i = 0; i < n; i++) {
                    xComplex[0] = xComplex[0] + (dbuffer[i] * Math.cos((6.283185306 * i * bin) / n));
                    xComplex[1] = xComplex[1] + (dbuffer[i] * Math.sin((6.283185306 * i * bin) / n));
                }

                double magnitude_squared = (xComplex[0] * xComplex[0]) + (xComplex[1] * xComplex[1]);
                double magnitude = Math.sqrt(magnitude_squared);

                // Normalize the Carrier Phase

                carrierPhase[0] = xComplex[0] / magnitude;
                carrierPhase[1] = xComplex[1] / magnitude;
                // Average magnitude per sample; for example, a magnitude of 440 over n = 220 gives
                // 2.0, which is then compared with the threshold.
                double carrierStrength = magnitude / n;

                // Weaker blocks are skipped completely and leave oldCarrierPhase unchanged, so the
                // phase reference always comes from the last strong block.
                if (carrierStrength > Constants.THRESHOLD)
                {
                    double deltaAngle_real, deltaAngle_imag;

                    // With the new angle a and the old angle b, the real part is cos(a−b) and the
                    // imaginary part is sin(b−a).
                    deltaAngle_real = (carrierPhase[0] * oldCarrierPhase[0]) + (carrierPhase[1] * oldCarrierPhase[1]);
                    deltaAngle_imag = (-carrierPhase[1] * oldCarrierPhase[0]) + (carrierPhase[0] * oldCarrierPhase[1]);

                    // A change near 0° or 180° means bit 0. For example, a 180° flip gives real −1
                    // and imaginary ≈0.
                    if ((deltaAngle_real * deltaAngle_real) > (deltaAngle_imag * deltaAngle_imag)) {
                        stringBuffer.append(0);
                    } else {
                        // If the phase fell by about 90°, then sin(b−a) ≈ +1 and the bit is 1. If
                        // it rose by about 90°, this marks a symbol boundary, and the collected
                        // bits are decoded.
                        if (deltaAngle_imag > 0.0) {
                            stringBuffer.append(1);
                        } else {
                            int digits[] = null;

                            if (mAlphaNumericStatus == Constants.DIGITS_ONLY) {
                                // A digit symbol is 7 Hamming bits; any other count is dropped at
                                // the boundary.
                                if (stringBuffer.length() == 7) {
                                    String strRecord = stringBuffer.toString();
                                    digits = new int[strRecord.length()];
                                    stringBuffer = new StringBuilder();
                                    for (int i = 0; i < strRecord.length(); i++) {
                                        digits[i] = Integer.parseInt(String.valueOf(strRecord.charAt(i)));
                                    }
                                    digits = Hamming.receive(digits, Constants.PARITY_COUNT_DIGITS);
                                    StringBuilder sb = null;
                                    // Only a 4-bit decoded result is accepted. Its bits are joined
                                    // as decimal digits, so 1,0,1,1 becomes the int 1011 that is
                                    // passed to getDecimalFromBinary.
                                    if (digits.length == 4) {
                                        sb = new StringBuilder();
                                        for (int i : digits) {
                                            sb.append(i);
                                        }
                                        int finalInt = Integer.parseInt(sb.toString());
                                        int output = mGenerateSound.getDecimalFromBinary(finalInt);
                                        Log.i(TAG, "output : " + output);

                                        if (output >= Constants.DIGIT_ALLOW_START && output <= Constants.DIGIT_ALLOW_END) {
                                            // 11 marks the start and 13 the end of a message
                                            if (!recordingStart) {
                                                if (Constants.START_CHAR == output) {
                                                    recordingStart = true;
                                                    resBuffer = new StringBuilder();
                                                    Log.i(TAG, "Recognization Starts....");
                                                }
                                            } else if (recordingStart && Constants.START_CHAR != output && Constants.END_CHAR != output) {
                                                resBuffer.append(output + "");
                                                Log.i(TAG, "Before Checking Recieved Message :" + resBuffer.toString());
                                                bufferClearCounter++;

                                            }
                                            // A start marker that arrives after data has been
                                            // added drops the message and clears recordingStart,
                                            // so another start marker is needed.
                                            if (bufferClearCounter > 0) {
                                                if (Constants.START_CHAR == output) {
                                                    recordingStart = false;
                                                    resBuffer = new StringBuilder();
                                                    bufferClearCounter = 0;
                                                }
                                            }

                                            if (Constants.END_CHAR == output) {
                                                strResult = resBuffer.toString();
                                                Log.i(TAG, "END Character Recoginized....");
                                                // The first character gives the length of the rest.
                                                // For example, "3123" gives origLen 3 and
                                                // finalResult "123", which match and end the loop.
                                                if (strResult.length() >= 2) {
                                                    finalResult = strResult.substring(1, strResult.length());
                                                    int origLen = Integer.parseInt(strResult.substring(0, 1));
                                                    Log.i(TAG, "Original MSG Len : " + origLen + "\nReceived Len : " + finalResult.length());

                                                    if (finalResult.length() == origLen) {
                                                        state = 2;
                                                        lengthSuccess = true;
                                                        bufferClearCounter = 0;
                                                        Log.i(TAG, "Recieved Message :" + resBuffer.toString());
                                                    } else {
                                                        recordingStart = false;
                                                        bufferClearCounter = 0;
                                                        resBuffer = new StringBuilder();
                                                    }
                                                }
                                            }
                                            digits = null;
                                        }

                                    }
                                } else {
                                    stringBuffer = new StringBuilder();
                                }

                            } else if (Constants.ALPHA_NUMERIC_ONLY == mAlphaNumericStatus) {
                                // A 10-bit group is padded with a leading 0 so that it reaches the
                                // 11 bits the Hamming decode below expects.
                                if (stringBuffer.length() == 10) {
                                    String strCRC = "0" + stringBuffer.toString();
                                    stringBuffer = new StringBuilder();
                                    stringBuffer.append(strCRC);
                                    Log.i(TAG, "String Buffer length =10");
                                }
                                if (stringBuffer.length() == 11) {
                                    String strRecord = stringBuffer.toString();
                                    digits = new int[strRecord.length()];
                                    stringBuffer = new StringBuilder();

                                    for (int i = 0; i < strRecord.length(); i++) {
                                        digits[i] = Integer.parseInt(String.valueOf(strRecord.charAt(i)));
                                    }
                                    digits = Hamming.receive(digits, 4);
                                    StringBuilder sb = null;
                                    // Only a 7-bit decoded result, used as a character code, is
                                    // accepted.
                                    if (digits.length == 7) {   //////message length depend on the encoding type
                                        sb = new StringBuilder();
                                        for (int i : digits) {
                                            sb.append(i);
                                        }
                                        int finalInt = Integer.parseInt(sb.toString());
                                        int output = mGenerateSound.getDecimalFromBinary(finalInt);
                                        Log.i(TAG, "output : " + (char) output);

                                        if (output >= Constants.ALPHANUMERIC_ALLOW_START && output <= Constants.ALPHANUMERIC_ALLOW_END) {
                                            // '*' marks the start and '#' the end of a message
                                            if (!recordingStart) {
                                                if (Constants.START_CHAR_ALPHA_NUMERIC == (char) output) {
                                                    recordingStart = true;
                                                    // Unlike the digit mode, resBuffer is not cleared
                                                    // here; it is cleared only when a start marker
                                                    // arrives after data has been added.
                                                    stringBuffer = new StringBuilder();
                                                    Log.i(TAG, "START_CHAR_ALPHA_NUMERIC is recognized");
                                                }
                                            }
                                            if (Constants.START_CHAR_ALPHA_NUMERIC != (char) output &&
                                                    recordingStart &&
                                                    Constants.END_CHAR_ALPHA_NUMERIC != (char) output) {

                                                resBuffer.append((char) output + "");
                                                Log.i(TAG, "Recieved Message :" + resBuffer.toString());
                                                bufferClearCounter++;
                                            }
                                            if (bufferClearCounter > 0) {
                                                if (Constants.START_CHAR_ALPHA_NUMERIC == (char) output) {
                                                    resBuffer = new StringBuilder();
                                                    bufferClearCounter = 0;
                                                }
                                            }

                                            if (Constants.END_CHAR_ALPHA_NUMERIC == (char) output) {
                                                strResult = resBuffer.toString();
                                                Log.i(TAG, "strResult : " + strResult);
                                                // The last character is the received CRC and the
                                                // characters before it are the message. For example,
                                                // "AB" plus a CRC character checks "AB".
                                                if (strResult.length() >= 2) {
                                                    finalResult = strResult.substring(0, strResult.length() - 1);
                                                    int oCrc = 0;
                                                    try {
                                                        // The CRC is computed over the UTF-8 bytes of the
                                                        // message, with its character count as the length.
                                                        // If the encoding call throws, oCrc stays 0.
                                                        oCrc = CRCGen.crcGeneration(finalResult.getBytes("UTF8"), finalResult.length());

                                                    } catch (Exception e) {
                                                        Log.i(TAG, "Eception : " + e.toString());
                                                    }

                                                    char rCrc = strResult.charAt(strResult.length() - 1);
                                                    Log.i(TAG, "Received CRC :" + rCrc + "\n Original CRC :" + oCrc);
                                                    if (rCrc == (char) oCrc) {
                                                        state = 2;
                                                        lengthSuccess = true;
                                                        bufferClearCounter = 0;

                                                    } else {
                                                        // On a CRC mismatch recordingStart stays true, so
                                                        // the symbols that follow start a new message
                                                        // without a new start marker.
                                                        lengthSuccess = false;
                                                        recordingStart = true;
                                                        resBuffer = new StringBuilder();
                                                    }
                                                } else {
                                                    lengthSuccess = false;
                                                    recordingStart = true;
                                                    resBuffer = new StringBuilder();
                                                }
                                            }
                                            digits = null;
                                        }
                                    }
                                } else {
                                    // Bit counts other than 10 or 11 are discarded at the
                                    // boundary.
                                    stringBuffer = new StringBuilder();
                                    Log.i(TAG, "String Buffer Length : " + stringBuffer.length());
                                }

                            }
                        }
                    }

                    // Stores this block's carrier as the reference for the next phase comparison.
                    // This is a field of the outer class, so it carries over into later sessions.
                    oldCarrierPhase[0] = carrierPhase[0];
                    oldCarrierPhase[1] = carrierPhase[1];
                }

                long diff = System.currentTimeMillis() - startTime;
                // Stops the loop once the elapsed milliseconds exceed RECORDER_WAIT_TIME, even if
                // no message has been received.
                if (diff > Constants.RECORDER_WAIT_TIME) {
                    state = 2;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.i(TAG, "Generator :  onpost Executed");

            // Stops and releases the recorder and clears the field, so the next processSound must
            // fetch a new one.
            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }

            if (finalResult != null && lengthSuccess) {
                Log.i(TAG, "EvdeliaSoundReceiver : Message  : " + finalResult);
                ackStr = Constants.ACK_STRING;

                Intent intent = new Intent();
                intent.setAction(Constants.RECEIVER_SUCCESS_ACK);
                // The broadcast is limited to this app's own package and carries the status
                // "success" and the message as the amount.
                intent.setPackage(mContext.getPackageName());
                intent.putExtra(Constants.RECEIVER_PAYMENT_STATUS, "success");
                intent.putExtra(Constants.AMOUNT, finalResult);
                mContext.sendBroadcast(intent);

                tvUpdate.setText(finalResult + "");
                // A new generator plays ACK_STRING after the configured delay, using the same
                // digit or alphanumeric mode as the reception.
                mGenerateSound = new GenerateSound(mContext, Constants.SOUND_RECIEVE);
                mGenerateSound.generateSound(ackStr, Constants.TIME_DELAY_FOR_GENERATE_SOUND, mAlphaNumericStatus);
            }
            // Resets state to 1 and clears recordingStart so that the next processSound starts
            // from a clean state.
            state = 1;
            recordingStart = false;

            btnUpdate.setEnabled(true);

        }
    }
}
