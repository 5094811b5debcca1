/*
 * Plays at most one background track and one sound effect, both held in static fields and shared
 * by every caller. play picks which one by the loop count. The music player is kept while its name
 * matches and is reopened when it changes. Each new effect replaces the previous one, and flush
 * frees an effect once it has stopped. The volume level is stored so players opened later start at
 * that level.
 */
package app.gfx;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐与音效（javax.microedition.media）。文件位于 /res/ 下。
 * 循环次数为 -1 的是背景音乐，其余是只播放一次的音效；enabled 为设置菜单里的声音开关。
 */
public final class SoundPlayer {

	/** 声音开关。 */
	public static boolean enabled = true;

	private static Player music = null;      // 当前背景音乐
	private static String musicName = null;
	private static Player effect = null;     // 当前音效
	private static int volume = 100;

	public SoundPlayer() {
		init();
	}

	/** 停止并释放音效，回到只有背景音乐的状态（载入结束时调用）。 */
	public static void init() {
		effect = close(effect);
	}

	/** 播放 /res/&lt;name&gt;：loop 为 -1 时作为背景音乐循环播放（同名音乐已在时只是重新开始），否则作为音效播放一次。 */
	public static void play(String name, int loop) {
		if (loop == -1) {
			// When the same track is requested again, the existing player is kept and resume
			// restarts it only if it is not already playing.
			if (!name.equals(musicName)) {
				music = close(music);
				music = open(name, -1);
				// If opening fails, the name is cleared so a later call with the same name tries
				// again.
				musicName = music == null ? null : name;
			}
			resume();
		} else if (enabled) {
			effect = close(effect);
			effect = open(name, 1);
			start(effect);
		}
	}

	/** 继续播放背景音乐（声音关闭时不播放）。 */
	public static void resume() {
		if (enabled) start(music);
	}

	public static void stop() {
		try {
			if (music != null) music.stop();
			if (effect != null) effect.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setVolume(int level) {
		volume = level;
		// Only the music player is adjusted here. The effect player picks up the stored volume the
		// next time open creates it.
		if (music != null) {
			VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
			if (vc != null) vc.setLevel(level);
		}
	}

	/** 每帧调用：释放已播完的音效。 */
	public static void flush() {
		// Any state other than STARTED counts as finished, including an effect that has not begun
		// yet.
		if (effect != null && effect.getState() != Player.STARTED) effect = close(effect);
	}

	private static Player open(String name, int loop) {
		InputStream in = null;
		Player p = null;
		try {
			in = SoundPlayer.class.getResourceAsStream("/res/" + name);
			if (in == null) return null;
			// Files ending in ".mid" are sent as MIDI and everything else as WAV.
			p = Manager.createPlayer(in, name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
			// realize comes first so that the loop count and VolumeControl are available on the
			// player.
			p.realize();
			p.setLoopCount(loop);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) vc.setLevel(volume);
			return p;
		} catch (Exception e) {
			System.out.println("SoundPlayer " + name + ": " + e);
			close(p);
			try {
				if (in != null) in.close();
			} catch (Exception ignored) {
			}
			return null;
		}
	}

	private static void start(Player p) {
		try {
			// Skipping a player that is already STARTED stops a repeated resume from restarting
			// it.
			if (p != null && p.getState() != Player.STARTED) p.start();
		} catch (Exception e) {
			System.out.println("SoundPlayer: " + e);
		}
	}

	private static Player close(Player p) {
		// Returns null so callers can clear their field in the same statement, as in effect =
		// close(effect).
		if (p != null) p.close();
		return null;
	}
}
