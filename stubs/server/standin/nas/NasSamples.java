/*
 * Builds small sample files in memory and writes them under a home folder and a shared root: PNG
 * gradients assembled chunk by chunk, each chunk with its own CRC32 and an optional tEXt "City"
 * entry; a 16-bit mono WAV sine tone; and a three-frame Motion-JPEG AVI whose RIFF sizes and idx1
 * index are computed from the frame lengths. Each write creates any missing folders and moves the
 * modification time back by whole days. city() reads the chunks back in order and returns null at
 * the first IDAT or IEND, or on any read error.
 */
package standin.nas;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/** Small real files of each kind, so that a new device's lists are not empty. */
final class NasSamples {
    private static final long DAY = 86400000L;

    static void home(File h) throws IOException {
        write(new File(h, "Photos/sunrise.png"), png(0.08f, "Hangzhou"), 1);
        write(new File(h, "Photos/harbor.png"), png(0.55f, "Xiamen"), 3);
        write(new File(h, "notes.txt"), "Shopping: rice, tea, apples.\n".getBytes(StandardCharsets.UTF_8), 0);
        write(new File(h, "Music/tone.wav"), wav(440), 2);
        write(new File(h, "Videos/clip.avi"), avi(), 5);
    }

    static void shared(File root) throws IOException {
        write(new File(root, "public/family.png"), png(0.3f, "Hangzhou"), 10);
        write(new File(root, "public/readme.txt"), "Shared folder of the family.\n".getBytes(StandardCharsets.UTF_8), 4);
        write(new File(root, "public/Music/chime.wav"), wav(660), 6);
        write(new File(root, "usbdisk/DCIM/usb.png"), png(0.75f, null), 20);
        write(new File(root, "usbdisk/backup.txt"), "Copied from the old laptop.\n".getBytes(StandardCharsets.UTF_8), 20);
    }

    private static void write(File f, byte[] data, int daysAgo) throws IOException {
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), data);
        f.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
    }

    /** A 64x64 gradient PNG, with a tEXt chunk "City" when given. */
    static byte[] png(float hue, String city) throws IOException {
        int w = 64, h = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int rgb = Color.HSBtoRGB(hue + x / 400f, 0.6f, 0.4f + y / 110f);
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        if (city != null) chunk(out, "tEXt", ("City\0" + city).getBytes(StandardCharsets.ISO_8859_1));
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The "City" text of a PNG, or null. */
    static String city(File f) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            if (in.skipBytes(8) < 8) return null;
            while (true) {
                int len = in.readInt();
                byte[] type = new byte[4], data = new byte[len];
                in.readFully(type);
                in.readFully(data);
                in.readInt();
                String t = new String(type, StandardCharsets.ISO_8859_1), d = new String(data, StandardCharsets.ISO_8859_1);
                if (t.equals("tEXt") && d.startsWith("City\0")) return d.substring(5);
                if (t.equals("IDAT") || t.equals("IEND")) return null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Half a second of a sine tone, 8 kHz mono 16-bit PCM. */
    static byte[] wav(int hz) {
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return b.array();
    }

    /** A three-frame 32x32 Motion-JPEG AVI, one frame a second. */
    static byte[] avi() throws IOException {
        int w = 32, h = 32;
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, Color.HSBtoRGB(i / 3f + x / 100f, 0.7f, 0.9f));
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", jpg);
            frames.add(jpg.size() % 2 == 0 ? jpg.toByteArray() : Arrays.copyOf(jpg.toByteArray(), jpg.size() + 1));
        }
        int movi = 4;
        for (byte[] f : frames) movi += 8 + f.length;
        int hdrl = 4 + 8 + 56 + 8 + 4 + 8 + 56 + 8 + 40, total = 4 + 8 + hdrl + 8 + movi + 8 + 16 * frames.size();
        ByteBuffer b = ByteBuffer.allocate(8 + total).order(ByteOrder.LITTLE_ENDIAN);
        tag(b, "RIFF").putInt(total);
        tag(b, "AVI ");
        tag(b, "LIST").putInt(hdrl);
        tag(b, "hdrl");
        tag(b, "avih").putInt(56).putInt(1000000).putInt(0).putInt(0).putInt(0x10).putInt(frames.size()).putInt(0)
                .putInt(1).putInt(0).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        tag(b, "LIST").putInt(4 + 8 + 56 + 8 + 40);
        tag(b, "strl");
        tag(b, "strh").putInt(56);
        tag(b, "vids");
        tag(b, "MJPG").putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(1).putInt(0)
                .putInt(frames.size()).putInt(0).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) w).putShort((short) h);
        tag(b, "strf").putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
        tag(b, "MJPG").putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        tag(b, "LIST").putInt(movi);
        tag(b, "movi");
        for (byte[] f : frames) tag(b, "00dc").putInt(f.length).put(f);
        tag(b, "idx1").putInt(16 * frames.size());
        int offset = 4;
        for (byte[] f : frames) {
            tag(b, "00dc").putInt(0x10).putInt(offset).putInt(f.length);
            offset += 8 + f.length;
        }
        return b.array();
    }

    private static ByteBuffer tag(ByteBuffer b, String fourcc) {
        return b.put(fourcc.getBytes(StandardCharsets.ISO_8859_1));
    }
}
