/*
 * Listens on the microphone for a phase-keyed carrier, decodes framed messages from it, then
 * broadcasts the result and plays an acknowledgement. recordSound resets the shared buffers and
 * flags, gets an AudioRecord from GenerateSound and starts RecordAudio. Its background loop reads
 * 220-sample blocks, measures the carrier phase at one DFT bin through calculateFft, and turns
 * phase jumps between loud blocks into bits. decodingDigits Hamming-decodes each bit group into a
 * digit or a character, and a start/end framing check with a length digit or a trailing CRC
 * decides success. The loop ends on success or timeout by setting state to 2, after which
 * onPostExecute releases the recorder and reports.
 */
package evdelia.example.soundlibrary.wout.ack;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.util.Log;

public class ProcessSound {
	public static final String TAG = ProcessSound.class.getSimpleName();
	GenerateSound mGenerateSound;
	Context mContext;

	/**
	 * True between a recognized start code and the end of a frame; decoded values are kept only
	 * while it is set.
	 */
	private boolean recordingStart;
	
	/**
	 * The background loop sets it to 2 to stop itself, on success or timeout; recordSound and
	 * onPostExecute set it back to 1.
	 */
	private int state; // 1=recording, 2=finished
	private AudioRecord audioRecorder = null;
	/**
	 * One block of 16-bit samples; calculateFft's DFT is also fixed at 220 points, so this length
	 * has to match.
	 */
	private short[] readData = new short[220];
	
	/**
	 * recordSound never resets it, so the first loud block of a new capture is compared with the
	 * last phase of the previous one; starting at zero, the first comparison gives deltaR and
	 * deltaI of 0, which falls into the codeword-end branch.
	 */
	private double[] oldCarrierPhase = { 0.0, 0.0 }; // complex carrier
														// oscillator's phase
														// at the end of last
														// Fourier transform
	
	private StringBuilder stringBuffer;
	/**
	 * Decoded values of the current frame; replaced with a new builder whenever a frame restarts
	 * or fails, while the bit buffer before it collects bits of one codeword.
	 */
	private StringBuilder resBuffer;
	private int mAlphaNumericStatus;

	/**
	 * Runs the capture loop off the UI thread and reports in onPostExecute; it reads and writes
	 * the enclosing object's buffers and flags, so two tasks running at once would share them.
	 */
	public class RecordAudio extends AsyncTask<String, String, String> {

		/**
		 * Counts values appended since the last start code; a start code seen while it is positive
		 * discards the frame.
		 */
		int bufferClearCounter = 0;
		String markerResult;
		String finalResult;
		String ackStr;
		/**
		 * Set only when a frame passes its length or CRC check; onPostExecute reports only then.
		 */
		private boolean lengthSuccess;

		public RecordAudio() {
			// Needs resBuffer already built, which recordSound does before execute.
			strResult = resBuffer.toString();
			lengthSuccess = false;
		}

		String strResult;

		@Override
		protected String doInBackground(String... params) {

			double n = 40; // carrier frequency index used for the Fourier sum
			audioRecorder.startRecording();
			
			long startTime=System.currentTimeMillis();
			recordingStart=false;
			
			Log.i(TAG, "Recoding Started...");
			
			// Each pass handles one block; the loop exits only when state becomes 2.
			while (state == 1) {

				float[] fbuffer = new float[220]; // fourier buffer

				audioRecorder.read(readData, 0, readData.length); // read
																						// audio

				if (null != readData) {

					// convert short to float
					for (int i = 0; i < readData.length; i++) {
						// Dividing by 0.5 doubles each sample; the scale matters only for the
						// amplitude compared with THRESHOLD.
						fbuffer[i] = readData[i] / 0.5f;
					}

					// calculate fft
					double[] xComplex = calculateFft(fbuffer, n);

					// detect phase and amplitude
					double xAmp = 220;
					double[] carrierPhase = new double[] { 0.0, 0.0 };

					// Dividing by the magnitude leaves a unit phasor (cos, sin) of the carrier; a
					// block whose sums are both zero gives 0/0, so NaN components.
					carrierPhase[0] = xComplex[0] / Math.sqrt(xComplex[0] * xComplex[0] + xComplex[1]
							* xComplex[1]);
					carrierPhase[1] = xComplex[1] / Math.sqrt(xComplex[0] * xComplex[0] + xComplex[1]
							* xComplex[1]);
					// carrier phase is normalized

					double xAvgAmp = (Math.sqrt(xComplex[0] * xComplex[0] + xComplex[1]
							* xComplex[1]))
							/ xAmp;

					// detection of bit starts with amplitude threshold
					// Blocks below the threshold keep no bits and leave oldCarrierPhase as it was,
					// so the next phase is compared with the last loud block.
					if (xAvgAmp > Constants.THRESHOLD) {
						// detect phase change
						double deltaR = (carrierPhase[0] * oldCarrierPhase[0] + carrierPhase[1]
								* oldCarrierPhase[1]);
						// deltaR is the cosine and deltaI the negated sine of the phase step from
						// the old phasor to the new one, so a 180-degree step makes deltaR near -1
						// and a quarter-turn step puts the weight in deltaI.
						double deltaI = (-carrierPhase[1] * oldCarrierPhase[0] + carrierPhase[0]
								* oldCarrierPhase[1]);

						if ((deltaR * deltaR) > (deltaI * deltaI)) // 0 or 180
																	// degree
																	// phase
																	// changes
																	// of
																	// carrier
																	// signal
						{
							// Only a 180-degree step writes a 0; a step near 0 degrees adds no
							// bit.
							if (!(deltaR > 0)) {
								stringBuffer.append(0);
							}
						} else // 90 or 270 degree phase changes of carrier
								// signal
						{
							// Positive deltaI writes a 1; the opposite quarter turn marks the end
							// of a codeword and triggers decoding below.
							if (deltaI > 0) {
								stringBuffer.append(1);
							} else {
								
								if (mAlphaNumericStatus == Constants.DIGITS_ONLY) {
									// A digit codeword is exactly 7 bits; any other count is
									// dropped in the else branch.
									if (stringBuffer.length() == 7) {	
										int output= decodingDigits(stringBuffer, mAlphaNumericStatus); 
										Log.i(TAG, "output : "+output);										
																			
										
										if(output>=Constants.DIGIT_ALLOW_START && output<=Constants.DIGIT_ALLOW_END){
																							
											if(!recordingStart){
												if(Constants.START_CHAR==output){
													recordingStart=true;
													resBuffer = new StringBuilder();
													Log.i(TAG, "Recognization Starts....");
												}
											}
											else if (recordingStart && Constants.START_CHAR!=output && Constants.END_CHAR!=output){
												resBuffer.append(output+"");
												Log.i(TAG, "Before Checking Recieved Message :"
														+ resBuffer.toString());
												bufferClearCounter++;											
											}
																				
											// A start code after some digits means the frame
											// broke, so everything collected is dropped and
											// recognition waits for a fresh start code.
											if(bufferClearCounter >0 && Constants.START_CHAR==output){
												recordingStart=false;
												resBuffer = new StringBuilder();												
												bufferClearCounter=0;
											}
											
											if(Constants.END_CHAR==output){
												strResult = resBuffer.toString();
												Log.i(TAG, "END Character Recoginized....");												

												// Frame layout is one length digit followed by the
												// payload: resBuffer 3472 gives origLen 3 and
												// finalResult 472, which match and end the loop.
												if(strResult.length()>=2){
													finalResult=strResult.substring(1, strResult.length());
													int origLen=Integer.parseInt(strResult.substring(0, 1));
													
													Log.i(TAG, "Original MSG Len : "+origLen+"\nReceived Len : "+finalResult.length());
													
													if(finalResult.length()==origLen){
														state = 2;
														lengthSuccess = true;
														bufferClearCounter=0;
														Log.i(TAG, "Recieved Message :"
																+ resBuffer.toString());
														
													}else{
														// A length mismatch drops the frame and waits for a
														// new start code.
														bufferClearCounter=0;
														recordingStart=false;
														resBuffer = new StringBuilder();
													}
												}												
											}
											
										}										
										// decodingDigits has reset the bit buffer for the next
										// 7-bit codeword.
										output=0;				
										
										
									}else{
										stringBuffer = new StringBuilder();
									}									
								}else if(Constants.ALPHA_NUMERIC_ONLY==mAlphaNumericStatus){
									
									// Ten bits get a leading 0 to reach the 11 the character
									// decoder expects, e.g. 1001011010 becomes 01001011010.
									if (stringBuffer.length() == 10) {
																
										String str="0"+stringBuffer.toString();
										stringBuffer=new StringBuilder();
										stringBuffer.append(str);
										
										Log.i(TAG, "String Buffer length =10");					
									}
									
									if(stringBuffer.length() == 11){
										
										// Eleven bits decode to a 7-bit character code, cast to
										// char for the framing checks.
										int output= decodingDigits(stringBuffer,mAlphaNumericStatus); 
										Log.i(TAG, "output : "+(char)output);										
										
										
										if(output>=Constants.ALPHANUMERIC_ALLOW_START && output <=Constants.ALPHANUMERIC_ALLOW_END){
											
											// The output here is the start code itself, so the
											// append below is skipped for it.
											if(!recordingStart && (char)output==Constants.START_CHAR_ALPHA_NUMERIC){
												recordingStart=true;
												stringBuffer = new StringBuilder();
												System.out.println("START_CHAR_ALPHA_NUMERIC is recognized");

											}
											
											if(Constants.START_CHAR_ALPHA_NUMERIC!=(char)output && recordingStart && Constants.END_CHAR_ALPHA_NUMERIC!=(char)output){
												resBuffer.append((char)output+"");
												Log.i(TAG, "Recieved Message :"
														+ resBuffer.toString());
												bufferClearCounter++;
											}
											
											// Unlike the digit path, recordingStart stays set, so
											// collection restarts right after the repeated start
											// code.
											if(bufferClearCounter>0 && Constants.START_CHAR_ALPHA_NUMERIC==(char)output){
												resBuffer = new StringBuilder();												
												bufferClearCounter=0;
											}
											
											if(Constants.END_CHAR_ALPHA_NUMERIC==(char)output){
												strResult = resBuffer.toString();
												Log.i(TAG, "strResult : "+strResult);	
												
												// The last character is the CRC of the rest: for
												// resBuffer HELLOx, finalResult is HELLO and x is
												// compared with crcGeneration's result cast to char,
												// which keeps its low 16 bits.
												if(strResult.length()>=2)
												{
													finalResult=strResult.substring(0, strResult.length()-1);
													int oCrc=CRCGen.crcGeneration(finalResult.getBytes(), finalResult.length());
													char rCrc = strResult.charAt(strResult.length()-1);
													
													Log.i(TAG, "Received CRC :"+ rCrc +"\n Original CRC :"+oCrc);
													
													
													if(rCrc==(char)oCrc){
														state = 2;
														lengthSuccess = true;
														bufferClearCounter=0;
													}else{
														// On a bad CRC, or a frame shorter than two
														// characters below, collection restarts at once
														// without waiting for another start code.
														lengthSuccess = false;
														recordingStart=true;
														resBuffer = new StringBuilder();													
													}												
												}
												else{
													lengthSuccess=false;
													recordingStart=true;
													resBuffer = new StringBuilder();
												}												
											}
										}																	
											output=0;
									}else{
										// Bit counts other than 10 or 11 are dropped.
										stringBuffer = new StringBuilder();
										Log.i(TAG, "String Buffer Length : "+stringBuffer.length() );
									}
								}								
							}
						}

						oldCarrierPhase[0] = carrierPhase[0]; // save phase for
																// future use
						oldCarrierPhase[1] = carrierPhase[1];

					}
					
					// The timeout counts from the start of the capture, not from the last bit, and
					// is checked once per block read.
					long elapsedTime=System.currentTimeMillis()-startTime;
					if(elapsedTime>Constants.RECORDER_WAIT_TIME){
						state=2;
					}
					
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.i(TAG, "Generator :  onpost Executed");
			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder.release();
				audioRecorder = null;

			}

			if (null != finalResult && lengthSuccess) {				
				Log.i(TAG, "EvdeliaSoundReceiver : Message  : "+ finalResult );
				
				ackStr = Constants.ACK_STRING;
				
				Intent intent = new Intent();
				intent.setAction(Constants.RECEIVER_SUCCESS_ACK);
				intent.putExtra(Constants.RECEIVER_PAYMENT_STATUS, "success");
				intent.putExtra(Constants.AMOUNT, finalResult);
	 
				mContext.sendBroadcast(intent);
				
				mGenerateSound = new GenerateSound(mContext,
						Constants.SOUND_RECIEVE);				
				mGenerateSound.generateSound(ackStr,Constants.TIME_DELAY_FOR_GENERATE_SOUND,mAlphaNumericStatus);
			}
			// Resets the flags for a later recordSound; it does not start another capture.
			state = 1;
			recordingStart = false;
		}
	}
		
	/**
	 * Resets all decoder state and starts a new background capture. The context is kept for the
	 * broadcast and passed to GenerateSound.
	 */
	protected  void recordSound(int alphaNumericState,Context mContext){					
		
		mAlphaNumericStatus =alphaNumericState; 
		this.mContext = mContext;
		state = 1;
		stringBuffer = new StringBuilder();
		resBuffer=new StringBuilder();
		// decodingDigits uses this mGenerateSound for its binary conversion, so it has to exist
		// before the task runs.
		mGenerateSound= new GenerateSound(mContext);	
		audioRecorder = mGenerateSound.findAudioRecord();
		
		new RecordAudio().execute();	
		
		
		
	}
	
	/**
	 * Returns the real and imaginary sums of one DFT bin of the filtered block: 6.283185306 is 2π,
	 * so with n = 40 the reference makes 40 cycles across the 220 samples.
	 */
	public double[] calculateFft( float[] fbuffer,double n){		
		 SimpleFFT simpleFFT = new SimpleFFT();
		 // This step band-passes the block through SimpleFFT before correlation. The 128 returned
		 // samples are followed by zeros up to the 220 that the correlation reads.
		 float[] tbuffer = simpleFFT.fft(Constants.FFT_BUFFER, Constants.RATE, fbuffer);
		 double[] dbuffer = new double[220];

		 for (int i = 0; i < tbuffer.length; i++) {
		 dbuffer[i] = tbuffer[i];
		 }
		
		double[] xComplex = { 0.0, 0.0 };
	
		for (int i = 0; i < 220; i++) {
			xComplex[0] = xComplex[0] + dbuffer[i]
					* Math.cos(6.283185306 * i * n / 220.0);
			xComplex[1] = xComplex[1] + dbuffer[i]
					* Math.sin(6.283185306 * i * n / 220.0);

		}
		return xComplex;
	}
	
/**
 * Parses each character as one bit, Hamming-decodes them and converts the data bits to a number,
 * returning 0 when the decoded length is not 4 (digits) or 7 (characters). The bits are joined and
 * read as a decimal int, so 0110 becomes 110 before getDecimalFromBinary. The parameters shadow
 * the fields, and the field stringBuffer is cleared while the parameter still holds the old bits.
 */
public int decodingDigits(StringBuilder stringBuffer,int mAlphaNumericStatus){
		        
        String str=stringBuffer.toString();
        int digits[]=new int[str.length()];
        this.stringBuffer=new StringBuilder();
        for(int l=0;l<str.length();l++){
        	digits[l]=Integer.parseInt(String.valueOf(str.charAt(l)));
        }
        
        
        int[] result = null;

        if(mAlphaNumericStatus==Constants.DIGITS_ONLY){
            result = Hamming.receive(digits, Constants.PARITY_COUNT_DIGITS);
            
            if (result.length == 4) {
            	StringBuilder strNum = new StringBuilder();
    			for (int num : result) {
                    strNum.append( num);
                }   			
    			int finalInt = Integer.parseInt(strNum.toString());
    			int decimal = mGenerateSound.getDecimalFromBinary(finalInt);                
                return decimal;
            }
        }else{        	
            result = Hamming.receive(digits, 4);
            
            if (result.length == 7) {
            	StringBuilder strNum = new StringBuilder();
    			for (int num : result) {
                	strNum.append( num);            	
                }   			
    			int finalInt = Integer.parseInt(strNum.toString());            	
    			int decimal = mGenerateSound.getDecimalFromBinary(finalInt);            	               
                return decimal;
            }

        }
		
        return 0;
	}

}
