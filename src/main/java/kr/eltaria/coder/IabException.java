package kr.eltaria.coder;

/**
 * Exception thrown by IAB methods when things go wrong. You can get an
 * {@link IabResult} object from the exception by calling {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult result;

    private IabException(IabResult p_objResult) {
        this(p_objResult, null);
    }

    /**
     * A result is always built from the response code, so getResult never returns null.
     */
    public IabException(int p_intResponse, String p_strMessage) {
        this(new IabResult(p_intResponse, p_strMessage));
    }

    private IabException(IabResult p_objResult, Exception p_objCause) {
        // The message comes from the IabResult, so getMessage and getResult describe the same
        // failure.
        super(p_objResult.getMessage(), p_objCause);
        result = p_objResult;
    }

    public IabException(int p_intResponse, String p_strMessage, Exception p_objCause) {
        this(new IabResult(p_intResponse, p_strMessage), p_objCause);
    }

    /**
     * Returns the IabResult object corresponding to the error that caused this
     * exception to be thrown.
     */
    public final IabResult getResult() {
        return result;
    }
}
