/*
 * Sends a message as sound through GenerateSound, then listens on the microphone for an
 * acknowledgement sound and replays the message if none comes, up to a retry limit. generateSound
 * starts playback and gives this object to GenerateSound. communicator calls processSound, which
 * takes an AudioRecord from GenerateSound and, 100 ms later, runs RecordAudio in the background.
 * RecordAudio reads 220-sample frames, measures the carrier phase at bin 40 and turns phase steps
 * between strong frames into bits. It decodes Hamming-coded words until an acknowledgement value
 * appears or a time limit passes. Its onPostExecute releases the recorder and either broadcasts
 * success or retries, sharing state, repeatCount, the bit buffers and oldCarrierPhase with the
 * outer object.
 */
package evdelia.example.soundlibrary.wout.ack;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class SoundTransmit implements Communication {
    /**
     * Grows by copying on each generate call; outputLength holds how many samples it holds.
     */
    private short[] generatedOutput = new short[0];

    String input = "";
    // Context Instances
    private Context mContext;
    private Button btnUpdate, btnStop;
    private TextView tvUpdate;
    /**
     * Failed listening rounds for the current message; reset to 0 on success or after giving up,
     * and set to RETRANSMIT by stopPlay.
     */
    private int repeatCount = 0;
    /**
     * 1 while RecordAudio should keep reading frames; 2 once an acknowledgement or the timeout
     * ends its loop.
     */
    private int state;
    // Instances of Classes
    SimpleFFT simpleFFT;
    private int outputLength = 0;
    /**
     * Mode given to generateSound; selects DIGITS_ONLY or ALPHA_NUMERIC_ONLY decoding in
     * RecordAudio and is reused on retransmission.
     */
    private int mAlphaNumericStatus;
    /**
     * stringBuffer collects the demodulated bits of the current code word; resBuffer collects
     * decoded digit values across words. recordSound replaces both.
     */
    private StringBuilder stringBuffer, resBuffer;
    GenerateSound mGenerateSound;
    /**
     * Unit I/Q vector of the last frame whose carrier passed the threshold, kept across recording
     * runs; starting at {0, 0}, the first strong frame ever gives a zero step and so lands in the
     * delimiter branch.
     */
    private double[] oldCarrierPhase = {0, 0};
    /**
     * Taken from GenerateSound in processSound; stopped, released and cleared in onPostExecute.
     */
    private AudioRecord audioRecorder = null;
    public static final String TAG = SoundTransmit.class.getSimpleName();

    public SoundTransmit() {
        simpleFFT = new SimpleFFT();

    }

    /**
     * The full form wires both buttons and the result view; the shorter forms leave them null, and
     * each UI update in this class checks for that.
     */
    public void init(Context context, Button btnPlay, Button btnStop, TextView tv) {
        mContext = context;
        btnUpdate = btnPlay;
        tvUpdate = tv;
        this.btnStop = btnStop;
    }

    public void init(Context context, Button btnPlay) {
        mContext = context;
        btnUpdate = btnPlay;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Keeps the message and mode for retransmission, swaps the visible buttons, and hands playback
     * to a new GenerateSound that is also given this object.
     */
    public void generateSound(String message, int timeDelay, int alphaNumericOrdigitsOnly) {
        input = message;
        mAlphaNumericStatus = alphaNumericOrdigitsOnly;
        // The shorter init forms leave the stop button, the text view or both buttons null.
        if (btnUpdate != null) btnUpdate.setVisibility(View.INVISIBLE);
        if (btnStop != null) btnStop.setVisibility(View.VISIBLE);
        mGenerateSound = new GenerateSound(mContext, Constants.SOUND_TRANSMIT, this);
        mGenerateSound.generateSound(message, timeDelay, alphaNumericOrdigitsOnly);
    }

    public void stopPlay() {
        // Makes the next failed round's increment reach past RETRANSMIT, so onPostExecute shows
        // the failure toast instead of replaying; it does not change state, so a running recording
        // continues.
        repeatCount = Constants.RETRANSMIT;
        if (btnStop != null) btnStop.setVisibility(View.INVISIBLE);
        if (btnUpdate != null) btnUpdate.setVisibility(View.VISIBLE);
    }

    public void generate(short[] sdata) {
        // With 100 samples stored and 50 arriving, the array is copied to length 150 and the new
        // samples land at index 100.
        generatedOutput = Arrays.copyOf(generatedOutput, outputLength + sdata.length);
        System.arraycopy(sdata, 0, generatedOutput, outputLength, sdata.length);
        outputLength = outputLength + sdata.length;

    }

    /**
     * Needs generateSound to have run first, since mGenerateSound supplies the recorder.
     */
    public void processSound() {
        state = 1;
        audioRecorder = mGenerateSound.findAudioRecord();
        // This Handler posts to the calling thread's Looper, so recordSound runs on that thread
        // 100 ms later.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordSound();
            }
        }, 100);
    }

    protected void recordSound() {
        state = 1; // Recording Mode is On
        // Fresh buffers must exist before RecordAudio is built, because its constructor reads
        // resBuffer.
        stringBuffer = new StringBuilder();
        resBuffer = new StringBuilder();
        new RecordAudio().execute();
    }

    static int fftCounter = 0;


    // Records audio and decodes the phase-shifted acknowledgement signal in the background
    public class RecordAudio extends AsyncTask<String, String, String> {

        /**
         * True on acknowledgement, false on timeout; onPostExecute picks success or retry from it.
         */
        private boolean msgStatus;

        public RecordAudio() {
            // Snapshot of resBuffer taken right after recordSound emptied it; it is refreshed only
            // on timeout.
            strResult = resBuffer.toString();
            msgStatus = true;
        }

        String strResult;


        @Override
        protected String doInBackground(String... arg0) {
            // The carrier is measured at this single bin of each 220-value frame.
            double binIndex = 40;
            //do in background of AsyncTask
            audioRecorder.startRecording();
            long startTime = System.currentTimeMillis();
            long elapsedTime=0;

            // Ends only when success or timeout sets state to 2; the timeout check runs every
            // pass, so success in a pass where the timer has already expired ends as a failure.
            while (state == 1) {
                short[] readData = new short[220];

                audioRecorder.read(readData, 0, readData.length);

                float[] fbuffer = new float[220];
                double[] dbuffer = new double[220];

                if (readData != null) {
                    for (int i = 0; i < readData.length; i++) {
                        // Dividing by 0.5 doubles each sample, e.g. 1000 becomes 2000.0.
                        fbuffer[i] = readData[i] / 0.5f;
                    }

                    // The FFT output, not the raw samples, feeds the bin-40 correlation below.
                    fbuffer = simpleFFT.fft(Constants.FFT_BUFFER, Constants.RATE, fbuffer);

                    for (int i = 0; i < fbuffer.length; i++) {
                        dbuffer[i] = fbuffer[i];
                    }

                    double carrierWI, carrierWQ, carrierMagnitude;
                    double[] carrierPhase = new double[2];
                    double[] x = {0, 0};

                    for (int k = 0; k < 220; k++) {
                        // Correlates the frame with a cosine and sine of 40 cycles per 220 values,
                        // giving the in-phase and quadrature sums.
                        x[0] = x[0] + (dbuffer[k] * (Math.cos((2.0 * 3.141592653) * k * binIndex / 220.0)));
                        x[1] = x[1] + (dbuffer[k] * (Math.sin((2.0 * 3.141592653) * k * binIndex / 220.0)));
                    }

                    double d = Math.sqrt((x[0] * x[0]) + (x[1] * x[1]));

                    carrierWI = x[0] / d;
                    carrierWQ = x[1] / d;

                    carrierMagnitude = (d / 220.0) ;

                    carrierPhase[0] = carrierWI;
                    carrierPhase[1] = carrierWQ;

                    // Frames below the threshold add no bits and leave oldCarrierPhase untouched.
                    if (carrierMagnitude > Constants.THRESHOLD) {

                        double[] difference = {0, 0};

                        // For unit vectors at angles a (new) and b (old), these are cos(a-b) and
                        // sin(b-a), the phase step between consecutive strong frames.
                        difference[0] = (carrierPhase[0] * oldCarrierPhase[0] + carrierPhase[1] * oldCarrierPhase[1]);
                        difference[1] = (-carrierPhase[1] * oldCarrierPhase[0] + carrierPhase[0] * oldCarrierPhase[1]);

                        // A step near 0 or 180 degrees gives bit 0, a positive quadrature step
                        // gives bit 1, and a negative one marks the end of a code word and
                        // triggers decoding.
                        if ((difference[0] * difference[0]) > (difference[1] * difference[1])) {
                            stringBuffer.append(0);
                        } else if (difference[1] > 0) {
                            stringBuffer.append(1);
                        } else {
                            // Digits mode decodes only words of exactly 7 bits; other lengths
                            // reach the alpha-numeric test and, failing it, are discarded.
                            if (mAlphaNumericStatus == Constants.DIGITS_ONLY && stringBuffer.length() == 7) {
                                String strRecord = stringBuffer.toString();
                                int[] recordedArray = new int[strRecord.length()];

                                stringBuffer = new StringBuilder();

                                for (int l = 0; l < strRecord.length(); l++) {
                                    recordedArray[l] = Integer.parseInt(String.valueOf(strRecord.charAt(l)));
                                }

                                int[] result = Hamming.receive(recordedArray, Constants.PARITY_COUNT_DIGITS);
                                StringBuilder strNum = new StringBuilder();

                                for (int num : result)
                                    strNum.append(num);

                                // The corrected bits are joined as text and parsed in base 10,
                                // e.g. bits 0,1,0,1 give 101, which is then passed to
                                // getDecimalFromBinary.
                                int finalInt = Integer.parseInt(strNum.toString());
                                int output = mGenerateSound.getDecimalFromBinary(finalInt);
                                Log.i(TAG, "output : " + output);
                                String strTest = "";
                                // Only values 2 to 13 are kept; resBuffer is compared only when
                                // the value is 2, START_CHAR or END_CHAR, and success needs it to
                                // equal one of the four listed sequences.
                                if (output >= 2 && output <= 13) {
                                    resBuffer.append(output);
                                    if (output == 2 || output == Constants.START_CHAR || output == Constants.END_CHAR)
                                        strTest = resBuffer.toString();

                                    if (strTest.equals("1111") || strTest.equals("112")
                                            || strTest.equals("22") || strTest.equals("1113")) {
                                        state = 2;
                                        msgStatus = true;

                                    } else {
                                        Log.i(TAG, "Recieved Message :" + resBuffer.toString());

                                    }
                                }
                                output = 0;
                                stringBuffer = new StringBuilder();

                            } else if (Constants.ALPHA_NUMERIC_ONLY == mAlphaNumericStatus) {
                                Log.i(TAG, "AlphaNumerics : " + stringBuffer.toString());
                                // A 10-bit word is taken to have lost its leading 0: 1011001110
                                // becomes 01011001110, which the next test decodes as 11 bits.
                                if (stringBuffer.length() == 10) {
                                    String strRecord2 = "0" + stringBuffer.toString();

                                    stringBuffer = new StringBuilder();

                                    stringBuffer.append(strRecord2);
                                }
                                if (stringBuffer.length() == 11) {

                                    String strRecord = stringBuffer.toString();
                                    int[] recordedArray = new int[strRecord.length()];

                                    stringBuffer = new StringBuilder();

                                    for (int l = 0; l < strRecord.length(); l++) {
                                        recordedArray[l] = Integer.parseInt(String.valueOf(strRecord.charAt(l)));
                                    }
                                    Log.i(TAG, "recordedArray : " + Arrays.toString(recordedArray));
                                    // Uses 4 parity bits for the 11-bit alpha-numeric word.
                                    int[] result = Hamming.receive(recordedArray, 4);
                                    StringBuilder strNum = new StringBuilder();

                                    for (int bit : result)
                                        strNum.append(bit);

                                    int finalInt = Integer.parseInt(strNum.toString());
                                    int output = mGenerateSound.getDecimalFromBinary(finalInt);

                                    Log.i(TAG, "output : " + (char) output);
                                    // Success needs the value inside the allowed range and equal
                                    // to the start, acknowledgement or end character; nothing is
                                    // added to resBuffer in this mode.
                                    if (output >= Constants.ALPHANUMERIC_ALLOW_START && output <= Constants.ALPHANUMERIC_ALLOW_END) {
                                        if ((char) output == Constants.START_CHAR_ALPHA_NUMERIC || (char) output == Constants.ACK_CHAR_ALPHA_NUMERIC
                                                || (char) output == Constants.END_CHAR_ALPHA_NUMERIC) {
                                            state = 2;
                                            msgStatus = true;

                                        }
                                    }
                                    output = 0;
                                } else {
                                    // A delimiter after any length other than 10 or 11 drops the
                                    // collected bits.
                                    stringBuffer = new StringBuilder();
                                }
                            } else {
                                stringBuffer = new StringBuilder();
                            }

                        }

                        // Updated after every strong frame, delimiters included, so each step is
                        // measured from the previous strong frame.
                        oldCarrierPhase[0] = carrierPhase[0];
                        oldCarrierPhase[1] = carrierPhase[1];
                    }
                }

                elapsedTime = System.currentTimeMillis()- startTime;
                // SPEAKER_WAIT_TIME counts from the start of this run; expiry marks failure and
                // refreshes strResult.
                if (elapsedTime > Constants.SPEAKER_WAIT_TIME) {

                    state = 2;
                    msgStatus = false;
                    strResult = resBuffer.toString();
                    Log.i(TAG,"Time taken for counter : "+elapsedTime);

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(TAG, "Generator :  onpost Executed");
            // The recorder is released on both outcomes, before any replay.
            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }
            state = 1;
            // Success restores the buttons and sends a broadcast with action SUCCESS_ACK and
            // PAYMENT_STATUS set to success.
            if (msgStatus){
                if (tvUpdate != null) tvUpdate.setText(strResult);
                if (btnStop != null) btnStop.setVisibility(View.INVISIBLE);
                if (btnUpdate != null) btnUpdate.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                intent.setAction(Constants.SUCCESS_ACK);
                intent.putExtra(Constants.PAYMENT_STATUS, "success");
                mContext.sendBroadcast(intent);
                Log.i(TAG,"EvdeliaSoundReceiver : Message  : "+strResult);
                repeatCount = 0; //make repeat count 0 on success
            }
            else if (!msgStatus) {
                msgStatus = true;
                // Try again
                repeatCount = repeatCount + 1;
                Log.i(TAG, "repeatCount :  " + repeatCount);
                // With RETRANSMIT at 3, failures 1 and 2 replay the message with delay 1200, and
                // the third shows the toast and resets the count.
                if (repeatCount < Constants.RETRANSMIT) {
                    if (mGenerateSound == null) {
                        // A GenerateSound built here uses the two-argument constructor, without
                        // this object.
                        mGenerateSound = new GenerateSound(mContext, Constants.SOUND_TRANSMIT);
                        mGenerateSound.generateSound(input, 1200, mAlphaNumericStatus);
                    } else {
                        mGenerateSound.generateSound(input, 1200, mAlphaNumericStatus);
                    }
                }
                else {
                    if (btnStop != null) btnStop.setVisibility(View.INVISIBLE);
                    if (btnUpdate != null) btnUpdate.setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, "Message Sending Fail please resend Again...", Toast.LENGTH_LONG).show();
                    // Reset so a later send starts a fresh count.
                    repeatCount = 0;
                }

            }
        }
    }
    @Override
    public void communicator() {
        processSound();

    }
}
