/*
 * Part of the stand-in server (stubs/server): a minimal JSON reader and writer, so that it runs alone on a plain JVM.
 * Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long (or Double), then String, Boolean and null.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.next() != 0) throw new IllegalArgumentException("bad JSON at " + p.i);
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Object v = parse(text);
        if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) v;
    }

    /** The next character that is not blank, without taking it; 0 at the end. */
    private char next() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() ? s.charAt(i) : 0;
    }

    private void expect(char c) {
        if (next() != c) throw new IllegalArgumentException("bad JSON at " + i + ", expected " + c);
        i++;
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            i++;
            if (next() == end) {
                i++;
            } else {
                do {
                    if (c == '[') {
                        l.add(value());
                    } else {
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    }
                } while (next() == ',' && ++i > 0);
                expect(end);
            }
            return c == '{' ? m : l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        try {
            return Long.parseLong(n);
        } catch (NumberFormatException e) {
            return Double.parseDouble(n);
        }
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c == '\\') {
                c = s.charAt(i++);
                int k = "bfnrt".indexOf(c);
                if (k >= 0) {
                    c = "\b\f\n\r\t".charAt(k);
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean map = v instanceof Map;
            b.append(map ? '{' : '[');
            for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                if (map) {
                    quote(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                write(b, o);
                b.append(',');
            }
            if (b.charAt(b.length() - 1) == ',') b.setLength(b.length() - 1);
            b.append(map ? '}' : ']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
