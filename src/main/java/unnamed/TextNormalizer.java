package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers: a normal form of a text for comparisons, and URL encoding without a checked
 * exception.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    /**
     * Punctuation and runs of whitespace become one space, and the ends are trimmed, so
     * "Hello,  world!" and "hello world" compare equal after lowercasing. Null gives "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * URL-encodes the value in UTF-8.
     */
    public static String encode(String value) {
        return encode(value, "UTF-8");
    }

    /**
     * URL-encodes the value in the given charset. An unknown charset is an error of the caller and
     * is thrown unchecked.
     */
    public static String encode(String value, String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
