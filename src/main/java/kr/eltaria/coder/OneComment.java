package kr.eltaria.coder;

/**
 * One message entry with public fields set directly by callers.
 */
public class OneComment {
    public int type;
    public String content;
    public int number;
    public long time;
    public int status;

    public OneComment(int ntype, String ncontent, int nnumber, long ntime, int nstatus) {
        type = ntype;
        content = ncontent;
        number = nnumber;
        time = ntime;
        status = nstatus;
    }

    public OneComment(int ntype, String ncontent) {
        // The ntype argument is ignored here; this form always has type 3.
        type = 3;
        content = ncontent;
    }

    /**
     * Sets only type and number; content stays null and time and status stay 0.
     */
    public OneComment(int ntype, int arrived) {
        type = ntype;
        number = arrived;
    }
}
