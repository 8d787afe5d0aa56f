import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.*;

import org.junit.After;
import org.junit.Test;

// The Spectrum jobs, through ReadPlay's keys and its own CPU thread
public class SpectrumTest {
	static final int R = ReadPlay.K_SOFT_RIGHT, L = ReadPlay.K_SOFT_LEFT, F = ReadPlay.K_FIRE,
			D = ReadPlay.K_DOWN, U = ReadPlay.K_UP;
	Phone p;

	// .z80 v1: at 8000h a loop storing the 8 keyboard rows at 4000h..; 5000h = v
	static byte[] snap(int v) {
		byte b[] = new byte[30 + 49152];
		b[6] = 0; b[7] = (byte) 0x80; b[9] = (byte) 0xff; b[29] = 1;
		byte c[] = { (byte) 0xf3, 0x21, 0, 0x40, 1, (byte) 0xfe, (byte) 0xfe, (byte) 0xed, 0x78, 0x77, 0x2c,
				(byte) 0xcb, 0, 0x38, (byte) 0xf8, 0x18, (byte) 0xf0 };
		System.arraycopy(c, 0, b, 30 + 0x4000, c.length);
		java.util.Arrays.fill(b, 30 + 0x1800, 30 + 0x1b00, (byte) 7); // white ink
		b[30 + 0x1000] = (byte) v;
		return b;
	}

	int m(int a) {
		return p.rp.z80.mem[a] & 255;
	}

	// holds phone key k until the Spectrum stores v at a
	void hold(int k, int a, int v) throws Exception {
		p.rp.keyPressed(k);
		Phone.until(() -> m(a) == v);
		p.rp.keyReleased(k);
	}

	void run() throws Exception { // the loop runs: no key pressed
		Phone.until(() -> p.rp.z80.mem != null && m(0x4007) == 0xff);
	}

	@After
	public void stop() {
		if (p.rp.fzx) {
			p.keys(R);
		}
	}

	@Test
	public void zip() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(o);
		z.putNextEntry(new ZipEntry("G.Z80"));
		z.write(snap(0));
		z.close();
		p = new Phone();
		Phone.put("a/g.zip", o.toByteArray());
		p.keys(R, F, D, F, D, F);
		run();
		Phone.until(() -> p.rp.screen[p.rp.width - 1] == 0xeeeeee); // painted
		hold('2', 0x4003, 0xfd); // 2
		p.keys(L);
		hold('0', 0x4007, 0xfe); // alt: SPACE
		p.keys(R);
		assertTrue(!p.rp.fzx && p.rp.fmenu && p.rp.menunum == 9);
	}

	int w(int a) {
		return m(a) | m(a + 1) << 8;
	}

	void zx(int... k) throws Exception { // ZX menu from the text, then k
		p.keys(R, U, U, U, F);
		p.keys(k);
	}

	@Test
	public void basic() throws Exception {
		p = new Phone();
		zx(D, D, D, F); // resume
		Phone.until(() -> m(w(23641)) == 13 && w(23672) > 9); // prompt, frames
		hold('2', w(23641), '2');
	}

	@Test
	public void state() throws Exception {
		p = new Phone();
		Phone.put("a/s.z80", snap(0x5a));
		p.keys(R, F, D, F);
		run();
		p.keys(R, D, F, '3'); // save in slot 3
		run();
		p.keys(R);
		assertTrue(new java.io.File(Phone.disk, "a/zx3.z80").exists());
		p = new Phone(false);
		zx(F, '3'); // load slot 3
		Phone.until(() -> p.rp.z80.mem != null && m(0x5000) == 0x5a);
		hold('2', 0x4003, 0xfd);
	}

	@Test
	public void keytable() throws Exception {
		p = new Phone();
		zx(D, D, D, D, F, '#', '0', '0', F); // keys: # = '>'
		p.keys(D, F, '*', '9', '9', '9', R); // alt keys: * = Y
		assertEquals(40, p.rp.key[10]);
		assertEquals(36, p.rp.key[28]);
		p.keys(D, D, D, D, D, F, D, D); // back, exit
		p.quit();
		p = new Phone(false);
		assertEquals(40, p.rp.key[10]);
		assertEquals(36, p.rp.key[28]);
		zx(D, D, D, F, '#'); // scrolls the big screen
		assertEquals(2, p.rp.minx); // at the press and the release
	}

	@Test
	public void display() throws Exception {
		p = new Phone();
		zx(D, D, D, D, D, D, F, D, D, F, D, F); // rotated, fps, MHz
		assertTrue(p.rp.fzxrotate && p.rp.fzxsmall);
		assertEquals(6, p.rp.fps);
		assertEquals(80000, p.rp.z80.tstatesPerInterrupt);
		p.keys(ReadPlay.K_EXIT); // resume
		int s[] = p.rp.screen;
		Phone.until(() -> s[0] == 0xeeeeee && s[100 * p.rp.width + 50] == 0);
	}

	@Test
	public void broken() throws Exception {
		p = new Phone();
		Phone.put("a/t.z80", "not a snapshot".getBytes());
		p.keys(R, F, D, F); // error 15 painted, then the ROM runs on
		assertTrue(p.rp.fzx && p.rp.z80.pc < 0x4000);
		p.keys(R);
		assertTrue(p.rp.fmenu && p.rp.menunum == 9);
	}
}
