/*
 * Plays one MIDI track at a time, either looping or single-shot, through a player that all
 * instances share via static fields. play replaces any running player with track 0 or 1, unless
 * that track is already current or sound is off. Loop count -1 repeats the track indefinitely.
 * stop releases the player but keeps currentTrack, so resume can reopen the same track with the
 * saved loop setting. stopAndReset also forgets the track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	public static Player player;
	public static boolean soundOn;
	public static int currentTrack = -1;
	public static boolean loop = false;
	
	public static void stop()
	{
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		} catch (Exception ex) {
			
		}
	}
	
	public static void stopAndReset()
	{
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
			currentTrack = -1;
		} catch (Exception ex) {
			
		}
	}
	
	public final void resume()
	{
		// Acts only after a stop: a live player, no remembered track or sound switched off all
		// skip it.
		if (currentTrack == -1 || !soundOn || player != null) return;
		try
		{
			InputStream in = null;
			switch (currentTrack)
			{
			case 0: in = getClass().getResourceAsStream("/res/back.mid");break;
			case 1:in = getClass().getResourceAsStream("/res/battle.mid");break;
			default: in = getClass().getResourceAsStream("/res/back.mid");break;
			}
			player = Manager.createPlayer(in,"audio/midi");
			player.prefetch();
			player.realize();
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			in.close();            
		} catch (Exception e) {
			
			System.out.println("PlaySound Error "+ e.toString());
		}
	}
	
	public final void play(int index,boolean b) {
		if (currentTrack == index || !soundOn) return;
		try
		{
			if (player != null) {
				try {
					player.stop();
					player.deallocate();
					player.close();
					player = null;
				} catch (RuntimeException ex) {
					
				}
			}
			InputStream in = null;
			switch (index)
			{
			case 0: in = getClass().getResourceAsStream("/res/back.mid");break;
			case 1:in = getClass().getResourceAsStream("/res/battle.mid");break;
			}
			loop = b;
			player = Manager.createPlayer(in,"audio/midi");
			player.prefetch();
			player.realize();
			player.setLoopCount(b ? -1 : 1);
			player.start();
			in.close();
			// Set only after start succeeds, so a failed attempt does not block retrying the same
			// index.
			currentTrack = index;
		} catch (Exception e) {
		}

	}
	public SoundPlayer(int i) {

		if (i == 0) soundOn = true;
	}

}
