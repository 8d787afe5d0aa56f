import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class Z80Test {

	// new machine, code (hex) at 8000h, runs n steps
	static Z80 run(String hex, int n) {
		Z80 z = new Z80(null, null);
		z.mem = new byte[65536 + 65536 + 60];
		z.reset();
		hex = hex.replace(" ", "");
		for (int i = 0; i < hex.length(); i += 2) {
			z.mem[0x8000 + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		z.pc = 0x8000;
		z.sp = 0xff00;
		for (; n > 0; n--) {
			z.step();
		}
		return z;
	}

	static void af(Z80 z, int af) {
		assertEquals(Integer.toHexString(af), Integer.toHexString(z.r[7] << 8 | z.f));
	}

	@Test
	public void arith8() {
		af(run("3e7fc601", 2), 0x8094); // ADD: S H V
		af(run("37 3effce00", 3), 0x0051); // ADC: Z H C
		af(run("3e80d601", 2), 0x7f3e); // SUB: V H N, bits 3 5
		af(run("37 3e00de00", 3), 0xffbb); // SBC: S H N C
		af(run("3e40fe40", 2), 0x4042); // CP equal
		af(run("3e30fe28", 2), 0x303a); // CP: bits 3 5 from operand
		af(run("3e15c62727", 3), 0x4214); // DAA after ADD
		af(run("3e42d61527", 3), 0x2726); // DAA after SUB
		af(run("3e80ed44", 2), 0x8087); // NEG 80h
	}

	@Test
	public void arith16() {
		Z80 z = run("21ff0f110100af19", 4); // ADD HL,DE: H, keeps Z P
		assertEquals(0x1000, z.hl());
		assertEquals(0x54, z.f);
		z = run("21ff7f010000 37ed4a", 4); // ADC HL,BC
		assertEquals(0x8000, z.hl());
		assertEquals(0x94, z.f);
		z = run("210000110100b7ed52", 4); // SBC HL,DE
		assertEquals(0xffff, z.hl());
		assertEquals(0xbb, z.f);
		z = run("210080110100b7ed52", 4); // SBC HL,DE: V
		assertEquals(0x7fff, z.hl());
		assertEquals(0x3e, z.f);
	}

	@Test
	public void blocks() {
		// LD HL,9000h; LD DE,0A000h; LD BC,3; LDIR
		Z80 z = run("2100901100a0010300edb0", 3);
		for (int i = 0; i < 3; i++) {
			z.mem[0x9000 + i] = (byte) (i + 1);
		}
		z.step();
		assertEquals(0x8009, z.pc); // repeats
		assertEquals(4, z.f & 4); // PV: BC not 0
		z.step();
		z.step();
		assertEquals(0x800b, z.pc);
		assertEquals(3, z.mem[0xa002]);
		assertEquals(0, z.bc());
		assertEquals(0x9003, z.hl());
		assertEquals(0, z.f & 4);
		// CPIR finds 42h at 9001h
		z = run("210090010300 3e42edb1", 3);
		z.mem[0x9001] = 0x42;
		z.step();
		assertEquals(0x8008, z.pc);
		z.step();
		assertEquals(0x800a, z.pc);
		assertEquals(1, z.bc());
		assertEquals(0x9002, z.hl());
		assertEquals(0x46, z.f & 0xc6); // Z PV N
		z = run("210090010200 3e42edb1", 5);
		assertEquals(0, z.bc()); // not found
		assertEquals(0x02, z.f & 0xc6);
	}

	@Test
	public void im2FromHalt() {
		// IM 2; LD A,90h; LD I,A; EI; HALT
		Z80 z = run("ed5e3e90ed47fb76", 4);
		z.mem[0x90ff] = 0x34;
		z.mem[0x9100] = 0x12;
		z.irq = true;
		z.step(); // EI delay: runs HALT
		z.step(); // enabled now
		assertEquals(0x1234, z.pc);
		assertEquals(0xfefe, z.sp);
		assertEquals(0x8008, z.rw(0xfefe));
		assertFalse(z.halt || z.iff1);
		z = run("f376", 5);
		assertEquals(0x8001, z.pc); // HALT stays
		assertTrue(z.halt);
	}

	static String st(Z80 z) {
		return Arrays.toString(z.r) + Arrays.toString(z.r_) + Arrays.toString(new int[] { z.f, z.f_, z.pc,
				z.sp, z.ix, z.iy, z.ri, z.rr, z.im, z.border, z.iff1 ? 1 : 0, z.iff2 ? 1 : 0 })
				+ Arrays.hashCode(Arrays.copyOfRange(z.mem, 16384, 65536));
	}

	@Test
	public void snapshot() throws Exception {
		for (int pc = 0; pc < 2; pc++) { // v2 header when PC is 0
			Z80 z = run("", 0), y = run("", 0);
			for (int i = 0; i < 8; i++) {
				z.r[i] = 17 * i + 3;
				z.r_[i] = 200 - i;
			}
			z.f = 0xd5;
			z.f_ = 0x2a;
			z.pc = pc * 0x8123;
			z.ix = 0x1234;
			z.iy = 0xfedc;
			z.ri = 0x3f;
			z.rr = 0x9a;
			z.im = 2;
			z.border = 5;
			z.iff2 = true;
			for (int i = 16384; i < 65536; i += i % 7 + 1) {
				z.mem[i] = (byte) (i % 3 == 0 ? 0xed : i * 31);
			}
			z.saveZ80();
			System.arraycopy(z.mem, 81920, y.mem, 81920, z.zxfilesize);
			y.zxfilesize = z.zxfilesize;
			y.loadZ80();
			assertEquals(st(z), st(y));
		}
	}

	@Test
	public void brokenSnapshot() {
		Z80 z = run("", 0);
		for (int i = 0; i < 3000; i++) { // text named .z80
			z.mem[81920 + i] = (byte) (i % 50 == 49 ? 10 : 'a' + i % 26);
		}
		z.zxfilesize = 3000;
		try {
			z.loadZ80();
			fail();
		} catch (Exception e) {
			assertEquals(0, z.mem[16384]); // RAM untouched
		}
		z.saveZ80();
		for (int k = 0; k < 2; k++) {
			if (k == 0) {
				z.zxfilesize -= 5; // cut short
			} else {
				z.zxfilesize += 5;
				z.mem[81916 + z.zxfilesize] = 1; // bad end marker
			}
			z.pc = 0x4444;
			try {
				z.loadZ80();
				fail();
			} catch (Exception e) {
				assertEquals(0x4444, z.pc);
			}
		}
	}
}
