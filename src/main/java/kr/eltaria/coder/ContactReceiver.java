/*
 * Intercepts incoming SMS and handles a friend-request exchange carried as a Base64 packet after
 * the text "CODER". onReceive caches the context, the notification objects and the user's stored
 * level, and derives a two-byte code from the device's own number. It then joins message bodies
 * per sender and passes them to processMessage. processMessage checks a 14-byte packet (size
 * header, CRC-16, sender code), updates ContactDBHandler and FriendDBhandler records, may answer
 * through sendReply and raise a notification, and below API 20 aborts the broadcast. The static
 * context, notification and CRC table are shared across calls; onReceive must set the first two
 * before any helper runs.
 */
package kr.eltaria.coder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class ContactReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive; showNotification, sendReply and getDeviceKey read it, so none of
	 * them can run before the first broadcast.
	 */
	static Context appContext;
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"; //$NON-NLS-1$
	private static NotificationManager notificationManager = null;
	private static Notification notification;
	private static final int NOTIFICATION_ID = 0x1003;
	/**
	 * All zero until processMessage (or initCrcTable) fills it; crc16 reads it without checking.
	 */
	private static short[] crcTable = new short[256];
	private static short crcPoly = (short) 0x8005;
	private static final ReentrantLock crcLock = new ReentrantLock();
	private static final ReentrantLock intBytesLock = new ReentrantLock();
	private static final ReentrantLock packLock = new ReentrantLock();
	/**
	 * The user's own level from the "coder1" preference; zero disables all SMS handling, and
	 * sendReply writes it as the sender level.
	 */
	private int coderLevel = 0;
	/**
	 * Only bytes 0 and 1 are used: the low two bytes of the last eight digits of a number, e.g.
	 * "...12345678" gives 12345678 = 0x00BC614E, so the code is {0x4E, 0x61}; zeros when no number
	 * is known.
	 */
	byte[] myCode = new byte[4];

	public ContactReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String phoneNumber = null;
		appContext = context;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Created on every call but acquired only for an SMS broadcast with a positive level,
		// hence the isHeld check before release.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My_friend_tag"); //$NON-NLS-1$

		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ph_yellow_200, "Coder", System.currentTimeMillis()); //$NON-NLS-1$

		SharedPreferences settings = appContext.getSharedPreferences("coder1", Context.MODE_PRIVATE); //$NON-NLS-1$
		coderLevel = settings.getInt("coder1", 0); //$NON-NLS-1$

		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String line1Number = telephonyManager.getLine1Number();
		if (line1Number != null) {
			// Non-digits are stripped first so that Integer.valueOf can parse; at most eight
			// digits (99,999,999) always fit in an int.
			line1Number = line1Number.replaceAll("[^0-9]", "");
			int len = line1Number.length();
			if (len >= 8) {
				len = 8;
			}
			else if (len <= 0) {
				len = 0;
			}
			if (len > 0) {
				byte[] newCode = intToBytes(Integer.valueOf(line1Number.substring(line1Number.length() - len, line1Number.length())));
				myCode[0] = newCode[0];
				myCode[1] = newCode[1];
			}
			else {
				myCode[0] = 0;
				myCode[1] = 0;
			}
		}
		else {
			myCode[0] = 0;
			myCode[1] = 0;
		}

		// With level 0 no message is examined and no wake lock is taken.
		if (coderLevel > 0) {

			if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
				wakeLock.acquire();

				Bundle bundle = intent.getExtras();
				SmsMessage[] msgs = null;
				String str = ""; //$NON-NLS-1$
				if (bundle != null) {
					Object[] pdus = (Object[]) bundle.get("pdus"); //$NON-NLS-1$

					msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

						try {
							// Consecutive PDUs from the same sender are appended, and
							// processMessage runs again on the longer text, so each partial body
							// is also examined; a new sender restarts the text.
							if (phoneNumber == null) {

								phoneNumber = msgs[i].getDisplayOriginatingAddress();
								str = msgs[i].getMessageBody();

								processMessage(phoneNumber, str);
							}
							else if (phoneNumber.equals(msgs[i].getDisplayOriginatingAddress())) {
								str += msgs[i].getMessageBody();

								processMessage(phoneNumber, str);

							}
							else {
								phoneNumber = msgs[i].getDisplayOriginatingAddress();
								str = msgs[i].getMessageBody();

								processMessage(phoneNumber, str);

							}
						}
						catch (Exception e) {
							// Any failure in decoding, parsing or database work drops only this
							// PDU, and the loop continues with the next one.
							continue;
						}
					}
				}
			}

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	private void processMessage(String phoneNumber, String str) {

		String coderash = ""; //$NON-NLS-1$
		int cur = 0;

		// Skips past up to three "CODER" markers in turn; the payload is whatever follows the last
		// of them.
		cur = str.indexOf("CODER"); //$NON-NLS-1$
		if (cur >= 0) {
			cur += 5;
			coderash = str.substring(cur);
			cur = coderash.indexOf("CODER"); //$NON-NLS-1$
			if (cur >= 0) {
				cur += 5;
				coderash = coderash.substring(cur);
				cur = coderash.indexOf("CODER"); //$NON-NLS-1$
				if (cur >= 0) {
					cur += 5;
					coderash = coderash.substring(cur);
					cur = coderash.indexOf("CODER"); //$NON-NLS-1$
				}
			}

			// Invalid Base64 throws IllegalArgumentException, which ends in onReceive's catch.
			byte[] packet = android.util.Base64.decode(coderash, android.util.Base64.DEFAULT);

			// Expected layout: bytes 0-1 size (0, 14), 2-3 CRC, 4-7 sender level, 8-11 target
			// level, 12-13 sender code, multi-byte values little-endian.
			if ((packet.length == 14) && (packet[0] == 0) && (packet[1] == 14)) {

				//init crc table
				for (int i = 0; i < 256; i++) {

					// store the short in temporal
					short s = (short) ((short) i << 8);

					// iterate through all the bits
					for (int j = 0; j < 8; ++j) {

						// test if the high bit is set
						if ((s & 0x8000) > 0) {

							// shift s and xor with poly
							s = (short) (s << 1 ^ crcPoly);
						}
						else {
							// shift s to left 1
							s <<= 1;
						}
					}
					// update crc table
					crcTable[i] = s;
				}

				//calc crc
				byte[] newCode = crc16(0, packet, 4, 10);
				// The CRC in bytes 2-3 must equal a fresh CRC-16 over bytes 4-13, high byte first.
				if ((packet[2] == newCode[0]) && (packet[3] == newCode[1])) {

					// calculate sender's code
					byte[] senderCode = new byte[2];
					if (phoneNumber != null) {
						// Unlike the device number, the originating address is not stripped to
						// digits here, so a '+' or other non-digit in its last eight characters
						// throws NumberFormatException and the packet is dropped.
						int len = phoneNumber.length();
						if (len >= 8) {
							len = 8;
						}
						else if (len <= 0) {
							len = 0;
						}
						if (len > 0) {
							newCode = intToBytes(Integer.valueOf(phoneNumber.substring(phoneNumber.length() - len, phoneNumber.length())));
							senderCode[0] = newCode[0];
							senderCode[1] = newCode[1];
						}
						else {
							senderCode[0] = 0;
							senderCode[1] = 0;
						}
					}
					else {
						senderCode[0] = 0;
						senderCode[1] = 0;
					}
					// check sender
					if (((senderCode[0] == packet[12]) && (senderCode[1] == packet[13])) || ((packet[12] == 0) && (packet[13] == 0))) {

						// Arguments go most-significant first, undoing intToBytes: a level of 5
						// arrives as bytes 4-7 = {5, 0, 0, 0} and yields 5.
						int subCoderLevel = bytesToInt(packet[7], packet[6], packet[5], packet[4]);
						int targetCoderLevel = bytesToInt(packet[11], packet[10], packet[9], packet[8]);

						ContactDBHandler smsNumbers = ContactDBHandler.open(appContext);

						if (subCoderLevel > 0) {
							SharedPreferences settings = appContext.getSharedPreferences("coder1", Context.MODE_PRIVATE); //$NON-NLS-1$
							int coderlevel = settings.getInt("coder1", 0); //$NON-NLS-1$
							// A zero target marks a request; the branch follows the state
							// cycleStateByPhone returns for this sender: 1 notifies; 2 notifies,
							// replies and adds a friend record if none exists for the level; 3
							// does nothing; 4 replies only if a friend record exists; any other
							// value stores the request with state 3 and notifies.
							if (targetCoderLevel == 0) {
								int state = smsNumbers.cycleStateByPhone(subCoderLevel, phoneNumber);
								if (state == 1) {
									showNotification();
								}
								else if (state == 2) {
									showNotification();
									sendReply(subCoderLevel, phoneNumber);

									String coder = smsNumbers.updateCoderNumByPhone(subCoderLevel, phoneNumber);

									FriendDBhandler friends = FriendDBhandler.open(appContext);

									Cursor curs = friends.queryByNumber(subCoderLevel);
									int nummers = curs.getCount();
									curs.close();
									if (nummers <= 0) {
										friends.insertFriend(subCoderLevel, coder, ""); //$NON-NLS-1$
									}

									friends.close();
								}
								else if (state == 3) {
									// nothing to do
								}
								else if (state == 4) {
									FriendDBhandler friends = FriendDBhandler.open(appContext);
									Cursor curs = friends.queryByNumber(subCoderLevel);
									int nummers = curs.getCount();
									curs.close();
									if (nummers > 0) {
										sendReply(subCoderLevel, phoneNumber);
									}
									friends.close();
								}
								else {
									// incoming friend request
									smsNumbers.insert(subCoderLevel, "CODER " + Integer.toString(subCoderLevel), phoneNumber, 3); //$NON-NLS-1$
									showNotification();
								}
							}
							else {
								if (coderlevel > 0) {
									// A nonzero target is only accepted when it equals this user's
									// stored level; the sender is then recorded as a friend once
									// and the user notified.
									if (targetCoderLevel == coderlevel) {

										String coder = smsNumbers.updateCoderNumByPhone(subCoderLevel, phoneNumber);

										FriendDBhandler friends = FriendDBhandler.open(appContext);

										Cursor curs = friends.queryByNumber(subCoderLevel);
										int nummers = curs.getCount();
										curs.close();
										if (nummers <= 0) {
											friends.insertFriend(subCoderLevel, coder, ""); //$NON-NLS-1$
										}
										friends.close();

										showNotification();
									}
								}
							}
						}

						smsNumbers.close();

						// Build.VERSION.SDK is a string, hence parseInt; below API 20 the ordered
						// broadcast is stopped so lower-priority receivers do not get the packet.
						if (Integer.parseInt(android.os.Build.VERSION.SDK) < 20) {
							abortBroadcast();
						}
					}

				}

			}
		}
		else if (str.equals("https://play.google.com/store/apps/details?id=kr.eltaria.coder")) { //$NON-NLS-1$
			// A body equal to this exact store-page text is also withheld from later receivers on
			// those API levels.
			if (Integer.parseInt(android.os.Build.VERSION.SDK) < 20) {
				abortBroadcast();
			}
		}
	}

	// refresh my code
	private void refreshMyCode() {

		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String line1Number = telephonyManager.getLine1Number();

		if (line1Number != null) {
			line1Number = line1Number.replaceAll("[^0-9]", "");
			int len = line1Number.length();
			if (len >= 8) {
				len = 8;
			}
			else if (len <= 0) {
				len = 0;
			}
			if (len > 0) {
				byte[] newCode = intToBytes(Integer.valueOf(line1Number.substring(line1Number.length() - len, line1Number.length())));
				myCode[0] = newCode[0];
				myCode[1] = newCode[1];
			}
			else {
				myCode[0] = 0;
				myCode[1] = 0;
			}
		}
		else {
			myCode[0] = 0;
			myCode[1] = 0;
		}
	}

	/**
	 * Same derivation as refreshMyCode but for any number, with no digit stripping, so non-digit
	 * characters make Integer.valueOf throw.
	 */
	private static byte[] codeFromNumber(String number) {
		byte[] senderCode = new byte[2];
		int slen = 0;
		if (number != null) {
			slen = number.length();
			if (slen >= 8) {
				slen = 8;
			}
			else if (slen <= 0) {
				slen = 0;
			}
			if (slen > 0) {
				byte[] newCode = intToBytes(Integer.valueOf(number.substring(number.length() - slen, number.length())));
				senderCode[0] = newCode[0];
				senderCode[1] = newCode[1];
			}
			else {
				senderCode[0] = 0;
				senderCode[1] = 0;
			}
		}
		else {
			senderCode[0] = 0;
			senderCode[1] = 0;
		}
		return senderCode;
	}

	private void sendReply(int receiver, String phoneNumber) {
		// Builds the same 14-byte layout processMessage checks, with this user as sender and the
		// given level as target; levels of zero or below send nothing.
		if (receiver > 0) {
			byte[] packet = new byte[14];

			Arrays.fill(packet, (byte) 0);

			// size
			packet[0] = (byte) 0;
			packet[1] = (byte) 14;

			// sender's level
			byte[] senderBytes = intToBytes(coderLevel);
			System.arraycopy(senderBytes, 0, packet, 4, 4);

			// receiver's level
			byte[] receiverBytes = intToBytes(receiver);
			System.arraycopy(receiverBytes, 0, packet, 8, 4);

			// sender's code
			packet[12] = myCode[0];
			packet[13] = myCode[1];

			// crc
			byte[] newCode = crc16(0, packet, 4, 10);
			packet[2] = newCode[0];
			packet[3] = newCode[1];

			// The DEFAULT flag ends the text with a line break, which the decoder on the other
			// side tolerates; the "CODER" prefix is what lets processMessage find the payload.
			String str = android.util.Base64.encodeToString(packet, android.util.Base64.DEFAULT);

			String text = appContext.getResources().getString(R.string.contact_sms_accept_msg);
			SmsManager.getDefault().sendTextMessage(phoneNumber, null, text + "CODER" + str, null, null); //$NON-NLS-1$
		}
	}

	private static void showNotification() {

		CharSequence text = "Request friendship received"; //$NON-NLS-1$

		// The shared notification object keeps its count across calls, so each call raises the
		// shown number by one under the same ID.
		notification.number = notification.number + 1;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		Intent intent = new Intent(appContext, Splash.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

		notification.setLatestEventInfo(appContext, "CODER ", text, contentIntent); //$NON-NLS-1$

		// Notify the user
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	// statics
	private static void initCrcTable() {

		// loop through all bytes
		for (int i = 0; i < 256; i++) {

			// store the short in temporal
			short s = (short) ((short) i << 8);

			// iterate through all the bits
			for (int j = 0; j < 8; ++j) {

				// test if the high bit is set
				if ((s & 0x8000) > 0) {

					// shift s and xor with poly
					s = (short) (s << 1 ^ crcPoly);
				}
				else {
					// shift s to left 1
					s <<= 1;
				}
			}
			// update crc table
			crcTable[i] = s;
		}
	}

	private static byte[] crc16(int ini, byte[] input, int start, int count) {

		// loop vars
		int i = 0;
		// Always reads the ten bytes at indices 4-13, whatever start and count are passed.
		int pos = 4;
		crcLock.lock();
		byte newCode[] = new byte[2];

		// process each byte
		while (i < 10) {

			// calc index to crc_table
			int index = (short) ((int) (input[pos++] ^ (short) (ini >> 8)) & 0xff);

			// Note that this must be only 8 bits (& 0xff)

			ini = (short) (crcTable[index] ^ (ini << 8));

			// increment the loop var
			i++;
		}

		// Only the low 16 bits of ini count; they are returned high byte first.
		newCode[0] = (byte) (ini >> 8);
		newCode[1] = (byte) (ini & 0xff);
		crcLock.unlock();

		return newCode;
	}

	// 4-byte conversion
	private static byte[] intToBytes(int i) {
		intBytesLock.lock();
		byte[] newCode = new byte[4];
		Arrays.fill(newCode, (byte) 0);
		// Little-endian: e.g. 0x00BC614E becomes {0x4E, 0x61, 0xBC, 0x00}.
		newCode[0] = (byte) (i & 0xff);
		newCode[1] = (byte) (i >>> 8);
		newCode[2] = (byte) (i >>> 16);
		newCode[3] = (byte) (i >>> 24);
		intBytesLock.unlock();
		return newCode;
	}

	private static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {

		packLock.lock();

		packLock.unlock();

		// Masking with 0xff keeps negative bytes from sign-extending into the higher bits.
		return ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
	}

	private static String getDeviceKey() {

		String key = ""; //$NON-NLS-1$

		TelephonyManager mTelephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// A null id makes the toString call throw inside the try, so the empty key is returned;
		// ids of eight characters or fewer also give the empty key.
		String deviceId = mTelephony.getDeviceId();

		try {
			if ((!"null".equals(deviceId)) && (deviceId.toString().length() > 8)) { //$NON-NLS-1$
				byte[] ms_byte = deviceId.getBytes();
				key = new String(ms_byte);
			}
		}
		catch (Exception ee) {
		}

		return key;
	}

}
