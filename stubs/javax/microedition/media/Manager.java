// Stand-in for MicroEmulator's Manager, which returns null for a locator and
// for audio/x-mid: opens file:/// locators on the phone's disk (the stand-in
// com.siemens.mp.io.File) and hands the playing on to MicroEmulator's own
// players in this package, through a PhonePlayer. A type it cannot play
// throws MediaException.
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException,
			MediaException {
		if (!locator.startsWith("file:///")) {
			throw new MediaException("no protocol " + locator);
		}
		String name = locator.substring(8), s = name.toLowerCase();
		String type = s.endsWith(".mid") || s.endsWith(".midi") ? "audio/midi"
				: s.endsWith(".wav") ? "audio/x-wav"
				: s.endsWith(".mp3") ? "audio/mpeg" : s;
		return createPlayer(new FileInputStream(
				com.siemens.mp.io.File.real(name)), type);
	}

	public static Player createPlayer(InputStream is, String type)
			throws IOException, MediaException {
		Player p;
		if (type.equals("audio/midi") || type.equals("audio/x-mid")
				|| type.equals("audio/mid")) {
			MidiAudioPlayer m = new MidiAudioPlayer();
			m.open(is, "audio/midi");
			p = m;
		} else if (type.equals("audio/x-wav") || type.equals("audio/wav")
				|| type.equals("audio/mpeg")) {
			SampledAudioPlayer m = new SampledAudioPlayer();
			try {
				m.open(is, type);
			} catch (IllegalArgumentException e) { // no sound card: silent
			}
			p = m;
		} else {
			throw new MediaException("cannot play " + type);
		}
		MIDletBridge.addMediaPlayer(p);
		return new PhonePlayer(p, type);
	}
}
