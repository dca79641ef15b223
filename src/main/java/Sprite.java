/**
 * An animated unit drawn from per-mode motion tables in Engine and image data in Data. Each frame,
 * run() applies any status queued by setStatus, picks a motion for the status and facing, and
 * counts down frameTimes to step through its poses. Attack motions end in finishAttack, which
 * raises attackFrame and queues the next status. setFace sets the four-way facing and, in rotating
 * flash modes, turns the angle gradually. The two paint methods queue drawing through Tools at the
 * sx, sy that run() computed: one for free sprites with a shadow, one for towers with a base and
 * upgrade-level poses.
 */
public class Sprite {
	short mode;
	byte level; // 英雄等级

	byte curStatus; // current status
	byte nextStatus; // will be changed next frame.
	byte curIndex; // the index of single pose
	int index; // the index of motion

	/**
	 * sx and sy are the drawing position, recomputed by each run() as x and y minus the current
	 * pose's adjustments.
	 */
	int x, y, dir, faceDir, sx, sy, w, h;

	boolean visible, isGeneral;
	// 动作数据
	byte trans, frameTimes; // transform
	boolean attackFrame; // 执行到攻击帧

	byte[] moveXY; // 跳跃X,Y偏差
	byte moveType; // 跳跃弹道
	int offDegrees;
	/**
	 * degrees is read as angle, then x, then y, and must be non-null in the rotating flash modes
	 * because setDegrees writes into it.
	 */
	int[] degrees; // 角度 degrees nextDegrees rotation
	int nextDegrees;
	int alf; // 透明度
	byte flashMode; // 动画模式
	int scale;
	short shadowImg; // shandow Img

	final byte FRAME_W = 40, FRAME_H = 40;
	final byte degreesSpeed = 20;

	// 动画模式
	public static final byte FM_FLASH = 0;
	public static final byte FM_DEGREES = 1;
	public static final byte FM_TRANS = 2;
	public static final byte FM_CHANNELING = 3; // 有持续时间、不受角度影响
	public static final byte FM_DEGREESCHANNELING = 4; // 有持续时间、受角度影响

	// 特殊状态
	public static final byte ST_STOP = -1;
	public static final byte ST_MOVE = -2;
	public static final byte ST_ATTACK = -3;
	public static final byte ST_STOPTURN = -4;
	public static final byte ST_ATTACKTURN = -5;
	public static final byte ST_DEADTRUN = -6;
	public static final byte ST_INCURE = -7; // 治疗

	// 状态
	public static final byte ST_STOP_DOWN = 0;
	public static final byte ST_STOP_UP = 1;
	public static final byte ST_STOP_LEFT = 2;
	public static final byte ST_STOP_RIGHT = 3;

	public static final byte ST_MOVE_DOWN = 4;
	public static final byte ST_MOVE_UP = 5;
	public static final byte ST_MOVE_LEFT = 6;
	public static final byte ST_MOVE_RIGHT = 7;

	public static final byte ST_ATTACK_DOWN = 8;
	public static final byte ST_ATTACK_UP = 9;
	public static final byte ST_ATTACK_LEFT = 10; // 攻击
	public static final byte ST_ATTACK_RIGHT = 11; // 攻击

	public static final byte ST_JUMP_RIGHT = 12;

	public static final byte ST_DEAD = 13;
	public static final byte ST_PUT = 14;
	public static final byte ST_CREATEING = 15;
	public static final byte ST_SHOW = 16;
	public static final byte ST_RUSH = 17; // 冲撞

	public static final byte ST_BACK = 18; // 回缩
	public static final byte ST_CHANNELING = 19; // 技能持续时间

	// 逻辑状态
	public static final byte MT_NONE = 0;

	// 动画逻辑数据
	public static final byte M_CURINDEX = 0;
	/**
	 * These select which per-pose value Engine.getMotinVaule returns: pose index, transform, frame
	 * count, or an X/Y adjustment, the DGX X variant being the one used for mirrored drawing.
	 */
	public static final byte M_TRANS = 1;
	public static final byte M_FRAMETIMES = 2;
	public static final byte M_ADJUSTX = 3;
	public static final byte M_ADJUSTXDGX = 4;
	public static final byte M_ADJUSTY = 5;
	public static final byte M_ADJUSTYDGX = 6;

	/**
	 * dir holds one of these, as chosen by getDir.
	 */
	public static final byte DIR_UP = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;

	byte rushX, rushY; // 冲击力度

	public Sprite(short mode) {
		this.mode = mode;
		index = 0;
		frameTimes = 0;
	}

	void setRushXY(int rx, int ry) {
		rushX = (byte) rx;
		rushY = (byte) ry;
	}

	void run() {
		// sx and sy start from zero so the adjustments added by setMotionVaules are relative; x
		// and y are added at the end, so an X adjustment of 5 at x = 100 gives sx = 95.
		sx = 0;
		sy = 0;
		// A pending status takes effect here, restarting its motion at the first pose with a fresh
		// frame count.
		if (curStatus != nextStatus) {
			curStatus = nextStatus;
			frameTimes = 0;
			index = 0;
		}
		// attack frame logic
		attackFrame = false;
		switch (curStatus) {
		case ST_SHOW:
		case ST_MOVE: // walking
			// Every walking direction uses the ST_MOVE_DOWN motion; up and left draw it mirrored.
			switch (dir) {
			case DIR_UP:
				setMotionVaules(ST_MOVE_DOWN, true);
				break;
			case DIR_RIGHT:
				setMotionVaules(ST_MOVE_DOWN, false);
				break;
			case DIR_DOWN:
				setMotionVaules(ST_MOVE_DOWN, false);
				break;
			case DIR_LEFT:
				setMotionVaules(ST_MOVE_DOWN, true);
				break;

			}
			// A pose lasts its frame count: with 3, the counter goes 3, 2, 1, then 0, the index
			// advances, and the next call reloads the count for the new pose. Past the last pose
			// the motion loops back to 0.
			if (--frameTimes <= 0)
				if (++index >= motionLen) {
					index = 0;
					frameTimes = 0;
				}
			break;
		case ST_CHANNELING:
		case ST_STOP: // standing
			switch (dir) {
			case DIR_UP:
				setMotionVaules(ST_STOP_UP, false);
				break;
			case DIR_RIGHT:
				setMotionVaules(ST_STOP_RIGHT, false);
				break;
			case DIR_DOWN:
				setMotionVaules(ST_STOP_DOWN, false);
				break;
			case DIR_LEFT:
				setMotionVaules(ST_STOP_LEFT, false);
				break;
			}
			if (--frameTimes <= 0)
				if (++index >= motionLen) {
					index = 0;
					frameTimes = 0;
				}
			break;
		case ST_ATTACK: // attacking
			// main attack
			switch (mode) {
			case 0:
			case 1:
			case 4:
			case 10:
			case 11:
			case 12:
				switch (dir) {
				case DIR_UP:
					setMotionVaules(ST_ATTACK_UP, false);
					break;
				case DIR_RIGHT:
					setMotionVaules(ST_ATTACK_RIGHT, false);
					break;
				case DIR_DOWN:
					setMotionVaules(ST_ATTACK_DOWN, false);
					break;
				case DIR_LEFT:
					setMotionVaules(ST_ATTACK_LEFT, false);
					break;
				}
				break;
			default:
				setMotionVaules(ST_ATTACK_DOWN, false);
				break;
			}
			if (--frameTimes <= 0) {
				// At game speed 3 poses are skipped two at a time, so the index can jump past the
				// end; the >= check still ends the attack.
				index += Rank.gameSpeed == 3 ? 2 : 1;
				if (index >= motionLen) {
					finishAttack();
				}
			}
			break;

		case ST_RUSH:
			// Rushing plays the upward attack motion and ends the way an attack does.
			setMotionVaules(ST_ATTACK_UP, false);
			if (--frameTimes <= 0) {
				index += Rank.gameSpeed == 3 ? 2 : 1;
				if (index >= motionLen)
					finishAttack();
			}
			break;
		case ST_PUT: // put hero
			setMotionVaules(ST_STOP_DOWN, false);
			if (--frameTimes <= 0) {
				if (++index >= motionLen) {
					index = 0;
					frameTimes = 0;
				}
			}
			break;
		}
		sx += x;
		sy += y;
	}

	/**
	 * setStatus only queues the next status, so the switch to channeling or standing happens on
	 * the following run(), while the attack itself is signalled this frame through attackFrame.
	 */
	private void finishAttack() {
		switch (flashMode) {
		case FM_CHANNELING:
		case FM_DEGREESCHANNELING:
			setStatus(ST_CHANNELING);
			attackFrame = true; // 执行攻击
			break;
		default:
			setStatus(ST_STOP);
			attackFrame = true; // 执行攻击
			break;
		}
	}

	/**
	 * Number of poses in the motion last chosen by setMotionVaules or setMotionVaulesZero.
	 */
	private int motionLen;

	/**
	 * Looks up the current pose of a motion; with mir set, the transform's low bit is flipped and
	 * the mirrored X adjustment is used. The frame count is loaded only once the previous one has
	 * run out, so calling this every frame keeps the countdown going.
	 */
	void setMotionVaules(byte status, boolean mir) {
		curIndex = Engine.getMotinVaule(mode, status, M_CURINDEX, index);
		trans = (byte) (mir ? Engine.getMotinVaule(mode, status, M_TRANS, index) ^ 1
				: Engine.getMotinVaule(mode, status, M_TRANS, index));
		sx += -Engine.getMotinVaule(mode, status, mir ? M_ADJUSTXDGX : M_ADJUSTX, index);
		sy += -Engine.getMotinVaule(mode, status, M_ADJUSTY, index);
		if (frameTimes <= 0)
			frameTimes = Engine.getMotinVaule(mode, status, M_FRAMETIMES, index);

		motionLen = Engine.getMotionLength(mode, status);
	}

	/**
	 * Same lookups as setMotionVaules, but always for the motion's first pose, whatever the index.
	 */
	private void setMotionVaulesZero(byte status, boolean mir) {
		curIndex = Engine.getMotinVaule(mode, status, M_CURINDEX, 0);
		trans = (byte) (mir ? Engine.getMotinVaule(mode, status, M_TRANS, 0) ^ 1
				: Engine.getMotinVaule(mode, status, M_TRANS, 0));
		sx += -Engine.getMotinVaule(mode, status, mir ? M_ADJUSTXDGX : M_ADJUSTX, 0);
		sy += -Engine.getMotinVaule(mode, status, M_ADJUSTY, 0);
		if (frameTimes <= 0)
			frameTimes = Engine.getMotinVaule(mode, status, M_FRAMETIMES, 0);

		motionLen = Engine.getMotionLength(mode, status);
	}

	/**
	 * index restarts at once, but run() resets frameTimes only when st differs from curStatus, so
	 * setting the current status again restarts the motion with the old countdown.
	 */
	void setStatus(byte st) {
		index = 0;
		nextStatus = st;
	}

	/**
	 * Adds offDegrees to the angle in a new array, leaving the field untouched, and wraps the
	 * result into 0..359: 350 with an offset of 20 gives (350 + 20 + 360) % 360 = 10.
	 */
	private int[] resiveDegrees(int degrees[]) {
		if (offDegrees == 0)
			return degrees;
		if (degrees == null)
			return null;
		return new int[] { (degrees[0] + offDegrees + 360) % 360, degrees[1], degrees[2] };
	}

	/**
	 * Draws the pose in one of three ways: a whole image when the mode has no clip data, a clip
	 * rectangle when it has clips but no frame data, or a composed frame otherwise. The X anchor
	 * is moved by half the pose width, taken from clip column 2 or from the frame's size[0]. The
	 * shadow is drawn only when the sprite is visible.
	 */
	void paint(int drawLevel) {
		if (!visible)
			return;

		if (Data.spriteClipData[mode] == null) {
			// 只有图片，旋转角度无效
			Tools.addImage(8, mode, sx + w / 2, sy, alf, scale, scale, (byte) 5, (byte) 0, drawLevel, null);
		} else {
			// 旋转角度有效
			if (Data.spriteFrameData[mode] == null) {
				Tools.addImage(8, mode, sx + Data.spriteClipData[mode][curIndex][2] / 2, sy, alf, scale,
						scale, Data.spriteClipData[mode][curIndex], (byte) 5, trans, drawLevel,
						degrees);
			} else {
				short[] size = Tools.getFrameSize(Data.spriteFrameData[mode][curIndex]);
				Tools.addFrame(8, mode, Data.spriteFrameData[mode], Data.spriteClipData[mode],
						sx + size[0] / 2, sy, curIndex, trans != 0, (byte) 5, drawLevel, alf,
						scale, degrees);
			}
		}
		// 画阴影
		drawShandow();
	}

	/**
	 * Each upgrade level shifts the pose by 6 within poses 0..17: pose 2 at level 2 gives 14. A
	 * result above 17 is logged and falls back to pose 0.
	 */
	int getUpdateTowerIndex(int curIndex) {
		if (curIndex + level * 6 > 17) {
			System.out.println("Sprite[getUpdateTowerIndex] error!!! >> curIndex =  " + curIndex + ", level = " + level);
			return 0;
		}
		return Math.min(17, curIndex + level * 6);
	}

	/**
	 * The base is drawn even when the sprite is hidden, and the pose comes from the level field
	 * through getUpdateTowerIndex. Only the frame path applies rotation, with offDegrees added.
	 */
	void paint(int level, int drawLevel) {
		// 画塔防图片，level = 炮塔等级
		drawBase(drawLevel);

		final int curIndex = getUpdateTowerIndex(this.curIndex);
		if (!visible)
			return;

		if (Data.spriteClipData[mode] == null) {
			// 只有图片，旋转角度无效
			Tools.addImage(8, mode, sx, sy, (byte) 2, (byte) 0, drawLevel);
		} else {
			// 旋转角度有效
			if (Data.spriteFrameData[mode] == null) {
				Tools.addImage(8, mode, sx, sy, Data.spriteClipData[mode][curIndex], (byte) 2, trans, drawLevel);
			} else {
				Tools.addFrame(8, mode, Data.spriteFrameData[mode], Data.spriteClipData[mode], sx, sy,
						curIndex, trans != 0, (byte) 2, drawLevel, alf, scale,
						resiveDegrees(degrees));
			}
		}
	}

	/**
	 * Only modes 0, 1, 4, 10, 11 and 12 have a base image; other modes draw none.
	 */
	void drawBase(int layer) {
		int baseImg = -1;
		switch (mode) {
		case 0:
			baseImg = 60;
			break;
		case 1:
			baseImg = 61;
			break;
		case 4:
			baseImg = 63;
			break;
		case 10:
			baseImg = 64;
			break;
		case 11:
			baseImg = 65;
			break;
		case 12:
			baseImg = 62;
			break;
		}
		if (baseImg == -1)
			return;
		Tools.addImage(0, baseImg, x, y, (byte) 4, (byte) 0, layer);
	}
	
	/**
	 * Rotating flash modes also turn toward the target a step at a time through setDegrees; every
	 * mode takes its four-way facing from getDir.
	 */
	void setFace(int ex, int ey) {
		switch (flashMode) {
		case FM_DEGREES:
		case FM_DEGREESCHANNELING:
			int[] nextDegrees = { Tools.getDegrees(x, y, ex, ey), x, y };
			setDegrees(nextDegrees);
			break;
		}
		dir = getDir(x, y, ex, ey);
	}

	/**
	 * The larger axis distance wins and a tie counts as vertical: from (0, 0) toward (5, -5) gives
	 * DIR_UP.
	 */
	byte getDir(int x, int y, int aimX, int aimY) {
		int offX = Math.abs(aimX - x), offY = Math.abs(aimY - y);
		if (offX <= offY)
			return (aimY < y) ? DIR_UP : DIR_DOWN;
		else
			return (aimX < x) ? DIR_LEFT : DIR_RIGHT;
	}

	/**
	 * Turns degrees[0] toward the target by at most degreesSpeed times the game speed per call,
	 * going the shorter way round. It snaps to the target when the remaining gap, counted either
	 * way, is within one step.
	 */
	private void setDegrees(int[] nextDegrees) {
		this.nextDegrees = nextDegrees[0];
		degrees[1] = nextDegrees[1];
		degrees[2] = nextDegrees[2];
		// 角度移动动画
		int off = nextDegrees[0] - degrees[0];
		// 每frame最大偏移角度
		final int degreesSpeed = this.degreesSpeed * Rank.gameSpeed;
		// At speed 1 the step is 20. From 10 toward 300 the gap is 290, over 180, so the angle
		// drops to -10 and is wrapped to 350. From 350 toward 10 the gap is -340, within 20 of a
		// full turn, so the angle snaps to 10.
		if (Math.abs(off) > degreesSpeed && Math.abs(off) < 360 - degreesSpeed) {
			if (off < 0) {
				if (off <= -180)
					degrees[0] += degreesSpeed;
				else
					degrees[0] -= degreesSpeed;
			} else {
				if (off > 180)
					degrees[0] -= degreesSpeed;
				else
					degrees[0] += degreesSpeed;
			}
		} else
			degrees[0] = nextDegrees[0];
		// 保证合法性
		degrees[0] = (degrees[0] + 360) % 360;
	}

	/**
	 * Only attacking sprites draw an effect. Mode 3 draws a looping effect at y minus 10, loading
	 * image 0 of group 3 on first use and cycling grid cells 0, 1, 2, 1 by game time.
	 */
	void drawAttackEffect(int space, int drawLevel) {
		if (!isAttack())
			return;
		int ex = 0, ey = 0, eventID = -1;

		byte trans = 0;
		int dl = 2000;
		switch (mode) {
		case 3:
			if (isAttack()) {
				ex = this.x;
				ey = this.y - 10;
				eventID = 0;
				int[] index = { 0, 1, 2, 1 };
				if (Tools.getImage(3, 0) == null)
					Tools.loadImages(3, new String[] { String.valueOf(0) });
				Tools.addGridImage(3, eventID, ex, ey, 3, 1, index[GCanvas.gameTime % 4], 0, (byte) 4,
						(byte) 0, 2000);
			}
			break;
		case 11:
			if (curStatus == ST_ATTACK && index == 0) {
			}
			break;
		case 4:
			if (curStatus != ST_CHANNELING)
				return;
			int degrees = this.degrees == null ? 0 : this.degrees[0];
			Tools.getDegreesXYOfSpace(degrees, space);
			if (isAttack()) {
			}
			break;
		}
	}

	void drawShandow() {
		// A shadow index of 0 or less means no shadow.
		if (shadowImg <= 0)
			return;
		Tools.addImage(0, shadowImg, x, y, 0, scale, scale, (byte) 4, (byte) 0, 0, null);
	}

	boolean isAttack() {
		return curStatus == ST_ATTACK || curStatus == ST_CHANNELING || curStatus == ST_ATTACKTURN;
	}

	/**
	 * True for non-rotating modes; for rotating ones, true once the angle has reached the target
	 * set through setFace.
	 */
	boolean degreesToAim() {
		switch (flashMode) {
		case FM_DEGREES:
		case FM_DEGREESCHANNELING:
			return degrees[0] == nextDegrees;
		}
		return true;
	}

	/**
	 * True when the sprite is in state and its index has reached the last pose of the mottionState
	 * motion: with 6 poses, from index 5 on.
	 */
	boolean endThisState(byte state, byte mottionState) {
		if (curStatus != state)
			return false;

		int mottionLen = Engine.getMotionLength(mode, mottionState);
		return index >= (mottionLen - 1);
	}
}
