/*
 * Models one destructible map decoration from creation to removal. Each placed instance copies its
 * hit points, reward and drop table from a shared template in Engine.deck during init. It then
 * loses hit points in hurt until setDead removes it. run counts down the health-bar timer and
 * steps the death animation once per tick. paint queues the sprite at drawLevel, the bar and focus
 * marker at y+1000, and the death flash at y+2000, so decorations lower on the map draw over
 * higher ones. Destruction pays getMoney into Rank.money, counts toward Rank.deckMax, drops the
 * focus if this deck holds it, and may spawn a tower.
 */
import java.util.Vector;

/**
 * 可破坏的装饰物（木屋）。Engine.deck 为 db.pak 读入的模板（hp, getMoney, dropLevel, dropOdds），
 * Rank.deck 为关卡中的实例，由 Rank.initDeck 填入位置与 Def_Obj 数据后调用 init。
 */
public final class Deck {
	int index;
	short type;
	int x, y; // x 左边，y 底边
	byte trans;
	int objIndex;
	int imgIndex;
	int drawLevel;
	/**
	 * addX/addY shift the sprite from (x, y); w and h are the footprint used to derive the hit
	 * centre and radius.
	 */
	int addX, addY, w, h;

	int hp;
	short getMoney;
	byte[] dropLevel;
	byte dropOdds;
	int defense;

	boolean visible;
	/**
	 * Hit centre and radius, derived in init from x, y, w and h.
	 */
	int hitX, hitY, offRange;

	private int hpMax;
	private int showHpTime;
	/**
	 * -1 while no death flash plays; 0 to 8 while it plays.
	 */
	private int deadIndex = -1;
	private static final int DEADINDEXMAX = 8, DEADMOTION = 3;

	// 模板按 Def_Obj 行号取；关卡 deckHp 大于0时覆盖血量
	void init(int index) {
		// Resetting showHpTime and deadIndex lets a reused instance start without a leftover bar
		// or flash.
		this.index = index;
		Deck d = Engine.deck[objIndex];
		hp = Rank.deckHp > 0 ? Rank.deckHp : d.hp;
		hpMax = hp;
		getMoney = d.getMoney;
		dropLevel = d.dropLevel;
		dropOdds = d.dropOdds;
		visible = true;
		// y is the bottom edge, so the centre is half the height above it: x=100, y=300, w=60,
		// h=40 gives hitX 130, hitY 280, offRange 30.
		hitX = x + w / 2;
		hitY = y - h / 2;
		offRange = Math.max(w, h) / 2;
		showHpTime = 0;
		deadIndex = -1;
	}

	void run() {
		if (showHpTime > 0)
			showHpTime--;
		// setDead starts the index at 0, and each tick advances it to 8; the tick that would reach
		// 9 returns it to -1, which ends drawDeadFlash.
		if (deadIndex >= 0 && ++deadIndex > DEADINDEXMAX)
			deadIndex = -1;
	}

	void paint() {
		// visible turns false in setDead, so only the flash remains after destruction.
		if (visible) {
			Tools.addImage(2, imgIndex, x + addX, y + addY, (byte) 2, trans, drawLevel);
			drawHpLine(y + 1000);
			drawSelected(y + 1000);
		}
		drawDeadFlash(y + 2000);
	}

	private void drawHpLine(int layer) {
		// The bar shows only for 96 ticks after a hit, and only while the deck is damaged but
		// still alive.
		if (showHpTime > 0 && hp > 0 && hp < hpMax) {
			Tools.addRect(hitX - 20, y - h - 10, 40, 8, true, (byte) 0, 0xFF000000, layer);
			// The inner width scales with the remaining share of hpMax, e.g. hp 50 of 200 gives
			// 38*50/200 = 9 pixels.
			Tools.addRect(hitX - 18, y - h - 8, 38 * hp / hpMax, 4, true, (byte) 0, 0xFF00FF00, layer);
		}
	}

	private boolean isFocus() {
		return Rank.focusType == Rank.FT_DECK && Rank.focus == index;
	}

	private void drawSelected(int layer) {
		if (isFocus()) {
			// Anchor 3 centres the marker horizontally with its top edge at the given y. That y is
			// kept no higher than the camera top Map.setOffY. The marker cycles four columns,
			// changing every 3 game ticks.
			Tools.addGridImage(0, 23, hitX, Math.max(y - h - 30, Map.setOffY), 4, 1, GCanvas.gameTime / 3 % 4, 0,
					(byte) 3, (byte) 0, layer);
		}
	}

	private void drawDeadFlash(int layer) {
		if (deadIndex < 0)
			return;
		// An alpha of 0 makes Tools draw unmodified, so steps 0 to 4 are fully opaque.
		int alf = 0;
		if (deadIndex >= 5)
			alf = Tools.ALPHA[(DEADINDEXMAX - deadIndex) * 20 / (DEADINDEXMAX - 5)];
		// The burst strip holds four 84-pixel frames; steps past 3 keep showing the last one.
		int frame = Math.min(DEADMOTION, deadIndex);
		Tools.addImage(0, 50, hitX, hitY, frame * 84, 0, 84, 84, alf, (byte) 4, (byte) 0, layer);
		// The reward text rises 5 pixels per frame up to frame 3, and its y never goes below 0.
		Rank.drawGetMoney(getMoney, hitX, Math.max(0, hitY - frame * 5 - 35), alf, layer);
	}

	boolean isDead() {
		return hp <= 0;
	}

	void hurt(int hurt, int hitEft, int sound, int buffId) {
		// The hit effect plays even on a destroyed deck; only damage is skipped below.
		if (hitEft > -1)
			Effect.addEffect(hitX, hitY, hitEft, 0, 2000);
		// Returning here makes setDead run at most once per life.
		if (!visible)
			return;
		hp -= hurt;
		showHpTime = 96;
		if (sound != -1)
			GCanvas.sound.playMusicFromSoundPool(sound);
		if (hp <= 0)
			setDead();
	}

	private void setDead() {
		hp = 0;
		visible = false;
		deadIndex = 0;
		Rank.money += getMoney;
		// The equality test makes initClearDeck fire once, on the hit that counts the last
		// decoration.
		if (++Rank.curDeck == Rank.deckMax)
			Rank.initClearDeck();
		if (isFocus())
			Rank.clearFocus();
		// Tools.nextInt(99) returns 0..99, so dropOdds 30 matches 30 of 100 values, a 30% chance.
		if (Tools.nextInt(99) < dropOdds) {
			Vector v = getDropList();
			// Tools.nextInt(size-1) returns 0..size-1, so each matching soldier is equally likely.
			if (v.size() > 0)
				Rank.createSomeTower(((Utils) v.elementAt(Tools.nextInt(v.size() - 1))).i,
						new short[] { (short) x, (short) y });
		}
	}

	// 可掉落的塔：Engine.soldier 中 dropLevel 属于本装饰物 dropLevel 的行
	Vector getDropList() {
		Vector v = new Vector();
		for (int i = 0; i < Engine.soldier.length; i++) {
			for (int j = 0; j < dropLevel.length; j++) {
				if (Engine.soldier[i].dropLevel == dropLevel[j]) {
					v.addElement(new Utils(i));
					// break adds each soldier once, even when several of this deck's dropLevel
					// entries match it.
					break;
				}
			}
		}
		return v;
	}
}
