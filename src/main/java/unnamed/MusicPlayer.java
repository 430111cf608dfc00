package unnamed;

/**
 * 音乐
 */
public class MusicPlayer {
	public static void playMusic(int index){
	}

	public static void stopMusic(){
	}

	public static void reLoadMusic(){
	}
}
