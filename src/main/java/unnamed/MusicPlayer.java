/*
 * Plays looping MIDI tracks /music/<index>.mid through one static Player. Asking again for the
 * current track only restarts it. A different track closes the old player first, and every media
 * error is swallowed.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐
 */
public class MusicPlayer {
	private static Player player;// 播放器
	private static int musicIndex = -1;// 当前音乐

	public static void playMusic(int index){
		try{
			if(player == null || musicIndex != index){
				reLoadMusic();
				player = Manager.createPlayer(MusicPlayer.class
						.getResourceAsStream("/music/" + index + ".mid"), "audio/midi");
				// -1 loops without end.
				player.setLoopCount(-1);
				musicIndex = index;
			}
			player.start();
		}catch(Exception e){
		}
	}

	public static void stopMusic(){
		try{
			if(player != null)
				player.stop();
		}catch(Exception e){
		}
	}

	public static void reLoadMusic(){
		// 丢掉旧的播放器, 下次播放重新创建
		try{
			if(player != null)
				player.close();
		}catch(Exception e){
		}
		player = null;
		musicIndex = -1;
	}
}
