// Stand-in for the native side of com.veldevan.mp4.ImiVideoSynthesis (libImiVideoSynthesis.so over
// libffmpeg.so, which no registry serves): a plain Java MP4 reader and writer, with the natives'
// arguments, for H.264 video and G.711 A-law or AAC audio. Video frames come out and go in in
// Annex-B form (start codes; a key frame carries its SPS and PPS), audio frames as they are. It
// copies frames, it encodes nothing. Returns 0 on success and a negative number on failure.
package com.veldevan.mp4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeMp4 {
    private static final Map<Integer, Object> HANDLES = new HashMap<>();
    private static int nextHandle = 1;
    private static final byte[] START = {0, 0, 0, 1};

    private NativeMp4() {
    }

    /** One track: its codec, format and samples (offset, size, duration in its time scale). */
    private static final class Track {
        boolean video, audio;
        int codec = -1, timescale, width, height, channels, rate, lengthSize = 4;
        byte[] sps, pps;
        long[] sizes = new long[0], offsets, durations = new long[0];
        long[] chunkOffsets = new long[0];
        int[][] stsc = new int[0][];
        int[] syncs;
        final List<long[]> written = new ArrayList<>();
    }

    private static final class Reader {
        byte[] data;
        Track video, audio;
        /** {video 1/audio 0, sample index, time ms}, in time order */
        final List<long[]> frames = new ArrayList<>();
        int next;
    }

    private static final class Writer {
        RandomAccessFile out;
        long mdat;
        int fps;
        final Track video = new Track(), audio = new Track();

        Writer() {
            video.video = true;
        }
    }

    private static synchronized int put(Object o) {
        HANDLES.put(nextHandle, o);
        return nextHandle++;
    }

    private static synchronized Object get(int[] handle) {
        return HANDLES.get(handle[0]);
    }

    private static synchronized Object take(int[] handle) {
        return HANDLES.remove(handle[0]);
    }

    // ---- reading

    public static int openFile(String fileName, int[] containerFormat, int[] videoCodecID, int[] audioCodecID,
                               int[] videoFrameRate, int[] videoWidth, int[] videoHeight, int[] audioChannel,
                               int[] audioSampleRate, int[] audioBitrate, int[] handle) {
        Reader r = new Reader();
        try {
            r.data = Files.readAllBytes(Paths.get(fileName));
            parse(r, null, 0, r.data.length);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        Track v = r.video, a = r.audio;
        if (v == null || v.codec != ImiVideoSynthesis.VIDEO_CODEC_ID_H264 || v.sps == null
                || a != null && a.codec < 0) {
            return -1;
        }
        long duration = 0;
        for (Track t : new Track[]{v, a}) {
            if (t == null) continue;
            t.offsets = sampleOffsets(t);
            long time = 0;
            for (int i = 0; i < t.sizes.length; i++) {
                r.frames.add(new long[]{t.video ? 1 : 0, i, time * 1000 / t.timescale});
                time += t.durations.length == 0 ? 0 : t.durations[Math.min(i, t.durations.length - 1)];
            }
            if (t.video) duration = time * 1000 / t.timescale;
        }
        r.frames.sort((x, y) -> x[2] != y[2] ? Long.compare(x[2], y[2]) : Long.compare(y[0], x[0]));
        containerFormat[0] = ImiVideoSynthesis.CONTAINER_FORMAT_MP4;
        videoCodecID[0] = v.codec;
        videoWidth[0] = v.width;
        videoHeight[0] = v.height;
        videoFrameRate[0] = (int) Math.max(1, duration == 0 ? 1 : Math.round(v.sizes.length * 1000.0 / duration));
        audioCodecID[0] = a == null ? -1 : a.codec;
        audioChannel[0] = a == null ? 0 : a.channels;
        audioSampleRate[0] = a == null ? 0 : a.rate;
        audioBitrate[0] = a == null ? 0 : a.codec == ImiVideoSynthesis.AUDIO_CODEC_ID_G711 ? a.rate * 8 * a.channels : 16000;
        handle[0] = put(r);
        return 0;
    }

    /** The next frame in time order into buffer; -1 at the end, -2 when it does not fit. */
    public static int getVideoFrame(int[] handle, byte[] buffer, int[] vLen, int[] timestamp, int[] isKeyFrame,
                                    int[] isAudioFrame) {
        Reader r = (Reader) get(handle);
        if (r == null || r.next >= r.frames.size()) return -1;
        long[] f = r.frames.get(r.next);
        Track t = f[0] == 1 ? r.video : r.audio;
        int i = (int) f[1];
        boolean key = t.video && isSync(t, i);
        byte[] frame = t.video ? annexB(r.data, (int) t.offsets[i], (int) t.sizes[i], t, key)
                : slice(r.data, (int) t.offsets[i], (int) t.sizes[i]);
        if (frame.length > buffer.length) return -2;
        r.next++;
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        vLen[0] = frame.length;
        timestamp[0] = (int) f[2];
        isKeyFrame[0] = key ? 1 : 0;
        isAudioFrame[0] = t.video ? 0 : 1;
        return 0;
    }

    public static int closeFileForOpen(int[] handle) {
        return take(handle) instanceof Reader ? 0 : -1;
    }

    private static void parse(Reader r, Track t, int from, int to) {
        for (int p = from; p + 8 <= to; ) {
            long size = u32(r.data, p);
            int head = 8;
            if (size == 1) {
                size = u32(r.data, p + 8) << 32 | u32(r.data, p + 12);
                head = 16;
            } else if (size == 0) {
                size = to - p;
            }
            if (size < head || p + size > to) throw new IllegalArgumentException("bad box at " + p);
            int b = p + head, end = (int) (p + size);
            switch (new String(r.data, p + 4, 4, StandardCharsets.ISO_8859_1)) {
                case "moov": case "mdia": case "minf": case "stbl":
                    parse(r, t, b, end);
                    break;
                case "trak": {
                    Track n = new Track();
                    parse(r, n, b, end);
                    if (n.video && r.video == null) r.video = n;
                    if (n.audio && r.audio == null) r.audio = n;
                    break;
                }
                case "hdlr": {
                    String handler = new String(r.data, b + 8, 4, StandardCharsets.ISO_8859_1);
                    // Only a media handler sets the kind: minf may hold a data handler too.
                    if (handler.equals("vide")) t.video = true;
                    if (handler.equals("soun")) t.audio = true;
                    break;
                }
                case "mdhd":
                    t.timescale = (int) u32(r.data, b + (r.data[b] == 1 ? 20 : 12));
                    break;
                case "stsd":
                    sampleEntry(r.data, b + 8, t);
                    break;
                case "stts": {
                    int count = (int) u32(r.data, b + 4);
                    List<Long> d = new ArrayList<>();
                    for (int e = 0; e < count; e++) {
                        long n2 = u32(r.data, b + 8 + e * 8), delta = u32(r.data, b + 12 + e * 8);
                        for (long k = 0; k < n2; k++) d.add(delta);
                    }
                    t.durations = d.stream().mapToLong(Long::longValue).toArray();
                    break;
                }
                case "stsz": {
                    long fixed = u32(r.data, b + 4);
                    int count = (int) u32(r.data, b + 8);
                    t.sizes = new long[count];
                    for (int i = 0; i < count; i++) t.sizes[i] = fixed != 0 ? fixed : u32(r.data, b + 12 + i * 4);
                    break;
                }
                case "stsc": {
                    int count = (int) u32(r.data, b + 4);
                    t.stsc = new int[count][];
                    for (int e = 0; e < count; e++) {
                        t.stsc[e] = new int[]{(int) u32(r.data, b + 8 + e * 12), (int) u32(r.data, b + 12 + e * 12)};
                    }
                    break;
                }
                case "stco": case "co64": {
                    boolean wide = r.data[p + 5] == 'o';
                    int count = (int) u32(r.data, b + 4);
                    t.chunkOffsets = new long[count];
                    for (int i = 0; i < count; i++) {
                        t.chunkOffsets[i] = wide ? u32(r.data, b + 8 + i * 8) << 32 | u32(r.data, b + 12 + i * 8)
                                : u32(r.data, b + 8 + i * 4);
                    }
                    break;
                }
                case "stss": {
                    int count = (int) u32(r.data, b + 4);
                    t.syncs = new int[count];
                    for (int i = 0; i < count; i++) t.syncs[i] = (int) u32(r.data, b + 8 + i * 4) - 1;
                    break;
                }
                default:
                    break;
            }
            p = end;
        }
    }

    /** The first sample entry: its codec and format (avc1 with avcC, alaw, mp4a). */
    private static void sampleEntry(byte[] d, int e, Track t) {
        String type = new String(d, e + 4, 4, StandardCharsets.ISO_8859_1);
        if (type.equals("avc1") || type.equals("avc3")) {
            t.codec = ImiVideoSynthesis.VIDEO_CODEC_ID_H264;
            t.width = u16(d, e + 32);
            t.height = u16(d, e + 34);
            int end = (int) (e + u32(d, e));
            for (int c = e + 86; c + 8 <= end; c += (int) u32(d, c)) {
                if (!new String(d, c + 4, 4, StandardCharsets.ISO_8859_1).equals("avcC")) continue;
                t.lengthSize = (d[c + 12] & 3) + 1;
                int spsLen = u16(d, c + 14);
                t.sps = slice(d, c + 16, spsLen);
                int q = c + 16 + spsLen + 1;
                t.pps = slice(d, q + 2, u16(d, q));
                break;
            }
        } else if (type.equals("alaw") || type.equals("mp4a")) {
            t.codec = type.equals("alaw") ? ImiVideoSynthesis.AUDIO_CODEC_ID_G711 : ImiVideoSynthesis.AUDIO_CODEC_ID_AAC;
            t.channels = u16(d, e + 24);
            t.rate = (int) (u32(d, e + 32) >>> 16);
        }
    }

    private static long[] sampleOffsets(Track t) {
        long[] out = new long[t.sizes.length];
        int s = 0;
        for (int c = 0; c < t.chunkOffsets.length && s < out.length; c++) {
            int perChunk = 0;
            for (int[] e : t.stsc) if (e[0] - 1 <= c) perChunk = e[1];
            long o = t.chunkOffsets[c];
            for (int k = 0; k < perChunk && s < out.length; k++, s++) {
                out[s] = o;
                o += t.sizes[s];
            }
        }
        return out;
    }

    private static boolean isSync(Track t, int i) {
        if (t.syncs == null) return true;
        for (int s : t.syncs) if (s == i) return true;
        return false;
    }

    /** Length-prefixed NAL units to start codes, SPS and PPS first on a key frame. */
    private static byte[] annexB(byte[] d, int off, int len, Track t, boolean key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 64);
        if (key) {
            out.write(START, 0, 4);
            out.write(t.sps, 0, t.sps.length);
            out.write(START, 0, 4);
            out.write(t.pps, 0, t.pps.length);
        }
        for (int p = off; p + t.lengthSize <= off + len; ) {
            int n = 0;
            for (int k = 0; k < t.lengthSize; k++) n = n << 8 | d[p + k] & 0xFF;
            p += t.lengthSize;
            out.write(START, 0, 4);
            out.write(d, p, Math.min(n, off + len - p));
            p += n;
        }
        return out.toByteArray();
    }

    // ---- writing

    public static int createFile(String fileName, int containerFormat, int videoCodecID, int audioCodecID,
                                 int videoFrameRate, int videoWidth, int videoHeight, int audioChannel,
                                 int audioSampleRate, int[] handle) {
        if (containerFormat != ImiVideoSynthesis.CONTAINER_FORMAT_MP4 || videoCodecID != ImiVideoSynthesis.VIDEO_CODEC_ID_H264
                || audioCodecID >= 0 && audioSampleRate <= 0) {
            return -1;
        }
        Writer w = new Writer();
        w.fps = Math.max(1, videoFrameRate);
        w.video.codec = videoCodecID;
        w.video.timescale = 90000;
        w.video.width = videoWidth;
        w.video.height = videoHeight;
        w.audio.codec = audioCodecID;
        w.audio.channels = Math.max(1, audioChannel);
        w.audio.rate = audioSampleRate;
        w.audio.timescale = Math.max(1, audioSampleRate);
        try {
            Files.deleteIfExists(Paths.get(fileName));
            w.out = new RandomAccessFile(fileName, "rw");
            Box ftyp = new Box().str("isom").u32(0x200).str("isom").str("iso2").str("avc1").str("mp41");
            w.out.write(ftyp.wrap("ftyp"));
            w.mdat = w.out.getFilePointer();
            w.out.write(new Box().u32(8).str("mdat").toByteArray());
        } catch (IOException e) {
            return -1;
        }
        handle[0] = put(w);
        return 0;
    }

    /** Writes one Annex-B frame; its SPS and PPS go to the track header. reaLen gets the bytes written. */
    public static int writeVideoFrameFile(int[] handle, ByteBuffer buffer, int len, int timestamp,
                                          boolean isKeyFrame, int[] reaLen) {
        Writer w = (Writer) get(handle);
        if (w == null) return -1;
        byte[] in = new byte[len];
        buffer.get(in, 0, len);
        ByteArrayOutputStream sample = new ByteArrayOutputStream(len);
        boolean key = false;
        for (int[] nal : nals(in)) {
            int type = in[nal[0]] & 0x1F;
            byte[] unit = slice(in, nal[0], nal[1]);
            if (type == 7) {
                if (w.video.sps == null) w.video.sps = unit;
            } else if (type == 8) {
                if (w.video.pps == null) w.video.pps = unit;
            } else {
                key |= type == 5;
                sample.write(unit.length >>> 24);
                sample.write(unit.length >>> 16);
                sample.write(unit.length >>> 8);
                sample.write(unit.length);
                sample.write(unit, 0, unit.length);
            }
        }
        if (sample.size() == 0) return -1;
        int ret = writeSample(w, w.video, sample.toByteArray(), 90000 / w.fps, key);
        reaLen[0] = sample.size();
        return ret;
    }

    public static int writeAudioFrameFile(int[] handle, ByteBuffer buffer, int len, int timestamp) {
        Writer w = (Writer) get(handle);
        if (w == null || w.audio.codec < 0) return -1;
        byte[] in = new byte[len];
        buffer.get(in, 0, len);
        int duration = w.audio.codec == ImiVideoSynthesis.AUDIO_CODEC_ID_AAC ? 1024 : len / w.audio.channels;
        return writeSample(w, w.audio, in, duration, true);
    }

    private static int writeSample(Writer w, Track t, byte[] data, long duration, boolean key) {
        try {
            t.written.add(new long[]{w.out.getFilePointer(), data.length, duration, key ? 1 : 0});
            w.out.write(data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Ends the media data and writes the movie header. */
    public static int closeFile(int[] handle) {
        Object o = take(handle);
        if (!(o instanceof Writer)) return -1;
        Writer w = (Writer) o;
        try {
            long end = w.out.getFilePointer();
            w.out.seek(w.mdat);
            w.out.writeInt((int) (end - w.mdat));
            w.out.seek(end);
            Box traks = new Box();
            long movie = 0;
            int id = 0;
            for (Track t : new Track[]{w.video, w.audio}) {
                if (t.written.isEmpty() || t.video && (t.sps == null || t.pps == null)) continue;
                long duration = 0;
                for (long[] s : t.written) duration += s[2];
                movie = Math.max(movie, duration * 1000 / t.timescale);
                traks.bytes(trak(t, ++id, duration));
            }
            Box mvhd = new Box().u32(0).u32(0).u32(0).u32(1000).u32(movie).u32(0x10000).u16(0x100).u16(0).u32(0).u32(0)
                    .matrix().u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(id + 1);
            w.out.write(new Box().bytes(mvhd.wrap("mvhd")).bytes(traks.toByteArray()).wrap("moov"));
            w.out.close();
            return id > 0 ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static byte[] trak(Track t, int id, long duration) {
        long ms = duration * 1000 / t.timescale;
        Box tkhd = new Box().u32(3).u32(0).u32(0).u32(id).u32(0).u32(ms).u32(0).u32(0).u16(0).u16(0)
                .u16(t.video ? 0 : 0x100).u16(0).matrix().u32((long) t.width << 16).u32((long) t.height << 16);
        Box mdhd = new Box().u32(0).u32(0).u32(0).u32(t.timescale).u32(duration).u16(0x55C4).u16(0);
        Box hdlr = new Box().u32(0).u32(0).str(t.video ? "vide" : "soun").u32(0).u32(0).u32(0)
                .str(t.video ? "VideoHandler" : "SoundHandler").u8(0);
        Box header = t.video ? new Box().u32(1).u16(0).u16(0).u16(0).u16(0) : new Box().u32(0).u16(0).u16(0);
        Box dinf = new Box().bytes(new Box().u32(0).u32(1).bytes(new Box().u32(1).wrap("url ")).wrap("dref"));
        Box stbl = new Box().bytes(new Box().u32(0).u32(1).bytes(sampleEntry(t)).wrap("stsd"));
        List<long[]> runs = new ArrayList<>();
        for (long[] s : t.written) {
            if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == s[2]) runs.get(runs.size() - 1)[0]++;
            else runs.add(new long[]{1, s[2]});
        }
        Box stts = new Box().u32(0).u32(runs.size());
        for (long[] run : runs) stts.u32(run[0]).u32(run[1]);
        stbl.bytes(stts.wrap("stts"));
        if (t.video) {
            Box stss = new Box().u32(0);
            List<Integer> keys = new ArrayList<>();
            for (int i = 0; i < t.written.size(); i++) if (t.written.get(i)[3] == 1) keys.add(i + 1);
            stss.u32(keys.size());
            for (int k : keys) stss.u32(k);
            stbl.bytes(stss.wrap("stss"));
        }
        stbl.bytes(new Box().u32(0).u32(1).u32(1).u32(1).u32(1).wrap("stsc"));
        Box stsz = new Box().u32(0).u32(0).u32(t.written.size());
        Box stco = new Box().u32(0).u32(t.written.size());
        for (long[] s : t.written) {
            stsz.u32(s[1]);
            stco.u32(s[0]);
        }
        stbl.bytes(stsz.wrap("stsz")).bytes(stco.wrap("stco"));
        Box data = new Box().u32(0).str("dhlr").str("url ").u32(0).u32(0).u32(0).str("DataHandler").u8(0);
        Box minf = new Box().bytes(header.wrap(t.video ? "vmhd" : "smhd")).bytes(data.wrap("hdlr")).bytes(dinf.wrap("dinf"))
                .bytes(stbl.wrap("stbl"));
        Box mdia = new Box().bytes(mdhd.wrap("mdhd")).bytes(hdlr.wrap("hdlr")).bytes(minf.wrap("minf"));
        return new Box().bytes(tkhd.wrap("tkhd")).bytes(mdia.wrap("mdia")).wrap("trak");
    }

    private static byte[] sampleEntry(Track t) {
        Box e = new Box().u32(0).u16(0).u16(1);
        if (t.video) {
            Box avcC = new Box().u8(1).u8(t.sps[1]).u8(t.sps[2]).u8(t.sps[3]).u8(0xFF).u8(0xE1)
                    .u16(t.sps.length).bytes(t.sps).u8(1).u16(t.pps.length).bytes(t.pps);
            e.u32(0).u32(0).u32(0).u32(0).u16(t.width).u16(t.height).u32(0x480000).u32(0x480000).u32(0).u16(1)
                    .bytes(new byte[32]).u16(0x18).u16(0xFFFF).bytes(avcC.wrap("avcC"));
            return e.wrap("avc1");
        }
        e.u32(0).u32(0).u16(t.channels).u16(16).u16(0).u16(0).u32((long) t.rate << 16);
        if (t.codec != ImiVideoSynthesis.AUDIO_CODEC_ID_AAC) return e.wrap("alaw");
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = 15;
        for (int i = 0; i < rates.length; i++) if (rates[i] == t.rate) index = i;
        int config = 2 << 11 | index << 7 | t.channels << 3;
        Box esds = new Box().u32(0).u8(3).u8(25).u16(0).u8(0).u8(4).u8(17).u8(0x40).u8(0x15).u8(0).u16(0)
                .u32(16000).u32(16000).u8(5).u8(2).u16(config).u8(6).u8(1).u8(2);
        return e.bytes(esds.wrap("esds")).wrap("mp4a");
    }

    /** {offset, length} of each NAL unit of an Annex-B stream. */
    private static List<int[]> nals(byte[] d) {
        List<int[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && d[end - 1] == 0) end--;
                    out.add(new int[]{start, end - start});
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < d.length) out.add(new int[]{start, d.length - start});
        return out;
    }

    private static byte[] slice(byte[] d, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(d, off, out, 0, len);
        return out;
    }

    private static long u32(byte[] d, int p) {
        return (d[p] & 0xFFL) << 24 | (d[p + 1] & 0xFF) << 16 | (d[p + 2] & 0xFF) << 8 | d[p + 3] & 0xFF;
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xFF) << 8 | d[p + 1] & 0xFF;
    }

    /** Big-endian box content. */
    private static final class Box extends ByteArrayOutputStream {
        Box u8(int v) {
            write(v);
            return this;
        }

        Box u16(int v) {
            return u8(v >>> 8).u8(v);
        }

        Box u32(long v) {
            return u16((int) (v >>> 16) & 0xFFFF).u16((int) v & 0xFFFF);
        }

        Box bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Box str(String s) {
            return bytes(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        Box matrix() {
            return u32(0x10000).u32(0).u32(0).u32(0).u32(0x10000).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        /** This content in a box of that type. */
        byte[] wrap(String type) {
            return new Box().u32(size() + 8).str(type).bytes(toByteArray()).toByteArray();
        }
    }
}
