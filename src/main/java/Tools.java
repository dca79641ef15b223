/*
 * Shared drawing queue, image groups, resource access and small maths helpers. Every add* call
 * only records a request with its layer; drawAll draws them in ascending layer order (insertion
 * order inside a layer), shifted by the camera (-Map.setOffX, -Map.setOffY), and empties the queue.
 * Anchor codes are col*3+row (col 0 left, 1 centre, 2 right; row 0 top, 1 centre, 2 bottom).
 * Transform codes are the MIDP ones with 1 (mirror) and 2 (vertical flip) swapped. An alpha
 * argument of 0 draws unmodified; otherwise it is ARGB: A is the opacity, RGB a colour filter.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static: the queue, the image groups and the derived-image cache are shared by every
 * caller, and drawAll both reads and empties the queue.
 */
public final class Tools {

	/**
	 * Map tile layer k lives in image group 22+k; with 30 groups, layers 0 to 7 fit.
	 */
	static final int mapGroup = 22;
	/**
	 * Filled by the static initializer, e.g. ALPHA[10] = (10*255/20)<<24 | 0xFFFFFF = 0x7FFFFFFF,
	 * half-opaque with a white (no) tint.
	 */
	static int[] ALPHA = new int[21];

	static {
		initOverallAlpha();
	}

	// 变形码 -> MIDP Sprite.TRANS_*
	private static final int[] TRANS = { 0, 2, 1, 3, 4, 5, 6, 7 };
	/**
	 * Image indices that loadImages(group) fetches for groups 0 to 21. A null entry has no bulk
	 * list, so those groups, and groups from mapGroup up, are filled only by the named loader or
	 * createImage(String[][]).
	 */
	private static final byte[][] LIST = {
			{ 0, 2, 4, 5, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 22, 23, 25, 26, 27, 28, 29, 30, 50, 51, 60,
					61, 62, 63, 64, 65, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 82 },
			{ 0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 24, 25 }, null, null,
			{ 0, 1, 3, 5, 6, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 25, 26, 27, 28, 29, 36, 37, 39, 40,
					42, 44, 45, 47, 50, 51, 52, 53, 54, 55, 71, 74, 75, 76 },
			{ 2, 3 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }, { 8, 10, 11, 12, 14, 15, 16, 30 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 50 }, null,
			{ 0, 1, 2, 3, 4, 19 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 18, 19 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 31 }, null, { 0, 2, 3 },
			{ 0, 2, 3, 4, 6, 7, 46, 47, 50 }, { 0, 2 }, null, null, null, null, { 0, 1, 2, 6, 7, 26 } };

	/**
	 * Each group becomes a 600-slot array when first used, so indices must stay below 600;
	 * drawClipImage's group*600+index code relies on that width.
	 */
	private static final Image[][] imgs = new Image[30][];
	/**
	 * Kept sorted by layer at insertion time, so drawAll needs no sort.
	 */
	private static final Vector queue = new Vector();
	/**
	 * Keys start with "f" for fills, "e" for ellipses, or an image hash for transformed copies.
	 * Values are an Image or, for transformed copies, {Image, offset}.
	 */
	private static final Hashtable cache = new Hashtable();
	/**
	 * Running pixel count of cached images; put clears the whole cache once it exceeds 1<<21
	 * (2,097,152).
	 */
	private static int cachePx;
	private static final Random rnd = new Random();
	/**
	 * Chosen by size: 16 or less is small (including the default 0), 17 to 20 medium, larger is
	 * large.
	 */
	private static final Font[] FONTS = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) };

	private static final byte IMG = 0, RECT = 1, ARC = 2, LINE = 3, STR = 4, CHARS = 5, PANE = 6, CLIP = 7,
			RESTORE = 8;

	/**
	 * t is the command kind and l the layer. v holds the numeric arguments and d, s, p the
	 * rotation, skew and scale-point arrays. o carries an Image, a {String, Font} pair, or a
	 * char[][].
	 */
	private static final class Cmd {
		byte t;
		int l;
		int[] v, d, s, p;
		Object o;
	}

	private static void add(byte t, int layer, int[] v, Object o, int[] d, int[] s, int[] p) {
		Cmd c = new Cmd();
		c.t = t;
		c.l = layer;
		c.v = v;
		c.o = o;
		// The rotation, skew and scale-point arrays are copied, so callers may reuse them after
		// queuing. v and o are stored as given; addChars text is read only when drawAll runs.
		c.d = cp(d);
		c.s = cp(s);
		c.p = cp(p);
		// Binary search for the first entry with a larger layer. Equal layers keep call order:
		// adding layer 2000 to [0, 2000, 2000, 3000] inserts at index 3.
		int lo = 0, hi = queue.size();
		while (lo < hi) {
			int m = (lo + hi) >> 1;
			if (((Cmd) queue.elementAt(m)).l <= layer)
				lo = m + 1;
			else
				hi = m;
		}
		queue.insertElementAt(c, lo);
	}

	private static int[] cp(int[] a) {
		if (a == null)
			return null;
		int[] b = new int[a.length];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	//---------------- 图片 ----------------

	static void addImage(int g, int img, int x, int y, byte anchor, byte trans, int layer) {
		img(g, img, x, y, null, 0, 0, 0, anchor, trans, layer, null, null, null);
	}

	static void addImage(int g, int img, int x, int y, int alpha, byte anchor, byte trans, int layer) {
		img(g, img, x, y, null, alpha, 0, 0, anchor, trans, layer, null, null, null);
	}

	static void addImage(int g, int img, int x, int y, byte anchor, byte trans, int layer, int[] degrees) {
		img(g, img, x, y, null, 0, 0, 0, anchor, trans, layer, degrees, null, null);
	}

	static void addImage(int g, int img, int x, int y, byte[] clip, byte anchor, byte trans, int layer) {
		img(g, img, x, y, clip(clip), 0, 0, 0, anchor, trans, layer, null, null, null);
	}

	static void addImage(int g, int img, int x, int y, int[] clip, byte anchor, byte trans, int layer) {
		img(g, img, x, y, clip, 0, 0, 0, anchor, trans, layer, null, null, null);
	}

	static void addImage(int g, int img, int x, int y, int[] clip, byte anchor, byte trans, int layer, int scaleX,
			int scaleY, int[] degrees) {
		img(g, img, x, y, clip, 0, scaleX, scaleY, anchor, trans, layer, degrees, null, null);
	}

	static void addImage(int g, int img, int x, int y, int alpha, int scaleX, int scaleY, byte anchor, byte trans,
			int layer, int[] degrees) {
		img(g, img, x, y, null, alpha, scaleX, scaleY, anchor, trans, layer, degrees, null, null);
	}

	static void addImage(int g, int img, int x, int y, int clipX, int clipY, int clipW, int clipH, byte anchor,
			byte trans, int layer) {
		img(g, img, x, y, new int[] { clipX, clipY, clipW, clipH }, 0, 0, 0, anchor, trans, layer, null, null, null);
	}

	static void addImage(int g, int img, int x, int y, int clipX, int clipY, int clipW, int clipH, int alpha,
			byte anchor, byte trans, int layer) {
		img(g, img, x, y, new int[] { clipX, clipY, clipW, clipH }, alpha, 0, 0, anchor, trans, layer, null, null,
				null);
	}

	static void addImage(int g, int img, int x, int y, int alpha, int scaleX, int scaleY, byte anchor, byte trans,
			int layer, int[] degrees, int[] skew) {
		img(g, img, x, y, null, alpha, scaleX, scaleY, anchor, trans, layer, degrees, skew, null);
	}

	static void addImage(int g, int img, int x, int y, int alpha, int scaleX, int scaleY, byte[] clip, byte anchor,
			byte trans, int layer, int[] degrees) {
		img(g, img, x, y, clip(clip), alpha, scaleX, scaleY, anchor, trans, layer, degrees, null, null);
	}

	static void addImage(int g, int img, int x, int y, int alpha, int scaleX, int scaleY, byte anchor, byte trans,
			int layer, int[] degrees, int[] skew, int[] scalePoint) {
		img(g, img, x, y, null, alpha, scaleX, scaleY, anchor, trans, layer, degrees, skew, scalePoint);
	}

	static void addImage(int g, int img, int x, int y, int clipX, int clipY, int clipW, int clipH, int scaleX,
			int scaleY, byte anchor, byte trans, int layer) {
		img(g, img, x, y, new int[] { clipX, clipY, clipW, clipH }, 0, scaleX, scaleY, anchor, trans, layer, null,
				null, null);
	}

	// 字节剪切区：4字节为无符号 x,y,w,h，8字节为4个 short
	private static int[] clip(byte[] c) {
		// With 8 or more bytes each value is a signed high byte and an unsigned low byte, e.g. {1,
		// 44} gives 256+44 = 300; 4 to 7 bytes use the first four as 0..255.
		if (c == null)
			return null;
		if (c.length < 8)
			return new int[] { c[0] & 255, c[1] & 255, c[2] & 255, c[3] & 255 };
		return new int[] { c[0] << 8 | c[1] & 255, c[2] << 8 | c[3] & 255, c[4] << 8 | c[5] & 255,
				c[6] << 8 | c[7] & 255 };
	}

	private static void img(int g, int img, int x, int y, int[] clip, int alpha, int sx, int sy, int anchor,
			int trans, int layer, int[] d, int[] s, int[] p) {
		// A missing image drops the request silently. A null clip selects the whole image.
		Image im = getImage(g, img);
		if (im == null)
			return;
		if (clip == null)
			clip = new int[] { 0, 0, im.getWidth(), im.getHeight() };
		// v layout: x, y, clip x, y, w, h, alpha, scaleX, scaleY, anchor, transform, as read back
		// by drawAll.
		add(IMG, layer, new int[] { x, y, clip[0], clip[1], clip[2], clip[3], alpha, sx, sy, anchor, trans }, im,
				d, s, p);
	}

	static void addGridImage(int g, int img, int x, int y, int cols, int rows, int col, int row, byte anchor,
			byte trans, int layer) {
		addGridImage(g, img, x, y, cols, rows, col, row, 0, 0, 0, anchor, trans, layer, null, null, null);
	}

	static void addGridImage(int g, int img, int x, int y, int cols, int rows, int col, int row, int scaleX,
			int scaleY, byte anchor, byte trans, int layer, int[] degrees) {
		addGridImage(g, img, x, y, cols, rows, col, row, 0, scaleX, scaleY, anchor, trans, layer, degrees, null,
				null);
	}

	static void addGridImage(int g, int img, int x, int y, int cols, int rows, int col, int row, int alpha,
			int scaleX, int scaleY, byte anchor, byte trans, int layer, int[] degrees, int[] skew, int[] scalePoint) {
		Image im = getImage(g, img);
		if (im == null)
			return;
		// Cells come from integer division: a 100-pixel-wide image in 4 columns gives w = 25, and
		// col 2 clips x 50 to 74.
		int w = im.getWidth() / cols, h = im.getHeight() / rows;
		img(g, img, x, y, new int[] { col * w, row * h, w, h }, alpha, scaleX, scaleY, anchor, trans, layer,
				degrees, skew, scalePoint);
	}

	static void addNum(int num, int g, int img, int x, int y, int cells, int space, byte anchor, int layer) {
		addNum(num, g, img, x, y, cells, space, 0, 0, 0, anchor, layer, null, null, null);
	}

	static void addNum(int num, int g, int img, int x, int y, int cells, int space, int alpha, byte anchor,
			int layer) {
		addNum(num, g, img, x, y, cells, space, alpha, 0, 0, anchor, layer, null, null, null);
	}

	static void addNum(int num, int g, int img, int x, int y, int cells, int space, int scaleX, int scaleY,
			byte anchor, int layer, int[] degrees) {
		addNum(num, g, img, x, y, cells, space, 0, scaleX, scaleY, anchor, layer, degrees, null, null);
	}

	static void addNum(int num, int g, int img, int x, int y, int cells, int space, int alpha, int scaleX,
			int scaleY, byte anchor, int layer, int[] degrees, int[] skew) {
		addNum(num, g, img, x, y, cells, space, alpha, scaleX, scaleY, anchor, layer, degrees, skew, null);
	}

	// 数字串整体按锚点摆放，缩放以锚点(或 scalePoint)为中心
	static void addNum(int num, int g, int img, int x, int y, int cells, int space, int alpha, int scaleX,
			int scaleY, byte anchor, int layer, int[] degrees, int[] skew, int[] scalePoint) {
		Image im = getImage(g, img);
		if (im == null)
			return;
		String s = String.valueOf(num);
		// cells is the number of glyphs in the strip; each digit picks its cell by its character
		// value.
		int n = s.length(), w = im.getWidth() / cells, h = im.getHeight();
		// The whole string is anchored once. For 305 with w = 10, space 2 and anchor 4, the width
		// is 3*10+2*2 = 34, so left = x-17. Digits then go in with anchor 0.
		int left = x - anchor / 3 * (n * w + (n - 1) * space) / 2, top = y - anchor % 3 * h / 2;
		if (scalePoint == null)
			scalePoint = new int[] { x, y };
		for (int i = 0; i < n; i++) {
			// A minus sign maps to a negative clip x, which drawImg skips, leaving its slot empty.
			img(g, img, left + i * (w + space), top, new int[] { (s.charAt(i) - '0') * w, 0, w, h }, alpha, scaleX,
					scaleY, 0, 0, layer, degrees, skew, scalePoint);
		}
	}

	// 多部件帧：4字节头 {0,0,w,h}，之后每部件5字节 {clip, offX, offY, trans, 0}
	static void addFrame(int g, int img, byte[][] frames, byte[][] clips, int x, int y, int frameIdx,
			boolean mirror, byte anchor, int layer, int alpha, int scale, int[] degrees) {
		byte[] f = frames[frameIdx];
		int w = f[2] & 255, h = f[3] & 255;
		int bx = x - anchor / 3 * w / 2, by = y - anchor % 3 * h / 2;
		int[] sp = { x, y };
		// Parts are 5 bytes each; a trailing group shorter than 5 bytes is ignored.
		for (int i = 4; i + 4 < f.length; i += 5) {
			int[] c = clip(clips[f[i] & 255]);
			int t = f[i + 3] & 7, ox = f[i + 1];
			if (mirror) {
				// Mirroring reflects the part across the frame width using its drawn width.
				// Transforms 4 to 7 turn the part 90 degrees, so its clip height is used. For w =
				// 40, ox 5 and width 10, the mirrored ox is 25, and t^=1 flips the part's own
				// mirror bit.
				ox = w - ox - (t >= 4 ? c[3] : c[2]);
				t ^= 1;
			}
			// All parts scale about the frame's anchor point sp, keeping them joined when scale is
			// not 1.
			img(g, img, bx + ox, by + f[i + 2], c, alpha, scale, scale, 0, t, layer, degrees, null, sp);
		}
	}

	static short[] getFrameSize(byte[] frame) {
		// Bytes 2 and 3 of a frame header are its unsigned width and height.
		return new short[] { (short) (frame[2] & 255), (short) (frame[3] & 255) };
	}

	static int getMotionValue(byte[] motion, byte quality) {
		// Returns the signed byte as stored, so values above 127 come back negative.
		return motion[quality];
	}

	//---------------- 图形与文字 ----------------

	static void addRect(int x, int y, int w, int h, boolean fill, byte anchor, int argb, int layer) {
		addRect(x, y, w, h, 0, 0, fill, anchor, argb, layer);
	}

	static void addRect(int x, int y, int w, int h, int arcW, int arcH, boolean fill, byte anchor, int argb,
			int layer) {
		// The anchor becomes a top-left corner here, e.g. anchor 4 with w 40 and h 8 starts at
		// x-20, y-4.
		add(RECT, layer, new int[] { x - anchor / 3 * w / 2, y - anchor % 3 * h / 2, w, h, arcW, arcH, fill ? 1 : 0,
				argb }, null, null, null, null);
	}

	// 遮罩色透明度为0时按半透明处理
	private static int mask(int argb) {
		// E.g. plain black 0x000000 becomes 0x80000000, black at alpha 128.
		return (argb >>> 24) == 0 ? argb | 0x80000000 : argb;
	}

	static void addMask(int x, int y, int w, int h, int argb, int layer) {
		addRect(x, y, w, h, true, (byte) 0, mask(argb), layer);
	}

	static void addMask(int x, int y, int w, int h, int argb, int layer, int[] degrees, int[] skew) {
		if (degrees == null && skew == null) {
			addMask(x, y, w, h, argb, layer);
			return;
		}
		if (w <= 0 || h <= 0)
			return;
		// Queued as an image command: a cached opaque fill of the colour, with alpha A|0xFFFFFF.
		// The white filter leaves RGB unchanged in drawImg (channel*510/510), so only the opacity
		// is applied. Empty sizes are dropped first because no image can be built for them.
		add(IMG, layer, new int[] { x, y, 0, 0, w, h, mask(argb) | 0xFFFFFF, 0, 0, 0, 0 }, fill(w, h,
				argb | 0xFF000000), degrees, skew, null);
	}

	static void addMaskCircle(int cx, int cy, int r, int argb, int layer) {
		// Anchor 4 centres the circle of diameter 2r on (cx, cy).
		addARC(cx, cy, r * 2, r * 2, 0, 360, true, (byte) 4, mask(argb), layer);
	}

	static void addARC(int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, byte anchor,
			int argb, int layer) {
		add(ARC, layer, new int[] { x - anchor / 3 * w / 2, y - anchor % 3 * h / 2, w, h, startAngle, arcAngle,
				fill ? 1 : 0, argb }, null, null, null, null);
	}

	static void addLine(int x1, int y1, int x2, int y2, byte style, int rgb, int layer) {
		// style is not used. setColor ignores the top byte, so lines are always opaque.
		add(LINE, layer, new int[] { x1, y1, x2, y2, rgb }, null, null, null, null);
	}

	static void addString(String s, int x, int y, byte anchor, int rgb, int layer) {
		addColorString(s, x, y, anchor, rgb, 0, layer, 0, false);
	}

	static void addString(String s, int x, int y, byte anchor, int rgb, int layer, int size) {
		addColorString(s, x, y, anchor, rgb, 0, layer, size, false);
	}

	static void addColorString(String s, int x, int y, byte anchor, int rgb, int outlineRgb, int layer) {
		addColorString(s, x, y, anchor, rgb, outlineRgb, layer, 0, true);
	}

	static void addColorString(String s, int x, int y, byte anchor, int rgb, int outlineRgb, int layer, int size) {
		addColorString(s, x, y, anchor, rgb, outlineRgb, layer, size, true);
	}

	private static void addColorString(String s, int x, int y, int anchor, int rgb, int outline, int layer, int size,
			boolean out) {
		Font f = FONTS[size <= 16 ? 0 : size <= 20 ? 1 : 2];
		// The width is measured with the chosen font when queued, and the stored x, y are already
		// the top-left corner.
		add(STR, layer, new int[] { x - anchor / 3 * f.stringWidth(s) / 2, y - anchor % 3 * f.getHeight() / 2, rgb,
				outline, out ? 1 : 0 }, new Object[] { s, f }, null, null, null);
	}

	static void addChars(char[][] txt, int x, int y, int charW, int rowH, int maxPerRow, byte anchor, int layer) {
		addChars(txt, x, y, charW, rowH, maxPerRow, charW, anchor, layer);
	}

	// txt[0] 文字，txt[1] 颜色标记；每 maxPerRow 个字换行，字距 charW，行距 rowH
	static void addChars(char[][] txt, int x, int y, int charW, int rowH, int maxPerRow, int fontH, byte anchor,
			int layer) {
		// maxPerRow must be positive, since drawChars divides by it. fontH centres glyphs
		// vertically within rowH.
		add(CHARS, layer, new int[] { x, y, charW, rowH, maxPerRow, fontH, anchor }, txt, null, null, null);
	}

	// 以图片九宫格拼出 w*h 面板
	static void addPane(int g, int img, int x, int y, int w, int h, boolean flag, int layer) {
		Image im = getImage(g, img);
		// flag false leaves the centre cell empty so only the frame is drawn.
		if (im != null)
			add(PANE, layer, new int[] { x, y, w, h, flag ? 1 : 0 }, im, null, null, null);
	}

	static void addClip(int x, int y, int w, int h, int layer) {
		// Pushes the current clip when drawn. Queue order is by layer, so commands meant for this
		// clip need layers between this one and the matching restoreClip.
		add(CLIP, layer, new int[] { x, y, w, h }, null, null, null, null);
	}

	static void restoreClip(int layer) {
		add(RESTORE, layer, null, null, null, null, null);
	}

	static void drawAll(Graphics g) {
		// Translating by the camera offset lets all queued coordinates be map coordinates. base is
		// read after the translate, so it is in map space too.
		int ox = Map.setOffX, oy = Map.setOffY;
		g.translate(-ox, -oy);
		int[] base = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
		Vector stack = new Vector();
		for (int n = 0; n < queue.size(); n++) {
			Cmd c = (Cmd) queue.elementAt(n);
			int[] v = c.v;
			switch (c.t) {
			case IMG:
				drawImg(g, (Image) c.o, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], c.d, c.s,
						c.p);
				break;
			case RECT:
				// Alpha 0 or 255 draws natively (setColor drops alpha). Anything else goes through
				// blended images.
				if (opaque(v[7])) {
					g.setColor(v[7]);
					if (v[6] == 1)
						g.fillRoundRect(v[0], v[1], v[2], v[3], v[4], v[5]);
					else
						g.drawRoundRect(v[0], v[1], v[2], v[3], v[4], v[5]);
				} else if (v[6] == 1) {
					blend(g, v[0], v[1], v[2], v[3], v[7]);
				} else {
					// The translucent outline is four 1-pixel strips covering the same w+1 by h+1
					// pixels as drawRoundRect; corner arcs are not applied on this path.
					blend(g, v[0], v[1], v[2], 1, v[7]);
					blend(g, v[0], v[1] + v[3], v[2] + 1, 1, v[7]);
					blend(g, v[0], v[1] + 1, 1, v[3] - 1, v[7]);
					blend(g, v[0] + v[2], v[1], 1, v[3], v[7]);
				}
				break;
			case ARC:
				if (opaque(v[7])) {
					g.setColor(v[7]);
					if (v[6] == 1)
						g.fillArc(v[0], v[1], v[2], v[3], v[4], v[5]);
					else
						g.drawArc(v[0], v[1], v[2], v[3], v[4], v[5]);
				} else if (v[2] > 0 && v[3] > 0) {
					// This path draws the whole ellipse image; start and arc angles take effect
					// only on the opaque path.
					g.drawImage(ellipse(v[2], v[3], v[7], v[6] == 1), v[0], v[1], 20);
				}
				break;
			case LINE:
				g.setColor(v[4]);
				g.drawLine(v[0], v[1], v[2], v[3]);
				break;
			case STR:
				Object[] o = (Object[]) c.o;
				String s = (String) o[0];
				Font f = (Font) o[1];
				if (v[4] == 1) {
					// The outline is four copies offset by one pixel in the outline colour, drawn
					// before the main text.
					text(g, s, v[0] - 1, v[1], v[3], f);
					text(g, s, v[0] + 1, v[1], v[3], f);
					text(g, s, v[0], v[1] - 1, v[3], f);
					text(g, s, v[0], v[1] + 1, v[3], f);
				}
				text(g, s, v[0], v[1], v[2], f);
				break;
			case CHARS:
				drawChars(g, (char[][]) c.o, v);
				break;
			case PANE:
				Image im = (Image) c.o;
				// Each cell is a third of the image. For a 30-pixel image and w = 100, cw = 10,
				// the corners stay 10 pixels wide and the middle column tiles across 80 pixels.
				int cw = im.getWidth() / 3, ch = im.getHeight() / 3;
				for (int i = 0; i < 9; i++) {
					int col = i % 3, row = i / 3;
					if (i == 4 && v[4] == 0)
						continue;
					tile(g, im, col * cw, row * ch, cw, ch, col == 0 ? v[0] : col == 1 ? v[0] + cw : v[0] + v[2] - cw,
							row == 0 ? v[1] : row == 1 ? v[1] + ch : v[1] + v[3] - ch, col == 1 ? v[2] - 2 * cw : cw,
							row == 1 ? v[3] - 2 * ch : ch);
				}
				break;
			case CLIP:
				stack.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
				g.setClip(v[0], v[1], v[2], v[3]);
				break;
			case RESTORE:
				int[] r = base;
				// A restore with nothing on the stack falls back to the clip from the start of
				// drawAll.
				if (!stack.isEmpty()) {
					r = (int[]) stack.lastElement();
					stack.removeElementAt(stack.size() - 1);
				}
				g.setClip(r[0], r[1], r[2], r[3]);
				break;
			}
		}
		// Leftover stack entries are discarded, so an unmatched addClip does not outlast the
		// frame.
		g.setClip(base[0], base[1], base[2], base[3]);
		g.translate(ox, oy);
		queue.removeAllElements();
	}

	private static boolean opaque(int argb) {
		int a = argb >>> 24;
		// Alpha 0 counts as opaque because colours written as plain 0xRRGGBB have a zero top byte.
		return a == 0 || a == 255;
	}

	// MicroEmulator 的 drawRGB 不混合，半透明一律画 RGB 图片
	private static void blend(Graphics g, int x, int y, int w, int h, int argb) {
		if (w > 0 && h > 0)
			g.drawImage(fill(w, h, argb), x, y, 20);
	}

	private static Image fill(int w, int h, int argb) {
		// Cached by size and colour, so a mask repeated every frame builds its image once.
		String k = "f" + w + "," + h + "," + argb;
		Image im = (Image) cache.get(k);
		if (im == null) {
			int[] b = new int[w * h];
			for (int i = 0; i < b.length; i++)
				b[i] = argb;
			im = Image.createRGBImage(b, w, h, true);
			put(k, im, w * h);
		}
		return im;
	}

	private static Image ellipse(int w, int h, int argb, boolean fill) {
		String k = "e" + w + "," + h + "," + argb + fill;
		Image im = (Image) cache.get(k);
		if (im == null) {
			int[] b = new int[w * h];
			double rx = w / 2.0, ry = h / 2.0;
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					// Pixel centres are tested against the ellipse equation. An outline keeps
					// pixels inside the outer ellipse but outside one a pixel smaller, giving a
					// ring about one pixel wide. When a radius is 1 or less, the outline falls
					// back to filled.
					double dx = i + 0.5 - rx, dy = j + 0.5 - ry;
					boolean in = dx * dx / (rx * rx) + dy * dy / (ry * ry) <= 1;
					if (!fill && in && rx > 1 && ry > 1)
						in = dx * dx / ((rx - 1) * (rx - 1)) + dy * dy / ((ry - 1) * (ry - 1)) > 1;
					if (in)
						b[j * w + i] = argb;
				}
			}
			im = Image.createRGBImage(b, w, h, true);
			put(k, im, w * h);
		}
		return im;
	}

	// 半透明文字先画成白色蒙版再按透明度着色
	private static void text(Graphics g, String s, int x, int y, int rgb, Font f) {
		int a = rgb >>> 24;
		if (a == 0 || a == 255) {
			g.setColor(rgb);
			g.setFont(f);
			g.drawString(s, x, y, 20);
			return;
		}
		// Empty text has zero width and is skipped before creating an image.
		int w = f.stringWidth(s), h = f.getHeight();
		if (w == 0)
			return;
		Image m = Image.createImage(w, h);
		Graphics mg = m.getGraphics();
		mg.setColor(0);
		mg.fillRect(0, 0, w, h);
		mg.setColor(0xFFFFFF);
		mg.setFont(f);
		mg.drawString(s, 0, 0, 20);
		int[] b = new int[w * h];
		m.getRGB(b, 0, w, 0, 0, w, h);
		for (int i = 0; i < b.length; i++)
			b[i] = ((b[i] >> 16 & 255) * a / 255) << 24 | rgb & 0xFFFFFF;
		g.drawImage(Image.createRGBImage(b, w, h, true), x, y, 20);
	}

	private static void drawChars(Graphics g, char[][] t, int[] v) {
		Font f = FONTS[0];
		g.setFont(f);
		// v layout: x, y, charW, rowH, maxPerRow, fontH, anchor. rows rounds up: 10 characters at
		// 4 per row give 3 rows.
		int n = t[0].length, max = v[4], rows = (n + max - 1) / max;
		// Vertical anchoring uses the full block height rows*rowH, then moves down by half of rowH
		// minus fontH to centre glyphs.
		int top = v[1] - v[6] % 3 * rows * v[3] / 2 + (v[3] - v[5]) / 2;
		for (int r = 0; r < rows; r++) {
			// Each row is anchored on its own character count k, so a short last row of 2 centres
			// by itself under anchor column 1.
			int k = Math.min(max, n - r * max), left = v[0] - v[6] / 3 * k * v[2] / 2;
			for (int j = 0; j < k; j++) {
				char ch = t[0][r * max + j];
				switch (t[1][r * max + j]) {
				case 'B':
					g.setColor(0x00FF66);
					break;
				case 'Y':
					g.setColor(0xFFFF00);
					break;
				default:
					g.setColor(0xFFFFFF);
				}
				// Each glyph is centred in its charW cell by its own width.
				g.drawChar(ch, left + j * v[2] + (v[2] - f.charWidth(ch)) / 2, top + r * v[3], 20);
			}
		}
	}

	private static void tile(Graphics g, Image im, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
		if (sw <= 0 || sh <= 0)
			return;
		// Tiles repeat and crop the last one: sw 10 and dw 25 give pieces at 0, 10 and 20 with
		// widths 10, 10 and 5.
		for (int y = 0; y < dh; y += sh)
			for (int x = 0; x < dw; x += sw)
				g.drawRegion(im, sx, sy, Math.min(sw, dw - x), Math.min(sh, dh - y), 0, dx + x, dy + y, 20);
	}

	// 整数缩放：0、1 为原大小，2..9 为倍数，10 以上按十分之一计
	private static int fac(int s) {
		// Returns tenths: 0 or 1 gives 10 (1x), 2 gives 20 (2x), 15 stays 15 (1.5x).
		return s <= 1 ? 10 : s < 10 ? s * 10 : s;
	}

	private static void put(String k, Object o, int px) {
		// The limit is checked before adding, so the cache may pass it by one entry; eviction
		// drops everything at once.
		if (cachePx > 1 << 21)
			freeTranImage();
		cache.put(k, o);
		cachePx += px;
	}

	/**
	 * Draws region (cx,cy,cw,ch) of im with transform, integer scale, skew (tenths, about the anchor
	 * point given by skew[2]), clockwise rotation about (deg[1],deg[2]) and alpha/tint. Anything
	 * beyond a plain region goes through one inverse-mapped, cached ARGB copy.
	 */
	private static void drawImg(Graphics g, Image im, int x, int y, int cx, int cy, int cw, int ch, int alpha,
			int sx, int sy, int anchor, int trans, int[] deg, int[] skew, int[] sp) {
		// The region is clamped to the image first, so an oversized clip draws only what exists.
		cw = Math.min(cw, im.getWidth() - cx);
		ch = Math.min(ch, im.getHeight() - cy);
		if (alpha == -1)
			alpha = 0;
		// A non-zero alpha with A = 0 is fully transparent and is skipped, as is any empty or
		// negative region.
		if (cx < 0 || cy < 0 || cw <= 0 || ch <= 0 || alpha != 0 && (alpha >>> 24) == 0)
			return;
		int t = TRANS[trans & 7];
		// Transforms 4 to 7 turn the region 90 degrees, so its drawn width and height swap.
		int w = (trans & 7) >= 4 ? ch : cw, h = (trans & 7) >= 4 ? cw : ch;
		int kx = fac(sx), ky = fac(sy), bw = w * kx / 10, bh = h * ky / 10, bx, by;
		if (sp == null) {
			bx = x - anchor / 3 * bw / 2;
			by = y - anchor % 3 * bh / 2;
		} else {
			// With a scale point, the unscaled anchored corner is pulled toward sp: sp x 100,
			// corner x 120 and kx 20 give bx = 100+20*20/10 = 140.
			bx = sp[0] + (x - anchor / 3 * w / 2 - sp[0]) * kx / 10;
			by = sp[1] + (y - anchor % 3 * h / 2 - sp[1]) * ky / 10;
		}
		// The angle is normalised to 0..359, e.g. -90 becomes 270.
		int a = deg == null ? 0 : (deg[0] % 360 + 360) % 360;
		int shx = skew == null ? 0 : skew[0], shy = skew == null ? 0 : skew[1];
		// Plain copies take the native drawRegion path and never touch the cache.
		if (alpha == 0 && kx == 10 && ky == 10 && a == 0 && shx == 0 && shy == 0) {
			g.drawRegion(im, cx, cy, cw, ch, t, bx, by, 20);
			return;
		}
		// GMath sin and cos are divided by 4096, so they are used as fixed-point values with 4096
		// as 1.
		double c = GMath.cos(a) / 4096.0, s = GMath.sin(a) / 4096.0, hx = shx / 10.0, hy = shy / 10.0;
		double fx = kx / 10.0, fy = ky / 10.0;
		// A = R * Shear * Scale
		double a00 = c * fx - s * hy * fx, a01 = c * hx * fy - s * fy;
		double a10 = s * fx + c * hy * fx, a11 = s * hx * fy + c * fy;
		double det = a00 * a11 - a01 * a10;
		// A near-singular matrix cannot be inverted for sampling, so nothing is drawn.
		if (Math.abs(det) < 1e-6)
			return;
		int mode = skew == null ? 0 : skew[2];
		double qx = -(mode / 3) * bw / 2.0, qy = -(mode % 3) * bh / 2.0;
		double rx = deg == null ? 0 : deg[1], ry = deg == null ? 0 : deg[2];
		// Shifts the box corner for skew about the pivot chosen by skew[2], then expresses it
		// relative to the rotation centre (deg[1], deg[2]). The next line rotates it back into
		// place.
		double px = qx + hx * qy + bx - qx - rx, py = hy * qx + qy + by - qy - ry;
		int ox = (int) Math.floor(c * px - s * py + rx + 0.5), oy = (int) Math.floor(s * px + c * py + ry + 0.5);
		StringBuffer kb = new StringBuffer();
		kb.append(im.hashCode()).append(',').append(cx).append(',').append(cy).append(',').append(cw).append(',')
				.append(ch).append(',').append(t).append(',').append(kx).append(',').append(ky).append(',')
				.append(a).append(',').append(shx).append(',').append(shy).append(',').append(alpha);
		// The key omits position, so one transformed copy serves every place it is drawn; the
		// image hash ties it to a loaded image.
		String k = kb.toString();
		Object[] e = (Object[]) cache.get(k);
		if (e == null) {
			// Bounds of the four transformed corners (0,0), (w,0), (0,h), (w,h) give the size of
			// the output image.
			double minX = Math.min(Math.min(0, a00 * w), Math.min(a01 * h, a00 * w + a01 * h));
			double maxX = Math.max(Math.max(0, a00 * w), Math.max(a01 * h, a00 * w + a01 * h));
			double minY = Math.min(Math.min(0, a10 * w), Math.min(a11 * h, a10 * w + a11 * h));
			double maxY = Math.max(Math.max(0, a10 * w), Math.max(a11 * h, a10 * w + a11 * h));
			int mx = (int) Math.floor(minX), my = (int) Math.floor(minY);
			int W = (int) Math.ceil(maxX) - mx, H = (int) Math.ceil(maxY) - my;
			if (W <= 0 || H <= 0)
				return;
			int[] src = new int[w * h];
			// Mirror and rotation codes are applied while extracting the region, so the affine
			// step works on the already-turned pixels.
			Image.createImage(im, cx, cy, cw, ch, t).getRGB(src, 0, w, 0, 0, w, h);
			int[] dst = new int[W * H];
			// Channel factors are colour+255 over 510. A filter of 255 leaves a channel unchanged
			// and 0 halves it, while A scales the pixel's own alpha.
			int fa = alpha >>> 24, fr = (alpha >> 16 & 255) + 255, fg = (alpha >> 8 & 255) + 255,
					fb = (alpha & 255) + 255;
			for (int j = 0; j < H; j++) {
				double Y = my + j + 0.5;
				for (int i = 0; i < W; i++) {
					double X = mx + i + 0.5;
					// Each output pixel centre is mapped back through the inverse matrix and takes
					// the nearest source pixel. Points outside the source stay transparent.
					int u = (int) Math.floor((a11 * X - a01 * Y) / det), v = (int) Math.floor((a00 * Y - a10 * X) / det);
					if (u < 0 || v < 0 || u >= w || v >= h)
						continue;
					int p = src[v * w + u];
					if (alpha != 0)
						p = ((p >>> 24) * fa / 255) << 24 | ((p >> 16 & 255) * fr / 510) << 16
								| ((p >> 8 & 255) * fg / 510) << 8 | (p & 255) * fb / 510;
					dst[j * W + i] = p;
				}
			}
			// The cached entry keeps the minimum corner, since the copy's top-left is not the
			// transformed origin.
			e = new Object[] { Image.createRGBImage(dst, W, H, true), new int[] { mx, my } };
			put(k, e, W * H);
		}
		int[] off = (int[]) e[1];
		g.drawImage((Image) e[0], ox + off[0], oy + off[1], 20);
	}

	// 立即绘制（地图缓冲），imageId = group*600+index
	static void drawClipImage(Graphics g, int imageId, int x, int y, int clipX, int clipY, int clipW, int clipH,
			byte anchor, int trans, int alpha) {
		// E.g. id 13205 is group 22, index 5. Drawing is immediate on g, with no queue and no
		// camera shift.
		Image im = getImage(imageId / 600, imageId % 600);
		if (im != null)
			drawImg(g, im, x, y, clipX, clipY, clipW, clipH, alpha, 0, 0, anchor, trans, null, null, null);
	}

	static void freeTranImage() {
		// Derived images are keyed by source image hash, so they are dropped whenever groups
		// change.
		cache.clear();
		cachePx = 0;
	}

	// 透明度档位：0 全透明 .. 20 不透明，RGB 为白色(不着色)
	static void initOverallAlpha() {
		for (int i = 0; i < ALPHA.length; i++)
			ALPHA[i] = (i * 255 / 20) << 24 | 0xFFFFFF;
	}

	//---------------- 资源 ----------------

	private static void load(int group, int index, String path) {
		// A failed load leaves the slot null; later add* calls for it do nothing.
		if (imgs[group] == null)
			imgs[group] = new Image[600];
		try {
			imgs[group][index] = Image.createImage(path);
		} catch (Exception e) {
		}
	}

	static void loadImages(int group) {
		if (imgs[group] == null)
			imgs[group] = new Image[600];
		byte[] list = LIST[group];
		for (int i = 0; i < list.length; i++) {
			// Already loaded slots are skipped, so repeated calls cost only the check.
			if (imgs[group][list[i]] == null)
				load(group, list[i], "/img/" + group + "/" + list[i] + ".png");
		}
	}

	static void loadImages(int group, String[] names) {
		for (int i = 0; i < names.length; i++) {
			// Names must be decimal numbers; anything else makes parseInt throw.
			int index = Integer.parseInt(names[i]);
			if (getImage(group, index) == null)
				load(group, index, "/img/" + group + "/" + names[i] + ".png");
		}
	}

	static Image getImage(int group, int index) {
		return imgs[group] == null ? null : imgs[group][index];
	}

	static boolean existImageGroup(int group) {
		return imgs[group] != null;
	}

	static void removeImageGroup(int group) {
		if (imgs[group] != null) {
			// Clearing the cache too stops transformed copies from keeping the removed images
			// referenced.
			imgs[group] = null;
			freeTranImage();
		}
	}

	static Image createImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// 地图图块：第 k 层载入 mapGroup+k 组，序号 j
	static void createImage(String[][] names) {
		// Every call reloads all given names into their slots, then clears the cache.
		for (int k = 0; k < names.length; k++) {
			for (int j = 0; j < names[k].length; j++)
				load(mapGroup + k, j, "/img/map/" + names[k][j] + ".png");
		}
		freeTranImage();
	}

	static void printImageGroup() {
		StringBuffer sb = new StringBuffer("ImageGroup:");
		for (int i = 0; i < imgs.length; i++) {
			if (imgs[i] != null)
				sb.append(' ').append(i);
		}
		System.out.println(sb.toString());
	}

	static DataInputStream openFile(String path) {
		// A leading '/' is added so relative names resolve from the archive root; path must not be
		// empty. A missing resource returns null.
		InputStream is = Tools.class.getResourceAsStream(path.charAt(0) == '/' ? path : "/" + path);
		return is == null ? null : new DataInputStream(is);
	}

	//---------------- 数学 ----------------

	// [0, n]
	static int nextInt(int n) {
		// n must be 0 or more, since rnd.nextInt(n+1) rejects a bound of 0 or less.
		return rnd.nextInt(n + 1);
	}

	// [min, max]
	static int nextInt(int min, int max) {
		// max must be at least min.
		return min + rnd.nextInt(max - min + 1);
	}

	static int atArea(int v, int min, int max) {
		// Clamps v into [min, max]; if min exceeds max the result is min.
		return Math.max(min, Math.min(max, v));
	}

	static int nearToNum(int cur, int target, int step) {
		// Moves toward target without overshoot: cur 7, target 10, step 5 gives 10.
		return cur < target ? Math.min(cur + step, target) : Math.max(cur - step, target);
	}

	static boolean inArea(int[] rect, int[] point) {
		// The rectangle is half-open: a point on the right or bottom edge is outside.
		return point[0] >= rect[0] && point[0] < rect[0] + rect[2] && point[1] >= rect[1]
				&& point[1] < rect[1] + rect[3];
	}

	static boolean hit(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict comparisons mean rectangles that only share an edge do not hit.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static boolean pointAndCircle(int px, int py, int cx, int cy, int r) {
		// Squares are taken in long to avoid int overflow; a point on the circle counts.
		long dx = px - cx, dy = py - cy;
		return dx * dx + dy * dy <= (long) r * r;
	}

	static boolean circleAndCircle(int x1, int y1, int r1, int x2, int y2, int r2) {
		// Two circles overlap when their centres are within r1+r2, touching included.
		return pointAndCircle(x1, y1, x2, y2, r1 + r2);
	}

	static boolean circleAndRect(int cx, int cy, int r, int rx, int ry, int rw, int rh) {
		// Clamping the centre into the rectangle gives its nearest point, which is then tested
		// against the radius.
		return pointAndCircle(atArea(cx, rx, rx + rw), atArea(cy, ry, ry + rh), cx, cy, r);
	}

	static int pointToSegment(int x1, int y1, int x2, int y2, int px, int py) {
		long dx = x2 - x1, dy = y2 - y1, l = dx * dx + dy * dy;
		// t is the projection scaled by l and clamped to [0, l], so t/l is the fraction along the
		// segment. A zero-length segment measures to its start point.
		long t = l == 0 ? 0 : Math.max(0, Math.min(l, (px - x1) * dx + (py - y1) * dy));
		return l == 0 ? getSpace(x1, y1, px, py)
				: getSpace((int) (x1 + dx * t / l), (int) (y1 + dy * t / l), px, py);
	}

	// 锚定矩形仍与地图相交时为 true
	static boolean isOnMap(int x, int y, int w, int h, byte anchor) {
		return hit(x - anchor / 3 * w / 2, y - anchor % 3 * h / 2, w, h, 0, 0, Map.mapW, Map.mapH);
	}

	static boolean isDraw(int x, int y, int w, int h, byte anchor) {
		// Tests the anchored rectangle against the screen-sized camera view, in map coordinates.
		return hit(x - anchor / 3 * w / 2, y - anchor % 3 * h / 2, w, h, Map.setOffX, Map.setOffY,
				GCanvas.SCREEN_WIDTH, GCanvas.SCREEN_HEIGHT);
	}

	// 罗盘角：0 上，90 右，顺时针
	static int getDegrees(int x1, int y1, int x2, int y2) {
		return GMath.angle(x1, y1, x2, y2);
	}

	static int[] getDegreesXYOfSpace(int degrees, int space) {
		// y is negated because screen y grows downward while the compass angle counts 0 as up.
		return new int[] { space * GMath.sin(degrees) / 4096, -space * GMath.cos(degrees) / 4096 };
	}

	// Bullet.resetMove 的方向码：5/6/7/8 为上右下左，1..4 为右下、左下、左上、右上象限
	static byte getExactQD(int degrees) {
		// E.g. 0 gives 5 and 270 gives 8; 45 gives 4, 100 gives 1, 200 gives 2 and 300 gives 3.
		int d = (degrees % 360 + 360) % 360;
		if (d % 90 == 0)
			return (byte) (5 + d / 90);
		return (byte) (d < 90 ? 4 : d / 90);
	}

	static int getSpace(int x1, int y1, int x2, int y2) {
		long dx = x2 - x1, dy = y2 - y1;
		// Dividing by 100 undoes the x100 scale noted at sqrt, giving whole pixels.
		return GMath.sqrt(dx * dx + dy * dy) / 100;
	}

	// 结果放大100倍
	static int sqrt(long v) {
		return GMath.sqrt(v);
	}

	static int sin(int degrees) {
		return GMath.sin(degrees);
	}

	static int cos(int degrees) {
		return GMath.cos(degrees);
	}

	//---------------- 字符串 ----------------

	static String[] changeString(String s, int n) {
		return GCanvas.changeString(s, n);
	}

	static void getChangeString(String s, char[][] out) {
		UI.changeString(s, out);
	}

	static byte getNumberLength(int n) {
		// The sign is not counted: -5 and 0 both give 1.
		byte len = 1;
		while ((n /= 10) != 0)
			len++;
		return len;
	}

	// 个位在前
	static void slipnum(int n, int[] out) {
		int i = 0;
		// E.g. 305 writes {5, 0, 3}. 0 still writes one digit, and out must have room for every
		// digit.
		do {
			out[i++] = n % 10;
			n /= 10;
		} while (n != 0);
	}
}
