/*
 * Models one enemy in a tower-defence wave, from entering along a route in `Rank.path` to dying or
 * reaching the home base. `init` loads stats from `Data.enenmyTDData`, places the sprite at the
 * first path point and computes its heading. Each tick, `run` recomputes speed, moves along the
 * path, ticks buffs and the entry reveal, and checks for death. `paint` queues the sprite, buff
 * icons, HP bar, focus marker and death flash. `hurt`, `addBuff` and `hurtHome` are called from
 * outside to apply damage, timed effects and base damage.
 */
import javax.microedition.lcdui.Image;

public final class EnemyTD
{
	int id;
	int index;
	int wave;

	Sprite s;

	String name;

	short defense;
	short speed;
	int hpMax;
	int hp;
	short damage;
	short getMoney;
	short scale;

	boolean isGeneral;

	boolean isFly;

	boolean isUnique;

	boolean isHiding;
	

	boolean isShow;

	byte path;

	byte curPoint;

	short curRing;

	short step;
	short nextStep;
	short stepNum;

	int alfTime;

	boolean refresh;

	boolean ready;

	/**
	 * One row per buff type; `init` replaces this with three columns: value, remaining ticks and
	 * tick interval.
	 */
	int[][] buff = new int[Data.BUFF_MAX][2];

	int base;

	/**
	 * Shared by every enemy and recomputed in each `run`, so a change to `Rank.gameSpeed` reaches
	 * all enemies on their next tick; at game speed 10 it is 450.
	 */
	static short STEPSCALE = (short)(450 * Rank.gameSpeed / 10);

	static byte GAP = 52;

	static byte OFFRANGE = 20;
	static final byte T_LAND = 0;
	static final byte T_FLY = 1;

	void init(short enemyID, short imageID, byte pathID, String name, int index, int wave)
	{
		this.index = index;
		this.wave = wave;

		refresh = false;
		ready = false;

		this.id = enemyID;

		this.name = name;

		this.path = pathID;

		getEnemyData();
		// Resets all buffs to zero for a new spawn; `setDead` later nulls this array, which is why
		// every buff method checks for null.
		this.buff = new int[Data.BUFF_MAX][3];

		this.hp = this.hpMax;

		// Both are equal at spawn, so the first `move` keeps `movePos` counting from zero instead
		// of rebasing.
		this.step = (this.nextStep = (short)(getSpeed() * STEPSCALE));
		this.stepNum = 0;

		this.curPoint = 0;
		this.curRing = 0;

		this.s = new Sprite(imageID);
		this.s.visible = false;
		this.isShow = true;
		this.s.nextStatus = (this.s.curStatus = Sprite.ST_MOVE);
		this.s.x = Rank.path[pathID][this.curPoint][0];
		this.s.y = Rank.path[pathID][this.curPoint][1];

		Image image = Tools.getImage(8, imageID);
		if (image != null)
		{
			this.s.w = (image.getWidth() / 3);
			this.s.h = image.getHeight();
		}

		this.s.isGeneral = this.isGeneral;
		this.s.flashMode = Sprite.FM_FLASH;
		this.s.scale = (this.scale / 100 * 10000 / 10000);

		// The shadow follows a priority order: general first, then flying, then unique, otherwise
		// the plain one.
		initShadowType();
		this.showWait = -1;
		// Sets `s.dir` for the first leg, which `move` needs to pick an axis; with `showWait` at
		// -1 and the sprite hidden, `move` starts in its entry phase.
		getNextDir();
	}

	void initShadowType()
	{
		if (this.isGeneral) {
			this.s.shadowImg = 70;
		}
		else if (this.isFly) {
			this.s.shadowImg = 71;
		}
		else if (this.isUnique) {
			this.s.shadowImg = 72;
		}
		else
			this.s.shadowImg = 73;
	}

	void getEnemyData()
	{
		// Reads columns 0 to 5 and column 8 of the enemy's data row; the type flags below are
		// derived from these values rather than stored separately.
		this.hpMax = Data.enenmyTDData[this.id][0];
		this.defense = (short)Data.enenmyTDData[this.id][1];
		this.speed = (short)Data.enenmyTDData[this.id][2];
		this.damage = (short)Data.enenmyTDData[this.id][3];
		this.getMoney = (short)Data.enenmyTDData[this.id][4];
		this.scale = (short)Data.enenmyTDData[this.id][5];
		this.isGeneral = (this.damage == 3);
		this.isFly = (this.speed > 60);
		this.isUnique = (this.damage == 2);
		this.isHiding = (Data.enenmyTDData[this.id][8] == 1);
	}

	void editEnemyVaule(int per)
	{
		byte lev = getVauleLevel();
		int hp = vauleSoldier[lev][per][0];
		int def = vauleSoldier[lev][per][1];
		if (this.isGeneral) {
			hp = vauleGeneral[lev][per][0];
			def = vauleGeneral[lev][per][1];
		}
	}

	/**
	 * Maps the stage rank to a row of the value tables: ranks 0–4 give 0, 5–9 give 1, 10–14 give
	 * 2, 15–18 give 3, and 19 and above give 4.
	 */
	static byte getVauleLevel()
	{
		if (Engine.gameRank >= 22) return 4;
		if (Engine.gameRank >= 19) return 4;
		if (Engine.gameRank >= 15) return 3;
		if (Engine.gameRank >= 10) return 2;
		if (Engine.gameRank >= 5) {
			return 1;
		}
		return 0;
	}

	/**
	 * Indexed as [level][per][0 = hp, 1 = defence]; both tables have five levels of four entries.
	 */
	static short[][][] vauleSoldier = { {
		{ 100, 100 }, 
		{ 140, 120 }, 
		{ 200, 150 }, 
		{ 300, 200 } }, { 
		{ 140, 120 }, 
		{ 200, 150 }, 
		{ 300, 200 }, 
		{ 400, 250 } }, { 
		{ 170, 135 }, 
		{ 250, 175 }, 
		{ 350, 225 }, 
		{ 450, 275 } }, { 
		{ 200, 150 }, 
		{ 300, 200 }, 
		{ 400, 250 }, 
		{ 500, 300 } }, { 
		{ 250, 200 }, 
		{ 400, 250 }, 
		{ 500, 300 }, 
		{ 600, 400 } } };

	static short[][][] vauleGeneral = { {
		{ 100, 100 }, 
		{ 130, 120 }, 
		{ 160, 140 }, 
		{ 190, 160 } }, { 
		{ 130, 120 }, 
		{ 160, 140 }, 
		{ 190, 160 }, 
		{ 220, 180 } }, { 
		{ 145, 130 }, 
		{ 175, 150 }, 
		{ 205, 170 }, 
		{ 235, 190 } }, { 
		{ 160, 140 }, 
		{ 190, 160 }, 
		{ 220, 180 }, 
		{ 250, 200 } }, { 
		{ 190, 160 }, 
		{ 220, 180 }, 
		{ 250, 200 }, 
		{ 280, 220 } } };

	int showHpTime;

	void run()
	{
		// Runs only when `refresh` is set or `ready` is clear. The order matters: speed is updated
		// before moving, and `checkDead` runs after `runBuff` so a poison kill is handled on the
		// same tick.
		if ((this.refresh) || (!this.ready)) {
			STEPSCALE = (short)(450 * Rank.gameSpeed / 10);
			this.nextStep = (short)(getSpeed() * STEPSCALE);
			runARGB();

			if (this.s.curStatus == Sprite.ST_MOVE) {
				move();
			}
			checkIsHiding();
			this.s.run();
			runBuff();
			checkDead();
			runShow();
		}
	}

	private void runARGB() {
		// Counts the tint timer down by the game speed and clears the tint once it runs out;
		// nothing changes while paused or after death.
		if ((!Rank.isPause()) && (!isDead())) {
			if (this.alfTime > 0) {
				this.alfTime -= Rank.gameSpeed;
			} else if (this.s.alf != 0) {
				this.s.alf = 0;
			}
		}
	}

	void setARGB(int type) {
		switch (type) {
		case Data.BUFF_SLOW:
			this.s.alf = -16776961;
			// The tint lasts as long as the buff's remaining ticks.
			this.alfTime = this.buff[type][1];
			break;
		case Data.BUFF_POISON:
			this.s.alf = -16711936;
			this.alfTime = this.buff[type][1];
		}
	}

	private void checkIsHiding()
	{
		if (!this.isHiding) return;
		this.isShow = true;
	}

	void drawHpLine(int layer)
	{
		// The bar is shown for the 96 paint calls after a hit, and only while the enemy is damaged
		// but alive; width example: hp 50 of 100 gives 38*50/100 = 19 pixels.
		this.showHpTime -= 1; if (this.showHpTime <= 0) return;

		if (this.s.visible) if ((this.hp > 0) && (this.hp < this.hpMax)) {
				Tools.addRect(this.s.x - 20, this.s.y - 48, 40, 8, true, (byte)0, -16777216, layer);

				Tools.addRect(this.s.x - 18, this.s.y - 46, 38 * this.hp / this.hpMax, 4, true, (byte)0, -16711936, layer);
			}
	}

	boolean isFocus()
	{
		return (Rank.focusType == Rank.FT_ENEMY) && (Rank.focus == this.index);
	}

	void drawSelected(int layer)
	{
		if (this.s.visible) if (isFocus()) {
				// Keeps the marker from going above the map's top offset.
				int y = Math.max(this.s.y - 67, Map.setOffY);
				Tools.addGridImage(0, 23, this.s.x, y, 4, 1, GCanvas.gameTime / 3 % 4, 0, (byte)3, (byte)0, layer);
			}
	}

	private int hurtValue = 0;

	void hurt(int hurt, int hitEft, int sound, int addAttackTypeId) {
		// The hit effect is queued even for a hidden enemy, but damage applies only once the
		// sprite is visible.
		if (hitEft > -1) Effect.addEffect(this.s.x, this.s.y - 18, hitEft, 0, 2000);
		if (!this.s.visible) return;
		this.hurtValue = hurt;
		this.hp -= hurt;
		this.showHpTime = 96;

		if (sound != -1) {
			GCanvas.sound.playMusicFromSoundPool(sound);
		}
		// Buffs ride on the hit only if the enemy survives it. The `ST_DEAD` check ensures money
		// is awarded once even if more hits land on the same tick; `checkDead` does the same for
		// buff damage.
		if (this.hp > 0) {
			if (addAttackTypeId > 0) {
				addBuff(
					Engine.buffData[addAttackTypeId][Data.BUFFDATA_TYPE], 
					Engine.buffData[addAttackTypeId][Data.BUFFDATA_VALUE], 
					Engine.buffData[addAttackTypeId][Data.BUFFDATA_TIME], 
					Engine.buffData[addAttackTypeId][Data.BUFFDATA_INTERVAL]);
			}
		} else if (this.s.curStatus != Sprite.ST_DEAD) {
			Rank.money += this.getMoney;
			if (this.isGeneral || this.isFly) {
			}
			initDeadFlash(true);
			setDead();
		}
	}

	private int deadIndex = -1;

	private int deadMottion = 3;

	private int deadIndexMax = 8;

	private boolean isGetMoney;

	int movePos;

	int tempMovePos;

	int showWait;

	void initDeadFlash(boolean isGetMoney)
	{
		this.deadIndex = 0;
		this.isGetMoney = isGetMoney;
	}

	void drawDeadFlash(int layer)
	{
		// -1 means no flash is running; `initDeadFlash` starts it at 0.
		if (this.deadIndex == -1) {
			return;
		}
		if (this.deadIndex > this.deadIndexMax) {
			this.deadIndex = -1;
			return;
		}
		int alf = 0;
		// Frames 5 to 8 fade out: the alpha table index is (8-frame)*20/3, giving 20, 13, 6 and 0.
		if (this.deadIndex >= 5)
		{
			alf = Tools.ALPHA[((this.deadIndexMax - this.deadIndex) * 20 / (this.deadIndexMax - 5))];
		}
		// Uses frames 0 to 3 of an 84-pixel strip and holds on frame 3; the money label rises 5
		// pixels per frame until then.
		int index = Math.min(this.deadMottion, this.deadIndex);
		Tools.addImage(0, 50, this.s.x, this.s.y, index * 84, 0, 84, 84, alf, (byte)4, (byte)0, layer);
		if (this.isGetMoney) {
			drawGetMoney(this.getMoney, this.s.x, this.s.y - index * 5 - 15, alf, layer);
		}
		this.deadIndex += 1;
	}

	void drawGetMoney(int money, int x, int y, int alf, int layer)
	{
		y = Math.max(0, y - 20);
		Tools.addImage(0, 51, x, y, alf, (byte)3, (byte)0, layer);
		Tools.addNum(money, 0, 2, x + 9, y + 7, 10, -1, alf, (byte)3, layer);
	}

	void getNextDir()
	{
		// At the last point there is no next leg, so the previous heading is kept.
		if (this.curPoint >= Rank.path[this.path].length - 1) return;
		this.s.dir = -1;
		this.s.faceDir = -1;
		int x = Rank.path[this.path][this.curPoint][0];
		int y = Rank.path[this.path][this.curPoint][1];
		int x1 = Rank.path[this.path][(this.curPoint + 1)][0];
		int y1 = Rank.path[this.path][(this.curPoint + 1)][1];
		// Looks two points ahead, clamped to the last point, so a vertical leg can face toward
		// where the following leg turns.
		int x2 = Rank.path[this.path][(this.curPoint + 2 > Rank.path[this.path].length - 1 ? this.curPoint + 1 : this.curPoint + 2)][0];

		// `dir` codes: 0 up (y falls), 1 right, 2 down, 3 left.
		if (x == x1)
			this.s.dir = (y1 > y ? 2 : 0);
		else if (y == y1) {
			this.s.dir = (x1 > x ? 1 : 3);
		}
		// `faceDir` on horizontal legs: 1 right, 2 left; on vertical legs it depends on the next
		// turn, 1/2 going down and 0/3 going up.
		if (y == y1)
			this.s.faceDir = (x1 > x ? 1 : 2);
		else if (x == x1) {
			if (y1 > y)
				this.s.faceDir = (x2 > x1 ? 1 : 2);
			else
				this.s.faceDir = (x2 > x1 ? 0 : 3);
		}
	}

	void move()
	{
		// Movement freezes while paused, not running, under the hold buff, or while
		// `Message.sendpp` is set.
		if ((Rank.isPause()) || (!Rank.running) || (hasBuff(Data.BUFF_HOLD)) || (Message.sendpp))
			return;
		// Past the final point the enemy either damages the base and dies or, in challenge mode,
		// loops back to the start for another lap.
		if ((this.curPoint >= Rank.path[this.path].length - 1) && (!isDead())) {
			if (!Engine.isChallengeMode()) {
				hurtHome();
				return;
			}
			setStart();
		}

		// A speed change rebases the motion: the distance covered so far is frozen in
		// `tempMovePos` and the step count restarts, so the position stays continuous.
		if (this.step != this.nextStep) {
			this.tempMovePos = this.movePos;
			this.stepNum = 0;
			this.step = this.nextStep;
		}
		// Distance is steps times speed over 1000; with speed 40 at scale 450 the step is 18000,
		// so the enemy advances 18 pixels per tick.
		this.stepNum = (short)(this.stepNum + 1);
		this.movePos = (this.tempMovePos + this.stepNum * this.step / 1000);

		if (this.s.dir == 0) {
			// Entry phase: while hidden and not waiting to appear, the enemy walks from `base`
			// toward point `curPoint` and is revealed on reaching it.
			if ((!this.s.visible) && (this.showWait < 0))
			{


				if (this.base - this.movePos <= Rank.path[this.path][this.curPoint][1]) {
					this.s.y = Rank.path[this.path][this.curPoint][1];
					setShow();
					return;
				}
				this.s.y = (this.base - this.movePos);
			}
			else {
				// Normal leg: if this step would reach or pass the next point, it snaps exactly
				// onto that point and starts the next leg, so overshoot never accumulates.
				if (Rank.path[this.path][this.curPoint][1] - this.movePos <= Rank.path[this.path][(this.curPoint + 1)][1]) {
					this.s.y = Rank.path[this.path][(this.curPoint + 1)][1];
					setWheel();
					return;
				}
				this.s.y = (Rank.path[this.path][this.curPoint][1] - this.movePos);
			}
		}

		if (this.s.dir == 2) {
			if ((!this.s.visible) && (this.showWait < 0))
			{


				if (this.base + this.movePos >= Rank.path[this.path][this.curPoint][1]) {
					this.s.y = Rank.path[this.path][this.curPoint][1];
					setShow();
					return;
				}
				this.s.y = (this.base + this.movePos);
			}
			else {
				if (Rank.path[this.path][this.curPoint][1] + this.movePos >= Rank.path[this.path][(this.curPoint + 1)][1]) {
					this.s.y = Rank.path[this.path][(this.curPoint + 1)][1];
					setWheel();
					return;
				}
				this.s.y = (Rank.path[this.path][this.curPoint][1] + this.movePos);
			}
		}

		if (this.s.dir == 3) {
			if ((!this.s.visible) && (this.showWait < 0))
			{


				if (this.base - this.movePos <= Rank.path[this.path][this.curPoint][0]) {
					this.s.x = Rank.path[this.path][this.curPoint][0];
					setShow();
					return;
				}
				this.s.x = (this.base - this.movePos);
			}
			else {
				if (Rank.path[this.path][this.curPoint][0] - this.movePos <= Rank.path[this.path][(this.curPoint + 1)][0]) {
					this.s.x = Rank.path[this.path][(this.curPoint + 1)][0];
					setWheel();
					return;
				}
				this.s.x = (Rank.path[this.path][this.curPoint][0] - this.movePos);
			}
		}

		if (this.s.dir == 1) {
			if ((!this.s.visible) && (this.showWait < 0))
			{


				if (this.base + this.movePos >= Rank.path[this.path][this.curPoint][0]) {
					this.s.x = Rank.path[this.path][this.curPoint][0];
					setShow();
					return;
				}
				this.s.x = (this.base + this.movePos);
			}
			else {
				if (Rank.path[this.path][this.curPoint][0] + this.movePos >= Rank.path[this.path][(this.curPoint + 1)][0]) {
					this.s.x = Rank.path[this.path][(this.curPoint + 1)][0];
					setWheel();
					return;
				}
				this.s.x = (Rank.path[this.path][this.curPoint][0] + this.movePos);
			}
		}
	}

	void hurtHome()
	{
		// Each enemy that arrives removes its `damage` from the base; at zero or below the HP is
		// clamped and the stage is failed.
		Rank.curHomeHp -= this.damage;
		Rank.initTouchMe();
		if (Sound.openSound)
			;
		Engine.shakeTime = 4;
		if (Rank.curHomeHp <= 0) {
			Rank.curHomeHp = 0;
			Rank.initFailPass();
		}
		// No money is shown or awarded for an enemy that reaches the base.
		initDeadFlash(false);
		setDead();
	}

	static int getendlessMoney(int wave)
	{
		int baseMoney = 1;
		int tot = 0;
		// Sums 1 to wave-1, so wave 4 gives 1+2+3 = 6 and waves 0 or 1 give 0.
		for (int i = 1; i < wave; i++) {
			baseMoney = 1 * i;
			tot += baseMoney;
		}
		return tot;
	}

	void setShow() {
		// When `refresh` or `ready` is set, a five-tick reveal starts with a spawn effect;
		// otherwise arrival is reported to `Rank.setAtStart` for this wave.
		if ((this.refresh) || (this.ready)) {
			this.showWait = 5;
			this.stepNum = 0;
			this.tempMovePos = 0;
			this.movePos = 0;

			drawShowEffect();
		} else {
			Rank.setAtStart(this.wave);
		}
	}

	void setRunningShow()
	{
		this.showWait = 5;
		this.stepNum = 0;
		this.tempMovePos = 0;
		this.movePos = 0;

		drawShowEffect();
	}

	void runShow()
	{
		// Counts down the reveal; at zero the sprite becomes visible, and -1 stops `move` from
		// treating it as still entering.
		if (this.showWait > 0) {
			this.showWait -= 1;
		}
		else if ((this.showWait == 0) && (!this.s.visible)) {
			this.s.visible = true;
			this.showWait = -1;
		}
	}

	void drawShowEffect() {
		Effect.addEffect(this.s.x, this.s.y, 18, 0, 2000);
		Effect.addEffect(this.s.x, this.s.y, 19, 0, 2000);
	}

	void setStart()
	{
		// Counts completed laps in challenge mode.
		this.curRing = (short)(this.curRing + 1);

		this.curPoint = 0;

		this.stepNum = 0;
		this.tempMovePos = 0;
		this.movePos = 0;
		getNextDir();
	}

	void setWheel()
	{
		this.curPoint = (byte)(this.curPoint + 1);

		this.stepNum = 0;
		this.tempMovePos = 0;
		this.movePos = 0;
		getNextDir();
	}

	void startRun()
	{
		this.s.setStatus(Sprite.ST_MOVE);
		this.s.visible = true;
	}

	void paint()
	{
		// Layers are keyed on y so enemies lower on screen draw over higher ones; the death flash
		// uses a higher band to stay on top.
		this.s.paint(this.s.y + 1000);
		drawBuff();
		drawHpLine(this.s.y + 1000);
		drawSelected(this.s.y + 1000);
		drawDeadFlash(this.s.y + 2000);
	}

	void drawNum(int num, int offY, int layer) {
		Tools.addString(num + "", this.s.x, this.s.y + offY, (byte)5, 16777215, layer, 16);
	}

	void drawHurtNum(int layer)
	{
		Tools.addString(this.hurtValue + "", this.s.x, this.s.y - 40, (byte)5, 16777215, layer, 16);
	}

	void setDead()
	{
		this.s.nextStatus = (this.s.curStatus = Sprite.ST_DEAD);
		this.s.frameTimes = 0;
		this.s.index = 0;
		this.hp = 0;
		this.s.visible = false;
		// Dropping the buff array makes every later buff query return empty or false.
		this.buff = null;
		clearSelectedEnemy(this.index);
		// Runs only once per enemy, because both callers check for `ST_DEAD` first.
		Rank.enemyNum -= 1;
	}

	void clearSelectedEnemy(int index) {
		if (isFocus()) {
			Rank.focus = -1;
			Rank.focusType = Rank.FT_NULL;
		}
	}

	void checkDead()
	{
		if ((this.hp <= 0) && (this.s.curStatus != Sprite.ST_DEAD)) {
			Rank.money += this.getMoney;
			if (this.isGeneral || this.isFly) {
			}
			initDeadFlash(true);
			setDead();
		}
	}

	boolean isDead()
	{
		return (this.s.curStatus == Sprite.ST_DEAD) || (this.hp <= 0);
	}

	short getExtraSoul()
	{
		return 0;
	}

	short getSpeed() {
		// A hidden enemy still entering moves at a fixed 40 instead of its own speed; slow applies
		// in both cases, e.g. speed 50 with slow 30 gives 35.
		if ((this.s != null) && (this.s.visible)) {
			return (short)(this.speed * (100 - getBuffVaule(Data.BUFF_SLOW)) / 100);
		}
		return (short)(40 * (100 - getBuffVaule(Data.BUFF_SLOW)) / 100);
	}

	short getDefense()
	{
		return this.defense;
	}

	int getBuffVaule(byte buffType) {
		// A buff counts only if it has both a value and time left.
		if ((this.buff == null) || (this.buff[buffType][0] == 0) || (this.buff[buffType][1] == 0)) {
			return 0;
		}
		return this.buff[buffType][0];
	}

	void addBuff(short type, short vaule, short time, short buffTime)
	{
		if (!canAddBuff(type, vaule)) return;
		this.buff[type][0] = vaule;
		// Duration is the time times 24 ticks, plus the old buff's remainder modulo its interval,
		// so a refreshed poison keeps its damage phase; e.g. time 3, old remaining 50, interval 24
		// gives 72+2 = 74.
		this.buff[type][1] = (short)(time * 24 + getCoverBuffTime(type));
		this.buff[type][2] = buffTime;
		setARGB(type);
	}

	int getCoverBuffTime(int type)
	{
		if ((this.buff[type][1] <= 0) || (this.buff[type][2] <= 0)) return 0;
		return this.buff[type][1] % this.buff[type][2];
	}

	boolean canAddBuff(int type, int vaule) {
		if ((!this.s.visible) || (this.buff == null)) return false;
		// A weaker buff cannot replace a stronger active one of the same type; equal or stronger
		// ones overwrite it and restart the timer.
		if ((this.buff[type][1] > 0) && (this.buff[type][0] > vaule)) return false;
		return true;
	}

	boolean hasBuff(int type)
	{
		return (this.buff != null) && (this.buff[type][1] > 0);
	}

	int tempFrame = 0;
	int buffImageId = 0;
	int lastBuffImageId = 0;

	void runBuff()
	{
		if ((Rank.isPause()) || (isDead()) || (this.buff == null)) return;
		for (int i = 0; i < this.buff.length; i++) {
			if (this.buff[i][1] > 0) {
				this.buff[i][1] -= Rank.gameSpeed;
				int interval = this.buff[i][2];
				switch (i)
				{
				case Data.BUFF_POISON:
					// Poison deals its value once per interval, on the tick where the remaining
					// time crosses a multiple of the interval; at game speed 1 and interval 24,
					// that is every 24 ticks.
					if (this.buff[i][1] % interval >= Rank.gameSpeed) break;
					this.hp -= this.buff[i][0];
				}
			}
		}
	}

	void drawBuff()
	{
		if ((isDead()) || (this.buff == null)) return;
		for (int i = 0; i < this.buff.length; i++) {
			if (this.buff[i][1] > 0) {
				switch (i)
				{
				case Data.BUFF_SLOW:
					Tools.addGridImage(0, 16, this.s.x, this.s.y + 10, 1, 2, 0, GCanvas.gameTime / 3 % 2, (byte)5, (byte)0, this.s.y + 1000); break;

				case Data.BUFF_POISON:
					Tools.addGridImage(0, 17, this.s.x, this.s.y - 10, 1, 2, 0, GCanvas.gameTime / 3 % 2, (byte)4, (byte)0, this.s.y + 1000); break;

				case Data.BUFF_HOLD:
					Tools.addImage(0, 14, this.s.x, this.s.y + 5, (byte)5, (byte)0, this.s.y + 1000); break;

				case Data.BUFF_FIRE:
					Tools.addGridImage(0, 15, this.s.x, this.s.y - 10, 6, 1, GCanvas.gameTime % 6, 0, (byte)4, (byte)0, this.s.y + 1000);
				}
			}
		}
	}

	public boolean canAttack()
	{
		// Hidden-type enemies are targetable only while `isShow` is set, which `checkIsHiding`
		// sets on every tick.
		return (this.s.visible) && (!isDead()) && ((!this.isHiding) || (this.isShow));
	}
}
