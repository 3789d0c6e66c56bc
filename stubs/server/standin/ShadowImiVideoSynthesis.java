package standin;

import com.veldevan.mp4.ImiVideoSynthesis;
import com.veldevan.mp4.NativeMp4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * The phone host's binding of the native MP4 library: a Robolectric shadow of ImiVideoSynthesis's
 * native methods, handed to the Java stand-in NativeMp4. robolectric.properties registers it, with
 * the package com.veldevan.mp4 instrumented, so that Mp4Converter's System.loadLibrary calls are
 * skipped.
 */
@Implements(ImiVideoSynthesis.class)
public class ShadowImiVideoSynthesis {

    @Implementation
    protected int initMp4() {
        return 0;
    }

    @Implementation
    protected int openFile(String fileName, int[] containerFormat, int[] videoCodecID, int[] audioCodecID,
                           int[] videoFrameRate, int[] videoWidth, int[] videoHeight, int[] audioChannel,
                           int[] audioSampleRate, int[] audioBitrate, int[] mHandleRead) {
        return NativeMp4.openFile(fileName, containerFormat, videoCodecID, audioCodecID, videoFrameRate, videoWidth,
                videoHeight, audioChannel, audioSampleRate, audioBitrate, mHandleRead);
    }

    @Implementation
    protected int getVideoFrame(int[] mHandleRead, byte[] buffer, int[] vLen, int[] timestamp, int[] isKeyFrame,
                                int[] isAudioFrame) {
        return NativeMp4.getVideoFrame(mHandleRead, buffer, vLen, timestamp, isKeyFrame, isAudioFrame);
    }

    @Implementation
    protected int closeFileForOpen(int[] mHandleRead) {
        return NativeMp4.closeFileForOpen(mHandleRead);
    }

    @Implementation
    protected int createFile(String fileName, int containerFormat, int videoCodecID, int audioCodecID,
                             int videoFrameRate, int videoWidth, int videoHeight, int audioChannel,
                             int audioSampleRate, int[] mHandleWrite) {
        return NativeMp4.createFile(fileName, containerFormat, videoCodecID, audioCodecID, videoFrameRate,
                videoWidth, videoHeight, audioChannel, audioSampleRate, mHandleWrite);
    }

    @Implementation
    protected int writeVideoFrameFile(int[] mHandleWrite, ByteBuffer buffer, int len, int timestamp,
                                      boolean isKeyFrame, int[] reaLen) {
        return NativeMp4.writeVideoFrameFile(mHandleWrite, buffer, len, timestamp, isKeyFrame, reaLen);
    }

    @Implementation
    protected int writeAudioFrameFile(int[] mHandleWrite, ByteBuffer buffer, int len, int timestamp) {
        return NativeMp4.writeAudioFrameFile(mHandleWrite, buffer, len, timestamp);
    }

    @Implementation
    protected int closeFile(int[] mHandleWrite) {
        return NativeMp4.closeFile(mHandleWrite);
    }
}
