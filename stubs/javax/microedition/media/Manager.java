// Stand-in for MicroEmulator's Manager, which returns null for a locator and
// for audio/x-mid: opens file:/// locators on the phone's disk (the stand-in
// com.siemens.mp.io.File), reads the sound's length from the file and hands
// the playing on to MicroEmulator's own players in this package, through a
// PhonePlayer that lasts that length even without a sound card. A type it
// cannot play, or a file it cannot read, throws MediaException.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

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
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0;) {
			o.write(b, 0, n);
		}
		b = o.toByteArray();
		Player p;
		long len; // in microseconds
		try {
			if (type.equals("audio/midi") || type.equals("audio/x-mid")
					|| type.equals("audio/mid")) {
				len = MidiSystem.getSequence(new ByteArrayInputStream(b))
						.getMicrosecondLength();
				MidiAudioPlayer m = new MidiAudioPlayer();
				m.open(new ByteArrayInputStream(b), "audio/midi");
				p = m;
			} else if (type.equals("audio/x-wav") || type.equals("audio/wav")
					|| type.equals("audio/mpeg")) {
				AudioInputStream a = AudioSystem
						.getAudioInputStream(new ByteArrayInputStream(b));
				len = (long) (a.getFrameLength() * 1e6 / a.getFormat()
						.getFrameRate());
				SampledAudioPlayer m = new SampledAudioPlayer();
				try {
					m.open(new ByteArrayInputStream(b), type);
				} catch (IllegalArgumentException e) { // no sound card: silent
				}
				p = m;
			} else {
				throw new MediaException("cannot play " + type);
			}
		} catch (InvalidMidiDataException | UnsupportedAudioFileException e) {
			throw new MediaException(e.toString());
		}
		MIDletBridge.addMediaPlayer(p);
		return new PhonePlayer(p, type, len);
	}
}
