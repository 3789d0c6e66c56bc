/*
 * Java front end for native MP4 reading and writing. openFileJava passes the public parameter
 * arrays and a read handle to native code, and getVideoFrameJava then reads one frame at a time
 * into a caller's array, along with its length and flags. createFileJava and the write methods
 * build an output file through a separate write handle. Each int[2] field is used only at element
 * 0, so values left by openFileJava carry into createFileJava unless the caller overwrites them.
 */
package com.veldevan.mp4;

import java.nio.ByteBuffer;

public class ImiVideoSynthesis
{

    public static final int CONTAINER_FORMAT_MP4 = 0;

    public static final int VIDEO_CODEC_ID_H264 = 0;
    public static final int VIDEO_CODEC_ID_H265 = 1;

    public static final int AUDIO_CODEC_ID_AAC = 0;
    public static final int AUDIO_CODEC_ID_G711 = 1;

    /**
     * Read handle passed to openFile, getVideoFrame and closeFileForOpen. Unlike the write handle,
     * it is public.
     */
    public int[] mHandleRead = new int[2];
    private int[] mHandleWrite = new int[2];

    public int[] container = new int[2];
    public int[] videoCodecID = new int[2];
    public int[] audioCodecID = new int[2];
    public int[] vFps = new int[2];
    public int[] vWidth = new int[2];
    public int[] vHeight = new int[2];
    public int[] aChannel = new int[2];
    public int[] aSampleRate = new int[2];
    public int[] aBitrate = new int[2];

    /**
     * Per-frame results of getVideoFrameJava. dataLen[0] also sets how many bytes
     * writeVideoFrameFileJava copies.
     */
    public int[] dataLen = new int[2];
    public int[] vTimesTamp = new int[2];
    public int[] isKeyFrame = new int[2];
    public int[] isAudioFrame = new int[2];

    public int[] reaLen = new int[2];

    /**
     * Passes element 0 of each parameter array by value, plus mHandleWrite, which the write and
     * close calls pass back later.
     */
    public int createFileJava(String outFile)
    {
        if (aSampleRate[0] == 0){
            new RuntimeException("  aSampleRate cant be null");
        }
        return createFile(outFile, container[0],
                videoCodecID[0], audioCodecID[0], vFps[0],
                vWidth[0], vHeight[0], aChannel[0],
                aSampleRate[0], mHandleWrite);
    }

    /**
     * Copies the first dataLen[0] bytes, the length from the last getVideoFrameJava call, into a
     * direct buffer rewound to 0 so remaining() equals that length. The array must hold at least
     * that many bytes. Timestamp 0 and a false key-frame flag are always sent.
     */
    public int writeVideoFrameFileJava(byte[] videoFrameData)
    {
        ByteBuffer buffer = ByteBuffer.allocateDirect(dataLen[0]);

        buffer.put(videoFrameData, 0, dataLen[0]);
        buffer.position(0);
        return writeVideoFrameFile(mHandleWrite, buffer, buffer.remaining(), 0, false, reaLen);
    }

    /**
     * Sends the whole array with timestamp 0. Unlike the video path, its length comes from the
     * array, not from dataLen.
     */
    public int writeAudioFrameFileJava(byte[] audioData){
        ByteBuffer buffer = ByteBuffer.allocateDirect(audioData.length);
        buffer.put(audioData, 0, audioData.length);
        buffer.position(0);
        return writeAudioFrameFile(mHandleWrite, buffer, buffer.remaining(), 0);
    }


    public int closeFileJava()
    {
        return closeFile(mHandleWrite);
    }

    public int openFileJava(String sourceFile){
        return openFile(sourceFile, container, videoCodecID, audioCodecID,
                 vFps, vWidth, vHeight,  aChannel, aSampleRate,
                 aBitrate, mHandleRead );
    }

    /**
     * Zeroes the timestamp and flag fields before the native read, so a value from the previous
     * frame is not seen again if the call leaves one unset.
     */
    public int getVideoFrameJava(byte[]videoDataBuffer) {
        vTimesTamp[0] = 0;
        isKeyFrame[0] = 0;
        isAudioFrame[0] = 0;
        return getVideoFrame(mHandleRead, videoDataBuffer , dataLen, vTimesTamp, isKeyFrame, isAudioFrame);
    }

    public int closeFileForOpenJava(){
        return closeFileForOpen(mHandleRead);
    }


    /**
     * handleG711 calls this once on each new instance before openFileJava.
     */
    public native int initMp4();
    //打开一个源mp4文件，读出容器与音视频参数并填入读句柄
    public native int openFile(String fileName, int[] containerFormat,
                               int[] videoCodecID, int[] audioCodecID,
                              int[] videoFrameRate, int[] videoWidth, int[] videoHeight,
                              int[] audioChannel, int[] audioSampleRate, int[] audioBitrate,
                              int[] mHandleRead);
    //通过读句柄读取一帧数据 vLen 帧长度  timestamp 时间戳  isKeyFrame是否是I帧  isAudioFrame是否是音频帧
    public native int getVideoFrame(int[] mHandleRead, byte[] buffer, int[] vLen,
                                    int[] timestamp, int[] isKeyFrame, int[] isAudioFrame);
    //关闭读句柄
    public native int closeFileForOpen(int[] mHandleRead);


    //创建合成后的mp4文件，句柄写入 mHandleWrite
    public native int createFile(String fileName, int containerFormat,
                                  int videoCodecID, int audioCodecID,
                                  int videoFrameRate, int videoWidth, int videoHeight,
                                  int audioChannel, int audioSampleRate, int[] mHandleWrite);

    //写视频帧 buffer，len 视频帧长度，boolean 是否是I帧
    public native int writeVideoFrameFile(int[] mHandleWrite, ByteBuffer buffer,
                                           int len, int timestamp, boolean isKeyFrame, int[] reaLen);
    /**
     * Audio counterpart of writeVideoFrameFile, with no key-frame flag and no reaLen argument.
     */
    public native int writeAudioFrameFile(int[] mHandleWrite, ByteBuffer buffer, int len, int timestamp);
    //关闭写句柄
    public native int closeFile(int[] mHandleWrite);

}
