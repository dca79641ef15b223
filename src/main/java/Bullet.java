/*
 * Moves and damages a tower's projectile or beam, from firing until it hits or leaves the map. The
 * Bullet(Tower) constructor copies the tower's target, attack and buff, and init fills the rest
 * from the Engine.bullet template. Each frame, move() calls a run_* step chosen by atkType, which
 * tests hits and calls hurtEnemy or hurtRange, then a move_* step that moves the bullet. It then
 * advances the animation frame and removes the bullet once it is off the map. Live bullets sit in
 * the shared Rank.bullet vector and look up their targets by index in Rank.enemy, Rank.deck and
 * Rank.tower.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances play two roles: templates in Engine.bullet, whose speed field is a SPEED index, and
 * live bullets copied from them by init.
 */
public class Bullet {
	short type;
	String name;// 名称
	int imgIndex;
	short effIndex;
	byte atkType;
	int speed;// 模板中为 SPEED 下标 0慢速 1中速 2快速，实例中为像素值 ×gameSpeed
	short range;
	// [0]角度 [1,2]x,y
	int[] degrees;
	int towerIndex;
	byte hitEffId;// 命中特效id
	int hitSound; // 被攻击者声音
	/**
	 * Holds Utils wrappers of enemy indices that are alive and visible at firing time, and only
	 * for the four atkTypes listed in initAimArray. Entries are removed once hit, so each target
	 * takes this bullet's damage at most once.
	 */
	Vector aimArray; // 敌人下标
	Vector deckArray;
	/**
	 * Used by beam types: hurtIndex grows by Rank.gameSpeed per frame and damage lands once it
	 * exceeds hurtInterval (3). At gameSpeed 1 that is every fifth frame.
	 */
	short hurtInterval;
	short hurtIndex;

	/**
	 * Pixels per frame for the slow, medium and fast template speeds, before scaling by
	 * Rank.gameSpeed.
	 */
	static byte[] SPEED = { 8, 12, 16 };
	int tx; // tower x
	int ty; // tower y
	int x;
	int y;
	int w;
	int h;
	int dir;
	int aimX;
	int aimY;
	int moveX;// 每帧移动像素值
	int moveY;
	int curIndex; // every frame ++
	int frameLen; // images frameLen
	byte anchor;
	/**
	 * One source rectangle {x, 0, w, h} per animation frame, cut from a horizontal strip.
	 */
	int[][] clipData;
	int[] frameData;
	int[] mottionData;// {0,0,1,1,2,2}
	byte scaleX;
	byte scaleY;
	short space; // 与塔x,y间隔
	private int attack;
	private int buffId;
	int aimIndex;
	int aimType;

	public Bullet() {
	}

	// 单发
	Bullet(Tower t) {
		towerIndex = t.id;
		aimIndex = t.aimIndex;
		aimType = t.aimType;
		hitSound = t.hitSound;
		space = t.space;
		initTowerData(t);
		init(Engine.bullet[t.biuIndex], t.level, t.s.x, t.s.y);
		dir = t.s.dir;
	}

	private void initTowerData(Tower t) {
		attack = t.getAttack();
		buffId = t.buffId;
	}

	/**
	 * 
	 * @param b
	 *            子弹模板数据对象
	 * @param level
	 *            等级
	 * @param x
	 *            塔坐标x
	 * @param y
	 *            塔坐标y
	 */
	private void init(Bullet b, int level, int x, int y) {
		// The steps run in a fixed order. initImageData needs type; initMoveData needs x, y and
		// also h, which initClipData sets. overridesXY runs last because it reads the degrees
		// built by initMoveData.
		type = b.type;
		if (b.imgIndex != -1) {
			// Rounds down to a multiple of 3 by integer division, e.g. 7 becomes 6.
			imgIndex = b.imgIndex / 3 * 3;
		} else {
			imgIndex = -1;
		}
		atkType = b.atkType;
		// Example: template speed 1 gives 12; with gameSpeed 2 that becomes 24.
		speed = SPEED[b.speed] * Rank.gameSpeed;
		range = b.range;
		initXY(x, y);
		initImageData();
		initMoveData();
		initAimArray(atkType);
		overridesXY();
	}

	/**
	 * 初始化坐标数据，重置x,y
	 * */
	private void initXY(int x, int y) {
		// Type 1 raises both the tower anchor and the bullet 10 px.
		switch (type) {
		case 1:
			this.x = x;
			tx = x;
			this.ty = this.y = y - 10;
			break;
		default:
			this.x = x;
			tx = x;
			this.y = y;
			ty = y;
			break;
		}
	}

	/**
	 * Moves the start point space pixels out from the tower. It uses the tower sprite's angle if
	 * it has one, else this bullet's angle, else 0. It does nothing when space is 0 or the tower
	 * slot is empty.
	 */
	private void overridesXY() {
		if (space == 0 || Rank.tower[towerIndex] == null)
			return;
		int degrees = 0;
		if (Rank.tower[towerIndex].s.degrees != null) {
			degrees = Rank.tower[towerIndex].s.degrees[0];
		} else if (this.degrees != null) {
			degrees = this.degrees[0];
		}
		int[] offXY = Tools.getDegreesXYOfSpace(degrees, space);
		x = tx + offXY[0];
		y = ty + offXY[1];
		if (this.degrees != null) {
			this.degrees[1] = x;
			this.degrees[2] = y;
		}
	}

	/** 初始化 aimArray 攻击目标数据对象 */
	private void initAimArray(int atkType) {
		// This is a snapshot taken at firing time, so targets that appear or become visible later
		// are never tested by this bullet.
		switch (atkType) {
		case Data.AT_SELF:
		case Data.AT_LINE_THROW:
		case Data.AT_LINE_THROUGH_DEGREES:
		case Data.AT_LINE_THROW_BOMB:
			aimArray = new Vector();
			deckArray = new Vector();
			if (Rank.enemy != null) {
				for (int i = 0; i < Rank.enemy.length; i++) {
					if (!Rank.enemy[i].isDead() && Rank.enemy[i].s.visible)
						aimArray.addElement(new Utils(i));
				}
			}
			if (Rank.deck != null) {
				for (int i = 0; i < Rank.deck.length; i++) {
					if (!Rank.deck[i].isDead() && Rank.deck[i].visible)
						deckArray.addElement(new Utils(i));
				}
			}
			break;
		default:
			break;
		}
	}

	private void initMoveData() {
		aimX = getAimX();
		aimY = getAimY();
		int a = aimX - x;
		int b = aimY - y;
		// r is the GMath.sqrt of the squared distance divided by 100. The steps below divide by
		// it, so they scale the offset a, b to the bullet's speed.
		long r = GMath.sqrt((a * a + b * b)) / 100;
		// LINK and THROUGH_DEGREES return early, so moveX and moveY stay 0. The other listed cases
		// only set degrees and then fall through to the step calculation.
		switch (atkType) {
		case Data.AT_LINE_THROW:
		case Data.AT_LINE_THROW_BOMB:
			degrees = new int[] { Tools.getDegrees(x, y, aimX, aimY), x, y };// 角度控制方向
			break;
		case Data.AT_LINE_MORE:
		case Data.AT_LINE_DEGREES:
			degrees = new int[] { Tools.getDegrees(x, y, aimX, aimY), x, y };// 角度控制方向
			break;
		case Data.AT_LINK:
		case Data.AT_LINK_RANGE:
			hurtInterval = 3;
			degrees = new int[] { Tools.getDegrees(x, y, aimX, aimY), x, y };// 角度控制方向
			return;
		case Data.AT_LINE_THROUGH_DEGREES:
			scaleX = 1;
			// Stretches the sprite vertically toward 240 px, e.g. h 20 gives scale 12. It relies
			// on initClipData having set h.
			scaleY = (byte) (240 / h);
			degrees = new int[] { Tools.getDegrees(x, y, aimX, aimY), x, y };// 角度控制方向
			return;
		}
		scaleX = 1;
		scaleY = 1;
		if (a != 0)
			moveX = (int) (a * speed / r);
		if (b != 0)
			moveY = (int) (b * speed / r);
	}

	/** 按类型初始化 frameLen, anchor, hitEffId */
	private void initImageData() {
		// Types 11–16 return before initClipData, so clipData stays null; paint draws them as
		// novas when imgIndex is negative. Every other type gets an anchor and a hit effect, and
		// is then sliced into clips.
		switch (type) {
		case 0:
			frameLen = 3;
			anchor = 4;
			hitEffId = 1;
			break;
		case 1:
			frameLen = 1;
			anchor = 5;
			hitEffId = -1;
			break;
		case 2:
			frameLen = 3;
			anchor = 4;
			hitEffId = 10;
			break;
		case 3:
			frameLen = 3;
			anchor = 4;
			hitEffId = 1;
			break;
		case 4:
			frameLen = 2;
			anchor = 4;
			hitEffId = 1;
			mottionData = new int[] { 0, 0, 1, 1 };
			break;
		case 5:
			frameLen = 3;
			anchor = 4;
			hitEffId = 1;
			break;
		case 6:
			frameLen = 3;
			anchor = 4;
			hitEffId = 4;
			break;
		case 7:
			frameLen = 3;
			anchor = 4;
			hitEffId = 1;
			break;
		case 8:
			frameLen = 3;
			anchor = 4;
			hitEffId = 4;
			break;
		case 9:
			frameLen = 2;
			anchor = 5;
			hitEffId = -1;
			break;
		case 10:
			frameLen = 3;
			anchor = 4;
			hitEffId = 4;
			break;
		case 11:
		case 12:
		case 13:
			mottionData = new int[] { 0, 0, 1, 1, 2, 2, 3, 3 };
			frameLen = mottionData.length;
			hitEffId = 15;
			return;
		case 14:
		case 15:
		case 16:
			mottionData = new int[] { 0, 0, 1, 1, 2, 2, 3, 3 };
			frameLen = mottionData.length;
			hitEffId = 16;
			return;
		}
		initClipData(frameLen);
	}

	/** 初始化 clipData,w,h */
	private void initClipData(int fLen) {
		if (fLen < 1)
			return;
		Image img = Tools.getImage(28, imgIndex);
		if (img != null) {
			w = img.getWidth() / fLen;
			h = img.getHeight();
		}
		clipData = new int[fLen][];
		for (byte i = 0; i < clipData.length; i++) {
			clipData[i] = new int[] { w * i, 0, w, h };
		}
	}

	public void setDegrees(int dig) {
		// Normalizes into 0–359, e.g. -30 becomes 330; it works for inputs down to -360.
		dig = (dig + 360) % 360;
		if (degrees == null)
			degrees = new int[] { dig, x, y };
		else
			degrees[0] = dig;
	}

	/** 按 degrees[0] 重新计算 moveX, moveY（三角函数值按 4096 缩放） */
	private void resetMove() {
		if (degrees == null) {
			moveX = 0;
			moveY = speed;
			return;
		}
		int angle = degrees[0] % 90;
		byte qd = Tools.getExactQD(degrees[0]);
		switch (qd) {
		case 1:
			moveX = speed * GMath.cos(angle) / 4096;
			moveY = speed * GMath.sin(angle) / 4096;
			break;
		case 2:
			moveX = -speed * GMath.sin(angle) / 4096;
			moveY = speed * GMath.cos(angle) / 4096;
			break;
		case 3:
			moveX = -speed * GMath.cos(angle) / 4096;
			moveY = -speed * GMath.sin(angle) / 4096;
			break;
		case 4:
			moveX = speed * GMath.sin(angle) / 4096;
			moveY = -speed * GMath.cos(angle) / 4096;
			break;
		case 5:
			moveX = 0;
			moveY = -speed;
			break;
		case 6:
			moveX = speed;
			moveY = 0;
			break;
		case 7:
			moveX = 0;
			moveY = speed;
			break;
		case 8:
			moveX = -speed;
			moveY = 0;
			break;
		}
	}

	public int getAttack() {
		return attack;
	}

	public short getRange() {
		return range;
	}

	/**
	 * Returns false, changing nothing, when the bullet has no angle.
	 */
	public boolean addDegrees(int d) {
		if (degrees == null)
			return false;
		degrees[0] = (degrees[0] + d + 360) % 360;
		return true;
	}

	public int getDegrees() {
		if (degrees == null) {
			return 0;
		}
		return degrees[0];
	}

	/**
	 * Reads the target's current position on every call, so callers follow a moving target.
	 * Enemies use their sprite x; deck targets use hitX. Any other aimType gives 0.
	 */
	public int getAimX() {
		switch (aimType) {
		case Tower.AT_ENEMY:
			return Rank.enemy[aimIndex].s.x;
		case Tower.AT_DECK:
			return Rank.deck[aimIndex].hitX;
		}
		return 0;
	}

	public int getAimY() {
		switch (aimType) {
		case Tower.AT_ENEMY:
			return Rank.enemy[aimIndex].s.y;
		case Tower.AT_DECK:
			return Rank.deck[aimIndex].hitY;
		}
		return 0;
	}

	/**
	 * Takes the index as a parameter but still uses the field aimType.
	 */
	public int getAimX(int aimIndex) {
		switch (aimType) {
		case Tower.AT_ENEMY:
			return Rank.enemy[aimIndex].s.x;
		case Tower.AT_DECK:
			return Rank.deck[aimIndex].hitX;
		}
		return 0;
	}

	public int getAimY(int aimIndex) {
		switch (aimType) {
		case Tower.AT_ENEMY:
			return Rank.enemy[aimIndex].s.y;
		case Tower.AT_DECK:
			return Rank.deck[aimIndex].hitY;
		}
		return 0;
	}

	void paint(Graphics g) {
		// A negative imgIndex marks a nova type, drawn from its current motion entry.
		if (imgIndex < 0) {
			switch (type) {
			case 11:
			case 12:
			case 13:
				drawFireNova(mottionData[curIndex]);
				break;
			case 14:
			case 15:
			case 16:
				drawIceNova(mottionData[curIndex]);
				break;
			}
			return;
		}
		if (clipData == null)
			return;
		drawAttackEffect();
		// A frame in mottionData picks its clip, e.g. {0,0,1,1} shows clip 0 twice, then clip 1
		// twice.
		int[] clipData;
		if (mottionData == null)
			clipData = this.clipData[curIndex];
		else
			clipData = this.clipData[mottionData[curIndex]];
		// Loads the image on first use. Type 1 is skipped because it draws lines, not a sprite.
		if (Tools.getImage(28, imgIndex) == null && type != 1) {
			Tools.loadImages(28, new String[] { String.valueOf(imgIndex) });
		}
		if (type == 2) {
			// Direction 0–3 selects the transform value 0, 5, 2 or 6 passed to Tools.addImage.
			switch (dir) {
			case 0:
				Tools.addImage(28, imgIndex, x, y, clipData, anchor, (byte) 0,
						1500, scaleX, scaleY, degrees);
				break;
			case 1:
				Tools.addImage(28, imgIndex, x, y, clipData, anchor, (byte) 5,
						1500, scaleX, scaleY, degrees);
				break;
			case 2:
				Tools.addImage(28, imgIndex, x, y, clipData, anchor, (byte) 2,
						1500, scaleX, scaleY, degrees);
				break;
			case 3:
				Tools.addImage(28, imgIndex, x, y, clipData, anchor, (byte) 6,
						1500, scaleX, scaleY, degrees);
				break;
			}
		} else if (type == 1) {
			// Draws three lines one pixel apart toward the target. They are 0xDD0BFF on two of
			// every three gameIndex values and white on the third.
			if (GMIDlet.gameIndex % 3 < 2) {
				Tools.addLine(x, y, getAimX(), getAimY(), (byte) 2, 0xDD0BFF,
						1500);
				Tools.addLine(x - 1, y, getAimX() - 1, getAimY(), (byte) 2,
						0xDD0BFF, 1500);
				Tools.addLine(x + 1, y, getAimX() + 1, getAimY(), (byte) 2,
						0xDD0BFF, 1500);
			} else {
				Tools.addLine(x, y, getAimX(), getAimY(), (byte) 2, 0xFFFFFF,
						1500);
				Tools.addLine(x - 1, y, getAimX() - 1, getAimY(), (byte) 2,
						0xFFFFFF, 1500);
				Tools.addLine(x + 1, y, getAimX() + 1, getAimY(), (byte) 2,
						0xFFFFFF, 1500);
			}
		} else
			Tools.addImage(28, imgIndex, x, y, clipData, anchor, (byte) 0,
					1500, scaleX, scaleY, degrees);
	}

	void drawFireNova(int f) {
		int r = 0;
		// Motion frames 0, 1 and 2 draw rings of 28, 44 and 56. Frame 3 leaves r at 0 and draws
		// image 34 twice instead.
		switch (f) {
		case 0:
			r = 28;
			break;
		case 1:
			r = 44;
			break;
		case 2:
			r = 56;
			break;
		}
		if (r == 0) {
			if (Tools.getImage(28, 34) == null) {
				Tools.loadImages(28, new String[] { "34" });
			}
			Tools.addImage(28, 34, x, y, (byte) 7, (byte) 0, 0);
			Tools.addImage(28, 34, x, y, (byte) 1, (byte) 1, 0);
			return;
		}
		Tools.addARC(x, y, r, r, 0, 360, true, (byte) 4, 0xFF8AFE, 0);
	}

	void drawIceNova(int f) {
		int r = 0;
		// Same frame-to-radius scheme as drawFireNova, with image 33 and a blue ring.
		switch (f) {
		case 0:
			r = 28;
			break;
		case 1:
			r = 44;
			break;
		case 2:
			r = 56;
			break;
		}
		if (r == 0) {
			if (Tools.getImage(28, 33) == null) {
				Tools.loadImages(28, new String[] { "33" });
			}
			Tools.addImage(28, 33, x, y, (byte) 7, (byte) 0, 0);
			Tools.addImage(28, 33, x, y, (byte) 1, (byte) 1, 0);
			return;
		}
		Tools.addARC(x, y, r, r, 0, 360, true, (byte) 4, 0x52BEFF, 0);
	}

	void drawRange() {
		// A range of 0 or less draws nothing; otherwise it draws a translucent disc plus an
		// outline centred on the bullet.
		if (range <= 0)
			return;
		Tools.addMaskCircle(x, y, range, 0x20000000, 1501);
		Tools.addARC(x - range, y - range, range * 2, range * 2, 0, 360, false,
				(byte) 0, 0xFFFFFFFF, 1501);
	}

	/** draw attack effect of imagesData */
	void drawAttackEffect() {
		// Only type 1 has an effect: a 3-cell grid sprite drawn 10 px above the target, with its
		// cell picked by gameTime % 3.
		switch (type) {
		case 1:
			if (Tools.getImage(3, 0) == null) {
				Tools.loadImages(3, new String[] { String.valueOf(0) });
			}
			Tools.addGridImage(3, 0, getAimX(), getAimY() - 10, 3, 1,
					GCanvas.gameTime % 3, 0, (byte) 4, (byte) 0, 2001);
			break;
		}
	}

	void move() {
		// The hit test runs before the move, so it uses last frame's position.
		// AT_LINE_THROUGH_DEGREES has no move step and stays where it spawned. If an earlier
		// remove() already ran, the off-map remove() at the end finds nothing to remove.
		switch (atkType) {
		case Data.AT_SELF:
			run_self();
			break;
		case Data.AT_LINE:
		case Data.AT_LINE_DEGREES:
			run_line();
			move_line_follow();
			break;
		case Data.AT_LINE_THROW:
			run_through();
			move_line();
			break;
		case Data.AT_LINE_RANGE:
			run_line_range();
			move_line_follow();
			break;
		case Data.AT_LINE_MORE:
			run_line_more();
			move_line_more();
			break;
		case Data.AT_LINK: // roundLoopHit
			run_link();
			move_link();
			break;
		case Data.AT_LINE_THROUGH_DEGREES:
			run_line_through_degrees();
			break;
		case Data.AT_LINE_THROW_BOMB:
			run_through_bomb();
			move_line();
			break;
		case Data.AT_LINK_RANGE:
			run_link_range();
			move_link();
			break;
		}
		runCurIndex();
		if (!Tools.isOnMap(x, y, 40, 40, (byte) 2)) {
			this.remove();
		}
	}

	void runCurIndex() {
		// Wraps the frame counter, e.g. frameLen 3 gives 0, 1, 2, 0. A motion table of 8 entries
		// steps through all 8.
		int maxIndex = mottionData == null ? frameLen : mottionData.length;
		curIndex = ++curIndex % maxIndex;
	}

	/**
	 * An expanding ring: radius = range * (curIndex + 1) / frameLen + half a tile. For range 80
	 * and frameLen 8 it grows 10, 20 … 80, and the bullet is removed once curIndex reaches 7. The
	 * i-- after each removal keeps the loop on the element that shifted into slot i.
	 */
	private void run_self() {
		for (int i = 0; i < aimArray.size(); i++) {
			int aimIndex = ((Utils) aimArray.elementAt(i)).i;
			if (Rank.enemy[aimIndex].isDead()) {
				aimArray.removeElementAt(i);
				i--;
			} else if (Tools.pointAndCircle(Rank.enemy[aimIndex].s.x,
					Rank.enemy[aimIndex].s.y, x, y, getRange()
							* (curIndex + 1) / frameLen + Map.tileWidth / 2)) {
				hurtEnemy(Tower.AT_ENEMY, aimIndex, hitEffId);
				aimArray.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < deckArray.size(); i++) {
			int aimIndex = ((Utils) deckArray.elementAt(i)).i;
			if (Rank.deck[aimIndex].isDead()) {
				deckArray.removeElementAt(i);
				i--;
			} else if (Tools.pointAndCircle(Rank.deck[aimIndex].hitX,
					Rank.deck[aimIndex].hitY, x, y, getRange() * (curIndex + 1)
							/ frameLen + Rank.deck[aimIndex].offRange)) {
				hurtEnemy(Tower.AT_DECK, aimIndex, hitEffId);
				deckArray.removeElementAt(i);
				i--;
			}
		}

		if (curIndex >= frameLen - 1) {
			remove();
		}
	}

	private void run_line() {
		// aimX and aimY are refreshed by move_line_follow each frame, and damage goes only to the
		// target chosen at firing.
		if (followHit(aimX, aimY)) {
			hurtEnemy(this.aimType, this.aimIndex, hitEffId);
			remove();
			return;
		}
		if (!Tools.isOnMap(x, y, w, h, (byte) 2)) {
			this.remove();
		}
	}

	private void move_line() {
		x += moveX;
		y += moveY;
		if (degrees != null) {
			degrees[1] = x;
			degrees[2] = y;
		}
	}

	private void move_line_follow() {
		aimX = getAimX();
		// Aims 10 px above the target's reference point.
		aimY = getAimY() - 10;
		int a = aimX - x;
		int b = aimY - y;
		int r = Tools.sqrt((a * a + b * b)) / 100;
		if (a != 0)
			moveX = a * speed / r;
		if (b != 0)
			moveY = b * speed / r;
		// 本帧可到达目标时直接落在目标点
		if (Math.abs(a) <= Math.abs(moveX) && Math.abs(b) <= Math.abs(moveY)) {
			x = aimX;
			y = aimY;
		} else {
			x += moveX;
			y += moveY;
		}
		if (degrees != null) {
			degrees[1] = x;
			degrees[2] = y;
		}
	}

	private void run_line_range() {
		if (followHit(aimX, aimY)) {
			// The main target takes 50% here with effect 11. It then takes another 50% from the
			// splash, since hurtRange covers everyone in range of the bullet.
			hurtEnemy(this.aimType, this.aimIndex, 11, 50);
			hurtRange(-1);
			remove();
		}
	}

	/**
	 * Pierces: it damages every snapshot target it touches, once each, and never removes itself on
	 * a hit.
	 */
	private void run_through() {
		for (int i = 0; i < aimArray.size(); i++) {
			int aimIndex = ((Utils) aimArray.elementAt(i)).i;
			if (Rank.enemy[aimIndex].isDead()) {
				aimArray.removeElementAt(i);
				i--;
			} else if (hit(Tower.AT_ENEMY, aimIndex, Rank.enemy[aimIndex].s.x,
					Rank.enemy[aimIndex].s.y)) {
				hurtEnemy(Tower.AT_ENEMY, aimIndex, hitEffId);
				aimArray.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < deckArray.size(); i++) {
			int aimIndex = ((Utils) deckArray.elementAt(i)).i;
			if (Rank.deck[aimIndex].isDead()) {
				deckArray.removeElementAt(i);
				i--;
			} else if (hit(Tower.AT_DECK, aimIndex, Rank.deck[aimIndex].hitX,
					Rank.deck[aimIndex].hitY)) {
				hurtEnemy(Tower.AT_DECK, aimIndex, hitEffId);
				deckArray.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Each contact also splashes 50% damage around the bullet. The splash is not limited to the
	 * snapshot, so one target can be splashed by several later contacts.
	 */
	private void run_through_bomb() {
		for (int i = 0; i < aimArray.size(); i++) {
			int aimIndex = ((Utils) aimArray.elementAt(i)).i;
			if (Rank.enemy[aimIndex].isDead()) {
				aimArray.removeElementAt(i);
				i--;
			} else if (hit(Tower.AT_ENEMY, aimIndex, Rank.enemy[aimIndex].s.x,
					Rank.enemy[aimIndex].s.y)) {
				hurtEnemy(Tower.AT_ENEMY, aimIndex, hitEffId, 50);
				hurtRange(13);
				aimArray.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < deckArray.size(); i++) {
			int aimIndex = ((Utils) deckArray.elementAt(i)).i;
			if (Rank.deck[aimIndex].isDead()) {
				deckArray.removeElementAt(i);
				i--;
			} else if (hit(Tower.AT_DECK, aimIndex, Rank.deck[aimIndex].hitX,
					Rank.deck[aimIndex].hitY)) {
				hurtEnemy(Tower.AT_DECK, aimIndex, hitEffId, 50);
				hurtRange(13);
				deckArray.removeElementAt(i);
				i--;
			}
		}
		if (!Tools.isOnMap(x, y, 40, 40, (byte) 2)) {
			this.remove();
		}
	}

	private void drawHitRange(int x, int y, int radius, int layer) {
		// Draws one layer above the given layer.
		Tools.addMaskCircle(x, y, radius, 0x20000000, layer + 1);
		Tools.addARC(x - radius, y - radius, radius * 2, radius * 2, 0, 360,
				false, (byte) 0, 0xFFFFFFFF, layer + 1);
	}

	// 第 3 帧时对 (x,y)-(aimX,aimY) 线段附近的目标造成伤害
	private void run_line_through_degrees() {
		// Damage applies on frame index 2, along the segment to aimX/aimY. The bullet needs
		// mottionData set, and it is removed at the last motion entry.
		if (curIndex == 2) {
			for (int i = 0; i < aimArray.size(); i++) {
				int aimIndex = ((Utils) aimArray.elementAt(i)).i;
				if (Rank.enemy[aimIndex].isDead()) {
					aimArray.removeElementAt(i);
					i--;
				} else if (Tools.pointToSegment(x, y, aimX, aimY,
						Rank.enemy[aimIndex].s.x, Rank.enemy[aimIndex].s.y) < EnemyTD.OFFRANGE) {
					hurtEnemy(Tower.AT_ENEMY, aimIndex, hitEffId);
					aimArray.removeElementAt(i);
					i--;
				}
			}
			for (int i = 0; i < deckArray.size(); i++) {
				int aimIndex = ((Utils) deckArray.elementAt(i)).i;
				if (Rank.deck[aimIndex].isDead()) {
					deckArray.removeElementAt(i);
					i--;
				} else if (Tools
						.pointToSegment(x, y, aimX, aimY,
								Rank.deck[aimIndex].hitX,
								Rank.deck[aimIndex].hitY) < Rank.deck[aimIndex].offRange) {
					hurtEnemy(Tower.AT_DECK, aimIndex, hitEffId);
					deckArray.removeElementAt(i);
					i--;
				}
			}
		}
		if (curIndex >= mottionData.length - 1) {
			remove();
		}
	}

	/**
	 * Puts aimX/aimY 240 units out along degrees[0], using the same quadrant split as resetMove.
	 * The local moveX and moveY hide the fields, so the bullet's own motion is unchanged.
	 */
	private void move_line_through_degrees() {
		int angle = degrees[0] % 90;
		byte qd = Tools.getExactQD(degrees[0]);
		int range = 240;
		int speed = range;
		int moveX = 0;
		int moveY = 0;
		switch (qd) {
		case 1:
			moveX = speed * Tools.cos(angle);
			moveY = speed * Tools.sin(angle);
			break;
		case 2:
			moveX = -speed * Tools.sin(angle);
			moveY = speed * Tools.cos(angle);
			break;
		case 3:
			moveX = -speed * Tools.cos(angle);
			moveY = -speed * Tools.sin(angle);
			break;
		case 4:
			moveX = speed * Tools.sin(angle);
			moveY = -speed * Tools.cos(angle);
			break;
		case 5:
			moveX = 0;
			moveY = -speed;
			break;
		case 6:
			moveX = speed;
			moveY = 0;
			break;
		case 7:
			moveX = 0;
			moveY = speed;
			break;
		case 8:
			moveX = -speed;
			moveY = 0;
			break;
		}
		aimX = x + moveX;
		aimY = y + moveY;
	}

	private void run_line_more() {
		// touch removes the bullet on its first contact or when it leaves the map.
		touch();
		if (!Tools.isOnMap(x, y, w, h, (byte) 2)) {
			this.remove();
		}
	}

	private void move_line_more() {
		x += moveX;
		y += moveY;
		if (degrees != null) {
			degrees[1] = x;
			degrees[2] = y;
		}
	}

	/**
	 * Rebuilds degrees toward the target each frame. overridesXY then pins the start point space
	 * pixels from the tower, so the beam stays attached.
	 */
	private void move_link() {
		aimX = getAimX();
		aimY = getAimY() - 10;
		Tools.getSpace(x, y, aimX, aimY);
		degrees = new int[] { Tools.getDegrees(x, y, aimX, aimY), x, y };// 角度控制方向
		overridesXY();
	}

	/**
	 * Ends the beam, and stops the tower sprite, if the tower stops attacking, the target leaves
	 * the tower's range or dies, or the tower changes target. A missing tower ends the beam first,
	 * because every later check reads it.
	 */
	private void run_link() {
		if (Rank.tower[towerIndex] == null) {
			remove();
			return;
		}
		if (!Rank.tower[towerIndex].s.isAttack()) {
			remove();
			Rank.tower[towerIndex].s.setStatus(Sprite.ST_STOP);
			return;
		}
		if (!Tower.inAttackRange(getAimX(), getAimY(),
				Rank.tower[towerIndex].s.x, Rank.tower[towerIndex].s.y,
				Rank.tower[towerIndex].getRange(), aimType == Tower.AT_DECK ? Rank.deck[aimIndex].offRange
						: EnemyTD.OFFRANGE)) {
			remove();
			Rank.tower[towerIndex].s.setStatus(Sprite.ST_STOP);
			return;
		}
		switch (aimType) {
		case Tower.AT_DECK:
			if (Rank.deck[aimIndex].isDead()) {
				Rank.tower[towerIndex].s.setStatus(Sprite.ST_STOP);
				remove();
				return;
			}
			break;
		default:
			if (Rank.enemy[aimIndex].isDead()) {
				Rank.tower[towerIndex].s.setStatus(Sprite.ST_STOP);
				remove();
				return;
			}
			break;
		}
		if (hurtIndex > hurtInterval) {
			hurtEnemy(this.aimType, this.aimIndex, hitEffId);
			hurtIndex = 0;
		} else {
			hurtIndex += Rank.gameSpeed;
		}
		if (this.aimType == Rank.tower[towerIndex].aimType
				&& this.aimIndex == Rank.tower[towerIndex].aimIndex)
			return;
		remove();
		Rank.tower[towerIndex].s.setStatus(Sprite.ST_STOP);
	}

	private void run_link_range() {
		// The splash fires only when hurtIndex lands exactly on hurtInterval + 1 (4). Steps of 1
		// or 2 reach 4, while steps of 3 (0, 3, 6) skip it.
		if (hurtIndex == hurtInterval + 1) {
			hurtRange(aimX, aimY, -1);
		}
		run_link();
	}

	/**
	 * The returned index stays valid only until an earlier bullet is removed from Rank.bullet.
	 */
	static int addBullet(Tower info) {
		Bullet b = new Bullet(info);
		Rank.bullet.addElement(b);
		return Rank.bullet.size() - 1;
	}

	static void addBullet(Tower info, int num, int offDegrees) {
		// Centres the fan on the aimed angle. For example, num 4 and offset 10 give start -15 and
		// angles -15, -5, 5, 15. resetMove replaces the straight-at-target steps from init with
		// the new heading.
		int start = -offDegrees * (num - 1) / 2;
		for (int i = 0; i < num; i++) {
			Bullet b = new Bullet(info);
			b.setDegrees(start + offDegrees * i + b.getDegrees());
			b.resetMove();
			Rank.bullet.addElement(b);
		}
	}

	static Bullet getBullet(int id) {
		// Returns null for any index outside Rank.bullet.
		if (id > -1 && id < Rank.bullet.size()) {
			return (Bullet) Rank.bullet.elementAt(id);
		}
		return null;
	}

	void remove() {
		Rank.bullet.removeElement(this);
	}

	private void touch() {
		touchEnemy();
		touchDeck();
		if (!Tools.isOnMap(x, y, w, h, (byte) 2)) {
			remove();
		}
	}

	private void touchEnemy() {
		if (Rank.enemy == null)
			return;
		for (int i = 0; i < Rank.enemy.length; i++) {
			if (!Rank.enemy[i].isDead()) {
				if (hit(Tower.AT_ENEMY, i, Rank.enemy[i].s.x, Rank.enemy[i].s.y)) {
					hurtEnemy(Tower.AT_ENEMY, i, hitEffId);
					this.remove();
					return;
				}
			}
		}
	}

	private void touchDeck() {
		if (Rank.deck == null)
			return;
		for (int i = 0; i < Rank.deck.length; i++) {
			if (!Rank.deck[i].isDead()) {
				if (hit(Tower.AT_DECK, i, Rank.deck[i].hitX, Rank.deck[i].hitY)) {
					hurtEnemy(Tower.AT_DECK, i, hitEffId);
					this.remove();
					return;
				}
			}
		}
	}

	/**
	 * Full damage from Tower.getHurtVaule(attack, defense). Exceptions such as a stale index are
	 * caught and printed.
	 */
	void hurtEnemy(int aimType, int enemyIndex, int eftIndex) {
		try {
			switch (aimType) {
			case Tower.AT_ENEMY:
				Rank.enemy[enemyIndex]
						.hurt(Tower.getHurtVaule(getAttack(),
								Rank.enemy[enemyIndex].getDefense()), eftIndex,
								hitSound, buffId);
				break;
			case Tower.AT_DECK:
				Rank.deck[enemyIndex].hurt(Tower.getHurtVaule(getAttack(),
						Rank.deck[enemyIndex].defense), eftIndex, hitSound,
						buffId);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * hurtRatio is a percent cut by integer division, e.g. damage 15 at 50 gives 7.
	 */
	void hurtEnemy(int aimType, int enemyIndex, int eftIndex, int hurtRatio) {
		try {
			switch (aimType) {
			case Tower.AT_ENEMY:
				Rank.enemy[enemyIndex].hurt(Tower.getHurtVaule(getAttack(),
						Rank.enemy[enemyIndex].getDefense())
						* hurtRatio / 100, eftIndex, hitSound, buffId);
				break;
			case Tower.AT_DECK:
				Rank.deck[enemyIndex].hurt(Tower.getHurtVaule(getAttack(),
						Rank.deck[enemyIndex].defense)
						* hurtRatio / 100, eftIndex, hitSound, buffId);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void hurtRange(int hurtRangeEffect) {
		hurtRange(x, y, hurtRangeEffect);
	}

	void hurtRange(int aimX, int aimY, int hurtRangeEffect) {
		hurtRangeEnemy(aimX, aimY, hurtRangeEffect);
		hurtRangeDeck(aimX, aimY, hurtRangeEffect);
	}

	/**
	 * Enemies count as hit within range plus half a tile of the centre; deck targets in
	 * hurtRangeDeck use range plus their offRange.
	 */
	private void hurtRangeEnemy(int aimX, int aimY, int hurtRangeEffect) {
		if (Rank.enemy == null)
			return;
		for (int i = 0; i < Rank.enemy.length; i++) {
			if (!Rank.enemy[i].isDead()) {
				if (Tools.pointAndCircle(Rank.enemy[i].s.x, Rank.enemy[i].s.y,
						aimX, aimY, getRange() + Map.tileWidth / 2)) {
					hurtEnemy(Tower.AT_ENEMY, i, hurtRangeEffect, 50);
				}
			}
		}
	}

	private void hurtRangeDeck(int aimX, int aimY, int hurtRangeEffect) {
		if (Rank.deck == null)
			return;
		for (int i = 0; i < Rank.deck.length; i++) {
			if (!Rank.deck[i].isDead()) {
				if (Tools.pointAndCircle(Rank.deck[i].hitX, Rank.deck[i].hitY,
						aimX, aimY, getRange() + Rank.deck[i].offRange)) {
					hurtEnemy(Tower.AT_DECK, i, hurtRangeEffect, 50);
				}
			}
		}
	}

	boolean hit(int aimType, int index, int aimX, int aimY) {
		// Enemies and square deck targets use a radius-1 circle against half their width. Other
		// deck targets use a radius-15 circle against their rectangle, centred on the hit point.
		switch (aimType) {
		case Tower.AT_ENEMY:
			return Tools.circleAndCircle(x, y, 1, aimX, aimY,
					Rank.enemy[index].s.w / 2);
		case Tower.AT_DECK:
			if (Rank.deck[index].w == Rank.deck[index].h)
				return Tools.circleAndCircle(x, y, 1, aimX, aimY,
						Rank.deck[index].w / 2);
			return Tools.circleAndRect(x, y, 15, aimX - Rank.deck[index].w / 2,
					aimY - Rank.deck[index].h / 2, Rank.deck[index].w,
					Rank.deck[index].h);
		}
		return false;
	}

	boolean followHit(int aimX, int aimY) {
		// Compares 10×10 boxes, with the target box raised 5 px more than the bullet's.
		return Tools.hit(x - 5, y - 5, 10, 10, aimX - 5, aimY - 10, 10, 10);
	}

	boolean outScreen() {
		// True once the bullet is 40 px beyond the map on every side of its box.
		return !Tools.isOnMap(x - 40, y - 40, 80, 80, (byte) 0);
	}
}
