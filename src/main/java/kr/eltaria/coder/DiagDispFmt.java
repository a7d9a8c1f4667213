package kr.eltaria.coder;

/**
 * One row of the diagnose list, or a status text; the first value is read as date and as text.
 */
public class DiagDispFmt {
	public String text;
	public String date;
	public int type;
	public String name;
	public String pkg;
	public String state;

	public DiagDispFmt(String text, int type, String name, String pkg, String state) {
		this.text = text;
		// date and text start as the same string; each field can be reassigned without affecting
		// the other.
		this.date = text;
		this.type = type;
		this.name = name;
		this.pkg = pkg;
		this.state = state;
	}
}
