// Stand-in for com.xiaomi.aaccodec.AACEncode (a native AAC encoder shipped as a vendor .so, served
// by no registry): it does not compress; it cuts the 16-bit PCM it is fed into whole frames of 1024
// samples per channel and returns the frames completed by each call.
package com.xiaomi.aaccodec;

import java.io.ByteArrayOutputStream;

public class AACEncode {
    private static final int SAMPLES_PER_FRAME = 1024;
    private int frameBytes;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** @throws IllegalArgumentException for a non-positive rate, channel count or bit rate */
    public void initial(int sampleRate, int channels, int bitRate) {
        if (sampleRate <= 0 || channels <= 0 || bitRate <= 0) {
            throw new IllegalArgumentException("bad AAC parameters " + sampleRate + "/" + channels + "/" + bitRate);
        }
        frameBytes = SAMPLES_PER_FRAME * channels * 2;
        pending.reset();
    }

    /** Returns the whole frames now available (possibly none: an empty array); the rest waits for the next call. */
    public byte[] encode(byte[] pcm, int offset, int length) {
        if (frameBytes == 0) throw new IllegalStateException("initial() not called");
        pending.write(pcm, offset, length);
        byte[] all = pending.toByteArray();
        int whole = all.length / frameBytes * frameBytes;
        pending.reset();
        pending.write(all, whole, all.length - whole);
        byte[] out = new byte[whole];
        System.arraycopy(all, 0, out, 0, whole);
        return out;
    }
}
