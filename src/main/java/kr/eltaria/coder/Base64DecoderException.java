package kr.eltaria.coder;

/**
 * Thrown when Base64 input cannot be decoded.
 */
public class Base64DecoderException extends Exception {
    /**
     * Only the message is kept; the original exception is not chained as cause.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
