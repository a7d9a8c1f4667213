/*
 * Positive-button listener of confirmDeleteDialog: it deletes the stored row with the given id
 * through MsgDBHandler, closes the database and then finishes the chat activity instead of
 * updating the list.
 */
package kr.eltaria.coder;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ChatActi activity;
	private final long messageId;
	
	DeleteConfirmListener( ChatActi activity, long messageId) {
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
