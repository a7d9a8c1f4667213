/*
 * Records microphone audio into a PCM file, writes an AES-encrypted copy and a decrypted copy of
 * it, and plays any of the three back while drawing its waveform. The three buttons drive an
 * integer state held in the activity. The first button records in state 0 and later plays the
 * original, the second plays the encrypted file, and the third plays the decrypted one. Recording
 * and playback each run in an AsyncTask that reads and writes the shared files and flags in the
 * background, then sets the state back to 2 and re-enables buttons on the UI thread. Playback
 * reuses the sample rate picked while recording, so recording must come first.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomViewActi extends Activity {

	Button startButton, encButton, decButton;
	TextView titleView, recStatusView;
	TextView encInfoView, decInfoView;

	public CustomViewFirst orgView;
	public CustomViewSecond encView;
	public CustomViewThird decView;

    File recFile = null;
    File encFile = null;
    File decFile = null;

	// Recording and playback flags
	boolean recording = false, playing = false, encEnabled = false;
	// Audio setting
	int[] sampleRates = new int[] { 24000, 48000, 16000, 12000 };
	/**
	 * sampleRate stays 0 until recording picks the first entry of sampleRates that the device
	 * accepts. Playback uses the same value. With mono 16-bit PCM, each sample is one short and
	 * two bytes in the files.
	 */
	int sampleRate = 0, channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO,
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	// Thread storing
	RecordTask recordTask;
	PlaybackTask playTask;

	// 0 ready, 1 recording, 2 recorded,
	// 3 / 4 / 5 playing original / encrypted / decrypted voice
	int state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customviewacti);

		orgView = (CustomViewFirst) findViewById(R.id.orgView);
		encView = (CustomViewSecond) findViewById(R.id.encView);
		decView = (CustomViewThird) findViewById(R.id.decView);

		startButton = (Button) findViewById(R.id.firstBtn);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling all three buttons stops a second task from starting while this one
				// runs. finishRecording turns them back on.
				if (state == 0) {
					// start recording
					state = 1;
					startButton.setEnabled(false);
					startButton.setText(getResources().getString(
							R.string.customview_recording));
					recStatusView.setText(getResources().getString(
							R.string.customview_loudly));
					encButton.setEnabled(false);
					decButton.setEnabled(false);

					// A new task is made on each click because an AsyncTask instance can be
					// executed only once.
					recordTask = new RecordTask();
					recordTask.execute();
				} else if (state == 1) {
					// nothing todo
				} else if (state == 2) {
					// play original voice
					state = 3;
					startButton.setEnabled(false);
					startButton.setText(getResources().getString(
							R.string.customview_playing));
					encButton.setEnabled(false);
					decButton.setEnabled(false);

					// playAudio chooses the file and view from state, so state must be set before
					// execute.
					playTask = new PlaybackTask();
					playTask.execute();
				}
			}
		});

		encButton = (Button) findViewById(R.id.SecondBtn);
		encButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 0) {
					// nothing todo
				} else if (state == 1) {
					// nothing todo
				} else if (state == 2) {
					// play encrypted voice
					state = 4;
					startButton.setEnabled(false);
					startButton.setText(getResources().getString(
							R.string.customview_org));
					encButton.setEnabled(false);
					encButton.setText(getResources().getString(
							R.string.customview_playing));
					decButton.setEnabled(false);
					// finishPlayback checks this flag to decide whether the decrypt button may be
					// enabled.
					encEnabled = true;

					playTask = new PlaybackTask();
					playTask.execute();
				}
			}
		});

		decButton = (Button) findViewById(R.id.ThirdBtn);
		decButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 0) {
					// nothing todo
				} else if (state == 1) {
					// nothing todo
				} else if (state == 2) {
					// play decrypted voice
					state = 5;
					startButton.setEnabled(false);
					startButton.setText(getResources().getString(
							R.string.customview_org));
					encButton.setEnabled(false);
					decButton.setEnabled(false);
					decButton.setText(getResources().getString(
							R.string.customview_playing));

					playTask = new PlaybackTask();
					playTask.execute();
				}
			}
		});

		// Starting state: only the record button is usable.
		state = 0;
		startButton.setEnabled(true);
		startButton
				.setText(getResources().getString(R.string.customview_start));
		encButton.setEnabled(false);
		encButton.setText(getResources().getString(R.string.customview_enc));
		decButton.setEnabled(false);
		decButton.setText(getResources().getString(R.string.customview_dec));

		titleView = (TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(getResources().getString(
				R.string.customview_voicetest));
		recStatusView = (TextView) findViewById(R.id.TextViewRec);
		recStatusView.setText(getResources().getString(
				R.string.customview_voicestart));
		encInfoView = (TextView) findViewById(R.id.TextViewEnc);
		encInfoView.setText(getResources().getString(
				R.string.customview_enc_info));
		decInfoView = (TextView) findViewById(R.id.TextViewDec);
		decInfoView.setText(getResources().getString(
				R.string.customview_dec_info));
		
		try {
			// Each recording rewrites these three files in the app's internal files directory,
			// because FileOutputStream truncates them when it opens them.
			this.recFile = new File(this.getFilesDir(), "rec.pcm");
			this.encFile = new File(this.getFilesDir(), "enc.pcm");
			this.decFile = new File(this.getFilesDir(), "dec.pcm");
		} catch (Exception e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (recordTask != null) {
				recordTask.cancel(true);
			}

			if (playTask != null) {
				playTask.cancel(true);
			}
			
			// deleteOnExit only marks a file for removal when the VM ends. It does not delete it
			// now.
			if (recFile.exists())
				recFile.deleteOnExit();
			if (encFile.exists())
				encFile.deleteOnExit();
			if (decFile.exists())
				decFile.deleteOnExit();
		} catch (Throwable t) {
			// nothing todo..
		}

		super.onDestroy();
	}

	private final class RecordTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread. Any failure inside is swallowed, so onPostExecute still
			// runs finishRecording.
			return recordAndEncrypt(); // record & write to file
		}

		@Override
		protected void onPostExecute(Void v) {
			finishRecording(v);
		}

		private Void recordAndEncrypt() {
			// In the shown code, recording is cleared only when orgView reports its strip full,
			// and that ends the capture loop.
			recording = true;
			try {
				DataOutputStream dos = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(recFile)));

				int bufferSize = 0;

				// getMinBufferSize returns a negative error code for an unsupported rate. For
				// example, if 24000 fails, 48000 is tried next, and bufferSize keeps the value for
				// the rate that was chosen.
				for (int i = 0; i < sampleRates.length; i++) { // add the rates
																// you wish to
																// check against
					bufferSize = AudioRecord.getMinBufferSize(sampleRates[i],
							channelConfig, audioFormat);
					if (bufferSize > 1) {
						sampleRate = sampleRates[i];
						break;
					}
				}

				// With no supported rate the toast is shown on the UI thread and recording stops here.
				if (sampleRate == 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(R.string.cannot_use),
									Toast.LENGTH_LONG).show();
						}
					});
					// The early return still lets onPostExecute run, so finishRecording resets the
					// buttons even though the activity is finishing.
					finish();
					dos.close();
					return null;
				}

				AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, sampleRate,
						channelConfig, audioFormat, bufferSize);

				// The array holds bufferSize shorts, so each read asks for up to that many
				// samples.
				short[] buffer = new short[bufferSize];

				// Each recording gets a new key in the static field, and the encrypt and decrypt
				// steps below both use it.
				generateKey();

				int tempCnt = 0;

				// Clears the original-voice strip, so plotting starts at its left edge.
				orgView.reset(state);
				
				audioRecord.startRecording();

				while (recording) {
					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);

					// A negative read result is an error code, and the loop body is then skipped.
					// DataOutputStream writes each short high byte first.
					for (int i = 0; i < bufferReadResult; i++) {
						dos.writeShort(buffer[i]); // write to rec.pcm
						
						// tempCnt runs from 1 to 701, and only the 701st sample is plotted. At
						// 24000 Hz, a strip with a width value of 480 fills after 480 × 701 =
						// 336,480 samples, which is about 14 seconds, and that stops recording.
						if (++tempCnt > 700) {
							if (orgView.addSample(buffer[i]) == true) {
								// stop it
								recording = false;
							}
							tempCnt = 0;
						}
					}

				}

				audioRecord.stop();
				audioRecord.release();
				dos.flush();
				dos.close();

				// encrypt file process
				DataInputStream in = new DataInputStream(new BufferedInputStream(
						new FileInputStream(recFile)));
				DataOutputStream out = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(encFile)));
				// The whole file is read into one array sized by available() and encrypted with a
				// single doFinal call.
				byte[] bytes = new byte[in.available()];
				in.read(bytes, 0, bytes.length);
				out.write(encrypt(bytes));
				out.flush();
				in.close();
				out.close();

				// decrypt file process
				in = new DataInputStream(new BufferedInputStream(
						new FileInputStream(encFile)));
				// decrypt reverses encrypt with the same key, so dec.pcm holds the recorded bytes
				// again. If either helper throws, it returns an empty array and its file is
				// written empty.
				out = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(decFile)));

				bytes = new byte[in.available()];
				in.read(bytes, 0, bytes.length);
				out.write(decrypt(bytes));

				in.close();
				out.flush();
				out.close();
			} catch (Throwable t) {
				// nothing todo..
			}

			// The task always returns null. Only the state change in finishRecording shows that
			// the pass has ended.
			return null;
		}

		private void finishRecording(Void v) {
			// After recording, the original and encrypted playback become available. Decrypt stays
			// off until the encrypted file has been played.
			state = 2;
			recStatusView.setText(getResources().getString(
					R.string.customview_org));
			startButton.setEnabled(true);
			startButton.setText(getResources().getString(
					R.string.customview_org));
			encButton.setEnabled(true);
			encButton.setText(getResources().getString(
					R.string.customview_enc));
			decButton.setEnabled(false);
			decButton.setText(getResources().getString(
					R.string.customview_dec));
			super.onPostExecute(v);
		}
	}

	private final class PlaybackTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return playAudio(); // read & play
		}

		@Override
		protected void onPostExecute(Void v) {
			finishPlayback(v);
		}

		private void finishPlayback(Void v) {
			// State 2 allows any playback again. The decrypt button comes on only after an
			// encrypted playback has set encEnabled.
			state = 2;
			startButton.setEnabled(true);
			startButton.setText(getResources().getString(
					R.string.customview_org));
			encButton.setEnabled(true);
			encButton.setText(getResources().getString(
					R.string.customview_enc));
			if (encEnabled == true)
				decButton.setEnabled(true);
			decButton.setText(getResources().getString(
					R.string.customview_dec));
			super.onPostExecute(v);
		}

		private Void playAudio() {
			// playing is set again for each playback. The loop below clears it when a strip fills,
			// and it also stops when the file runs out.
			playing = true;

			short[] buffer;

			DataInputStream dis = null;

			int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
					channelConfig, audioFormat);
			// getMinBufferSize returns bytes, and each short is two bytes. If it returns 4096, the
			// array holds 1024 shorts, so each write sends 2048 bytes.
			buffer = new short[bufferSize / 4];

			try {
				// The state set by the clicked button picks both the source file and the view that
				// plots it.
				if (state == 3) {
					dis = new DataInputStream(new BufferedInputStream(
							new FileInputStream(recFile)));
					orgView.reset(state);
				} else if (state == 4) {
					dis = new DataInputStream(new BufferedInputStream(
							new FileInputStream(encFile)));
					encView.reset(state);
					encEnabled = true;
				} else if (state == 5) {
					dis = new DataInputStream(new BufferedInputStream(
							new FileInputStream(decFile)));
					decView.reset(state);
				}

				// All three files are played with the recording's rate and 16-bit mono format, so
				// even the encrypted bytes are read as samples.
				AudioTrack audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
						audioFormat, bufferSize, AudioTrack.MODE_STREAM);

				audioTrack.play();
				
				int tempCnt = 0;

				while (playing && dis.available() > 0) {
					int i = 0;

					// Fills one chunk until it is full or the file ends. readShort reads high byte
					// first, which matches how the recording was written.
					while (dis.available() > 0 && i < buffer.length) {
						buffer[i] = dis.readShort();
						// This uses the same one-in-701 plotting as recording. A full strip sets
						// playing false, and the outer loop then stops before the file ends.
						if (++tempCnt > 700) {
							if (state == 3) {
								if (orgView.addSample(buffer[i]) == true) {
									playing = false;
								}
							} else if (state == 4) {
								if (encView.addSample(buffer[i]) == true) {
									playing = false;
								}
							} else if (state == 5) {
								if (decView.addSample(buffer[i]) == true) {
									playing = false;
								}
							}
							tempCnt = 0;
						}
						i++;
					}
					
					audioTrack.write(buffer, 0, buffer.length);
				}

				dis.close();
				audioTrack.stop();
				audioTrack.release();
			} catch (Throwable t) {
				// nothing todo..
			}

			return null;
		}
	}

	/**
	 * Splits each short into two bytes, high byte first. For example, -2 (0xFFFE) becomes 0xFF
	 * then 0xFE, the same order DataOutputStream.writeShort uses.
	 */
	private static byte[] shortsToBytes(short[] input) {
		int i = 0, index = 0;
		final int iterations = input.length;
		byte[] outBuffer = new byte[input.length * 2];

		while (i != iterations) {
			outBuffer[index] = (byte) ((input[i] & 0xFF00) >> 8);
			outBuffer[index + 1] = (byte) (input[i] & 0x00FF);
			i++;
			index += 2;
		}

		return outBuffer;
	}

	/**
	 * This static key is shared by encrypt and decrypt. generateKey must set it before either one
	 * runs.
	 */
	private static String encryptionKey;

	public static void generateKey() {
		// The format call turns a random long into 16 hex digits, zero-padded. Negative values
		// appear as their two's-complement digits, for example -1 gives ffffffffffffffff.
		encryptionKey = String.format("%016x", new SecureRandom().nextLong())
				+ "REPLACE_WITH_KEY_SUFFIX_0000";
		// Keeps 32 characters: the 16 random hex digits, followed by the start of the appended
		// constant.
		encryptionKey = encryptionKey.substring(0, 32);
	}

	private static byte[] encrypt(byte input[]) throws Exception {
		byte[] encrypted = new byte[0];

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey.getBytes(),
					"AES");

			// Instantiate the cipher: CBC with a random IV, which goes in front of the ciphertext
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// No IV is passed, so init makes a random one for CBC, and getIV returns it below.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			// With padding the output is rounded up to the block size, so enc.pcm is longer
			// than rec.pcm by the IV and up to one block.
			byte[] body = cipher.doFinal(input);
			// A 1,000,000-byte input is already a multiple of 16, so padding adds a full block.
			// body is then 1,000,016 bytes and encrypted is 1,000,032 bytes.
			encrypted = new byte[16 + body.length];
			System.arraycopy(cipher.getIV(), 0, encrypted, 0, 16);
			System.arraycopy(body, 0, encrypted, 16, body.length);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return encrypted;
	}

	private static byte[] decrypt(byte input[]) throws Exception {
		byte[] original = new byte[0];

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey.getBytes(),
					"AES");

			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// Takes the first 16 bytes as the IV and decrypts the rest. Input shorter than 16
			// bytes, a different key or bad padding throws, and the method then returns an empty
			// array.
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(input, 0, 16));

			// now decrypt the text
			original = cipher.doFinal(input, 16, input.length - 16);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return original;
	}

}
