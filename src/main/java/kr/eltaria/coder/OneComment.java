/*
 * Holds one entry's type code, text, number, time and status. The constructors fill all fields or
 * only some.
 */
package kr.eltaria.coder;

public class OneComment {
    public int type;
    public String content;
    public int number;
    public long time;
    public int status;

    public OneComment(int type, String content, int number, long time, int status) {
        this.type = type;
        this.content = content;
        this.number = number;
        this.time = time;
        this.status = status;
    }

    public OneComment(int type, String content) {
        // The type argument is ignored here; this form always has type 3.
        this.type = 3;
        this.content = content;
    }

    /**
     * Only type and number are set, so content stays null and time and status stay 0.
     */
    public OneComment(int type, int number) {
        this.type = type;
        this.number = number;
    }
}
