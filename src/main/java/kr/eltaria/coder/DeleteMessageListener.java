/*
 * Positive-button listener of confirmDeleteMessage for sent kind-21 rows: it deletes the row with
 * the given id through MsgDBHandler, closes the database and finishes the chat activity.
 */
package kr.eltaria.coder;

import android.content.DialogInterface;

final class DeleteMessageListener implements DialogInterface.OnClickListener {
	final ChatActi activity;
	
	private final long messageId;
	
	DeleteMessageListener( ChatActi activity, long messageId) {
		this.activity = activity;
		this.messageId = messageId;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which) {
		MsgDBHandler msgDBHandler = MsgDBHandler.open( activity);
		msgDBHandler.deleteMessage( messageId);
		msgDBHandler.close();
		activity.finish();
	}
	
}
