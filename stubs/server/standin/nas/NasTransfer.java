package standin.nas;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.nas.NasServer.Fail;
import standin.nas.NasSystem.User;

import static standin.nas.NasServer.map;

/** Download (with Range), thumbnails and the resumable upload. */
final class NasTransfer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final NasServer nas;

    NasTransfer(NasServer nas) {
        this.nas = nas;
    }

    private User user(Map<String, String> q) {
        User u = nas.system.userOfSession(q.get("session"));
        nas.system.checkAwake();
        return u;
    }

    /** GET /oneapi/file/download or /thumbnail ?session=&path=. */
    void get(HttpExchange ex, boolean download) throws IOException {
        Map<String, String> q = NasServer.query(ex);
        File f = nas.files.loc(user(q), q.get("path")).file;
        if (!f.isFile()) throw new Fail(-40004, "Not found: " + q.get("path"));
        if (download) {
            download(ex, f);
        } else {
            thumbnail(ex, f);
        }
    }

    private static void download(HttpExchange ex, File f) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        int status = 200;
        Headers h = ex.getResponseHeaders();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) throw new Fail(-40002, "Bad range: " + range, 416);
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                h.set("Content-Range", "bytes */" + len);
                throw new Fail(-40002, "Range not satisfiable: " + range, 416);
            }
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Type", mime(f.getName()));
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || count <= 0 ? -1 : count);
        if (head || count <= 0) {
            ex.close();
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void thumbnail(HttpExchange ex, File f) throws IOException {
        BufferedImage img = NasFiles.type(f.getName()).equals("pic") ? ImageIO.read(f) : null;
        if (img == null) throw new Fail(-40004, "No thumbnail for " + f.getName());
        double scale = Math.min(1, 256.0 / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale)), hh = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, hh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(img, 0, 0, w, hh, null);
        g.dispose();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", jpg);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpg.size());
        try (OutputStream out = ex.getResponseBody()) {
            jpg.writeTo(out);
        }
    }

    /** GET: how much of the file the device holds; POST: one chunk at offset (see NasServer). */
    Map<String, Object> upload(HttpExchange ex) throws IOException {
        Map<String, String> q = NasServer.query(ex);
        User u = user(q);
        NasFiles.Loc dir = nas.files.loc(u, q.get("path"));
        if (!dir.file.isDirectory() && !("POST".equals(ex.getRequestMethod()) && dir.file.mkdirs()))
            throw new Fail(-40004, "No such folder: " + q.get("path"));
        String name = q.containsKey("name") ? q.get("name") : "";
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) throw new Fail(-40002, "Bad name: " + name);
        File part = new File(dir.file, "." + name + ".upload"), target = new File(dir.file, name);
        if ("GET".equals(ex.getRequestMethod())) return map("offset", part.length(), "exists", target.exists());
        if (!"POST".equals(ex.getRequestMethod())) throw new Fail(-40000, "Upload takes GET or POST");
        long offset = number(q, "offset", 0), held = part.length(), size = number(q, "size", -1);
        if (offset > held) throw new Fail(-40002, "Offset " + offset + " is beyond the " + held + " bytes held");
        if (size >= 0) nas.files.quota(u, dir.file, size - offset);
        try (RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = ex.getRequestBody()) {
            out.setLength(offset);
            out.seek(offset);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        held = part.length();
        if (size < 0) size = held;
        if (held > size) {
            Files.delete(part.toPath());
            throw new Fail(-40002, "More bytes than the size " + size);
        }
        String path = "";
        if (held == size) {
            File to = target;
            boolean overwrite = "1".equals(q.get("overwrite")) && !target.isDirectory();
            for (int i = 1; to.exists() && !overwrite; i++) to = new File(dir.file, NasFiles.numbered(name, i));
            Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            nas.files.dbSync();
            path = (q.get("path").endsWith("/") ? q.get("path") : q.get("path") + "/") + to.getName();
        }
        return map("offset", held, "size", size, "done", held == size, "path", path);
    }

    private static long number(Map<String, String> q, String key, long def) {
        try {
            return q.containsKey(key) ? Long.parseLong(q.get(key)) : def;
        } catch (NumberFormatException e) {
            throw new Fail(-40002, "Bad " + key + ": " + q.get(key));
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "txt": return "text/plain; charset=utf-8";
            case "pdf": return "application/pdf";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "avi": return "video/x-msvideo";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
