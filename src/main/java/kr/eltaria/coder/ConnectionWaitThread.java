/*
 * Waits three seconds on its own thread, then sets ChatActi.actionReady back to true, ending
 * acquireAction's tap lockout.
 */
package kr.eltaria.coder;

final class ConnectionWaitThread extends Thread {
	final ChatActi activity; 
	ConnectionWaitThread( ChatActi activity) {
		this.activity = activity;
	}
	//  3초 후 다시 버튼 동작을 허용한다
	@Override
	public void run() {
		try { Thread.sleep(3000); } catch ( InterruptedException ex) {}
		ChatActi.actionReady = true;
	}
}
