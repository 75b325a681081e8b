/*
 * Runs a block through a Hamming-windowed forward FFT and an inverse FFT with the libgdx FFT
 * class, returning a time-domain array of half the FFT length.
 */
package evdelia.example.soundlibrary.wout.ack;

import com.badlogic.gdx.audio.analysis.FFT;

public class SimpleFFT {
	
	/**
	 * nLen sets the FFT size; shorter input is zero-padded and longer input is cut at nLen.
	 */
	public float[] fft(int nLen,int fs,float[] array){		
		 float[] res = new float[nLen/2];
		 float[] realMod = new float[nLen];
		 float[] imagMod = new float[nLen];
		double[] real = new double[nLen];
		double[] imag = new double[nLen];
		double[] mag = new double[nLen];
		double[] phase = new double[nLen];
		 float[] newArray = new  float[nLen];
		 // copy the input and pad it with zeros up to nLen
		 for (int i = 0 ; i < nLen; i++) {
			 
			 if(i <array.length){
				 newArray[i] = array[i];
			 }else{
				 newArray[i] = 0.0f;
			 }
		 }
		 FFT fft = new FFT(nLen, fs);
		 fft.window(FFT.HAMMING);
			fft.forward(newArray);
			float[] tmpi = fft.getImaginaryPart();
			float[] tmpr = fft.getRealPart();
			for(int i = 0;i<newArray.length;i++){
				real[i] = tmpr[i];
				imag[i] = tmpi[i];
				// Magnitude and phase are recombined unchanged, so realMod and imagMod equal the
				// forward spectrum up to rounding.
				mag[i] = Math.sqrt(real[i]*real[i]+imag[i]*imag[i]);			
				phase[i]=Math.atan2(imag[i],real[i]);		
				realMod[i]=(float) (mag[i]*Math.cos(phase[i]));
				imagMod[i] = (float) (mag[i]*Math.sin(phase[i]));			
			}
			fft.inverse(realMod, imagMod, res);
			return res;
	}	 	
}
