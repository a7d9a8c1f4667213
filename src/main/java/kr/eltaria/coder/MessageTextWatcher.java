/*
 * beforeTextChanged saves the old text, and afterTextChanged puts it back when the new text is too
 * long. The reset fires the watcher again, but the restored text passes the check.
 */
package kr.eltaria.coder;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

//  입력이 208 바이트를 넘으면 이전 내용으로 되돌린다
final class MessageTextWatcher implements TextWatcher{
	String previousMessage;
	EditText editMsg;
	final ChatActi activity;

	public MessageTextWatcher( ChatActi activity, EditText editMsg) {
		this.activity = activity;
		this.editMsg = editMsg;
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after) {
		previousMessage = s.toString();
	}
	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count) {
		
	}
	@Override
	public void afterTextChanged( Editable s) {
		String text = s.toString();
		byte[] bytes = text.getBytes();
		// The limit counts bytes in the default charset. In UTF-8, 69 three-byte Korean characters
		// make 207 bytes, so a 70th character (210 bytes) is rejected.
		if ( bytes.length > 208 ) {
			editMsg.setText( previousMessage);
		}
	}
}
