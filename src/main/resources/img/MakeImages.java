/*
 * Writes placeholder resources under the directory given as the first argument, by default
 * src/main/resources: two 240x320 screens, four map tiles, one image for each index listed in T,
 * and eight copies of a tiny MIDI file. Each image is a two-colour indexed PNG filled with one
 * colour and outlined in a darker shade, and parent folders are created as needed.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/** Writes the placeholder images and MIDI files. Usage: java MakeImages [resourcesDir] */
public class MakeImages {
	// group:indices:WxH; indices are n, a-b or a-b/step, comma separated
	static final String T = "0:0,5:100x14 0:2,20:70x10 0:4:60x60 0:8:184x70 0:9:120x30 0:10:120x150 0:11:100x36"
			+ " 0:12:213x40 0:14:30x20 0:15:180x30 0:16-17:30x40 0:18:20x40 0:19:32x16 0:22:40x40 0:23:80x20"
			+ " 0:25:468x72 0:26:123x49 0:27-30:40x30 0:50:336x84 0:51:20x20 0:60-65:40x40 0:70-73:30x12"
			+ " 0:74:19x10 0:75-76:60x30 0:77-78:80x80 0:79-80:20x20 0:82:80x40"
			+ " 1:0:180x170 1:3:40x30 1:4:24x24 1:5:312x24 1:6:72x12 1:7:70x76 1:8-9:14x14 1:10:40x16"
			+ " 1:11:30x30 1:24:16x16 1:25:140x77 2:0-47:40x40 3:0:120x40"
			+ " 4:0-1,50-51,75-76:115x46 4:3,8:200x120 4:5-6,11,16-17,52-54:80x24 4:9-10,47:160x40"
			+ " 4:13-14:40x40 4:15:120x30 4:18:144x54 4:19:140x50 4:20:106x30 4:21:210x290 4:25:112x112"
			+ " 4:26:520x40 4:27:160x40 4:28-29:100x40 4:36:160x24 4:37:20x24 4:39:100x50 4:40,42:200x60"
			+ " 4:44:98x42 4:45:56x8 4:55:121x112 4:71:200x80 4:74:15x15 5:2:200x60 5:3:240x60"
			+ " 6:0:240x320 6:1:20x24 6:2:216x36 6:3-8,11:80x24 6:9-10:102x58"
			+ " 7:8:24x57 7:10-11:50x24 7:12:110x16 7:14-15:160x40 7:16:20x30 7:30:40x40"
			+ " 8:0-12:36x40 8:20-31:96x32 8:50:30x40 10:0-4:101x129 10:19:54x24"
			+ " 11:0:120x199 11:1:120x96 11:2-4:100x40 11:5:60x20 11:6-8:100x24 11:9,11:50x24 11:12:160x30"
			+ " 11:13:100x14 11:14-16:60x60 11:18:200x100 11:19:24x57"
			+ " 12:0-4:120x100 12:5:30x30 12:6:120x30 12:7:20x20 12:8:88x12 12:10-21:100x20 12:31:100x240"
			+ " 13:0-47:60x80 14:0:160x120 14:2:137x21 14:3:24x57 15:0,2-4,6-7:182x147 15:46:30x30"
			+ " 15:47:200x100 15:50:30x30 16:0:24x57 16:2:160x40 17:0-25:40x40"
			+ " 21:0-2:240x260 21:6:24x57 21:7:160x40 21:26:20x20 28:0-30/3:36x12 28:33-34:20x40 29:1-12:60x40";
	/**
	 * Colours of tiles t0 to t3, the layer images the map data names.
	 */
	static final int[] TILE = { 0x5A9A3A, 0xC8A060, 0x8090A0, 0x806040 };
	// format 0, one track: one quiet short note, then end of track
	static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, 60, 1, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0 };

	static String root;

	public static void main(String[] a) throws Exception {
		root = a.length > 0 ? a[0] : "src/main/resources";
		img("/sp.png", 240, 320, 0x3060A0);
		img("/cp.png", 240, 320, 0xA06030);
		for (int k = 0; k < 4; k++)
			img("/img/map/t" + k + ".png", 40, 40, TILE[k]);
		// Each space-separated entry is group:indices:WxH; "28:0-30/3:36x12" makes indices 0, 3,
		// ..., 30, eleven 36x12 images in /img/28/.
		String[] e = T.split(" ");
		for (int k = 0; k < e.length; k++) {
			String[] p = e[k].split(":");
			int g = Integer.parseInt(p[0]);
			int w = Integer.parseInt(p[2].substring(0, p[2].indexOf('x')));
			int h = Integer.parseInt(p[2].substring(p[2].indexOf('x') + 1));
			String[] r = p[1].split(",");
			for (int j = 0; j < r.length; j++) {
				String s = r[j];
				int st = 1;
				// A step is only read after a '/' past the first character, and a range only after
				// a '-' past it; otherwise the step is 1 and the single index is both ends.
				if (s.indexOf('/') > 0) {
					st = Integer.parseInt(s.substring(s.indexOf('/') + 1));
					s = s.substring(0, s.indexOf('/'));
				}
				int d = s.indexOf('-');
				int from = Integer.parseInt(d > 0 ? s.substring(0, d) : s);
				int to = d > 0 ? Integer.parseInt(s.substring(d + 1)) : from;
				// Hue is (g * 37 + i * 11) % 100 hundredths and brightness 0.75, 0.85 or 0.95 by i
				// % 3: g 2, i 5 gives hue 0.29 and brightness 0.95.
				for (int i = from; i <= to; i += st)
					img("/img/" + g + "/" + i + ".png", w, h,
							Color.HSBtoRGB(((g * 37 + i * 11) % 100) / 100f, 0.45f, 0.75f + (i % 3) * 0.1f));
			}
		}
		// Seven music files and one sound file share MIDI; its track length field, 12, counts
		// exactly the event bytes after it.
		for (int i = 0; i < 8; i++)
			write(i < 7 ? "/music/" + i + ".mid" : "/sound/0.mid", MIDI);
	}

	static void img(String path, int w, int h, int rgb) throws Exception {
		Color c = new Color(rgb), b = c.darker().darker();
		// Palette index 0 is the colour darkened twice and index 1 the colour itself, so the
		// one-bit image can hold both.
		IndexColorModel cm = new IndexColorModel(1, 2, new byte[] { (byte) b.getRed(), (byte) c.getRed() },
				new byte[] { (byte) b.getGreen(), (byte) c.getGreen() },
				new byte[] { (byte) b.getBlue(), (byte) c.getBlue() });
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
		Graphics gr = im.getGraphics();
		gr.setColor(c);
		gr.fillRect(0, 0, w, h);
		gr.setColor(b);
		// w - 1 and h - 1 keep the one-pixel outline inside the image.
		gr.drawRect(0, 0, w - 1, h - 1);
		gr.dispose();
		File f = new File(root + path);
		// Creates missing folders, so any group number in T gets its directory.
		f.getParentFile().mkdirs();
		ImageIO.write(im, "png", f);
	}

	static void write(String path, byte[] data) throws Exception {
		File f = new File(root + path);
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
	}
}
