import static org.junit.Assert.*;

import java.io.*;
import java.util.zip.*;
import javax.microedition.media.*;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.*;
import javax.sound.sampled.*;
import org.junit.Test;

// the music player's jobs, from the keys
public class SoundTest {

	static final int L = ReadPlay.K_SOFT_LEFT, F = ReadPlay.K_FIRE,
			D = ReadPlay.K_DOWN, U = ReadPlay.K_UP, G = ReadPlay.K_CALL,
			X = ReadPlay.K_EXIT, S = ReadPlay.KEY_STAR;

	// a MIDI file of one note n ticks long (24000: it does not end in a test)
	static byte[] mid(int k, int n) throws Exception {
		Sequence s = new Sequence(Sequence.PPQ, 24);
		Track t = s.createTrack();
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, k, 90), 0));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, k, 0), n));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		MidiSystem.write(s, 0, o);
		return o.toByteArray();
	}

	// a WAVE file of 800 frames at rate r (1: it does not end in a test)
	static byte[] wav(int r) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]),
				new AudioFormat(r, 8, 1, true, false), 800), AudioFileFormat.Type.WAVE, o);
		return o.toByteArray();
	}

	// a:/m/ with a folder, a zip (x.mid y.mid) and the sounds a.mid b.mid c.wav
	static Phone disk() throws Exception {
		Phone p = new Phone();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(o);
		for (String n : new String[] { "x.mid", "y.mid" }) {
			z.putNextEntry(new ZipEntry(n));
			z.write(mid(n.charAt(0), 24000));
		}
		z.close();
		Phone.put("a/m/z.zip", o.toByteArray());
		Phone.put("a/m/a.mid", mid(60, 24000));
		Phone.put("a/m/b.mid", mid(62, 24000));
		Phone.put("a/m/c.wav", wav(1));
		new File(Phone.disk, "a/m/s").mkdir();
		p.keys(L, F, D, F, D, D, F); // sound menu, open sound, m/, a.mid
		return p;
	}

	static int st(ReadPlay r) {
		return r.player.getState();
	}

	static int lv(ReadPlay r) {
		return ((VolumeControl) r.player.getControl("VolumeControl")).getLevel();
	}

	// s drawn on the screen at j, i as textout draws it
	static boolean drawn(ReadPlay r, int j, int i, String s) {
		int a[] = r.screen.clone();
		r.cls();
		r.textout(j, i, ReadPlay.tobytes(s), 0, 0, 0);
		for (int n = 0; n < a.length; n++)
			if (r.screen[n] == r.foncolor && a[n] != r.foncolor)
				return false;
		return true;
	}

	@Test
	public void open() throws Exception { // job 1
		Phone p = disk();
		ReadPlay r = p.rp;
		assertEquals("a:/m/a.mid", r.soundnamepath + r.soundname);
		assertEquals(Player.STARTED, st(r));
		assertEquals(50, lv(r));
		Phone.put("a/m/b.mid", new byte[99]);
		p.keys(L, F, D, D, D, F); // b.mid, not MIDI: refused
		assertNull(r.player);
		p.keys(G, L, F, D, D, D, D, F); // c.wav
		assertEquals("c.wav", r.soundname);
		assertEquals(Player.STARTED, st(r));
		p.keys(L, F, U, F, D, D, F); // z.zip, y.mid
		assertEquals("z.zip", r.soundname);
		assertEquals(2, r.soundnuminzip);
		assertEquals(Player.STARTED, st(r));
		Phone.put("a/t.zip", ReaderTest.zip("t.txt", new byte[9]));
		p.keys(ReadPlay.K_SOFT_RIGHT, F, D, D, '9', L, X, X); // a zip of texts extracted
		p.keys(L, F, F); // y.mid again from its own zip
		assertEquals(2, r.soundnuminzip);
		assertEquals(Player.STARTED, st(r));
	}

	@Test
	public void control() throws Exception { // job 2
		Phone p = disk();
		ReadPlay r = p.rp;
		p.keys(G);
		assertEquals(Player.PREFETCHED, st(r));
		p.keys(G);
		assertEquals(Player.STARTED, st(r));
		p.keys(ReadPlay.K_SOFT_RIGHT, D, D, D, D, D, D, F, D, D, D, F, X, X);
		p.keys(ReadPlay.K_LEFT); // the sound list stays after a text list setting
		assertEquals("b.mid", r.soundname);
		p.keys(S);
		assertEquals("c.wav", r.soundname);
		p.keys(ReadPlay.K_GARNITURE); // past the zip and the folder
		assertEquals("a.mid", r.soundname);
		assertEquals(Player.STARTED, st(r));
		p.keys('1');
		assertEquals(25, lv(r));
		p.keys('3', '3', '3', '3');
		assertEquals(100, lv(r));
		Phone.put("a/m/c.wav", wav(2000)); // 0.4 s
		p.keys(L, D, F, X); // repeat 2
		long t = System.currentTimeMillis();
		p.keys(ReadPlay.K_RIGHT);
		assertEquals("c.wav", r.soundname);
		Phone.until(() -> r.soundname.equals("a.mid") && r.player != null
				&& st(r) == Player.STARTED); // the next by itself
		assertTrue(System.currentTimeMillis() - t >= 800); // played twice
		p.keys(ReadPlay.K_SOFT_RIGHT, D, D, D);
		r.nextsound(true); // a sound ends under the menu: its cursor stays
		assertEquals(4, r.menupos);
		p.keys(X, L, F, D, F, X, X, S); // in the empty folder s: no next sound
		assertEquals("b.mid", r.soundname);
	}

	@Test
	public void settings() throws Exception { // job 3
		Phone p = disk();
		ReadPlay r = p.rp;
		// repeat 2, random, autoplay, volume 75
		p.keys(L, D, F, D, F, D, D, F, D, F, X);
		assertEquals(75, lv(r));
		for (int n = 0; n < 9; n++) {
			String s = r.soundname;
			p.keys(S);
			assertNotEquals(s, r.soundname);
			assertTrue(r.soundname.endsWith("d") || r.soundname.endsWith("v"));
		}
		String s = r.soundname;
		p.keys(L, D, D, D, F, X, G, S); // mute
		assertEquals(s, r.soundname);
		assertEquals(Player.STARTED, st(r));
		r.saveparam(); // as exit() does
		r = new Phone(false).rp;
		assertEquals(2, r.repeat);
		assertTrue(r.frnd && r.fmute && r.fautoplay);
		assertTrue(s.equalsIgnoreCase(r.soundname));
		assertEquals(Player.STARTED, st(r));
		assertEquals(75, lv(r));
	}

	@Test
	public void stat() throws Exception { // job 3: names on the statistics
		Phone p = disk();
		p.keys(L, F, U, F, D, D, F, F); // y.mid in z.zip, statistics
		ReadPlay r = p.rp;
		assertTrue(r.fstat);
		assertTrue(drawn(r, 8, 31, "A:/M/Z.ZIP"));
		p.keys(F, F);
		assertTrue(drawn(r, ReadPlay.menux + r.textsize(r.sign,
				r.fonidx[r.fonidx[ReadPlay.fonmax + 2] + 1], 0), 17, "y.mid"));
		r.saveparam();
		r = new Phone(false).rp; // no autoplay: back, not started
		assertEquals(2, r.soundnuminzip);
		assertEquals(Player.PREFETCHED, st(r));
		new File(Phone.disk, "a/m/z.zip").delete();
		p = new Phone(false); // the zip is gone: the sound list opens
		p.keys(L, F);
		assertEquals(2, p.rp.menunum);
	}

	@Test
	public void autostop() throws Exception { // job 4
		Phone p = disk();
		ReadPlay r = p.rp;
		p.keys(ReadPlay.K_SOFT_RIGHT, D, D, D, D, F, D, D, D, D, D, D, F, X, X);
		assertEquals(10, r.autostop);
		for (int n = 0; n < 9; n++)
			r.timerminute.run();
		assertEquals(Player.STARTED, st(r));
		r.timerminute.run();
		assertEquals(Player.PREFETCHED, st(r));
	}
}
