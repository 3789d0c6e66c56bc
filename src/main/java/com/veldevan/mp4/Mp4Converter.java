/*
 * Rewrites an MP4 file in place so its G.711 audio becomes AAC while video frames pass through
 * unchanged. g711toAccInMP4 moves the original aside under a unique name and has handleG711 build
 * the new file beside it. It then moves the result onto the original name and deletes the moved
 * source; if building fails, the source is renamed back. handleG711 reads frames in order through
 * one ImiVideoSynthesis read handle and writes them through its write handle, re-encoding each
 * audio frame on the way.
 */
package com.veldevan.mp4;

import android.util.Log;

import com.xiaomi.aaccodec.AACEncode;

import java.io.File;

public class Mp4Converter {

    private static final String TAG = "Mp4Converter";

    /**
     * Gates the diagnostic logs. It defaults to false, and nothing here sets it.
     */
    private static boolean verbose;

    static {
        if (verbose) {
            Log.e(TAG, "### Load lib so ...");
        }

        // ImiVideoSynthesis loads no library itself, so its native methods depend on these loads,
        // which run when this class initializes.
        System.loadLibrary("aac_codec");
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ImiVideoSynthesis");
    }

    public static boolean g711toAccInMP4(String mp4) {
        File file = new File(mp4);
        if (!file.exists()) {
            Log.e(TAG, "#### File not found: " + mp4);
            return false;
        }

        if (verbose) {
            Log.e(TAG, "#### Convert file: " + mp4);
        }

        // Appends the current time in milliseconds, so a.mp4 becomes, for example, a.mp4.123456,
        // and .temp or .out is added to that.
        String path = String.format("%s.%d", mp4, System.currentTimeMillis());
        if (verbose) {
            Log.d(TAG, "Unique path: " + path);
        }

        File srcFile = new File(path + ".temp");
        // Renaming first frees the original name for the result. If the rename fails, nothing on
        // disk has changed.
        if (!file.renameTo(srcFile)) {
            Log.e(TAG, "#### Rename src file error: " + mp4);
            return false;
        }

        File outFile = new File(path + ".out");
        if (!handleG711(srcFile.getAbsolutePath(), outFile.getAbsolutePath())) {
            Log.e(TAG, "#### G711 to AccInMP4 error: " + mp4);
            srcFile.renameTo(file);
            return false;
        }

        if (verbose) {
            Log.d(TAG, "#### G711 to AccInMP4 success: " + mp4);
        }

        if (!outFile.renameTo(new File(mp4))) {
            return false;
        }

        srcFile.delete();
        return true;
    }

    private static boolean handleG711(String srcFile, String outFile) {
        ImiVideoSynthesis mImiVideoSynthesis = null;
        boolean opened = false;
        try {
            // 500*1024/8*8 is 512000 bytes. This one array receives every frame read.
            byte[] temp = new byte[500*1024/8*8];

            mImiVideoSynthesis = new ImiVideoSynthesis();
            mImiVideoSynthesis.initMp4();
            int i = mImiVideoSynthesis.openFileJava(srcFile);
            if (verbose) {
                Log.d(TAG, "handleG711 openFileJava ret:" + i +"; srcFile: "+ srcFile);
            }

            if (i < 0){
                return false;
            }
            // Only the audio settings change for the output; the rest come from the source via
            // openFileJava. 8000 matches the first argument later given to encode.initial.
            mImiVideoSynthesis.aSampleRate[0] = 8000;
            mImiVideoSynthesis.audioCodecID[0] = ImiVideoSynthesis.AUDIO_CODEC_ID_AAC;
            i = mImiVideoSynthesis.createFileJava(outFile);
            if (verbose) {
                Log.d(TAG, "handleG711 createFileJava: " + i + "; outFile: " + outFile);
            }

            if (i < 0){
                // The output could not be created, so only the read handle is closed. opened is
                // still false, so the catch block will not close it again.
                mImiVideoSynthesis.closeFileForOpenJava();
                return false;
            }

            opened = true;
            AACEncode encode = null;
            byte[] pcmBuffer = null;
            int count = 0, audioFramesRead = 0, videoFramesWritten = 0, audioFramesWritten = 0;
            while (true) {
                mImiVideoSynthesis.vTimesTamp[0] = 0;
                i = mImiVideoSynthesis.getVideoFrameJava(temp);
                count++;
                if (verbose) {
                    Log.d(TAG,"handleG711 getVideoFrameJava:" + i + ", count: " + count);
                }

                // A negative read ends the loop and is treated as the end of input. The result is
                // true only if closing both handles returns 0.
                if ((i < 0)) {
                    int closeFileForOpenJava = mImiVideoSynthesis.closeFileForOpenJava();
                    int fileJava = mImiVideoSynthesis.closeFileJava();
                    if (fileJava == 0 && closeFileForOpenJava == 0) {
                        return true;
                    }

                    return false;
                }

                if (mImiVideoSynthesis.isAudioFrame[0] == 1) {
                    audioFramesRead++;
                    if (verbose) Log.d(TAG, "handleG711 isAudioFrame: " + audioFramesRead);

                    // Copies exactly dataLen[0] bytes, since temp may still hold bytes from longer
                    // earlier frames.
                    byte[] g711Data = new byte[mImiVideoSynthesis.dataLen[0]];

                    System.arraycopy(temp, 0, g711Data, 0, mImiVideoSynthesis.dataLen[0]);

                    // The 10240-byte PCM buffer is allocated on the first audio frame and reused.
                    // G711.decode's return value is taken as the number of bytes it filled.
                    if (pcmBuffer == null) pcmBuffer = new byte[1024 * 10];
                    int pcmLen = G711.decode(g711Data, 0, g711Data.length, pcmBuffer);

                    // The encoder is created on the first audio frame and reused, so a file
                    // without audio never creates one.
                    if (encode == null) {
                        encode = new AACEncode();
                        encode.initial(8000, 1, 16000);
                    }

                    byte[] pcmObj = new byte[pcmLen];
                    System.arraycopy(pcmBuffer, 0, pcmObj, 0, pcmLen);
                    byte[] stream = encode.encode(pcmObj, 0, pcmObj.length);

                    // Only non-empty encoder output is written, so audioFramesWritten can be lower
                    // than audioFramesRead.
                    if (stream.length > 0) {
                        int ret = mImiVideoSynthesis.writeAudioFrameFileJava(stream);
                        audioFramesWritten++;
                        if (verbose) {
                            Log.d(TAG, "handleG711: writeAudioFrameFileJava " + ret + ":" + audioFramesWritten);
                        }
                    }
                }else {

                    i = mImiVideoSynthesis.writeVideoFrameFileJava(temp);
                    videoFramesWritten++;
                    if (verbose) {
                        Log.d(TAG, "handleG711: writeVideoFrameFileJava" + i + ":" + videoFramesWritten);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "#### handleG711 error: " + srcFile, e);
            // Both handles are closed only when both were opened. Errors while closing are
            // ignored, and false is returned.
            if (opened) {
                try {
                    mImiVideoSynthesis.closeFileForOpenJava();
                    mImiVideoSynthesis.closeFileJava();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }
}
