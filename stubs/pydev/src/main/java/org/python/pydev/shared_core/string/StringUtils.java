// Stand-in for the code model's string helpers: only the members the language server calls.
package org.python.pydev.shared_core.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.python.pydev.shared_core.structure.Tuple;

public class StringUtils {

    /**
     * The format with each %s replaced by the next argument (%% gives a single %).
     */
    public static String format(String format, Object... args) {
        FastStringBuffer buf = new FastStringBuffer(format.length() + 16 * args.length);
        int arg = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char next = format.charAt(i + 1);
                if (next == 's') {
                    buf.appendObject(arg < args.length ? args[arg++] : "%s");
                    i++;
                    continue;
                }
                if (next == '%') {
                    buf.append('%');
                    i++;
                    continue;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public static String join(String delimiter, Iterable<?> parts) {
        FastStringBuffer buf = new FastStringBuffer();
        boolean first = true;
        for (Object o : parts) {
            if (!first) {
                buf.append(delimiter);
            }
            first = false;
            buf.appendObject(o);
        }
        return buf.toString();
    }

    public static String join(String delimiter, String... parts) {
        return join(delimiter, Arrays.asList(parts));
    }

    /**
     * The non-empty parts of the string between the given char.
     */
    public static List<String> split(String string, char toSplit) {
        List<String> ret = new ArrayList<>();
        int last = 0;
        int len = string.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || string.charAt(i) == toSplit) {
                if (i > last) {
                    ret.add(string.substring(last, i));
                }
                last = i + 1;
            }
        }
        return ret;
    }

    /**
     * The part before the first occurrence of the char and the part after it (the whole string and ""
     * when it does not occur).
     */
    public static Tuple<String, String> splitOnFirst(String string, char toSplit) {
        int i = string.indexOf(toSplit);
        if (i < 0) {
            return new Tuple<>(string, "");
        }
        return new Tuple<>(string.substring(0, i), string.substring(i + 1));
    }

    /**
     * The lines of the string, each with its line delimiter (\r\n, \n or \r).
     */
    public static List<String> splitInLines(String string) {
        List<String> ret = new ArrayList<>();
        int len = string.length();
        int last = 0;
        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            if (c == '\r' && i + 1 < len && string.charAt(i + 1) == '\n') {
                i++;
            }
            if (c == '\r' || c == '\n') {
                ret.add(string.substring(last, i + 1));
                last = i + 1;
            }
        }
        if (last < len) {
            ret.add(string.substring(last));
        }
        return ret;
    }

    public static int count(String string, char c) {
        int n = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /**
     * Every line delimiter (\r\n, \n or \r) replaced by the given string.
     */
    public static String replaceNewLines(String string, String replaceWith) {
        return string.replace("\r\n", "\n").replace('\r', '\n').replace("\n", replaceWith);
    }

    /**
     * The MD5 digest of the string (UTF-8) as lowercase hex.
     */
    public static String md5(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            FastStringBuffer buf = new FastStringBuffer(32);
            for (byte b : digest) {
                buf.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
