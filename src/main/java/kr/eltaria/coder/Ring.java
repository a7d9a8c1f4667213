/*
 * Plays one of six bundled tones through a SoundPool on the music stream, switching the audio mode
 * and speakerphone while a tone plays and putting them back afterwards. startRing releases any
 * previous pool, loads the chosen tone into a new one, saves the current mode, ringer mode and
 * speakerphone state, and plays only when the ringer mode is normal. pauseRing, releaseSound and
 * restoreAudio undo this from the saved values, with the playing flag marking whether a start is
 * pending undo. Creating a Ring also installs a default uncaught-exception handler that passes
 * each exception to the handler set before it.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class Ring {

	public Context context;
	/**
	 * Sample ids returned by load; in the current pool only the id for the last requested tone is
	 * set.
	 */
	public int modemSoundId;
	public int rcvRingSoundId;
	public int goingSoundId;
	public int busySoundId;
	public int dingdongSoundId;

	public int endingSoundId;
	public SoundPool soundPool;
	public int rcvRingStreamId;
	public int goingStreamId;
	public int busyStreamId;
	public int modemStreamId;

	public int dingdongStreamId;
	public int endingStreamId;
	/**
	 * Static, so it is shared by every Ring; it is assigned only in startRing and prepareSound,
	 * and getRingerMode, releaseSound and restoreAudio need one of those to have run first.
	 */
	private static AudioManager audioManager;
	/**
	 * Fraction 0..1 of the music stream's maximum, used for both channels.
	 */
	public float streamVolume;
	/**
	 * True from a successful start until releaseSound, which checks it so the saved audio state is
	 * written back once per start.
	 */
	public boolean playing = false;

	/**
	 * Audio state captured just before a tone changes it, written back on release.
	 */
	public int savedAudioMode;
	public int savedRingerMode;
	public boolean savedSpeakerphone;
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Forwards each uncaught exception on any thread to whatever default handler was in place when
	 * this Ring was built.
	 */
	final class ExceptionForwarder implements Thread.UncaughtExceptionHandler {
		@Override
		public final void uncaughtException(Thread thread,
				Throwable throwable) {
			Ring.this.previousHandler.uncaughtException(thread,
					throwable);
		}
	}
	public Ring(Context context) {
		this.context = context;
		// Each new Ring chains onto the handler current at that moment, so creating several nests
		// their forwarders.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionForwarder());
	}

	private static int getRingerMode() {
		return audioManager.getRingerMode();
	}

	private static void doNothing() {
	}

	
	/**
	 * soundid picks the tone 0..5 as the branches below show; for tones other than 0, pathway 104
	 * turns speakerphone on and any other value turns it off. The calling thread is blocked by up
	 * to two half-second sleeps.
	 */
	public final void startRing(int soundid, int pathway) {

		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
		}

		// A tone already playing is released first, so the requested one is loaded into a new
		// pool.
		releaseSound();
		// releaseSound leaves playing false, so this block runs on every call.
		if (!playing) {
			// Up to 6 streams on the music stream, with source quality 0.
			soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

			// An id outside 0..5 loads nothing, yet still switches the audio mode and sets
			// playing, and no play branch below matches it.
			if (soundid == 0) {// receiving ring
				rcvRingSoundId = soundPool.load(context, R.raw.rcvring, 1);
			} else if (soundid == 1) {// going tone
				goingSoundId = soundPool.load(context, R.raw.going, 1);
			} else if (soundid == 2) {// busy tone
				busySoundId = soundPool.load(context, R.raw.busy, 1);
			} else if (soundid == 3) {// modem tone
				modemSoundId = soundPool.load(context, R.raw.modem, 1);
			} else if (soundid == 4) {// dingdong tone
				dingdongSoundId = soundPool.load(context, R.raw.dingdong, 1);
			} else if (soundid == 5) {// ending tone
				endingSoundId = soundPool.load(context, R.raw.ending, 1);
			}

			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			savedAudioMode = audioManager.getMode();
			savedRingerMode = audioManager.getRingerMode();
			savedSpeakerphone = audioManager.isSpeakerphoneOn();
			// The stream's level as a fraction of its maximum, the 0..1 volume play expects.
			streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
					/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			boolean allowed = false;

			// Tone 0 turns speakerphone on whatever pathway says; the other tones follow pathway.
			// The mode values 4 and 3 go straight to setMode.
			if (soundid == 0) {// receiving ring
				// Playback goes ahead only in normal ringer mode; silent or vibrate leaves allowed
				// false.
				if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					audioManager.setMode(4);
					if (!savedSpeakerphone) {
						audioManager.setSpeakerphoneOn(true);
					}
					allowed = true;
				}

			} else { // other tones
				if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					audioManager.setMode(3);

					if (pathway == 104) {
						if (!savedSpeakerphone) {
							audioManager.setSpeakerphoneOn(true);
						}
					} else {
						if (savedSpeakerphone) {
							audioManager.setSpeakerphoneOn(false);
						}
					}
					allowed = true;
				}
			}

			// A refused tone releases the new pool and returns with playing still false; no audio
			// setting was changed on that path, so nothing needs restoring.
			if (!allowed) {
				soundPool.release();
				return;
			}

			playing = true;

			try {
				// SoundPool.load finishes in the background and play does not start a sample that
				// is not ready, so this pause gives the load time before play.
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
		}

		// Loop -1 repeats until stopped (tones 0, 1 and 3), loop 3 plays the busy tone four times
		// in all, and loop 0 plays tones 4 and 5 once.
		if (soundid == 0) {
			rcvRingStreamId = soundPool.play(rcvRingSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					-1, // loop
					1.0F); // rate
		} else if (soundid == 1) {
			goingStreamId = soundPool.play(goingSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					-1, // loop
					1.0F); // rate

		} else if (soundid == 2) {
			busyStreamId = soundPool.play(busySoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					3, // loop
					1.0F); // rate
		} else if (soundid == 3) {
			modemStreamId = soundPool.play(modemSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					-1, // loop
					1.0F); // rate

		} else if (soundid == 4) {
			dingdongStreamId = soundPool.play(dingdongSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					0, // loop
					1.0F); // rate

		} else if (soundid == 5) {
			endingStreamId = soundPool.play(endingSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					0, // loop
					1.0F); // rate

		}

	}

	/**
	 * soundid is ignored; when a tone is playing, all streams in the pool are paused, then the
	 * pool is released and the saved audio state written back. Any exception is swallowed, so the
	 * caller never sees a failure.
	 */
	public final void pauseRing(int soundid) {
		try {
			if (playing) {
				soundPool.autoPause();
				releaseSound();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Same setup as the body of startRing without the release, sleeps or playing flag: loads the
	 * tone, saves the audio state, switches mode and speakerphone in normal ringer mode, and
	 * returns whether playback may go ahead. The new pool is kept even when the result is false.
	 */
	private boolean prepareSound(int soundid, int pathway) {

		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

		if (soundid == 0) {// receiving ring
			rcvRingSoundId = soundPool.load(context, R.raw.rcvring, 1);
		} else if (soundid == 1) {// going tone
			goingSoundId = soundPool.load(context, R.raw.going, 1);
		} else if (soundid == 2) {// busy tone
			busySoundId = soundPool.load(context, R.raw.busy, 1);
		} else if (soundid == 3) {// modem tone
			modemSoundId = soundPool.load(context, R.raw.modem, 1);
		} else if (soundid == 4) {// dingdong tone
			dingdongSoundId = soundPool.load(context, R.raw.dingdong, 1);
		} else if (soundid == 5) {// ending tone
			endingSoundId = soundPool.load(context, R.raw.ending, 1);
		}

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		savedAudioMode = audioManager.getMode();
		savedRingerMode = audioManager.getRingerMode();
		savedSpeakerphone = audioManager.isSpeakerphoneOn();
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		boolean allowed = false;

		if (soundid == 0) {// receiving ring
			if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				audioManager.setMode(4);
				if (!savedSpeakerphone) {
					audioManager.setSpeakerphoneOn(true);
				}
				allowed = true;
			}

		} else { // other tones
			if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				audioManager.setMode(3);

				if (pathway == 104) {
					if (!savedSpeakerphone) {
						audioManager.setSpeakerphoneOn(true);
					}
				} else {
					if (savedSpeakerphone) {
						audioManager.setSpeakerphoneOn(false);
					}
				}
				allowed = true;
			}
		}

		return allowed;
	}

	/**
	 * Plays the sample loaded for soundid in the current pool with the same loop settings as
	 * startRing, relying on prepareSound having created soundPool and set the sample id.
	 */
	private void playSound(int soundid) {

		if (soundid == 0) {
			rcvRingStreamId = soundPool.play(rcvRingSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					-1, // loop
					1.0F); // rate
		} else if (soundid == 1) {
			goingStreamId = soundPool.play(goingSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					-1, // loop
					1.0F); // rate

		} else if (soundid == 2) {
			busyStreamId = soundPool.play(busySoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					3, // loop
					1.0F); // rate
		} else if (soundid == 3) {
			modemStreamId = soundPool.play(modemSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					-1, // loop
					1.0F); // rate

		} else if (soundid == 4) {
			dingdongStreamId = soundPool.play(dingdongSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					0, // loop
					1.0F); // rate

		} else if (soundid == 5) {
			endingStreamId = soundPool.play(endingSoundId, streamVolume, // leftVolume
					streamVolume, // rightVolume
					0, // priority
					0, // loop
					1.0F); // rate

		}

	}

	/**
	 * Pauses all active streams without releasing the pool or restoring audio.
	 */
	private void pauseSound() {
		soundPool.autoPause();
	}

	/**
	 * Frees the pool and writes back the saved mode, ringer mode and speakerphone state; it does
	 * nothing while playing is false, so repeated calls restore only once.
	 */
	private void releaseSound() {
		if (playing) {
			soundPool.release();
			soundPool = null;
			playing = false;
			audioManager.setMode(savedAudioMode);
			audioManager.setRingerMode(savedRingerMode);
			audioManager.setSpeakerphoneOn(savedSpeakerphone);
		}
	}

	/**
	 * Writes back the saved state even when nothing is playing, so it also reverts the changes
	 * prepareSound makes; after a release the same values are simply set twice.
	 */
	public final void restoreAudio() {
		if (playing) {
			releaseSound();
		}
		audioManager.setMode(savedAudioMode);
		audioManager.setRingerMode(savedRingerMode);
		audioManager.setSpeakerphoneOn(savedSpeakerphone);
	}
}
