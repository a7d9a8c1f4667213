package kr.eltaria.coder;

/**
 * One row of the diagnose list, or a status text; the first value is read as date and as a.
 */
public class DiagDispFmt {
	public String a;
	public String date;
	public int type;
	public String name;
	public String pkg;
	public String state;

	public DiagDispFmt(String a, int type, String name, String pkg, String state) {
		this.a = a;
		this.date = a;
		this.type = type;
		this.name = name;
		this.pkg = pkg;
		this.state = state;
	}
}
