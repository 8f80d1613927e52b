package com.lanlano.buffer;

import android.util.Base64;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Small helpers for EPG entries: text clean-up and getter calls on the host's EPG models. */
public final class EpgUtils {
    /** Text that may be base64 (providers send EPG titles and descriptions base64 encoded). */
    public static final Pattern pattern = Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");

    private EpgUtils() {
    }

    /** Decodes base64 text that decodes to clean UTF-8, drops tags, and trims; null gives "". */
    public static String clean(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() >= 4 && t.length() % 4 == 0 && pattern.matcher(t).matches()) {
            try {
                String d = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(Base64.decode(t, Base64.DEFAULT))).toString();
                if (!d.matches("(?s).*[\\x00-\\x08\\x0E-\\x1F\\x7F].*")) t = d.trim();
            } catch (CharacterCodingException | IllegalArgumentException ignored) {
            }
        }
        return t.replaceAll("<[^>]*>", "").trim();
    }

    /** Calls a public no-argument method; null when the object or the method is missing. */
    public static Object call(Object o, String name) {
        if (o == null) return null;
        try {
            Method m = o.getClass().getMethod(name);
            return m.invoke(o);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String callString(Object o, String name) {
        Object v = call(o, name);
        return v == null ? "" : String.valueOf(v);
    }
}
