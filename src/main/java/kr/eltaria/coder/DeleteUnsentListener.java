/*
 * Positive-button listener of confirmDeleteUnsent for kind-20 rows whose delivery failed: it
 * deletes the row through MsgDBHandler, closes the database and finishes the chat activity.
 */
package kr.eltaria.coder;

import android.content.DialogInterface;

final class DeleteUnsentListener implements DialogInterface.OnClickListener {
	final ChatActi activity;
	private final long messageId;
	
	DeleteUnsentListener( ChatActi activity, long messageId) {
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
