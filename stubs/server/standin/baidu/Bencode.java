package standin.baidu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads bencoded data (torrent files): Long, String (UTF-8), List, Map; anything else is refused. */
final class Bencode {
    private final byte[] in;
    private int at;

    private Bencode(byte[] in) {
        this.in = in;
    }

    static Object decode(byte[] data) {
        try {
            return new Bencode(data).next();
        } catch (RuntimeException e) {
            throw new BaiduPan.BaiduError(BaiduPan.ERR_RESOLVE, "Not bencoded data");
        }
    }

    private Object next() {
        byte c = in[at];
        if (c == 'i') {
            int end = indexOf('e');
            long v = Long.parseLong(new String(in, at + 1, end - at - 1, StandardCharsets.US_ASCII));
            at = end + 1;
            return v;
        }
        if (c == 'l' || c == 'd') {
            at++;
            List<Object> list = new ArrayList<>();
            // Dictionary keys are kept in input order and are not checked for the sorted order the
            // bencode format requires, and a repeated key keeps its last value.
            Map<String, Object> map = new LinkedHashMap<>();
            while (in[at] != 'e') {
                if (c == 'l') list.add(next());
                else map.put((String) next(), next());
            }
            at++;
            return c == 'l' ? list : map;
        }
        int colon = indexOf(':');
        int len = Integer.parseInt(new String(in, at, colon - at, StandardCharsets.US_ASCII));
        at = colon + 1 + len;
        return new String(in, colon + 1, len, StandardCharsets.UTF_8);
    }

    private int indexOf(char ch) {
        for (int i = at; ; i++) if (in[i] == ch) return i;
    }
}
