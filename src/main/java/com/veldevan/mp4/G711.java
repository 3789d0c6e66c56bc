package com.veldevan.mp4;

/** G.711 A-law, the cameras' audio, decoded to 16-bit little-endian PCM. */
public class G711 {

    /**
     * Decodes len A-law bytes of g711 from off into pcmOut, two bytes a sample, as many as fit.
     * Returns the number of PCM bytes written.
     */
    public static int decode(byte[] g711, int off, int len, byte[] pcmOut) {
        int n = Math.min(len, pcmOut.length / 2);
        for (int i = 0; i < n; i++) {
            int s = alaw(g711[off + i]);
            pcmOut[2 * i] = (byte) s;
            pcmOut[2 * i + 1] = (byte) (s >> 8);
        }
        return n * 2;
    }

    private static int alaw(byte b) {
        int a = (b ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }
}
