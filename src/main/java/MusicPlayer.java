import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Spielt die Hintergrundmusik über MMAPI in Endlosschleife.
 */
class MusicPlayer {
	Player player; // gerade laufende Musik

	/**
	 * Stoppt die laufende Musik und spielt die MIDI-Resource name mit Lautstärke volume (0..127); name null stoppt nur.
	 */
	public void play(String name, int volume) {
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			if (name != null) {
				// A missing resource gives a null stream, so the call fails, the catch below runs
				// and player stays null.
				player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
				player.setLoopCount(-1);
				// getControl needs a realized player.
				player.realize();
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					// Maps 0..127 onto the 0..100 level scale; for example, 64 gives 6400 / 127 =
					// 50.
					control.setLevel(volume * 100 / 127);
				}
				player.start();
			}
		} catch (Exception e) {
			System.out.println("Fehler beim Abspielen der Musik.");
		}
	}
}
