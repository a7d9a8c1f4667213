/*
 * Shows the stored friends ordered by recent activity, lets the user add, edit or delete a friend
 * through one dialog, and opens a chat screen for a friend in one of three modes. onCreate builds
 * the views, wires the add button and starts loading an interstitial ad. onResume queries
 * FriendDBhandler every time the screen comes back and hands the cursor to the inner
 * RecentAdapter, whose rows call showFriendDialog or start ChatActi. The dialog writes through
 * FriendDBhandler and swaps a re-queried cursor into the shared adapter field, so it relies on
 * onResume having created that adapter. The back key asks for confirmation and may show the
 * interstitial before finishing.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RecentActi extends Activity {

	private ListView listView;
	/**
	 * Row index restored on each onResume; onCreate sets it to 0 and nothing here changes it, so
	 * the list reopens at the top.
	 */
	private int listPosition;
	private Handler handler;
	/**
	 * Shared with dismissProgressTask, which may dismiss it from the handler's delayed run.
	 */
	public ProgressDialog progressDialog;
	private InterstitialAd interstitialAd;

	/**
	 * Shared by onResume and the friend dialog: the dialog swaps a freshly queried cursor into
	 * adapter, and both reuse dbHandler for short open-query-close sessions.
	 */
	CursorAdapter adapter;
	Cursor cursor;
	FriendDBhandler dbHandler;
	/**
	 * Static and reassigned on every add-button click.
	 */
	public static SharedPreferences prefs;
	private ImageButton addButton;

	/**
	 * Posted by onCreate with a 10-second delay; it dismisses the progress dialog only if it is
	 * still showing, and any exception from dismiss is swallowed.
	 */
	private Runnable dismissProgressTask = new Runnable() {
		@Override
		public final void run() {
			// remove ProgressDialog
			try {
				if ((RecentActi.this.progressDialog != null)
						&& RecentActi.this.progressDialog.isShowing()) {
					RecentActi.this.progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
		}
	};
	public static final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	public AdRequest adRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_acti);

		listView = (ListView) this.findViewById(R.id.friend_listview);
		listPosition = 0;

		// create handler for delay task
		handler = new Handler();

		// create ProgressDialog
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so back cannot close it while it shows.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("");
		progressDialog.show();

		// dismiss it after 10 seconds at the latest
		handler.postDelayed(dismissProgressTask, 10000);

		//register addButton
		addButton = (ImageButton) findViewById(R.id.friend_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Adding a friend needs a non-empty string under this key; if it is empty or
				// missing the user only gets a toast and no dialog opens.
				prefs = getSharedPreferences("coderseven", 0);
				String frpass = prefs.getString("codersevena", "");
				if (frpass.length() <= 0) {
					Toast.makeText(RecentActi.this, getResources().getString(R.string.need_pass_change), Toast.LENGTH_LONG).show();
				} else showFriendDialog(0, 0, "");
			}
		});

		// setup interstitialAd
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(adUnitId);
		// The request is built once and kept in a field; the ad loads in the background and
		// showInterstitial shows it only after loading has finished.
		adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// close ProgressDialog right away
		if ((progressDialog != null) && progressDialog.isShowing()) {
			// Dismissed at the end of onCreate, so the 10-second task later finds it not showing
			// and does nothing.
			progressDialog.dismiss();
		}
	}

	/**
	 * If the ad has not finished loading, the call does nothing and no ad is shown.
	 */
	public final void showInterstitial() {
		if (interstitialAd.isLoaded()) interstitialAd.show();
	}

	/**
	 * Re-queries the whole friend list each time the activity comes to the front and builds a new
	 * RecentAdapter, so every row is bound again and its unread count is recounted.
	 */
	@Override
	protected void onResume() {

		// list friends
		dbHandler = FriendDBhandler.open(this);
		cursor = dbHandler.queryAllSortedByRecent();
		dbHandler.close();

		// A null cursor leaves the list and adapter as they were.
		if (cursor != null) {
			adapter = new RecentAdapter(this, cursor);
			listView.setAdapter(adapter);

			// restore the position of listview
			listView.setSelection(listPosition);

			int nofnum = cursor.getCount();

			// With no friends stored, the hint dialog appears only when the int under "coder1" is
			// positive and equals the int under "coder2" minus 1, e.g. 7 and 8; showNoFriendDialog
			// uses the same test.
			if (nofnum <= 0) {

				SharedPreferences share = getSharedPreferences("coder1", 0);
				int mynum = share.getInt("coder1", 0);
				int leftn = share.getInt("coder2", 0);

				if ((mynum > 0) && (mynum == (leftn - 1))) {

					// show dialog
					new AlertDialog.Builder(RecentActi.this)
							.setTitle(getResources().getString(R.string.no_friend_title))
							.setMessage(getResources().getString(R.string.no_friend_num) + " " + Integer.toString(mynum) + " " + getResources().getString(R.string.no_friend_body))
							.setNeutralButton(getResources().getString(R.string.no_friend_ok), new DialogInterface.OnClickListener() {
								// The button only closes the dialog.
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}

			}

			super.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds one friend per cursor row, with column 1 as the friend's number and column 2 as the
	 * memo. newView only inflates the row layout; bindView fills it and attaches every listener
	 * each time a row is bound, including recycled rows.
	 */
	public class RecentAdapter extends CursorAdapter {

		/**
		 * These hold the views of the row bound most recently; the listeners use local final
		 * copies, so each row keeps its own number and memo.
		 */
		private TextView numberView;
		private TextView memoView;
		private ImageButton textOnlyButton;
		private ImageButton phoneButton;
		private ImageButton speakerButton;

		public RecentAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			memoView = (TextView) view.findViewById(R.id.friend_memo);
			numberView = (TextView) view.findViewById(R.id.friend_number);
			textOnlyButton = (ImageButton) view.findViewById(R.id.btn_textonly);
			phoneButton = (ImageButton) view.findViewById(R.id.btn_phone);
			speakerButton = (ImageButton) view.findViewById(R.id.btn_speaker);
			numberView.setText(Integer.toString(cursor.getInt(1)));
			memoView.setText(cursor.getString(2));
			// Copied into finals here because the cursor moves on to other rows after binding,
			// while the listeners run later.
			final int number = cursor.getInt(1);
			final String memo = cursor.getString(2);

			// show unread messages
			final TextView chatCountView = (TextView) view.findViewById(R.id.chat_count);
			// The database is opened once per bound row only to count two message queries for this
			// number.
			MsgDBHandler dbh = MsgDBHandler.open(RecentActi.this);
			Cursor msgCursor = dbh.getOutgoingMessagesByNumber(number);
			Cursor msgCursor2 = dbh.getSpecialMessagesByNumber(number);
			dbh.close();
			// The badge shows the sum of both counts, e.g. 2 outgoing plus 1 special shows "3";
			// with 0 it is hidden but keeps its space.
			int unreadCount = msgCursor.getCount() + msgCursor2.getCount();
			msgCursor.close();
			msgCursor2.close();
			if (unreadCount > 0) {
				chatCountView.setText(Integer.toString(unreadCount));
				chatCountView.setVisibility(View.VISIBLE);
			} else
				chatCountView.setVisibility(View.INVISIBLE);

			// on Click listener
			memoView.setOnClickListener(new View.OnClickListener() {
				// Tapping the memo or the number opens the friend dialog in edit mode (flag 1),
				// prefilled with this row's values.
				public void onClick(View view) {
					showFriendDialog(1, number, memo);
				}
			});
			numberView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showFriendDialog(1, number, memo);
				}
			});
			// The three buttons start ChatActi with the same extras except type, 5 here, 3 for
			// phone and 4 for speaker, and myNum is 0 in each; REORDER_TO_FRONT brings an existing
			// ChatActi instance to the front instead of creating another.
			textOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// start chat activity
					Intent intent = new Intent(RecentActi.this,
							ChatActi.class);
					intent.putExtra("type", 5);
					intent.putExtra("peerNum", number);
					intent.putExtra("myNum", 0);
					intent.putExtra("memo", memo);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);

					// Hides the badge at once and frees its space; the next bind recounts it from
					// the database.
					chatCountView.setVisibility(View.GONE); // initialize
				}
			});
			phoneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// start chat activity
					Intent intent = new Intent(RecentActi.this,
							ChatActi.class);
					intent.putExtra("type", 3);
					intent.putExtra("peerNum", number);
					intent.putExtra("myNum", 0);
					intent.putExtra("memo", memo);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			speakerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// start chat activity
					Intent intent = new Intent(RecentActi.this,
							ChatActi.class);
					intent.putExtra("type", 4);
					intent.putExtra("peerNum", number);
					intent.putExtra("myNum", 0);
					intent.putExtra("memo", memo);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without attaching to parent, since the ListView attaches the row itself.
			return LayoutInflater.from(context).inflate(R.layout.friend_list,
					parent, false);
		}

	}

	// friend add dialog
	private void showFriendDialog(final int flag, final int number, String memo) {
		// Opens the add dialog (flag 0) or the edit dialog (flag 1), and returns without showing
		// anything while the int under "coder1" is 0 or missing. In edit mode the fields are
		// prefilled, number identifies the row to change or delete, and memo is used only for the
		// prefill.
		SharedPreferences share = getSharedPreferences("coder1", 0);
		final int mynum = share.getInt("coder1", 0);
		if (mynum <= 0) return;

		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogLayout = (LinearLayout) factory.inflate(
				R.layout.friend_add, null);
		final EditText numberEdit = (EditText) dialogLayout
				.findViewById(R.id.friend_edit_num);
		final EditText memoEdit = (EditText) dialogLayout
				.findViewById(R.id.friend_edit_memo);

		if (flag == 1) {
			numberEdit.setText(Integer.toString(number));
			memoEdit.setText(memo);
		}
		// Neutral deletes, negative just closes, positive adds or saves; every change re-queries
		// the list sorted by memo, unlike onResume's recency order, and that order stays until the
		// next onResume.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.friend_register))
				.setMessage(getResources().getString(R.string.friend_know))
				.setView(dialogLayout)
				.setCancelable(true)
				.setNeutralButton(getResources().getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String editString = numberEdit.getText()
										.toString();
								// Delete only acts in edit mode with a positive number in the
								// field; the row removed is the one for number, not the typed value.
								if (editString.length() > 0) {
									int value = Integer.valueOf(editString);
									if (value > 0 && flag == 1) {
										dbHandler = FriendDBhandler
												.open(RecentActi.this);
										// Column 0 of the matching row is taken as the id that
										// deleteFriend removes.
										int frno = dbHandler.queryByNumber(number).getInt(0);
										dbHandler.deleteFriend((long) frno);
										cursor = dbHandler.queryAllSortedByMemo();
										dbHandler.close();
										adapter.changeCursor(cursor);
									}
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.no), null)
				.setPositiveButton(
						getResources().getString(R.string.ok_txt),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								String editString = numberEdit.getText()
										.toString();
								// Checks run in order: empty input does nothing, a first byte of
								// 48 (the ASCII digit 0) rejects a leading zero such as "012", the
								// value must lie in 1..65534 so 70000 fails, and it must differ
								// from the user's own number.
								if (editString.length() > 0
										&& editString.getBytes()[0] == 48) {
									Toast.makeText(
											RecentActi.this,
											getResources().getString(
													R.string.friend_num_error),
											Toast.LENGTH_LONG).show();

								} else if (editString.length() > 0) {
									int value = Integer.valueOf(editString);
									String memoText = memoEdit.getText()
											.toString();
									if (value <= 0 || value >= 65535) {
										Toast.makeText(
												RecentActi.this,
												getResources()
														.getString(
																R.string.friend_num_error),
												Toast.LENGTH_LONG).show();
									} else {
										if (mynum <= 0) {
											Toast.makeText(
													RecentActi.this,
													getResources()
															.getString(
																	R.string.error),
													Toast.LENGTH_LONG).show();
										} else {
											if (mynum == value) {
												Toast.makeText(
														RecentActi.this,
														getResources()
																.getString(
																		R.string.friend_num_error),
														Toast.LENGTH_LONG)
														.show();
											} else {

												// Add mode refuses a number already stored; on
												// refusal cursor keeps its previous value, so
												// changeCursor below receives the current cursor
												// again.
												if (flag == 0) {
													dbHandler = FriendDBhandler
															.open(RecentActi.this);
													Cursor existing = dbHandler
															.queryByNumber(value);
													int nofnum = existing
															.getCount();
													if (nofnum > 0) {
														Toast.makeText(
																RecentActi.this,
																getResources()
																		.getString(
																				R.string.friend_already_error),
																Toast.LENGTH_LONG)
																.show();
													} else {
														dbHandler.insertFriend(
																value,
																memoText, "");
														cursor = dbHandler.queryAllSortedByMemo();
													}
													dbHandler.close();
													adapter.changeCursor(cursor);
												} else if (flag == 1) {
													dbHandler = FriendDBhandler
															.open(RecentActi.this);
													Cursor existing = dbHandler
															.queryByNumber(number);
													// Edit replaces number and memo of the row found for
													// number; if no row is found the list keeps its
													// current cursor.
													if (existing.getCount() > 0) {
														// The row's column 0 is the id passed to
														// updateFriend, which replaces both the number and
														// the memo of that row.
														int frno = existing
																.getInt(0);
														dbHandler.updateFriend(
																frno, value,
																memoText, "");
														cursor = dbHandler.queryAllSortedByMemo();
													}
													dbHandler.close();
													adapter.changeCursor(cursor);
												}
											}
										}
									}
								}
							}
						}).show();
	}

	// no friend dialog
	private void showNoFriendDialog() {
		// Standalone form of the hint dialog shown by onResume, with the same two stored ints read
		// afresh and the same test.
		SharedPreferences share = getSharedPreferences("coder1", 0);
		int mynum = share.getInt("coder1", 0);
		int leftn = share.getInt("coder2", 0);

		if ((mynum > 0) && (mynum == (leftn - 1))) {
			// show dialog
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.no_friend_title))
					.setMessage(
							getResources().getString(R.string.no_friend_num) + " "
							+ Integer.toString(mynum) + " "
							+ getResources().getString(R.string.no_friend_body))

					.setNeutralButton(
							getResources().getString(R.string.no_friend_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	}

	// when back button pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted, opening a close confirmation instead of leaving at
		// once. The method returns false for every key, so the event is reported as not handled.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				new AlertDialog.Builder(this)
						.setTitle(
								getResources()
										.getString(R.string.window_close))
						.setMessage(
								getResources().getString(
										R.string.window_close_msg))
						.setCancelable(true)
						.setNegativeButton(
								getResources().getString(
										R.string.window_close_no), null)
						.setPositiveButton(
								getResources().getString(
										R.string.window_close_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										SharedPreferences share = getSharedPreferences(
												"codertwo", 0);
										int callen = share.getInt("codertwo3",
												0);
										int frnme = share.getInt("codertwo1", 0);
										int leftn = share.getInt("codertwo2", 0);

										// The ad is skipped only when "codertwo2" minus 1 equals
										// "codertwo1" and "codertwo1" exceeds "codertwo3" by more
										// than 1800 (30*60); e.g. 5001, 5000 and 3000 skip it, and
										// every other combination tries to show it. finish runs in
										// both cases.
										if ((leftn - 1) == frnme
												&& (frnme - callen) > 30 * 60) {
										} else {
											showInterstitial();
										}
										finish();
									}
								}).show();

				break;
			}
		}
		return false;
	}

	// close confirmation dialog
	private void showCloseDialog() {
		// Same confirmation and ad rule as the back-key handler, without needing a key event.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.window_close))
				.setMessage(
						getResources().getString(R.string.window_close_msg))
				.setCancelable(true)
				.setNegativeButton(
						getResources().getString(R.string.window_close_no), null)
				.setPositiveButton(
						getResources().getString(R.string.window_close_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								SharedPreferences share = getSharedPreferences(
										"codertwo", 0);
								int callen = share.getInt("codertwo3", 0);
								int frnme = share.getInt("codertwo1", 0);
								int leftn = share.getInt("codertwo2", 0);

								if ((leftn - 1) == frnme && (frnme - callen) > 30 * 60) {
								} else {
									showInterstitial();
								}
								finish();
							}
						}).show();
	}

}
