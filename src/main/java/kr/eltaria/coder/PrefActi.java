/*
 * Builds a settings screen in code with one category. The category holds a passcode-change entry
 * and three list settings. The screen binds to two interfaces of the same service component. A
 * passcode change checks the entry against a twice-hashed value in the coderseven preferences,
 * stores the new hash, wipes the message database, sends the once-hashed new passcode to the
 * secondary interface and shows a progress dialog. The dialog closes after five seconds, or when
 * the remote interface calls back with code 78, which also finishes the activity. The remote
 * interface gets mCallback on connect, and callbacks reach the main thread through
 * callbackHandler.
 */
package kr.eltaria.coder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PrefActi extends PreferenceActivity {
	
	/**
	 * Root screen and its single category. onCreate builds both, and buildPreferenceScreen builds
	 * them again, so each call replaces the objects held here.
	 */
	private PreferenceScreen preferenceScreen;
	private PreferenceCategory category;
	
	
	/**
	 * Reopened on every OK press of the passcode dialog. The key codersevena holds the stored
	 * passcode hash.
	 */
	SharedPreferences coderPrefs;
	/**
	 * Read again on every OK press rather than kept from an earlier press, so a change saved
	 * moments before is seen at once.
	 */
	public String passcode_hash;
	
	/**
	 * All three refer to the default shared preferences, the same store the ListPreference keys
	 * below write to.
	 */
	private SharedPreferences prefs;
	private SharedPreferences diag_pref;
	private SharedPreferences vc_pref;
	
	/**
	 * Prefixed to every passcode before hashing, so the same passcode gives a different stored
	 * hash when the device identifier differs.
	 */
	String deviceKey;
	public String pw_last;
	
	public int this_count;
	
	/**
	 * Static, so every instance of the activity shares these binders, and each connection callback
	 * overwrites them.
	 */
	public static Pref_Remote sRemote = null;
	public static Pref_Secondary sSecondary = null;
	/**
	 * Set to true right after both bind calls, before either connection has delivered a binder.
	 * Because of this, sSecondary can still be null while isbind is true.
	 */
	boolean isbind = false;
	/**
	 * Non-cancelable, so Back does not close it. In the shown code it is dismissed only by
	 * progressTimeout or by a code-78 callback.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Main-thread handler that delays progressTimeout.
	 */
	Handler progressHandler;
	/**
	 * Fallback when the service never answers: it dismisses the dialog five seconds after it was
	 * shown, but unlike the code-78 path it leaves the activity open. The catch keeps a failed
	 * dismiss from crashing the main thread.
	 */
	Runnable progressTimeout = new Runnable() {
		public void run() {
			try {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final Exception e) {
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The whole screen is built in code; no preference XML is loaded.
		preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
		
		category = new PreferenceCategory(this);
		category.setTitle(R.string.inline_preferences);
		preferenceScreen.addPreference(category);

		
		
		preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});
		
		//------------------------ 비밀번호 변경		
		final Preference password_edit = new Preference(this);
		password_edit.setTitle(R.string.editpassword_title);
		password_edit.setSummary(R.string.editpassword_summary);
		category.addPreference(password_edit);
		
		// Each click inflates new pwchange views and a new dialog, so nothing typed in an earlier
		// dialog carries over.
		password_edit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
					LayoutInflater dialog = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					final LinearLayout layout = (LinearLayout)dialog.inflate(R.layout.pwchange,null);
					final EditText nowpass = (EditText)layout.findViewById(R.id.now_pw);
					final EditText newpass	= (EditText)layout.findViewById(R.id.new_pw);
					final EditText newpass2 = (EditText)layout.findViewById(R.id.again_pw);
					
					// Only a neutral button is set, and pressing it closes the dialog whatever the
					// outcome. After any error the user has to open the dialog again.
					new AlertDialog.Builder(PrefActi.this)
					.setTitle(getResources().getString(R.string.changepass_title_name))
					.setView(layout)
					.setNeutralButton(getResources().getString(R.string.changepass_ok_name),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {

								String nowstr = nowpass.getText().toString();
								String newstr = newpass.getText().toString();
								String newstr2 = newpass2.getText().toString();
								// Length is checked first. For a new passcode such as abc, nothing
								// is read or hashed and the failure counter stays where it was;
								// abcd goes on to the check.
								if(newstr.length()<4) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.changepass_char_name), Toast.LENGTH_LONG).show();
								} else {
									// The stored value is SHA-256 applied twice to deviceKey followed by
									// the entered passcode. An empty string means no passcode has
									// been set yet.
									coderPrefs = getSharedPreferences("coderseven", MODE_PRIVATE);
									passcode_hash = coderPrefs.getString("codersevena", "");
									// deviceKey is the device identifier set later in onCreate. If
									// onCreate took the finish() branch, deviceKey is null here and the
									// string concatenation uses the text "null".
									String sha256_old_pw_tmp1 = deviceKey + nowstr;
									// The once-hashed text is hashed again, and only this second
									// result is compared with the stored value.
									Aes ac2 = new Aes();
									String sha256_old_pw_tmp1_hash = ac2.sha256Hex(sha256_old_pw_tmp1);
									Aes ac4 = new Aes();
									String sha256_old_pw_tmp1_hash2 = ac4.sha256Hex(sha256_old_pw_tmp1_hash);
									// The current entry is accepted in two cases: a stored hash
									// exists and matches, or nothing is stored and the entry is
									// exactly 0000. Once a hash is stored, 0000 passes only if it
									// really is the passcode.
									if(((passcode_hash.length()>0) && (passcode_hash.equals(sha256_old_pw_tmp1_hash2))) || ((passcode_hash.length()==0) && (nowstr.equals("0000")))) {
										// a right current passcode ends the run of failures
										getSharedPreferences("passcount", MODE_PRIVATE).edit().putInt("passcountcnt", 0).commit();
										// The counter was reset before this check, so a mismatch
										// between the two new entries still clears earlier
										// failures.
										if(newstr.equals(newstr2)) {
											// Same derivation as for the current passcode, so the
											// next change is checked against the value stored
											// here.
											String sha256_new_pw_tmp1 = deviceKey + newstr;
											Aes ac5 = new Aes();
											String sha256_new_pw_tmp1_hash = ac5.sha256Hex(sha256_new_pw_tmp1);
											Aes ac6 = new Aes();
											String sha256_new_pw_tmp1_hash2 = ac6.sha256Hex(sha256_new_pw_tmp1_hash);
											SharedPreferences.Editor editor;
											// commit writes synchronously, so the new hash is
											// saved before the messages are deleted.
											editor = coderPrefs.edit();
											editor.putString("codersevena", sha256_new_pw_tmp1_hash2);
											editor.commit();
											
											//-----------  새로운 비번이 생성될때 db삭제
											MsgDBHandler mh = MsgDBHandler.open(PrefActi.this);
											mh.deleteAllMessages();
											mh.close();
											// isbind is already true once onCreate has run, so the
											// null check is the one that decides. If the secondary
											// binder has not connected, the service is not sent
											// the new value, while the local hash and the deletion
											// above have already happened.
											if(PrefActi.this.isbind==true) {
												if(PrefActi.this.sSecondary!=null) {
													try {
														// Command 76 carries the once-hashed value, not the
														// twice-hashed one kept in preferences. A
														// RemoteException is dropped and the progress dialog
														// is still shown.
														sSecondary.sendCommand(76, sha256_new_pw_tmp1_hash);
													} catch (RemoteException e) {
													}
												}
											}
											
											// The dialog then waits for a code-78 callback or the
											// five-second timeout, whichever comes first.
											progressDialog.show();
											progressHandler.postDelayed(progressTimeout, 5000);
										} else {
											Toast.makeText(PrefActi.this, getResources().getString(R.string.changepass_reenter_name), Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(PrefActi.this, getResources().getString(R.string.changepass_currenterror_name), Toast.LENGTH_LONG).show();
										
										//--------------- 정해진 회수만큼 비번 잘못되면 db삭제
										SharedPreferences pw_count;
										pw_count = getSharedPreferences("passcount", MODE_PRIVATE);
										SharedPreferences.Editor editor2;
										// Failures persist across sessions. On the sixth
										// consecutive wrong passcode the counter goes 5 -> 6 > 5,
										// all messages are deleted and the counter resets to 0. A
										// right current passcode resets it too.
										int fail_count = pw_count.getInt("passcountcnt", 0);
										fail_count ++;
										if(fail_count>5) {
											MsgDBHandler mh1 = MsgDBHandler.open(PrefActi.this);
											mh1.deleteAllMessages();
											mh1.close();
											fail_count = 0;
										}
										editor2 = pw_count.edit();
										editor2.putInt("passcountcnt", fail_count);
										editor2.commit();
									}
								}
						}
					}).show();
					return false;
				}
		});
		

		//------------------------ 보관기간 설정
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once, when the screen is built, to seed the summary. The summary shows the stored
		// entry value followed by the days_msg text, for example 3 and then that text.
		final String customer_cnt = prefs.getString("daymsgday", "3");

		final ListPreference customer_list = new ListPreference(this);
		customer_list.setEntries(R.array.daymsg);
		customer_list.setEntryValues(R.array.daymsg_code);
		customer_list.setDialogTitle(R.string.day_msg_title_dlg);
		customer_list.setKey("daymsgday");
		customer_list.setTitle(R.string.day_msg_title);
		customer_list.setSummary(customer_cnt + getResources().getString(R.string.days_msg));
		// Applies only when nothing is stored under daymsgday, and matches the 3 used for the
		// summary above.
		customer_list.setDefaultValue("3");
		category.addPreference(customer_list);
		customer_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pre, Object o) {
				// Returning true lets the new value be saved. The summary uses the raw entry
				// value, so an entry value of 7 shows 7 followed by the days_msg text.
				customer_list.setSummary(o.toString() + getResources().getString(R.string.days_msg));
				return true;
			}
		});

		//------------------------ 자가진단 설정
		diag_pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the values 1 and 2 map to a summary. Any other stored value leaves the summary
		// unset.
		final String diagnose_select = diag_pref.getString("diag_select_pref", "1");

		final ListPreference diagnose_use = new ListPreference(this);
		diagnose_use.setEntries(R.array.diag_select);
		diagnose_use.setEntryValues(R.array.diag_code);
		diagnose_use.setDialogTitle(R.string.diag_msg_title_dlg);
		diagnose_use.setKey("diag_select_pref");
		diagnose_use.setTitle(R.string.diag_msg_title);
		if(diagnose_select.equals("1")) {
			diagnose_use.setSummary(getResources().getString(R.string.diag_use));
		} else if(diagnose_select.equals("2")) {
			diagnose_use.setSummary(getResources().getString(R.string.diag_nouse));
		}
		diagnose_use.setDefaultValue("1");
		category.addPreference(diagnose_use);
		diagnose_use.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pre, Object o) {
				if(o.toString().equals("1")) {
					diagnose_use.setSummary(getResources().getString(R.string.diag_use));	
				} else if(o.toString().equals("2")) {
					diagnose_use.setSummary(getResources().getString(R.string.diag_nouse));
				}
				return true;
			}
		});
		
		
		//------------------------ 보이스콜 설정
		vc_pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default 2 here and in setDefaultValue below means an unset key shows the
		// voicecall_nouse summary.
		final String voicecall_select = vc_pref.getString("voice_call_pref", "2");

		final ListPreference voicecall_use = new ListPreference(this);
		voicecall_use.setEntries(R.array.voicecall_select);
		voicecall_use.setEntryValues(R.array.voicecall_code);
		voicecall_use.setDialogTitle(R.string.voicecall_msg_title_dlg);
		voicecall_use.setKey("voice_call_pref");
		voicecall_use.setTitle(R.string.voicecall_msg_title);
		if(voicecall_select.equals("1")) {
			voicecall_use.setSummary(getResources().getString(R.string.voicecall_use));
		} else if(voicecall_select.equals("2")) {
			voicecall_use.setSummary(getResources().getString(R.string.voicecall_nouse));
		}
		voicecall_use.setDefaultValue("2");
		category.addPreference(voicecall_use);
		voicecall_use.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pre, Object o) {
				if(o.toString().equals("1")) {
					voicecall_use.setSummary(getResources().getString(R.string.voicecall_use));	
				} else if(o.toString().equals("2")) {
					voicecall_use.setSummary(getResources().getString(R.string.voicecall_nouse));
				}
				return true;
			}
		});

		
		setPreferenceScreen(preferenceScreen);
		
		// getDeviceId can return null, and the null check sends that case to the finish branch
		// with the cannot_use toast.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// deviceKey must be longer than 8 characters; otherwise the activity refuses to run. finish()
		// does not return early, though, so the service binds and dialog setup below still
		// execute.
		String t_id = telephonyManager.getDeviceId();
		if(t_id != null && t_id.toString().length()>8) {
			byte[] btary = t_id.getBytes();		
			deviceKey = new String(btary);
		} else {
			Toast.makeText(this, getResources().getString(R.string.cannot_use), Toast.LENGTH_LONG).show();
			finish();
		}
		

		// Both intents name the same component and differ only in action. Intents that differ in
		// action count as separate bindings, so each connection can get its own binder.
		Intent i2 = new Intent();
		ComponentName cn2 = new ComponentName("kr.eltaria.coder", "kr.eltaria.coder.cs");
		i2.setComponent(cn2);
		i2.setAction("kr.eltaria.coder.Pref_Remote");
		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
		// through remoteConnection.onServiceConnected.
		bindService(i2, remoteConnection, BIND_AUTO_CREATE);
		try {
			// This blocks the main thread for 100 ms between the two binds. The connection
			// callbacks arrive later on the main thread, so the pause does not make sRemote available
			// here.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		Intent i22 = new Intent();
		ComponentName cn22 = new ComponentName("kr.eltaria.coder", "kr.eltaria.coder.cs");
		i22.setComponent(cn22);
		i22.setAction("kr.eltaria.coder.Pref_Secondary");
		bindService(i22, secondaryConnection, BIND_AUTO_CREATE);
		isbind = true;
		
		
		
		// Created at the end of onCreate. The passcode dialog can only be used after onCreate
		// returns, so both exist by the time its OK handler uses them.
		progressHandler = new Handler();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
	}
	
	/**
	 * Builds the same screen as onCreate, sets the screen, category and list preference fields,
	 * and returns the root without calling setPreferenceScreen, which the caller must do. It
	 * neither reads deviceKey nor creates progressDialog or progressHandler, so those must be set
	 * up before its OK button is pressed.
	 */
	private PreferenceScreen buildPreferenceScreen() {
		// Root
		this.preferenceScreen = this.getPreferenceManager().createPreferenceScreen(this);

		// preference category
		this.category = new PreferenceCategory(this);
		this.category.setTitle(R.string.inline_preferences);
		this.preferenceScreen.addPreference(this.category);

		// Click listener 셋팅
		this.preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}        
		});
		
		//------------------------ 비밀번호 변경
		final Preference password_edit = new Preference(this);
		password_edit.setTitle(R.string.editpassword_title);
		password_edit.setSummary(R.string.editpassword_summary);
		category.addPreference(password_edit);
		
		password_edit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
					LayoutInflater dialog = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					final LinearLayout layout = (LinearLayout)dialog.inflate(R.layout.pwchange,null);
					final EditText nowpass = (EditText)layout.findViewById(R.id.now_pw);
					final EditText newpass	= (EditText)layout.findViewById(R.id.new_pw);
					final EditText newpass2 = (EditText)layout.findViewById(R.id.again_pw);
					
					new AlertDialog.Builder(PrefActi.this)
					.setTitle(getResources().getString(R.string.changepass_title_name))
					.setView(layout)
					.setNeutralButton(getResources().getString(R.string.changepass_ok_name),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {

								String nowstr = nowpass.getText().toString();
								String newstr = newpass.getText().toString();
								String newstr2 = newpass2.getText().toString();
								// Same four-character minimum as in onCreate: abcd passes, abc
								// only shows the toast.
								if(newstr.length()<4) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.changepass_char_name), Toast.LENGTH_LONG).show();
								} else {
									coderPrefs = getSharedPreferences("coderseven", MODE_PRIVATE);
									passcode_hash = coderPrefs.getString("codersevena", "");
									
									String sha256_old_pw_tmp1 = deviceKey + nowstr;
									Aes ac2 = new Aes();		
									String sha256_old_pw_tmp1_hash = ac2.sha256Hex(sha256_old_pw_tmp1);
									
									Aes ac4 = new Aes();		
									String sha256_old_pw_tmp1_hash2 = ac4.sha256Hex(sha256_old_pw_tmp1_hash);

									

									// With no stored hash, the entry 0000 is the only accepted
									// current passcode.
									if(((passcode_hash.length()>0) && (passcode_hash.equals(sha256_old_pw_tmp1_hash2))) || ((passcode_hash.length()==0) && (nowstr.equals("0000")))) {
										// a right current passcode ends the run of failures
										getSharedPreferences("passcount", MODE_PRIVATE).edit().putInt("passcountcnt", 0).commit();
										if(newstr.equals(newstr2)) {
											String sha256_new_pw_tmp1 = deviceKey + newstr;
											Aes ac5 = new Aes();		
											String sha256_new_pw_tmp1_hash = ac5.sha256Hex(sha256_new_pw_tmp1);

											Aes ac6 = new Aes();		
											String sha256_new_pw_tmp1_hash2 = ac6.sha256Hex(sha256_new_pw_tmp1_hash);


											SharedPreferences.Editor editor;
											editor = coderPrefs.edit();
											editor.putString("codersevena", sha256_new_pw_tmp1_hash2);
											editor.commit();
											
											//-----------  새로운 비번이 생성될때 db삭제
											MsgDBHandler mh = MsgDBHandler.open(PrefActi.this);
											mh.deleteAllMessages();
											mh.close();
											if(PrefActi.this.isbind==true) {
												if(PrefActi.this.sSecondary!=null) {
													try {
														// Sends command 76 with the single hash, and only
														// when the secondary binder has connected.
														sSecondary.sendCommand(76, sha256_new_pw_tmp1_hash);
													} catch (RemoteException e) {
													}
												}
											}
											
											// progressDialog and progressHandler come from
											// onCreate.
											progressDialog.show();
											progressHandler.postDelayed(progressTimeout, 5000);
										} else {
											Toast.makeText(PrefActi.this, getResources().getString(R.string.changepass_reenter_name), Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(PrefActi.this, getResources().getString(R.string.changepass_currenterror_name), Toast.LENGTH_LONG).show();
										
										//--------------- 정해진 회수만큼 비번 잘못되면 db삭제
										SharedPreferences pw_count;
										pw_count = getSharedPreferences("passcount", MODE_PRIVATE);
										SharedPreferences.Editor editor2;
										int fail_count = pw_count.getInt("passcountcnt", 0);
										fail_count ++;
										// The sixth wrong entry in a row clears all messages and
										// restarts the count at 0.
										if(fail_count>5) {
											MsgDBHandler mh1 = MsgDBHandler.open(PrefActi.this);
											mh1.deleteAllMessages();
											mh1.close();
											fail_count = 0;
										}
										editor2 = pw_count.edit();
										editor2.putInt("passcountcnt", fail_count);
										editor2.commit();
									}
								}
						}
					}).show();
					return false;
				}
		});
		

		//------------------------ 보관기간 설정
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The summary shows the stored entry value, not the entry label.
		final String customer_cnt = prefs.getString("daymsgday", "3");

		final ListPreference customer_list = new ListPreference(this);
		customer_list.setEntries(R.array.daymsg);
		customer_list.setEntryValues(R.array.daymsg_code);
		customer_list.setDialogTitle(R.string.day_msg_title_dlg);
		customer_list.setKey("daymsgday");
		customer_list.setTitle(R.string.day_msg_title);
		customer_list.setSummary(customer_cnt + getResources().getString(R.string.days_msg));
		customer_list.setDefaultValue("3");
		category.addPreference(customer_list);
		customer_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pre, Object o) {
				customer_list.setSummary(o.toString() + getResources().getString(R.string.days_msg));
				return true;
			}
		});

		//------------------------ 자가진단 설정
		diag_pref = PreferenceManager.getDefaultSharedPreferences(this);
		final String diagnose_select = diag_pref.getString("diag_select_pref", "1");

		final ListPreference diagnose_use = new ListPreference(this);
		diagnose_use.setEntries(R.array.diag_select);
		diagnose_use.setEntryValues(R.array.diag_code);
		diagnose_use.setDialogTitle(R.string.diag_msg_title_dlg);
		diagnose_use.setKey("diag_select_pref");
		diagnose_use.setTitle(R.string.diag_msg_title);
		if(diagnose_select.equals("1")) {
			diagnose_use.setSummary(getResources().getString(R.string.diag_use));
		} else if(diagnose_select.equals("2")) {
			diagnose_use.setSummary(getResources().getString(R.string.diag_nouse));
		}
		diagnose_use.setDefaultValue("1");
		category.addPreference(diagnose_use);
		diagnose_use.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pre, Object o) {
				if(o.toString().equals("1")) {
					diagnose_use.setSummary(getResources().getString(R.string.diag_use));	
				} else if(o.toString().equals("2")) {
					diagnose_use.setSummary(getResources().getString(R.string.diag_nouse));
				}
				return true;
			}
		});
		
		//------------------------ 보이스콜 설정
		vc_pref = PreferenceManager.getDefaultSharedPreferences(this);
		final String voicecall_select = vc_pref.getString("voice_call_pref", "2");

		final ListPreference voicecall_use = new ListPreference(this);
		voicecall_use.setEntries(R.array.voicecall_select);
		voicecall_use.setEntryValues(R.array.voicecall_code);
		voicecall_use.setDialogTitle(R.string.voicecall_msg_title_dlg);
		voicecall_use.setKey("voice_call_pref");
		voicecall_use.setTitle(R.string.voicecall_msg_title);
		if(voicecall_select.equals("1")) {
			voicecall_use.setSummary(getResources().getString(R.string.voicecall_use));
		} else if(voicecall_select.equals("2")) {
			voicecall_use.setSummary(getResources().getString(R.string.voicecall_nouse));
		}
		voicecall_use.setDefaultValue("2");
		category.addPreference(voicecall_use);
		voicecall_use.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pre, Object o) {
				if(o.toString().equals("1")) {
					voicecall_use.setSummary(getResources().getString(R.string.voicecall_use));	
				} else if(o.toString().equals("2")) {
					voicecall_use.setSummary(getResources().getString(R.string.voicecall_nouse));
				}
				return true;
			}
		});
		
		return preferenceScreen;
	}
	
	/**
	 * Repeats the bind sequence from onCreate: Pref_Remote first, a 100 ms pause, then
	 * Pref_Secondary. isbind is set before either binder has arrived.
	 */
	private void bindServices() {
		Intent i2 = new Intent();
		ComponentName cn2 = new ComponentName("kr.eltaria.coder", "kr.eltaria.coder.cs");
		i2.setComponent(cn2);
		i2.setAction("kr.eltaria.coder.Pref_Remote");
		bindService(i2, remoteConnection, BIND_AUTO_CREATE);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		Intent i22 = new Intent();
		ComponentName cn22 = new ComponentName("kr.eltaria.coder", "kr.eltaria.coder.cs");
		i22.setComponent(cn22);
		i22.setAction("kr.eltaria.coder.Pref_Secondary");
		bindService(i22, secondaryConnection, BIND_AUTO_CREATE);
		isbind = true;
	}
	
	/**
	 * Unregisters mCallback while the remote binder is still usable, then releases both bindings.
	 * The static binders are not cleared here.
	 */
	private void unbindServices() {
		if(sRemote!=null)
		{
			try {
				sRemote.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		unbindService(remoteConnection);
		unbindService(secondaryConnection);
		isbind = false;
	}
	

	/**
	 * Registers mCallback as soon as the remote binder arrives, so code-78 callbacks can reach the
	 * activity only after this point. A null binder leaves sRemote unchanged.
	 */
	public ServiceConnection remoteConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cname, IBinder binder) {
			if (binder != null) {
				sRemote=Pref_Remote.Stub.asInterface(binder);
				try {
					sRemote.registerCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		// Called when the service's process goes away while the binding remains. Unbinding does
		// not call it.
		public void onServiceDisconnected(ComponentName cname) {
			if(sRemote!=null) {
				try {
					sRemote.unregisterCallback(mCallback);
					// sRemote is cleared only if unregisterCallback does not throw. After a
					// RemoteException it keeps the dead proxy.
					sRemote=null;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	
	/**
	 * Holds the secondary binder used by the passcode dialog. No callback is registered on it.
	 */
	private ServiceConnection secondaryConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cname, IBinder binder) {
			sSecondary = Pref_Secondary.Stub.asInterface(binder);
		}
		public void onServiceDisconnected(ComponentName cname) {
			sSecondary = null;
		}
	};
	
	/**
	 * Runs on a binder thread. It hops to callbackHandler, so the dialog and finish() are touched
	 * only on the main thread. The what code and arg1 are passed through as is.
	 */
	public Pref_RemoteCallback mCallback = new Pref_RemoteCallback.Stub() {
		public void onMessage(int what, int arg1) throws RemoteException {
			// Each call fills and queues a Message of its own.
			Message msg = Message.obtain(callbackHandler);
			msg.what = what;
			msg.arg1 = arg1;
			// obj is set to an empty string rather than left null.
			msg.obj = "";
			callbackHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Packs a message the same way as onMessage but with a caller-supplied obj. The message is
	 * handled on the looper of the given handler.
	 */
	private void postMessage(Handler handler, int what, int arg1, String obj) {
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	
	
		/**
		 * Created during field initialization, which runs on the main thread, so its messages are
		 * handled there.
		 */
		public Handler callbackHandler = new Handler(new MessageCallback());

		/**
		 * Returns true for every message, so any code other than 78 is consumed and ignored.
		 */
		final class MessageCallback implements Handler.Callback {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 78:
					// close once the service answers while the progress dialog is up
					if ((progressDialog != null) && progressDialog.isShowing()) {
						progressDialog.dismiss();
						// If the timeout already dismissed the dialog, a late 78 is ignored and
						// the activity stays open.
						finish();
					}	
					break;
				}
				return true;
			}
		}
	
	/**
	 * Tears down in the same order as unbindServices: unregister the callback through the remote
	 * binder, then release both bindings. onCreate ran both bindService calls even on its finish
	 * path, so both connections were bound.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(sRemote!=null)
		{
			try {
				sRemote.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		unbindService(remoteConnection);
		unbindService(secondaryConnection);
		isbind = false;
	}
	
}
