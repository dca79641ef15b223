/*
 * Runs short sprite animations from one shared list. The addEffect overloads load the type's image
 * into group 17 on first use and append an Effect. drawEffect, called each frame, runs every
 * effect and drops those whose run returns false. run draws one row of motion 0 per call, holds
 * each row for row[2] calls, and repeats the motion count times. When time is positive it also
 * stops after time calls. removeEff deletes every effect tagged with a given flag, so callers can
 * cancel a whole group.
 */
import java.util.Vector;

/**
 * 动画特效：击中、敌人出现（18、19）、胜利星星（10）与脚本特效。图片为第17组、序号为特效类型，
 * 数据取自 Data.effectMotionData / effectFrameData / effectClipData 的动作0。
 */
public final class Effect {
	/**
	 * Shared by all effects and changed while drawEffect iterates, so removals adjust the loop
	 * index.
	 */
	static Vector EffectV = new Vector();

	int x, y, type, layer, alpha;
	boolean mirror;
	int[] degrees;
	/**
	 * count is the number of motion passes; flag is the removeEff tag (-1 by default); time is the
	 * call limit, 0 for none.
	 */
	int count, flag, time;
	/**
	 * step is the current motion row, tick the calls spent on it, loop the finished passes, and
	 * frames the total calls so far.
	 */
	int step, tick, loop, frames;

	static void addEffect(int x, int y, int type, int mirror, int layer) {
		add(x, y, type, mirror != 0, null, 0, layer, 1, -1, 0);
	}

	static void addEffect(int x, int y, int type, int degrees, int alpha, byte trans, int layer) {
		// The rotation is about the effect's own position, and any nonzero trans mirrors the
		// animation.
		add(x, y, type, trans != 0, new int[] { degrees, x, y }, alpha, layer, 1, -1, 0);
	}

	static void addEffect(int x, int y, int type, int mirror, int layer, int count, int flag, int alpha, int time) {
		add(x, y, type, mirror != 0, null, alpha, layer, count, flag, time);
	}

	private static void add(int x, int y, int type, boolean mirror, int[] degrees, int alpha, int layer, int count,
			int flag, int time) {
		if (Tools.getImage(17, type) == null)
			Tools.loadImages(17, new String[] { "" + type });
		Effect e = new Effect();
		e.x = x;
		e.y = y;
		e.type = type;
		e.mirror = mirror;
		e.degrees = degrees;
		e.alpha = alpha;
		e.layer = layer;
		// A count below 1 still plays one pass.
		e.count = Math.max(count, 1);
		e.flag = flag;
		e.time = time;
		EffectV.addElement(e);
	}

	static void removeEff(int flag) {
		// Scanning backwards keeps the indices of unvisited elements valid while removing.
		for (int i = EffectV.size() - 1; i >= 0; i--) {
			if (((Effect) EffectV.elementAt(i)).flag == flag)
				EffectV.removeElementAt(i);
		}
	}

	static void drawEffect() {
		Vector v = EffectV;
		for (int i = 0; i < v.size(); i++) {
			if (!((Effect) v.elementAt(i)).run())
				v.removeElementAt(i--);
		}
	}

	// 画当前一步并前进，动作次数或时间用完返回 false
	private boolean run() {
		byte[][][] m = Data.effectMotionData == null || type >= Data.effectMotionData.length ? null
				: Data.effectMotionData[type];
		// A type without motion data returns false, so drawEffect drops it on its first frame.
		if (m == null || m[0] == null || m[0].length == 0)
			return false;
		// Row layout: [0] frame or clip index, [1] transform code, [2] calls to hold the row,
		// [3]/[4] x offset when normal/mirrored, [5] y offset.
		byte[] row = m[0][step];
		// Bit 0 of the transform code is the mirror bit in Tools, so XOR 1 flips it.
		int trans = mirror ? row[1] ^ 1 : row[1];
		int dx = x - row[mirror ? 4 : 3];
		int dy = y - row[5];
		byte[][] clips = Data.effectClipData[type];
		byte[][] fr = Data.effectFrameData[type];
		// A multi-part frame is used when both tables exist, a single clip when only clips exist,
		// else the whole image.
		if (fr != null && clips != null) {
			Tools.addFrame(17, type, fr, clips, dx, dy, row[0], trans != 0, (byte) 4, layer, alpha, 0, degrees);
		} else if (clips != null) {
			Tools.addImage(17, type, dx, dy, alpha, 0, 0, clips[row[0]], (byte) 4, (byte) trans, layer, degrees);
		} else {
			Tools.addImage(17, type, dx, dy, alpha, 0, 0, (byte) 4, (byte) trans, layer, degrees);
		}
		// With row[2] = 3, a row is drawn on three calls before step advances.
		if (++tick >= row[2]) {
			tick = 0;
			if (++step >= m[0].length) {
				step = 0;
				if (++loop >= count)
					return false;
			}
		}
		// With time 5, the fifth call returns false even if passes remain.
		return time <= 0 || ++frames < time;
	}
}
