/*
 * Shows a numeric PIN prompt and reports the outcome to the calling activity through setResult.
 * onCreate loads the stored digest, ends the screen when the device id is the string "null" or has
 * 8 characters or fewer, and otherwise keeps the id as deviceKey. Every edit of 4 or more bytes
 * goes through MyTextWatcher to checkPassword. With no stored digest, checkPassword accepts only
 * "0000"; otherwise it hashes deviceKey plus the input twice and compares the result with the
 * stored value. recordAttempt keeps a failure counter in a separate preferences file, and once
 * that counter passes 5 it deletes all messages and the watcher returns result 5.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SplashPassActi extends Activity{
	private EditText passwordInput;
	String savedPassword;
	private String deviceKey;
	private String secureKey="";
	private TextView changePassHint;
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashpass);
		passwordInput=(EditText)findViewById(R.id.password);
		prefs = getSharedPreferences("coderseven", MODE_PRIVATE);
		// An empty value means no PIN has been set. In that case checkPassword accepts only
		// "0000", and the watcher's length check stops wrong entries from being counted.
		savedPassword=prefs.getString("codersevena", "");
		changePassHint=(TextView)findViewById(R.id.intro_change_pass);
		// The change-password hint stays visible only while the stored value is 0 or 1 characters
		// long.
		if(savedPassword.length()>1){
			changePassHint.setVisibility(View.INVISIBLE);
		}
		else{
			changePassHint.setVisibility(View.VISIBLE);
		}
		
		passwordInput.setHint(getResources().getString(R.string.passwordd));
		passwordInput.setVisibility(View.VISIBLE);
		passwordInput.setPrivateImeOptions("defaultInputmode=numeric");
		InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(passwordInput, InputMethodManager.SHOW_FORCED);
		MyTextWatcher watcher = new MyTextWatcher(passwordInput);
		passwordInput.addTextChangedListener(watcher);
		// A null id does not match "null", so deviceId.toString() throws inside the try block and
		// the catch finishes the activity.
		String deviceId =((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		try{
			if("null".equals(deviceId)){
				Toast.makeText(SplashPassActi.this, getResources().getString(R.string.cannot_use), Toast.LENGTH_LONG).show();
				finish();
			}
			else if(deviceId.toString().length()<=8){
				Toast.makeText(SplashPassActi.this, getResources().getString(R.string.cannot_use), Toast.LENGTH_LONG).show();
				finish();
			}
			else{
				byte[] bArray = deviceId.getBytes();
				// deviceKey is the prefix of every hash, which ties the stored digest to this
				// device's id.
				deviceKey =  new String(bArray);
			}
		}catch(Exception e){
			finish();
		}
	}
	public class MyTextWatcher implements TextWatcher {
		 
		EditText editText;
		String lastText;
		String failedText;
		 
		public MyTextWatcher(EditText _editText) {
			editText = _editText;
		}

		/**
		 * On a match, the caller gets result 1 and secureKey. Repeated wrong entries are counted,
		 * and result 5 is returned once recordAttempt reports the lockout.
		 */
		public void afterTextChanged(Editable s) {
			String nowText = s.toString();
			if(nowText.getBytes().length>=4){
				if(checkPassword(nowText)){
					Intent myIntent =new Intent();
					myIntent.putExtra("result", 1);
					// secureKey is the single hash of deviceKey plus the PIN, while the stored
					// value is the hash of that hash, so the caller receives a key that differs
					// from what is saved.
					myIntent.putExtra("hassec", secureKey);
					setResult(RESULT_OK, myIntent);
					finish();
				}
				else if(savedPassword.length()>0
						&& (failedText==null || !nowText.startsWith(failedText))){
					failedText=nowText;
					if(!recordAttempt(false)){
						Intent myIntent =new Intent();
						myIntent.putExtra("result", 5);
						setResult(RESULT_OK, myIntent);
						finish();
					}
				}
			}
		}
		 
		public void beforeTextChanged(CharSequence s, int start, int count, 
		int after) {
			lastText = s.toString();
		}
		 
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			 
		}
	}
	
	/**
	 * The method has side effects: it sets secureKey, and on a match with a stored digest it
	 * resets the failure counter. It returns true for "0000" only when no digest is stored.
	 */
	public final boolean checkPassword(String newpassword){
		boolean result=true;
		
		if(savedPassword.length()<=0){
			if(newpassword.equals("0000")){
				secureKey="";
			}
			else{
				result=false;
			}
		}
		else{
			// The order deviceKey then input must match the order used when the stored digest was
			// created, or no entry will ever match.
			newpassword=deviceKey+newpassword;
			Aes aesCipher = new Aes();
			secureKey=aesCipher.sha256Hex(newpassword);
			aesCipher = new Aes();
			
			// A fresh Aes instance is used for the second hash, and its result is compared against
			// the stored hash-of-hash.
			if(aesCipher.sha256Hex(secureKey).equals(savedPassword)){
				recordAttempt(true);
			}
			else{
				result=false;
			}
		}
		
		return result;
	}
	
	/**
	 * Handles one button press and always finishes. It returns result 1 on a match, 0 on a
	 * mismatch, and 5 when recordAttempt reports that the limit has been exceeded. A mismatch also
	 * shows an error toast.
	 */
	private void handlePasswordButton(View v){
		if(v.getId() == R.id.passwordinputBtn){
			String newpassword=passwordInput.getText().toString();
			
			if(savedPassword.length()<=0){
				if(newpassword.equals("0000")){
					Intent myIntent =new Intent();
					myIntent.putExtra("result", 1);
					myIntent.putExtra("hassec", "");
					setResult(RESULT_OK, myIntent);
					finish();
				}
				else{
					Intent myIntent =new Intent();
					myIntent.putExtra("result", 0);
					setResult(RESULT_OK, myIntent);
					finish();
				}
			}
			else{
				newpassword=deviceKey+newpassword;
				Aes aesCipher = new Aes();
				secureKey=aesCipher.sha256Hex(newpassword);
				aesCipher = new Aes();
				if(aesCipher.sha256Hex(secureKey).equals(savedPassword)){
					recordAttempt(true);
					Intent myIntent =new Intent();
					myIntent.putExtra("result", 1);
					myIntent.putExtra("hassec", secureKey);
					setResult(RESULT_OK, myIntent);
					finish();
				}
				else{
					Toast.makeText(SplashPassActi.this, getResources().getString(R.string.passworderr), Toast.LENGTH_LONG).show();
					Intent myIntent =new Intent();
					if(!recordAttempt(false)){
						myIntent.putExtra("result", 5);
					}
					else{
						myIntent.putExtra("result", 0);
					}
					setResult(RESULT_OK, myIntent);
					finish();
				}
			}	
		}
	}
	
	/**
	 * Success resets the counter to 0, and failure adds 1. When the stored value is 5, a failure
	 * yields 6, which is greater than 5, so all messages are deleted and false is returned. The
	 * counter is not written on that path, so it stays at 5 and the next failure wipes again.
	 */
	private boolean recordAttempt(boolean success) {
	    SharedPreferences myPrefs = this.getSharedPreferences("passcount", MODE_PRIVATE);
	    int intAttempt = myPrefs.getInt("passcountcnt", 0);

	    if(success) {
	        intAttempt = 0;
	    } else {
	        intAttempt++;
	    }

	    if (intAttempt>5) {
	    	MsgDBHandler dbHandler =MsgDBHandler.open(this);
		    dbHandler.deleteAllMessages();
		    dbHandler.close();
	        return false;
	    } else {
	        SharedPreferences.Editor prefsEditor = myPrefs.edit();
	        prefsEditor.putInt("passcountcnt", intAttempt);
	        prefsEditor.commit();
	        return true;
	    }
	}
}
