// Z80 processor and ZX Spectrum 48K machine around it

class Z80 {

	Main main;
	ReadPlay rp;

	byte mem[] = null; // 0..65535 memory, 65536.. ROM, 81920.. snapshot file
	byte rom[];
	int zxfilesize;
	int tstatesPerInterrupt = 69888;
	int border;

	// registers: r[] B C D E H L (F) A, r_[] the alternate set
	int r[] = new int[8], r_[] = new int[8];
	int f, f_, pc, sp, ix, iy, ri, rr, im;
	boolean iff1, iff2, halt, eid, irq; // eid: EI delay, irq: INT line
	int t; // T-states in the frame
	int p, ea; // prefix 0 HL, 1 IX, 2 IY; (HL)/(IX+d) address

	static final int sz[] = new int[256], szp[] = new int[256];
	// T-states of unprefixed 00..3F, C0..FF
	static final String tt = "4:7644744;7644748:7644747;7644747:@644747;@644747:=6;;:47;=644745::::;7;5::0:A7;5::;:;7;54:;:07;5::C:;7;54:4:07;5::4:;7;56:4:07;";
	// .z80 and .sna header offsets of B C D E H L F A, B' .. A'
	static final byte zl[] = { 3, 2, 14, 13, 5, 4, 1, 0, 16, 15, 18, 17, 20, 19, 22, 21 };
	static final byte sl[] = { 14, 13, 12, 11, 10, 9, 21, 22, 6, 5, 4, 3, 2, 1, 7, 8 };

	static {
		for (int i = 0; i < 256; i++) {
			sz[i] = i & 0xa8 | (i == 0 ? 0x40 : 0);
			szp[i] = sz[i] | (Integer.bitCount(i) & 1) << 2 ^ 4;
		}
	}

	Z80(Main main, ReadPlay rp) {
		this.main = main;
		this.rp = rp;
	}

	void reset() {
		pc = ri = rr = im = t = 0;
		sp = 0xffff;
		r[7] = f = 0xff;
		iff1 = iff2 = halt = eid = irq = false;
		border = 7;
		if (rp != null) {
			tstatesPerInterrupt = rp.mhz * 10000;
		}
	}

	// runs until ReadPlay stops this thread, an interrupt each frame
	synchronized void execute() {
		long tm = System.currentTimeMillis();
		while (rp.znostop && rp.thread == Thread.currentThread()) {
			irq = true;
			while (t < tstatesPerInterrupt) {
				if (halt && !irq) { // skip the NOPs
					int k = tstatesPerInterrupt - t + 3 >> 2;
					t += k << 2;
					rr = rr & 0x80 | rr + k & 0x7f;
				} else {
					step();
				}
				if (t > 31) {
					irq = false;
				}
			}
			irq = false;
			t -= tstatesPerInterrupt;
			tm += 20;
			long w = tm - System.currentTimeMillis();
			if (w > 0) {
				try {
					Thread.sleep(w);
				} catch (InterruptedException e) {
				}
			} else if (w < -200) {
				tm -= w; // too late, don't catch up
			}
		}
	}

	// ** memory and ports **

	int rd(int a) {
		return mem[a & 0xffff] & 255;
	}

	void wr(int a, int v) {
		a &= 0xffff;
		if (a > 16383) {
			mem[a] = (byte) v;
		}
	}

	int rw(int a) {
		return rd(a) | rd(a + 1) << 8;
	}

	void ww(int a, int v) {
		wr(a, v);
		wr(a + 1, v >> 8);
	}

	int in(int a) {
		if ((a & 1) != 0) {
			return 0xff;
		}
		int v = 0x1f;
		for (int k = 0; k < 8; k++) {
			if ((a & 0x100 << k) == 0 && rp != null) {
				v &= rp.keylines[k];
			}
		}
		return v & 0x1f | 0xe0;
	}

	void out(int a, int v) {
		if ((a & 1) == 0) {
			border = v & 7;
		}
	}

	int m1() { // opcode fetch
		rr = rr & 0x80 | rr + 1 & 0x7f;
		return n();
	}

	int n() {
		int v = rd(pc);
		pc = pc + 1 & 0xffff;
		return v;
	}

	int nn() {
		int v = rw(pc);
		pc = pc + 2 & 0xffff;
		return v;
	}

	void push(int v) {
		sp = sp - 2 & 0xffff;
		ww(sp, v);
	}

	int pop() {
		int v = rw(sp);
		sp = sp + 2 & 0xffff;
		return v;
	}

	// ** registers **

	int hl() {
		return r[4] << 8 | r[5];
	}

	int bc() {
		return r[0] << 8 | r[1];
	}

	// pair k: BC DE HL(IX IY) SP
	int pr(int k) {
		return k == 3 ? sp : k == 2 && p != 0 ? (p == 1 ? ix : iy) : r[k * 2] << 8 | r[k * 2 + 1];
	}

	void spr(int k, int v) {
		if (k == 3) {
			sp = v;
		} else if (k == 2 && p == 1) {
			ix = v;
		} else if (k == 2 && p == 2) {
			iy = v;
		} else {
			r[k * 2] = v >> 8;
			r[k * 2 + 1] = v & 255;
		}
	}

	// 8-bit operand: B C D E H L (HL) A, H L as IXH IXL, IYH IYL
	int g(int i) {
		if (i == 6) {
			return rd(ea);
		}
		if (p != 0 && (i & 6) == 4) {
			return (p == 1 ? ix : iy) >> (i == 4 ? 8 : 0) & 255;
		}
		return r[i];
	}

	void s(int i, int v) {
		if (i == 6) {
			wr(ea, v);
		} else if (p != 0 && (i & 6) == 4) {
			int x = p == 1 ? ix : iy;
			x = i == 4 ? x & 255 | v << 8 : x & 0xff00 | v;
			if (p == 1) {
				ix = x;
			} else {
				iy = x;
			}
		} else {
			r[i] = v;
		}
	}

	int addr() { // (HL) or (IX+d)
		if (p == 0) {
			return hl();
		}
		t += 8;
		return (p == 1 ? ix : iy) + (byte) n() & 0xffff;
	}

	boolean cc(int k) { // NZ Z NC C PO PE P M
		return ((f & 0x80040140 >> (k >> 1 << 3) & 255) != 0) == ((k & 1) != 0);
	}

	// ** ALU **

	void alu(int op, int v) { // ADD ADC SUB SBC AND XOR OR CP
		int a = r[7], c = (op & 5) == 1 ? f & 1 : 0, x;
		switch (op) {
		case 0:
		case 1:
			x = a + v + c;
			f = sz[x & 255] | (a ^ v ^ x) & 0x10 | x >> 8 | ((a ^ ~v) & (a ^ x)) >> 5 & 4;
			break;
		case 4:
			x = a & v;
			f = szp[x] | 0x10;
			break;
		case 5:
			x = a ^ v;
			f = szp[x];
			break;
		case 6:
			x = a | v;
			f = szp[x];
			break;
		default:
			x = a - v - c;
			f = sz[x & 255] | (a ^ v ^ x) & 0x10 | x >> 8 & 1 | ((a ^ v) & (a ^ x)) >> 5 & 4 | 2;
			if (op == 7) { // CP: bits 3 5 from the operand
				f = f & 0xd7 | v & 0x28;
				return;
			}
		}
		r[7] = x & 255;
	}

	int rot(int y, int v) { // RLC RRC RL RR SLA SRA SLL SRL
		int c = (y & 1) == 0 ? v >> 7 : v & 1;
		switch (y) {
		case 0:
			v = v << 1 | c;
			break;
		case 1:
			v = v >> 1 | c << 7;
			break;
		case 2:
			v = v << 1 | f & 1;
			break;
		case 3:
			v = v >> 1 | (f & 1) << 7;
			break;
		case 4:
			v <<= 1;
			break;
		case 5:
			v = v >> 1 | v & 0x80;
			break;
		case 6:
			v = v << 1 | 1;
			break;
		default:
			v >>= 1;
		}
		v &= 255;
		f = szp[v] | c;
		return v;
	}

	void adc16(boolean sub, int v) { // ADC/SBC HL,rr
		int h = hl(), c = f & 1, x;
		if (sub) {
			x = h - v - c;
			f = 2 | ((h ^ v) & (h ^ x)) >> 13 & 4;
		} else {
			x = h + v + c;
			f = ((h ^ ~v) & (h ^ x)) >> 13 & 4;
		}
		f |= x >> 16 & 1 | x >> 8 & 0xa8 | ((x & 0xffff) == 0 ? 0x40 : 0) | (h ^ v ^ x) >> 8 & 0x10;
		spr(2, x & 0xffff);
	}

	void daa() {
		int a = r[7], c = f & 1, d = (f & 0x10) != 0 || (a & 15) > 9 ? 6 : 0;
		if (c != 0 || a > 0x99) {
			d |= 0x60;
			c = 1;
		}
		int x = (f & 2) != 0 ? a - d : a + d;
		f = szp[x & 255] | c | f & 2 | (a ^ x) & 0x10;
		r[7] = x & 255;
	}

	// ** execution **

	void intr() {
		if (halt) {
			halt = false;
			pc = pc + 1 & 0xffff;
		}
		iff1 = iff2 = false;
		rr = rr & 0x80 | rr + 1 & 0x7f;
		push(pc);
		if (im == 2) { // vector from I and 0xFF on the bus
			pc = rw(ri << 8 | 0xff);
			t += 19;
		} else { // IM 1, IM 0 with RST 38h
			pc = 0x38;
			t += 13;
		}
	}

	// one instruction, or the interrupt when the INT line is up and enabled
	void step() {
		if (irq && iff1 && !eid) {
			intr();
			return;
		}
		eid = false;
		p = 0;
		int op = m1();
		while (op == 0xdd || op == 0xfd) { // last prefix wins
			p = (op >> 5 & 1) + 1;
			t += 4;
			op = m1();
		}
		if (op == 0xcb) {
			cb();
		} else if (op == 0xed) {
			p = 0;
			ed();
		} else {
			exe(op);
		}
	}

	void exe(int op) {
		int x = op >> 6, y = op >> 3 & 7, z = op & 7, v;
		if (x == 1 || x == 2) {
			t += 4;
			if (op == 0x76) { // HALT: PC stays until an interrupt
				halt = true;
				pc = pc - 1 & 0xffff;
			} else if (z == 6 || x == 1 && y == 6) {
				ea = addr();
				p = 0; // LD H,(IX+d) is H
				t += 3;
			}
			if (x == 2) {
				alu(y, g(z));
			} else if (op != 0x76) {
				s(y, g(z));
			}
			return;
		}
		t += tt.charAt(op >> 1 & 64 | op & 63) - '0';
		if (x == 0) {
			switch (z) {
			case 0:
				if (y == 1) { // EX AF,AF'
					v = r[7];
					r[7] = r_[7];
					r_[7] = v;
					v = f;
					f = f_;
					f_ = v;
				} else if (y > 1) { // DJNZ, JR
					v = (byte) n();
					if (y == 2 ? (r[0] = r[0] - 1 & 255) != 0 : y == 3 || cc(y - 4)) {
						pc = pc + v & 0xffff;
						t += 5;
					}
				}
				break;
			case 1:
				if ((y & 1) == 0) {
					spr(y >> 1, nn());
				} else { // ADD HL,rr
					int h = pr(2);
					v = pr(y >> 1);
					x = h + v;
					f = f & 0xc4 | (h ^ v ^ x) >> 8 & 0x10 | x >> 16 | x >> 8 & 0x28;
					spr(2, x & 0xffff);
				}
				break;
			case 2:
				v = y < 4 ? pr(y >> 1) : nn();
				if (y == 4) {
					ww(v, pr(2));
				} else if (y == 5) {
					spr(2, rw(v));
				} else if ((y & 1) == 0) {
					wr(v, r[7]);
				} else {
					r[7] = rd(v);
				}
				break;
			case 3:
				spr(y >> 1, pr(y >> 1) + ((y & 1) == 0 ? 1 : -1) & 0xffff);
				break;
			case 4:
			case 5: // INC, DEC
				if (y == 6) {
					ea = addr();
				}
				v = g(y) + (z == 4 ? 1 : -1) & 255;
				f = f & 1 | sz[v] | (z == 4 ? ((v & 15) == 0 ? 0x10 : 0) | (v == 0x80 ? 4 : 0)
						: 2 | ((v & 15) == 15 ? 0x10 : 0) | (v == 0x7f ? 4 : 0));
				s(y, v);
				break;
			case 6:
				if (y == 6) {
					ea = addr();
					if (p != 0) {
						t -= 3;
					}
				}
				s(y, n());
				break;
			default:
				v = r[7];
				if (y < 4) { // RLCA RRCA RLA RRA
					x = f;
					r[7] = rot(y, v);
					f = x & 0xc4 | f & 0x29;
				} else if (y == 4) {
					daa();
				} else if (y == 5) { // CPL
					r[7] = v ^= 255;
					f = f & 0xc5 | 0x12 | v & 0x28;
				} else if (y == 6) { // SCF
					f = f & 0xc4 | 1 | v & 0x28;
				} else { // CCF
					f = f & 0xc4 | (f & 1) << 4 | ~f & 1 | v & 0x28;
				}
			}
			return;
		}
		switch (z) {
		case 0:
			if (cc(y)) {
				pc = pop();
				t += 6;
			}
			break;
		case 1:
			if ((y & 1) == 0) { // POP
				v = pop();
				if (y == 6) {
					r[7] = v >> 8;
					f = v & 255;
				} else {
					spr(y >> 1, v);
				}
			} else if (y == 1) { // RET
				pc = pop();
			} else if (y == 3) { // EXX
				for (int k = 0; k < 6; k++) {
					v = r[k];
					r[k] = r_[k];
					r_[k] = v;
				}
			} else if (y == 5) { // JP (HL)
				pc = pr(2);
			} else { // LD SP,HL
				sp = pr(2);
			}
			break;
		case 2:
			v = nn();
			if (cc(y)) {
				pc = v;
			}
			break;
		case 3:
			switch (y) {
			case 0:
				pc = nn();
				break;
			case 2:
				out(n() | r[7] << 8, r[7]);
				break;
			case 3:
				r[7] = in(n() | r[7] << 8);
				break;
			case 4: // EX (SP),HL
				v = rw(sp);
				ww(sp, pr(2));
				spr(2, v);
				break;
			case 5: // EX DE,HL
				for (int k = 2; k < 4; k++) {
					v = r[k];
					r[k] = r[k + 2];
					r[k + 2] = v;
				}
				break;
			case 6:
				iff1 = iff2 = false;
				break;
			case 7:
				iff1 = iff2 = eid = true;
			}
			break;
		case 4:
			v = nn();
			if (cc(y)) {
				push(pc);
				pc = v;
				t += 7;
			}
			break;
		case 5:
			if ((y & 1) == 0) { // PUSH
				push(y == 6 ? r[7] << 8 | f : pr(y >> 1));
			} else { // CALL
				v = nn();
				push(pc);
				pc = v;
			}
			break;
		case 6:
			alu(y, n());
			break;
		default: // RST
			push(pc);
			pc = y << 3;
		}
	}

	void cb() { // CB, DD CB d, FD CB d
		int a = 0, v;
		if (p != 0) {
			a = (p == 1 ? ix : iy) + (byte) n() & 0xffff;
		}
		int op = p != 0 ? n() : m1(), x = op >> 6, y = op >> 3 & 7, z = op & 7;
		if (p != 0) {
			v = rd(a);
			t += x == 1 ? 16 : 19;
		} else {
			if (z == 6) {
				a = hl();
			}
			v = z == 6 ? rd(a) : r[z];
			t += z != 6 ? 8 : x == 1 ? 12 : 15;
		}
		switch (x) {
		case 0:
			v = rot(y, v);
			break;
		case 1: // BIT: bits 3 5 from the address high byte for memory
			int w = v & 1 << y;
			f = f & 1 | 0x10 | (w == 0 ? 0x44 : w & 0x80) | (z == 6 || p != 0 ? a >> 8 : v) & 0x28;
			return;
		case 2:
			v &= ~(1 << y);
			break;
		default:
			v |= 1 << y;
		}
		if (z == 6 || p != 0) {
			wr(a, v);
		}
		if (z != 6) { // DD CB d also copies to the register
			r[z] = v;
		}
	}

	void ed() {
		int op = m1(), x = op >> 6, y = op >> 3 & 7, z = op & 7, v;
		t += 8;
		if (x == 2 && z < 4 && y > 3) {
			blk(y, z);
		}
		if (x != 1) {
			return;
		}
		switch (z) {
		case 0: // IN r,(C)
			v = in(bc());
			if (y != 6) {
				r[y] = v;
			}
			f = f & 1 | szp[v];
			t += 4;
			break;
		case 1: // OUT (C),r
			out(bc(), y == 6 ? 0 : r[y]);
			t += 4;
			break;
		case 2:
			adc16((y & 1) == 0, pr(y >> 1));
			t += 7;
			break;
		case 3: // LD (nn),rr / LD rr,(nn)
			v = nn();
			if ((y & 1) != 0) {
				spr(y >> 1, rw(v));
			} else {
				ww(v, pr(y >> 1));
			}
			t += 12;
			break;
		case 4: // NEG
			v = r[7];
			r[7] = 0;
			alu(2, v);
			break;
		case 5: // RETN, RETI
			iff1 = iff2;
			pc = pop();
			t += 6;
			break;
		case 6:
			im = y & 3;
			if (im > 0) {
				im--;
			}
			break;
		default:
			if (y < 2) { // LD I,A; LD R,A
				t++;
				if (y == 0) {
					ri = r[7];
				} else {
					rr = r[7];
				}
			} else if (y < 4) { // LD A,I; LD A,R
				t++;
				v = r[7] = y == 2 ? ri : rr;
				f = f & 1 | sz[v] | (iff2 ? 4 : 0);
			} else if (y < 6) { // RRD, RLD
				int h = hl(), m = rd(h), a = r[7];
				t += 10;
				if (y == 5) {
					wr(h, m << 4 | a & 15);
					r[7] = a & 0xf0 | m >> 4;
				} else {
					wr(h, a << 4 | m >> 4);
					r[7] = a & 0xf0 | m & 15;
				}
				f = f & 1 | szp[r[7]];
			}
		}
	}

	// LDI CPI INI OUTI, D, IR, DR
	void blk(int y, int z) {
		int d = (y & 1) == 0 ? 1 : -1, h = hl(), v, k;
		boolean rep;
		t += 8;
		if (z < 2) {
			v = rd(h);
			k = bc() - 1 & 0xffff;
			r[0] = k >> 8;
			r[1] = k & 255;
			rep = k != 0;
			if (z == 0) {
				int e = r[2] << 8 | r[3];
				wr(e, v);
				e += d;
				r[2] = e >> 8 & 255;
				r[3] = e & 255;
				v += r[7];
				f = f & 0xc1 | v & 8 | v << 4 & 0x20 | (rep ? 4 : 0);
			} else {
				int a = r[7], x = a - v, hf = (a ^ v ^ x) & 0x10, n = x - (hf >> 4);
				f = f & 1 | 2 | hf | sz[x & 255] & 0xc0 | n & 8 | n << 4 & 0x20 | (rep ? 4 : 0);
				rep &= (x & 255) != 0;
			}
		} else {
			int b = r[0] - 1 & 255;
			if (z == 2) {
				v = in(bc());
				r[0] = b;
				wr(h, v);
				k = v + (r[1] + d & 255);
			} else {
				v = rd(h);
				r[0] = b;
				out(bc(), v);
				k = v + (h + d & 255);
			}
			f = sz[b] | v >> 6 & 2 | (k > 255 ? 0x11 : 0) | szp[k & 7 ^ b] & 4;
			rep = b != 0;
		}
		h += d;
		r[4] = h >> 8 & 255;
		r[5] = h & 255;
		if (rep && y > 5) {
			pc = pc - 2 & 0xffff;
			t += 5;
		}
	}

	// ** snapshots **

	int u16(int a) {
		return mem[a] & 255 | (mem[a + 1] & 255) << 8;
	}

	void p16(int a, int v) {
		mem[a] = (byte) v;
		mem[a + 1] = (byte) (v >> 8);
	}

	// loads the .z80 or .sna file at 81920, zxfilesize bytes long
	void loadZ80() throws Exception {
		int n = zxfilesize, o = 81920;
		System.arraycopy(mem, 65536, mem, 0, 16384); // ROM
		if (n < 30 || n > mem.length - o) {
			throw new Exception("size");
		}
		boolean sna = false;
		try {
			z80(false);
		} catch (Exception e) {
			if (n != 49179) {
				throw e;
			}
			sna = true;
		}
		if (!sna) {
			z80(true);
			return;
		}
		System.arraycopy(mem, o + 27, mem, 16384, 49152);
		regs(sl);
		ri = mem[o] & 255;
		iy = u16(o + 15);
		ix = u16(o + 17);
		iff1 = iff2 = (mem[o + 19] & 4) != 0;
		rr = mem[o + 20] & 255;
		sp = u16(o + 23);
		im = mem[o + 25] & 3;
		border = mem[o + 26] & 7;
		pc = pop();
	}

	void regs(byte l[]) {
		for (int k = 0; k < 8; k++) {
			r[k] = mem[81920 + l[k]] & 255;
			r_[k] = mem[81920 + l[k + 8]] & 255;
		}
		f = r[6];
		f_ = r_[6];
		halt = eid = false;
	}

	// checks (w false) or loads (w true) a .z80 file
	void z80(boolean w) throws Exception {
		byte m[] = mem;
		int o = 81920, n = o + zxfilesize, pc = u16(o + 6), fl = m[o + 12] == -1 ? 1 : m[o + 12];
		if (pc == 0) { // version 2, 3
			int q = u16(o + 30), hw = m[o + 34], s = o + 32 + q, got = 0;
			if (q != 23 && q != 54 && q != 55 || hw != 0 && hw != 1 && (hw != 3 || q == 23)) {
				throw new Exception("hardware");
			}
			pc = u16(o + 32);
			while (s < n) {
				if (s + 3 > n) {
					throw new Exception("cut");
				}
				int l = u16(s), pg = m[s + 2], a = pg == 8 ? 1 : pg == 4 ? 2 : pg == 5 ? 3 : 0;
				s += 3;
				if (l == 0xffff) {
					if (s + 16384 > n) {
						throw new Exception("cut");
					}
					if (w && a > 0) {
						System.arraycopy(m, s, m, a << 14, 16384);
					}
					l = 16384;
				} else if (s + l > n || unz(s, s + l, a << 14, 16384, w && a > 0) != s + l) {
					throw new Exception("block");
				}
				got |= 1 << a;
				s += l;
			}
			if ((got & 14) != 14) {
				throw new Exception("pages");
			}
		} else if ((fl & 32) != 0) {
			int s = unz(o + 30, n, 16384, 49152, w);
			if (s + 4 > n || m[s] != 0 || m[s + 1] != -19 || m[s + 2] != -19 || m[s + 3] != 0) {
				throw new Exception("end");
			}
		} else if (n != o + 30 + 49152) {
			throw new Exception("size");
		} else if (w) {
			System.arraycopy(m, o + 30, m, 16384, 49152);
		}
		if (!w) {
			return;
		}
		regs(zl);
		this.pc = pc;
		sp = u16(o + 8);
		ri = m[o + 10] & 255;
		rr = m[o + 11] & 127 | (fl & 1) << 7;
		border = fl >> 1 & 7;
		iy = u16(o + 23);
		ix = u16(o + 25);
		iff1 = m[o + 27] != 0;
		iff2 = m[o + 28] != 0;
		im = m[o + 29] & 3;
	}

	// expands ED ED nn bb runs from s (up to e) to l bytes at d; returns the end
	int unz(int s, int e, int d, int l, boolean w) throws Exception {
		byte m[] = mem;
		for (l += d; d < l;) {
			if (s >= e) {
				throw new Exception("cut");
			}
			int k = 1;
			byte v = m[s++];
			if (v == -19 && s + 2 < e && m[s] == -19) {
				k = m[s + 1] & 255;
				v = m[s + 2];
				s += 3;
				if (d + k > l) {
					throw new Exception("run");
				}
			}
			for (; k > 0; k--, d++) {
				if (w) {
					m[d] = v;
				}
			}
		}
		return s;
	}

	// packs l bytes at s to d; -1 when it reaches lim
	int pak(int s, int l, int d, int lim) {
		byte m[] = mem;
		for (l += s; s < l;) {
			byte v = m[s];
			int k = 1;
			while (s + k < l && k < 255 && m[s + k] == v) {
				k++;
			}
			if (d + 4 > lim) {
				return -1;
			}
			if (k > 4 || v == -19 && k > 1) {
				m[d++] = -19;
				m[d++] = -19;
				m[d++] = (byte) k;
				m[d++] = v;
				s += k;
			} else {
				m[d++] = v;
				if (v == -19 && ++s < l) { // the byte after a single ED is plain
					m[d++] = m[s++];
				} else if (v != -19) {
					s++;
				}
			}
		}
		return d;
	}

	// saves the machine as a .z80 file at 81920, sets zxfilesize
	void saveZ80() {
		byte m[] = mem;
		int o = 81920, s = o + 30;
		r[6] = f;
		r_[6] = f_;
		for (int k = 0; k < 8; k++) {
			m[o + zl[k]] = (byte) r[k];
			m[o + zl[k + 8]] = (byte) r_[k];
		}
		p16(o + 6, pc);
		p16(o + 8, sp);
		m[o + 10] = (byte) ri;
		m[o + 11] = (byte) (rr & 127);
		m[o + 12] = (byte) (rr >> 7 | border << 1 | 32);
		p16(o + 23, iy);
		p16(o + 25, ix);
		m[o + 27] = (byte) (iff1 ? 1 : 0);
		m[o + 28] = (byte) (iff2 ? 1 : 0);
		m[o + 29] = (byte) im;
		if (pc == 0) { // version 2: PC 0 means a newer header
			for (; s < o + 55; s++) {
				m[s] = 0;
			}
			m[o + 30] = 23;
			for (int k = 1; k < 4; k++) {
				int e = pak(k << 14, 16384, s + 3, s + 16386);
				if (e < 0) {
					if (s + 16387 > m.length) { // no room
						zxfilesize = 0;
						return;
					}
					System.arraycopy(m, k << 14, m, s + 3, 16384);
					e = s + 16387;
					p16(s, 0xffff);
				} else {
					p16(s, e - s - 3);
				}
				m[s + 2] = (byte) (k == 1 ? 8 : k + 2);
				s = e;
			}
		} else {
			int e = pak(16384, 49152, s, s + 49148);
			if (e < 0) {
				m[o + 12] &= ~32;
				System.arraycopy(m, 16384, m, s, 49152);
				s += 49152;
			} else {
				p16(e, 0xed00);
				p16(e + 2, 0xed);
				s = e + 4;
			}
		}
		zxfilesize = s - o;
	}
}
