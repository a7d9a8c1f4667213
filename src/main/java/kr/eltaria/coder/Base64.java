package kr.eltaria.coder;

/**
 * Base64 decoding of the store's key and signatures.
 */
public class Base64 {
    /**
     * Malformed input is reported as the checked Base64DecoderException.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
