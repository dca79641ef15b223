/*
 * Plays MIDI music and sound effects without blocking callers. Each request updates shared state
 * under lock and calls post, which marks it dirty and starts a worker thread only when none is
 * running. The worker copies the state, consumes the restart flag and pending sound id, and
 * applies them to two players that only it touches. After an error in either step it closes that
 * player and tries once more. The worker exits when it finds no new request, clearing busy under
 * the same lock so the next post starts a fresh worker. With music switched off, a track is still
 * loaded but not started.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 音乐与音效。音乐 /music/<track>.mid，音效 /sound/<id>.mid，均为 audio/midi。
 * 请求只记录状态，由后台线程创建和控制播放器，没有声音设备时静默忽略。
 */
public final class Sound implements Runnable {
	static boolean openMusic = true;
	static boolean openSound = true;

	/**
	 * -1 means no track, and music() then does nothing.
	 */
	static int curMusic = -1;
	private static int curLoop;
	/**
	 * musicOn: should be playing; restart: rewind or reload once; dirty: a request not yet
	 * applied; busy: a worker is alive.
	 */
	private static boolean musicOn, restart, dirty, busy;
	/**
	 * Only one id is held, so a newer request made before the worker reads it replaces the older
	 * one.
	 */
	private static int soundId = -1;
	private static final Object lock = new Object();

	// 仅由后台线程使用
	private static Player music, sound;
	private static int musicTrack = -1, soundTrack = -1;

	// 记下菜单音乐为当前曲目并在后台预取，不播放
	Sound() {
		synchronized (lock) {
			curMusic = 0;
			// A loop count of -1 repeats the track endlessly under MMAPI.
			curLoop = -1;
			restart = true;
			post();
		}
	}

	static void playmusic(int track, int loop) {
		synchronized (lock) {
			curMusic = track;
			curLoop = loop;
			restart = true;
			// Following the switch here means a track chosen while music is off is loaded but
			// stays silent.
			musicOn = openMusic;
			post();
		}
	}

	static void playCurMusic() {
		if (!openMusic)
			return;
		synchronized (lock) {
			musicOn = true;
			post();
		}
	}

	static void pauseCurMusic() {
		synchronized (lock) {
			musicOn = false;
			post();
		}
	}

	static void reverseMusic() {
		openMusic = !openMusic;
		if (openMusic)
			playCurMusic();
		else
			pauseCurMusic();
	}

	/**
	 * An instance method, but it only writes the static shared state.
	 */
	void playMusicFromSoundPool(int id) {
		if (!openSound)
			return;
		synchronized (lock) {
			soundId = id;
			post();
		}
	}

	/**
	 * Callers hold lock. busy is tested and set inside it, so at most one worker exists at a time.
	 */
	private static void post() {
		dirty = true;
		if (!busy) {
			busy = true;
			new Thread(new Sound(0)).start();
		}
	}

	/**
	 * Worker instance; the argument only selects this constructor over the one that resets the
	 * music state.
	 */
	private Sound(int worker) {
	}

	public void run() {
		while (true) {
			int track, loop, id;
			boolean on, re;
			synchronized (lock) {
				if (!dirty) {
					// busy is cleared under the same lock that post checks, so a request arriving
					// now starts a new worker.
					busy = false;
					return;
				}
				dirty = false;
				track = curMusic;
				loop = curLoop;
				on = musicOn;
				re = restart;
				// restart and soundId are consumed here, so each request acts once even if the
				// music step fails.
				restart = false;
				id = soundId;
				soundId = -1;
			}
			// 播放器出错（如模拟器播完一次后自行关闭）时重建一次
			for (int k = 0; k < 2; k++) {
				try {
					music(track, loop, on, re);
					break;
				} catch (Throwable e) {
					music = close(music);
				}
			}
			// id is -1 when no sound is pending, which skips this loop.
			for (int k = 0; id >= 0 && k < 2; k++) {
				try {
					sound(id);
					break;
				} catch (Throwable e) {
					sound = close(sound);
				}
			}
		}
	}

	private static void music(int track, int loop, boolean on, boolean re) throws Exception {
		if (track < 0)
			return;
		// Changing track discards the old player, and the new one is built below.
		if (musicTrack != track)
			music = close(music);
		if (music == null) {
			// A freshly created player starts from the beginning with the requested loop count, so
			// restart needs no extra step.
			musicTrack = track;
			music = create("/music/" + track + ".mid");
			music.setLoopCount(loop);
		} else if (re || !on) {
			music.stop();
			if (re) {
				// Only a restart rewinds. A plain pause and resume continues from where playback
				// stopped.
				music.setMediaTime(0);
				music.setLoopCount(loop);
			}
		}
		if (on)
			music.start();
	}

	private static void sound(int id) throws Exception {
		// The same id reuses its player: it is stopped, rewound and restarted, and any earlier
		// play of that sound is cut off.
		if (sound == null || soundTrack != id) {
			sound = close(sound);
			soundTrack = id;
			sound = create("/sound/" + id + ".mid");
		} else {
			sound.stop();
			sound.setMediaTime(0);
		}
		sound.start();
	}

	private static Player create(String path) throws Exception {
		InputStream is = Sound.class.getResourceAsStream(path);
		// A missing resource throws, so the worker's retry loop closes the player and tries again.
		if (is == null)
			throw new MediaException(path);
		Player p = Manager.createPlayer(is, "audio/midi");
		// realize and prefetch acquire resources here, leaving start to begin playback.
		p.realize();
		p.prefetch();
		return p;
	}

	/**
	 * Returns null so callers can write player = close(player); errors while closing are ignored.
	 */
	private static Player close(Player p) {
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
		return null;
	}
}
