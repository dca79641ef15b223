/*
 * Builds the game's binary data files through one shared in-memory stream. begin() starts a
 * buffer, the b, s and str helpers append big-endian bytes, shorts and length-prefixed UTF-8
 * strings, and end() takes the bytes for file() or for one entry of pack(). main writes a global
 * settings file, a six-table database pack, sprite, effect, map and deck packs, an object table
 * and a pack of 48 level scripts. Level scripts encode each parameter as a tagged 16-bit value and
 * keep their strings in a per-level table that exp fills and levels() writes after the events.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the game's binary data files beside this file: java MakeData [dir]
public class MakeData {
	/**
	 * file() appends a name that starts with "/", so this is a directory without a trailing slash.
	 * FileOutputStream creates no folders, so its scene and data subfolders must already exist.
	 */
	static String dir = ".";
	/**
	 * Shared by every writer: begin() replaces both, so each table must be taken with end() before
	 * the next begin().
	 */
	static ByteArrayOutputStream bo;
	static DataOutputStream o;

	// script parameters: literal, negative, string, array, bool expression, true, false, null
	static int I(int v) { return 0xA000 | v; }
	/**
	 * The tag sits in the top three bits and the value in the low 13, so values must stay below
	 * 8192: I(50) is 0xA032 and M(1) is 0xC001.
	 */
	static int M(int v) { return 0xC000 | v; }
	/**
	 * S and B store the string's index in the level's table, not its text, so the same text twice
	 * gives the same index.
	 */
	static int S(String s) { return 0x4000 | exp(s); }
	static int A(int i) { return 0x6000 | i; }
	static int B(String s) { return 0x2000 | exp(s); }
	/**
	 * T and F share the 0xE000 tag with values 0 and 1; N has all 13 value bits set and tag 0.
	 */
	static final int T = 0xE000, F = 0xE001, N = 0x1FFF;

	/**
	 * levels() resets expN for each level, so every level's indices start at 0; the table holds at
	 * most 64 distinct strings.
	 */
	static String[] exps = new String[64];
	static int expN;

	/**
	 * A linear search returns the index of an equal string; otherwise the string is appended at
	 * the next index, so a level's first two distinct strings get 0 and 1.
	 */
	static int exp(String s) {
		for (int i = 0; i < expN; i++)
			if (exps[i].equals(s))
				return i;
		exps[expN] = s;
		return expN++;
	}

	static void begin() {
		bo = new ByteArrayOutputStream();
		o = new DataOutputStream(bo);
	}

	static byte[] end() { return bo.toByteArray(); }

	/**
	 * b keeps only the low 8 bits and s the low 16, so negatives come out in two's complement:
	 * b(-20) writes 0xEC and s(-1) writes 0xFFFF.
	 */
	static void b(int... v) throws IOException { for (int x : v) o.writeByte(x); }
	static void s(int... v) throws IOException { for (int x : v) o.writeShort(x); }

	/**
	 * Unlike writeUTF, this writes standard UTF-8 behind a length counted in bytes, so each
	 * Chinese character adds three to it.
	 */
	static void str(String t) throws IOException {
		byte[] u = t.getBytes("UTF-8");
		o.writeShort(u.length);
		o.write(u);
	}

	static void file(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(dir + name);
		f.write(data);
		f.close();
	}

	// pack: 'A', count, names, cumulative end offsets, entries
	static void pack(String name, String[] names, byte[][] data) throws IOException {
		begin();
		// 'A' goes out as the short 0x0041. names and data must be the same length, and each name
		// must stay under 256 UTF-8 bytes because its length is a single byte.
		s('A', names.length);
		for (int i = 0; i < names.length; i++) {
			byte[] u = names[i].getBytes("UTF-8");
			b(u.length);
			o.write(u);
		}
		// Offsets are ends, not starts: entries of 3 and 5 bytes give 3 and 8, and each entry
		// begins where the previous one ends.
		int e = 0;
		for (int i = 0; i < data.length; i++)
			o.writeInt(e += data[i].length);
		for (int i = 0; i < data.length; i++)
			o.write(data[i]);
		file(name, end());
	}

	/**
	 * Both ends are included: ids(0, 25) gives the 26 strings "0" to "25".
	 */
	static String[] ids(int from, int to) {
		String[] r = new String[to - from + 1];
		for (int i = 0; i < r.length; i++)
			r[i] = "" + (from + i);
		return r;
	}

	// towers: name, info, {mode, bullet, buff, icon, attack x3, aspe x3, range x3, price x3}, score
	static String[] TN = {"豆豆炮", "寒冰花", "南瓜炸弹", "三叶草", "毒蘑菇", "闪电花", "仙人掌", "大嘴花", "冰冻菇", "西瓜炮", "机枪豆", "激光火龙果"};
	static String[] TI = {"单体攻击", "减速敌人", "范围爆炸", "扇形散射", "中毒伤害", "快速电击", "远程狙击", "重击", "冰冻敌人", "大范围爆炸", "连续射击", "激光攻击"};
	static String[] TS = {"2,2,3", "1,2,2", "3,2,2", "2,2,3", "1,2,3", "2,2,4", "4,5,1", "5,1,1", "1,2,2", "4,3,2", "2,2,5", "4,4,4"};
	/**
	 * Columns 0-3 are mode, bullet, buff and icon; 4-6, 7-9, 10-12 and 13-15 give attack, aspe,
	 * range and price for a tower's three levels.
	 */
	static int[][] TD = {
		{0, 0, 0, 0, 20, 32, 48, 100, 110, 120, 100, 105, 110, 100, 80, 120},
		{1, 6, 1, 1, 10, 16, 24, 80, 85, 90, 95, 100, 105, 120, 90, 130},
		{4, 4, 0, 2, 30, 45, 65, 60, 65, 70, 100, 105, 110, 150, 110, 160},
		{3, 3, 0, 3, 14, 18, 22, 80, 85, 90, 90, 95, 100, 140, 100, 150},
		{12, 5, 2, 4, 8, 12, 16, 90, 95, 100, 100, 105, 110, 130, 100, 140},
		{10, 2, 0, 5, 15, 22, 30, 160, 180, 200, 90, 95, 100, 180, 130, 180},
		{5, 0, 0, 6, 60, 90, 130, 50, 55, 60, 140, 150, 160, 200, 150, 200},
		{6, 2, 0, 7, 120, 180, 260, 35, 38, 40, 80, 85, 90, 220, 160, 220},
		{7, 6, 3, 8, 12, 18, 26, 45, 48, 50, 95, 100, 105, 200, 150, 200},
		{8, 4, 0, 9, 60, 90, 130, 55, 58, 60, 120, 125, 130, 250, 180, 250},
		{9, 0, 0, 10, 18, 24, 32, 220, 250, 280, 100, 105, 110, 240, 170, 240},
		{11, 1, 0, 11, 80, 110, 150, 150, 160, 170, 130, 140, 150, 0, 200, 300}};
	// enemies: {hp, defense, speed, damage, money}; kinds 0..4 in two tiers, then two bosses
	static String[] EN = {"小僵尸", "快跑僵尸", "铁桶僵尸", "飞行僵尸", "巨人僵尸", "冰原僵尸", "疾行僵尸", "铁甲僵尸", "蝙蝠僵尸", "巨魔", "僵尸王", "魔王"};
	/**
	 * Tier t's five normal kinds are rows 5t to 5t+4; rows 10 and 11 are the bosses.
	 */
	static int[][] ED = {
		{60, 0, 40, 1, 10}, {45, 0, 60, 1, 10}, {150, 6, 30, 1, 20}, {80, 0, 70, 1, 15}, {300, 8, 25, 2, 40},
		{80, 2, 42, 1, 12}, {60, 1, 62, 1, 12}, {200, 8, 32, 1, 25}, {100, 2, 72, 1, 18}, {400, 10, 27, 2, 60},
		{3000, 15, 22, 3, 300}, {5000, 20, 25, 3, 500}};
	// maps: path corners (col,row); decorations (col,row) of Def_Obj ids 0,1,2. Maps are 6x8 tiles;
	// m5, the first season's after its first level, is 9x8 and scrolls: the shop tutorial places its
	// tower on tile (6,6) and the gift tutorial points at the gift box (Def_Obj 1) on tile (7,4)
	static int[][] MP = {
		{1, 0, 1, 3, 4, 3, 4, 7}, {4, 0, 4, 2, 1, 2, 1, 5, 4, 5, 4, 7}, {0, 1, 3, 1, 3, 4, 1, 4, 1, 7},
		{5, 1, 1, 1, 1, 3, 4, 3, 4, 5, 1, 5, 1, 7}, {1, 0, 1, 6, 4, 6, 4, 1}, {0, 2, 4, 2, 4, 5, 8, 5}};
	/**
	 * Three (col,row) pairs per map, one each for Def_Obj ids 0, 1 and 2, in that order.
	 */
	static int[][] DK = {{3, 1, 0, 5, 2, 6}, {5, 3, 3, 4, 0, 6}, {5, 2, 2, 6, 4, 6}, {0, 2, 5, 4, 3, 7}, {5, 5, 0, 3, 2, 3},
		{1, 5, 7, 4, 6, 1}};

	public static void main(String[] a) throws IOException {
		if (a.length > 0)
			dir = a[0];
		global();
		db();
		sprites();
		effects();
		objects();
		maps();
		levels();
	}

	static void global() throws IOException {
		begin();
		b(1, 0, 0);
		s(3, I(0), I(50), A(0));
		s(0, 0, 1, 5, 9, 9, 9, 9, 12);
		file("/scene/global.dat", end());
	}

	/**
	 * Returns every third tower-table record, the first level of each open tower. Season s = r / 9
	 * takes its count from n[s], and season 3 starts one or two towers later. r = 13 (s 1, i 4)
	 * gives 0,3,6,9,12,15, while r = 31 (s 3, i 4) gives 6 to 27. Boss levels get towers 3 to 10.
	 */
	static String towers(int r) {
		if (r >= 36)
			return "9,12,15,18,21,24,27,30";
		int s = r / 9, i = r % 9;
		int[] n = {i < 3 ? 2 : i < 6 ? 3 : 4, i < 4 ? 5 : 6, i < 4 ? 7 : 8, 8};
		String t = "";
		for (int f = s == 3 ? (i < 4 ? 1 : 2) : 0, k = 0; k < n[s]; f++, k++)
			t += (k > 0 ? "," : "") + f * 3;
		return t;
	}

	static void db() throws IOException {
		byte[][] d = new byte[6][];
		begin();
		// One record per level. The last short is 0 for the 36 regular levels and 150 plus 10 per
		// boss after them, so r = 40 writes 190.
		s(48);
		for (int r = 0; r < 48; r++) {
			b(r);
			str(towers(r));
			s(r < 36 ? 0 : 150 + (r - 36) * 10);
		}
		d[0] = end();
		begin();
		s(3);
		int[][] dk = {{60, 30, 30}, {150, 60, 20}, {100, 45, 25}};
		for (int i = 0; i < 3; i++) {
			s(dk[i][0], dk[i][1]);
			str("1");
			b(dk[i][2]);
		}
		d[1] = end();
		begin();
		String[] bn = {"无", "减速", "中毒", "冰冻"};
		int[][] bf = {{0, 0, 0, 1}, {1, 50, 2, 24}, {2, 5, 3, 12}, {3, 1, 1, 24}};
		s(4);
		for (int i = 0; i < 4; i++) {
			str(bn[i]);
			b(bf[i][0]);
			s(bf[i][1], bf[i][2], bf[i][3]);
		}
		d[2] = end();
		begin();
		// Record r is tower r / 3 at level r % 3, so record 7 is tower 2 at its second level.
		s(36);
		for (int r = 0; r < 36; r++) {
			int f = r / 3, l = r % 3, t[] = TD[f];
			// paid sums the prices up to this level and half of it is written: r = 4 (tower 1,
			// level 1) gives 80 + 90 = 170, written as 85.
			int paid = 0;
			for (int k = 0; k <= l; k++)
				paid += t[13 + k];
			str(TN[f] + (l > 0 ? l + 1 + "级" : ""));
			str(TI[f]);
			b(l);
			// Links to the next level's record, r + 1, or writes -1 (0xFFFF) at the top level.
			s(t[0], l < 2 ? r + 1 : -1);
			// On disk buff (column 2) comes before bullet (column 1).
			b(t[2], t[1], 0);
			s(t[4 + l], t[7 + l], t[10 + l], t[13 + l], paid / 2);
			// The flag is 1 only for the first level of towers 0-2.
			b(l == 0 && f < 3 ? 1 : 0, t[3]);
			str(TS[f]);
		}
		d[3] = end();
		begin();
		String[] un = {"豆子", "激光", "电球", "叶刃", "南瓜", "毒刺", "冰晶"};
		int[][] bu = {{0, 2, 1, 0}, {3, 2, 2, 0}, {6, 2, 2, 0}, {9, 5, 1, 0}, {12, 4, 0, 30}, {15, 2, 1, 0}, {18, 2, 1, 0}};
		s(7);
		for (int i = 0; i < 7; i++) {
			str(un[i]);
			s(bu[i][0]);
			b(bu[i][1], bu[i][2]);
			s(bu[i][3]);
		}
		d[4] = end();
		begin();
		s(12);
		for (int i = 0; i < 12; i++) {
			str(EN[i]);
			// hp is the only four-byte field of an enemy record.
			o.writeInt(ED[i][0]);
			s(ED[i][1], ED[i][2], ED[i][3], ED[i][4], 100);
			b(0, 0, 0);
		}
		d[5] = end();
		pack("/data/db.pak", new String[]{"unlockTower", "deck", "buff", "tower", "bullet", "enemyTD"}, d);
	}

	// towers 0..12: motion state 0 stands the 36x40 image on its tile; enemies 20..31: the three
	// 32x32 frames of their 96x32 strip, centred on the path; start flag 50: whole image
	static void sprites() throws IOException {
		String[] n = new String[26];
		byte[][] d = new byte[26][];
		for (int i = 0; i < 26; i++) {
			// Entries 0-12 get ids 0-12, 13-24 get 20-31 and the last gets 50.
			int id = i < 13 ? i : i < 25 ? i + 7 : 50;
			n[i] = "" + id;
			begin();
			if (id < 13) {
				b(1);
				s('m');
				b(1, 0, 1, 0, 0, 1, 18, 18, -20, -20);
			} else if (id < 50) {
				b(2);
				s('c');
				b(0);
				s(3);
				// Clips at x 0, 32 and 64 cut the 96x32 strip into three 32x32 frames.
				b(0, 0, 32, 32, 32, 0, 32, 32, 64, 0, 32, 32);
				s('m');
				b(1, 0, 3);
				// Step k shows clip k.
				for (int k = 0; k < 3; k++)
					b(k, 0, 4, 16, 16, 0, 0);
			} else
				b(0);
			d[i] = end();
		}
		pack("/data/sprite.pak", n, d);
	}

	// effects 0..25: one 40x40 clip, one frame of one part, motion state 0 of one step
	static void effects() throws IOException {
		byte[][] d = new byte[26][];
		for (int i = 0; i < 26; i++) {
			begin();
			b(3);
			s('c');
			b(0);
			s(1);
			b(0, 0, 40, 40);
			s('f');
			b(1, 5, 0, 0, 40, 40, 0, 0, 0, 0, 0);
			s('m');
			b(1, 0, 1, 0, 0, 4, 0, 0, 0, 0);
			d[i] = end();
		}
		pack("/data/effect.pak", ids(0, 25), d);
	}

	// Def_Obj: id, image (group 2), draw layer, addX, addY, w, h
	static void objects() throws IOException {
		begin();
		b(3, 7);
		// Image numbers 2, 3 and 6 are files of image group 2, which are 40x40.
		s(0, 2, 1, 0, 0, 40, 40);
		s(1, 3, 1, 0, 0, 40, 40);
		s(2, 6, 1, 0, 0, 40, 40);
		file("/data/Def_Obj.dat", end());
	}

	static void maps() throws IOException {
		byte[][] m = new byte[6][], dk = new byte[7][];
		for (int k = 0; k < 6; k++) {
			// Map 5 is 9 columns wide; every map has 8 rows.
			int cols = k == 5 ? 9 : 6;
			byte[] t = new byte[cols * 8];
			int[] p = MP[k];
			// Each pair of consecutive corners is a straight segment, filled inclusively from the
			// smaller to the larger coordinate. Tiles are column-major (col * 8 + row) with 1 on
			// the path: MP[0] marks col 1 rows 0-3, row 3 cols 1-4, then col 4 rows 3-7.
			for (int j = 2; j < p.length; j += 2)
				for (int c = Math.min(p[j - 2], p[j]); c <= Math.max(p[j - 2], p[j]); c++)
					for (int r = Math.min(p[j - 1], p[j + 1]); r <= Math.max(p[j - 1], p[j + 1]); r++)
						t[c * 8 + r] = 1;
			begin();
			b(1, cols, 8, 40, 40);
			o.write(t);
			s(2);
			b(2);
			// Maps 2 and 3 use tiles t2 and t3, the others t0 and t1; the length byte 2 matches
			// these names.
			o.write((k == 2 || k == 3 ? "t2" : "t0").getBytes());
			s(0);
			b(2);
			o.write((k == 2 || k == 3 ? "t3" : "t1").getBytes());
			s(0);
			m[k] = end();
			begin();
			s(3);
			for (int i = 0; i < 3; i++) {
				b(4);
				// Pixels are x = col * 40 and y = row * 40 + 40, so DK[0]'s first object at (3,1)
				// lands at (120, 80).
				s(i, DK[k][i * 2] * 40, DK[k][i * 2 + 1] * 40 + 40, 0);
			}
			dk[k] = end();
		}
		// Deck n has no objects; levels whose index in the season is not a multiple of 3 use it.
		begin();
		s(0);
		dk[6] = end();
		pack("/data/map.pak", new String[]{"m0", "m1", "m2", "m3", "m4", "m5"}, m);
		pack("/data/deck.pak", new String[]{"d0", "d1", "d2", "d3", "d4", "d5", "n"}, dk);
	}

	static int[] ord(int... v) { return v; }

	// a tutorial (t_teach id, info window at teachPos 0) shown until it is seen: event[id] keeps that
	static int teach(int[][] run, int n, int id) {
		// Appends four orders from n on and returns the next free index; the condition string goes
		// into the level's table through B.
		run[n++] = ord(255, B("event[" + id + "]=0"));
		run[n++] = ord(110, I(id), I(0));
		run[n++] = ord(35, S("event[" + id + "]"), S("1"));
		run[n++] = ord(254);
		return n;
	}

	static void levels() throws IOException {
		byte[][] d = new byte[48][];
		for (int r = 0; r < 48; r++) {
			expN = 0;
			boolean boss = r >= 36;
			// Level r is level i of season s. Tier is 0 for seasons 0-1, 1 for seasons 2-3, 0 for
			// the first six bosses and 1 for the rest. Bosses use map 4, season 0 after its first
			// level uses map 5, and any other level uses map s.
			int s = r / 9, i = r % 9, bo = r - 36, tier = boss ? bo / 6 : s / 2, map = boss ? 4 : s == 0 && i > 0 ? 5 : s;
			int kinds = Math.min(5, 1 + i / 2 + s);
			// r = 22 (s 2, i 4) gives kinds min(5, 5) = 5 and waves 2 + 1 + 1 = 4.
			int waves = boss ? 2 : 2 + i / 3 + (s >= 2 ? 1 : 0);
			// wave groups {table row, count}
			int[][][] w = new int[waves][][];
			for (int k = 0; k < waves; k++) {
				// For r = 22's last wave (k 3), c is 4 + 1 + 2 + 1 = 8, so the groups are {3, 8}
				// and {4, 3}, the newest kind last. A boss's second wave adds row 5, the boss,
				// once.
				int c = 4 + i / 3 + s + k / 2;
				if (boss)
					w[k] = k == 0 ? new int[][]{{bo % 5, 5 + bo / 2}} : new int[][]{{5, 1}, {(bo + 2) % 5, 4 + bo / 2}};
				else if (k == waves - 1 && kinds > 1)
					w[k] = new int[][]{{k % (kinds - 1), c}, {kinds - 1, 1 + s / 2 + i / 4}};
				else
					w[k] = new int[][]{{k % kinds, c}};
			}
			// Level 9 keeps its first wave in run, after its pay-point block; other levels put the
			// first wave's groups in init.
			int[][] init = new int[2 + (r == 9 ? 0 : w[0].length)][];
			init[0] = ord(64, I(1));
			init[1] = ord(65, I(0), A(0));
			int[][] run = new int[48][];
			int n = 0;
			run[n++] = ord(34, T);
			// tutorials: build (first level), shop hint, gift box, obstacles, boss time bar
			int t = r == 0 ? 0 : r == 1 ? 8 : r == 3 ? 6 : r == 6 ? 1 : r == 36 ? 5 : -1;
			if (t >= 0)
				n = teach(run, n, t);
			if (r == 9) {
				run[n++] = ord(255, B("point[0]=1"));
				run[n++] = ord(41, I(0));
				run[n++] = ord(254);
			}
			for (int k = 0; k < waves; k++) {
				if (r == 4 && k == waves - 1) // the shop tutorial before the wave that brings the first 铁桶僵尸
					n = teach(run, n, 3);
				for (int g = 0; g < w[k].length; g++) {
					int[] e = ord(66, I(w[k][g][0]), I(w[k][g][1]), I(0));
					if (k == 0 && r != 9)
						init[2 + g] = e;
					else
						run[n++] = e;
				}
				run[n++] = ord(67);
				run[n++] = ord(71);
				// There is no wait order after the last wave.
				if (k < waves - 1)
					run[n++] = ord(36, I(60));
			}
			run[n++] = ord(72);
			// r = 35 is the last regular level and alone gets the 249 to 248 block.
			if (r == 35) {
				run[n++] = ord(249);
				run[n++] = ord(32, I(1));
				run[n++] = ord(38);
				run[n++] = ord(248);
			} else
				run[n++] = ord(32, I(1));
			begin();
			b(0);
			// Among the 14 parameters are the title, such as 第1-2关 for r = 1 or 第BOSS3关 for r =
			// 38, the map and deck names, and the starting money of 300 plus 100 per season, or
			// 800 plus 50 per boss.
			s(14, I(r), S("第" + (boss ? "BOSS" + (bo + 1) : (s + 1) + "-" + (i + 1)) + "关"), S("m" + map),
					S(i % 3 == 0 ? "d" + map : "n"), I(0), I(boss ? 4 : s + 1), I(boss ? 800 + bo * 50 : 300 + s * 100),
					I(0), I(waves), I(10), I(0), I(0), I(100), I(0));
			int rows = boss ? 6 : 5;
			s(rows);
			for (int k = 0; k < rows; k++) {
				// Row k is enemy e = tier * 5 + k with sprite 20 + e, and a boss row is 10 + tier
				// with sprite 30 + tier, matching the sprite ids 20-31.
				int e = k == 5 ? 10 + tier : tier * 5 + k;
				s(3, I(e), S(EN[e]), S("" + (k == 5 ? 30 + tier : 20 + e)));
			}
			s(2);
			event(ord(I(0), M(1), N, F), init, init.length);
			// n is passed for run because its array is bigger than the orders written.
			event(ord(I(1), M(1), S("run expression,true"), F), run, n);
			// Written after both events so that every S and B call, including event 1's property
			// string, is already in the table.
			s(expN);
			for (int k = 0; k < expN; k++)
				str(exps[k]);
			s(0, 1);
			int[] p = MP[map];
			// This count is of coordinates, twice the number of corners.
			s(p.length);
			for (int k = 0; k < p.length; k += 2)
				s(p[k] * 40, p[k + 1] * 40 + 40);
			d[r] = end();
		}
		pack("/scene/sPackage.dat", ids(0, 47), d);
	}

	static void event(int[] prop, int[][] orders, int n) throws IOException {
		s(prop.length);
		s(prop);
		s(n);
		for (int k = 0; k < n; k++) {
			s(orders[k].length);
			s(orders[k]);
		}
	}
}
