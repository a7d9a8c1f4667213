package kr.eltaria.coder;

/**
 * The response code and message of an in-app billing operation.
 */
public class IabResult {
    /**
     * response has no getter here; only message is exposed publicly.
     */
    int response;
    String message;

    public IabResult(int p_intResponse, String p_strMessage) {
        response = p_intResponse;
        message = p_strMessage;
    }

    public String getMessage() {
        return message;
    }
}
