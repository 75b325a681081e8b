/*
 * Stand-in for libgdx's old gdx-audio FFT, which no package registry serves. It has only what
 * SimpleFFT calls and hands the transform itself on to commons-math3's FastFourierTransformer.
 */
package com.badlogic.gdx.audio.analysis;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFT {
    private static final int NONE = 0;
    public static final int HAMMING = 1;

    private final FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
    private final int timeSize;
    private final float[] real;
    private final float[] imag;
    private int window = NONE;

    /**
     * @param timeSize   samples per transform, a power of two
     * @param sampleRate kept for the caller's signature; the transform does not need it
     */
    public FFT(int timeSize, float sampleRate) {
        this.timeSize = timeSize;
        this.real = new float[timeSize];
        this.imag = new float[timeSize];
    }

    /** Chooses the window applied before the forward transform: NONE (0) or HAMMING (1). */
    public void window(int which) {
        this.window = which;
    }

    public void forward(float[] buffer) {
        double[] samples = new double[timeSize];
        for (int i = 0; i < timeSize; i++) {
            double weight = window == HAMMING ? 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (timeSize - 1)) : 1;
            samples[i] = buffer[i] * weight;
        }
        Complex[] spectrum = transformer.transform(samples, TransformType.FORWARD);
        for (int i = 0; i < timeSize; i++) {
            real[i] = (float) spectrum[i].getReal();
            imag[i] = (float) spectrum[i].getImaginary();
        }
    }

    public float[] getRealPart() {
        return real;
    }

    public float[] getImaginaryPart() {
        return imag;
    }

    /** Writes the first buffer.length samples of the inverse transform, divided by timeSize. */
    public void inverse(float[] freqReal, float[] freqImag, float[] buffer) {
        Complex[] spectrum = new Complex[timeSize];
        for (int i = 0; i < timeSize; i++) {
            spectrum[i] = new Complex(freqReal[i], freqImag[i]);
        }
        Complex[] samples = transformer.transform(spectrum, TransformType.INVERSE);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (float) samples[i].getReal();
        }
    }
}
