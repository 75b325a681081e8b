package evdelia.example.soundlibrary.wout.ack;

/**
 * Holds the values for amplitude, sound rate and delays.
 */
public interface Constants {
    /**
     * These values are used for recorder.
     */
    double THRESHOLD = 0.01;
    /**
     * Buffer size, in samples, for the recorder.
     */
    int BUFFER_SIZE = 4096;
    int RECORD_STATE = 1;

    /**
     * Parameters specific to sound generating.
     */
    int RATE = 44000;//Audio sample rate
    int AMPLITUDE = 16384;//Amplitude to scale the generated sound.
    /**
     * Samples per transmitted bit; at 44000 samples per second one bit lasts 5 ms.
     */
    int LENGTH = 220;//Controls how long the bit will last.
    double CARRIER = 8000.0;//Carrier Frequency.
    double M_PI = 3.141592653;//Value of M_PI constant.
    int FFT_LENGTH = 128;//Controls the number of sound samples used of the FFT operation
    /**
     * Twice FFT_LENGTH because each complex value takes two slots.
     */
    int FFT_BUFFER = 256;//size of buffer to hold the complex FFT.
    int SAMPLE_RATE = 44100; //audio sample rate
    int TIME_DELAY = 1000;
    int RETRANSMIT = 3;
    /**
     * Broadcast receive
     */
    String SUCCESS_ACK = "evdelia.sound.payment.success.ack";
    String PAYMENT_STATUS = "payment_status";
    String RECEIVER_SUCCESS_ACK = "evdelia.sound.payment.receiver.success.ack";
    String RECEIVER_PAYMENT_STATUS = "receiver_payment_status";
    /**
     * Shared preference constants
     */
    String AMOUNT = "amount";
    String PREF_NAME = "amount_details";

    /**
     * TO binary values.
     */
    int TO_BINARY_4 = 4;
    int TO_BINARY_7 = 7;

    /**
     * Constants for Alpha Numeric Digits
     */
    int START_CHAR = 11;
    int END_CHAR = 13;
    /**
     * The CRC byte skips these two characters so they only appear as frame markers.
     */
    char START_CHAR_ALPHA_NUMERIC = '*';
    char END_CHAR_ALPHA_NUMERIC = '#';
    char ACK_CHAR_ALPHA_NUMERIC = '2';

    /**
     * Constants for Recorder
     */
    int RECORDER_WAIT_TIME = 20000;
    int SPEAKER_WAIT_TIME = 3000;

    /**
     * Constants for finding the String Type
     */
    int ALPHA_NUMERIC_ONLY = 1;
    int DIGITS_ONLY = 0;
    /**
     * Printable ASCII range accepted in alphanumeric mode.
     */
    int ALPHANUMERIC_ALLOW_START = 32;
    int ALPHANUMERIC_ALLOW_END = 126;
    int DIGIT_ALLOW_START = 0;
    /**
     * Digit-mode symbols are 0..15 so each fits in four bits.
     */
    int DIGIT_ALLOW_END = 15;
    int ALPHANUMERIC_BUFFER_LENGTH = 11;
    String MESSAGE_HEADER_ALPHANUMERIC = "***";
    String MESSAGE_FOOTER_ALPHANUMERIC = "###";
    String MESSAGE_HEADER_DIGITS = "11111111";
    String MESSAGE_FOOTER_DIGITS = "1313";
    /**
     * Symbol length in bit slots: a 4-bit value with 3 Hamming parity bits plus one separator
     * gives 8.
     */
    int PLAY_SOUND_RATE_DIGITS = 8;
    /**
     * Symbol length in bit slots: a 7-bit value with 4 Hamming parity bits plus one separator
     * gives 12.
     */
    int PLAY_SOUND_RATE_ALPHANUMERIC = 12;
    /**
     * Normal constants
     */
    int ONE = 1;
    int ZERO = 0;
    int TWO = 2;
    /**
     * Halves the amplitude of every sample before it is stored.
     */
    float HEXA_VALUE = 0.5f;
    int TIME_DELAY_FOR_GENERATE_SOUND = 2000;

    /**
     * Tags
     */
    String SOUND_RECIEVE = "SoundRecieve";
    String SOUND_TRANSMIT = "SoundTransmit";

    /**
     * ACK CODE
     */
    int PARITY_COUNT_DIGITS = 3;
    /**
     * An ACK is the digit 2 sent three times.
     */
    String ACK_STRING = "222";

    /**
     * Test Parameters
     */
    String TEST_MESSAGE_1 = "1111";
    String TEST_MESSAGE_2 = "112";
    String TEST_MESSAGE_3 = "22";
    String TEST_MESSAGE_4 = "1113";
    String TEST_MESSAGE_5 = "213";
    String TEST_MESSAGE_6 = "1313";


}
