/**
 * Tower is one placed unit that copies its stats from a template through initFromSoldier, which
 * also creates the Sprite, and is then positioned with init; both must run before run or paint.
 * Each frame, run drops a dead target, picks a target and turns toward it, counts down a cooldown,
 * and fires when the sprite reaches its attack frame. Player focus comes first; otherwise the
 * first eligible enemy in Rank.enemySort is chosen. paint draws the sprite, the upgrade hint, the
 * animated selection ring and the buff marker. Targets, focus, money and pause state are shared
 * through the static fields of Rank.
 */
public class Tower {

    String name;//Tower類別名字
    String info;//Tower介紹
    int type;//Tower類型，將同一分類的Tower編為一類
    int id;//Tower在Level內的物件編號id
    short mode;//對應的圖片編號
    byte biuIndex;//特殊效果的編號
    int biuSound;//發射子彈時的音效
    int hitSound;//擊中目標時的音效
    short upgrade;//可以升級成的目標在Soldier表中的index
    short attack;//攻擊力
    short aspe;//攻擊頻率
    short range;//攻擊範圍
    byte atkPow; //強化後攻擊力倍數
    byte speedPow; //強化後攻速倍數
    byte rangePow; //強化後攻範倍數
    short priceCreate;//建造費用
    short priceSell;//售出回收的費用
    byte level;//目前的穿戴裝備等級
    byte flashMode;//攻擊方式
    short buffId;//buff id
    byte dropLevel;//buff 等級
    byte icon;//頭像圖片index
    byte space;  //攻击时調用的Effect順便取得調整座標轉換用的space

    /**
     * There are eight buff types. The time slot is set to buffTime * 24 by addBuff and is lowered
     * by Rank.gameSpeed each unpaused paint in drawBuff.
     */
    short[][] buff = new short[8][2];  /*索引0存储buff的值 , 索引1存储buff的时间*/

    /**
     * Frames left before another attack may start. init sets it to 0, and runAttackFrequency
     * reloads it from getAttackFrequency.
     */
    int attackFrequency;

    boolean isSelect;

    Sprite s;

    public static final byte LEVEL_MAX = 3;  //装备最高级(0\1\2)

    public Tower() {

    }

    public Tower(int id) {
        this.id = id;
    }

    /**
     * Copies the template's stats into this tower; the id given to the constructor is kept. Range
     * is cut to three quarters with integer math, so 120 becomes 90 and 101 becomes 75.
     */
    public void initFromSoldier(Tower soldier) {
        s = new Sprite(soldier.mode);
        this.name = soldier.name;
        this.info = soldier.info;
        this.mode = soldier.mode;
        this.type = soldier.type;
        this.attack = soldier.attack;
        this.aspe = soldier.aspe;
        this.range = (short) (soldier.range * 3 / 4);
        this.priceCreate = soldier.priceCreate;
        this.priceSell = soldier.priceSell;
        this.upgrade = soldier.upgrade;
        this.level = soldier.level;
        this.flashMode = soldier.flashMode;
        this.buffId = soldier.buffId;
        this.dropLevel = soldier.dropLevel;
        this.biuIndex = soldier.biuIndex;
        initBiuSound();//設定特效
    }

    /**
     * Sets space from biuIndex; attackEnemy and drawAttackEffect use it as an offset distance.
     * Indices with no case of their own get both sounds set to -1 and space set to 0. Listed
     * indices leave the sounds unchanged.
     */
    private void initBiuSound() {
        switch (biuIndex) {
            case 0:
                space = 15;
                break;
            case 1:
            case 5:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                break;
            case 2:
                space = 15;
                break;
            case 3:
                space = 15;
                return;
            case 4:
                space = 15;
                break;
            case 6:
            case 10:
                space = 15;
                break;
            case 9:
                space = 25;
                break;
            default:
                biuSound = -1;
                hitSound = -1;
                space = 0;
                break;
        }
    }

    short getRange() {
        return range;
    }

    short getSpeed() {
        return aspe;
    }

    short getAttack() {

        return attack;

    }

    int getDegrees() {
        // Reads the angle slot of the sprite's degrees array, which init fills only for the two
        // degree flash modes; otherwise this returns 0.
        if (s == null || s.degrees == null) {
            return 0;
        }
        return s.degrees[0];
    }

    short getBuffVaule(int buffType) {
        // A buff counts only while both its value and its remaining time are nonzero. buffType
        // must be 0 to 7.
        if (buff == null || buff[buffType][0] == 0 || buff[buffType][1] == 0) {
            return 0;
        }
        return buff[buffType][0];
    }

    void addBuff(byte buffType, int buffVaule, int buffTime) {
        // A new buff is rejected while a stronger one is still running. If value 20 is active, 15
        // is refused, while 20 replaces it and restarts the timer.
        if (!canAddBuff(buffType, buffVaule)) {
            return;
        }
        buff[buffType][0] = (short) buffVaule;
        // The product is cast to short, so buffTime 5 stores 120 frames, and products above 32767
        // wrap.
        buff[buffType][1] = (short) (buffTime * 24);
    }

    boolean canAddBuff(byte buffType, int buffVaule) {
        if (buff != null && (buff[buffType][1] <= 0 || buff[buffType][0] <= buffVaule)) {
            return true;
        }
        return false;
    }

    /**
     * Needs s from initFromSoldier. sx and sy are shifted by the placement position.
     */
    public void init(byte status, int x, int y) {
        s.x = x;
        s.y = y;
        System.out.println("Tower init s.x:" + s.x);
        System.out.println("Tower init s.y:" + s.y);
        s.setMotionVaules(Sprite.ST_STOP_DOWN, false);
        s.sx += s.x;
        s.sy += s.y;
        s.level = this.level;
        s.nextStatus = s.curStatus = status;
        s.dir = Sprite.DIR_DOWN;
        s.index = 0;
        s.visible = true;
        s.isGeneral = false;
        s.frameTimes = 0;
        s.flashMode = this.flashMode;
        // Setting the cooldown to zero lets the first attack start as soon as a target is aimed
        // at.
        attackFrequency = 0;
        switch (this.flashMode) {
            case Sprite.FM_DEGREES:
            case Sprite.FM_DEGREESCHANNELING:
                // The array holds the angle, then the sprite x and y; the angle starts at 180.
                s.degrees = new int[]{180, s.x, s.y};
                break;
        }
        setOffDegrees();
    }

    /**
     * The switch has only a default branch, so every type gets 180.
     */
    private void setOffDegrees() {
        switch (type / 3) {
            default:
                s.offDegrees = 180;
                return;
        }
    }

    /**
     * clearDeadTarget resets aimIndex before getAim looks for a new target, and setFace turns
     * toward whatever getAim chose. runAttackFrequency starts an attack only once the sprite faces
     * the aim. While paused, nothing advances, not even s.run.
     */
    void run() {
        if (Rank.isPause()) {
            return;
        }
        clearDeadTarget();
        getAim();
        setFace();
        runAttackFrequency();
        if (s.attackFrame) {
            attackEnemy();
        }
        s.run();
    }

    void clearDeadTarget() {
        // A deck target is kept only while it is still the current focus, which aimIsDeck checks.
        if (aimIsDeck()) {
            if (Rank.deck[aimIndex].isDead()) {
                s.setStatus(Sprite.ST_STOP);
                aimIndex = -1;
            }
            return;
        }
        if (aimIsEnemy()) {
            if (Rank.enemy[aimIndex].isDead()) {
                s.setStatus(Sprite.ST_STOP);
                aimIndex = -1;
            }
            return;
        }
    }

    void setFace() {
        // Decks are faced at their hit point, enemies at their sprite position.
        if (aimIndex == -1) {
            return;
        }
        if (aimIsDeck()) {
            s.setFace(Rank.deck[aimIndex].hitX, Rank.deck[aimIndex].hitY);
            return;
        }
        if (aimIsEnemy()) {
            s.setFace(Rank.enemy[aimIndex].s.x, Rank.enemy[aimIndex].s.y);
            return;
        }
    }
    int buffImage = -1;
    int tempFrame = 0;
    int buffImageId = 0;
    int lastBuffImageId = 0;

    /**
     * Besides drawing, this lowers every active buff timer, so a higher gameSpeed ends buffs
     * sooner. One active buff selects 0, two or three select 41, and four or more select 82; with
     * none, nothing is drawn.
     */
    void drawBuff() {
        if (buff == null) {
            return;
        }
        int num = 0;
        short buffImageIndex = -1;
        for (int i = 0; i < buff.length; i++) {
            if (buff[i][0] != 0 && buff[i][1] > 0) {
                num++;
                if (!Rank.isPause() && buff[i][1] > 0) {
                    buff[i][1] -= Rank.gameSpeed;
                }
            }
        }
        if (num == 1) {
            buffImageIndex = 0;
        } else if (num > 1 && num < 4) {
            buffImageIndex = 41;
        } else if (num >= 4) {
            buffImageIndex = 82;
        }
        if (buffImageIndex != -1) {
            Tools.addImage(
                    0,
                    26,
                    s.x + 12,
                    s.y - Map.tileHight / 2 - 45,
                    buffImageIndex,
                    0,
                    41,
                    49,
                    (byte) 0,
                    (byte) 0,
                    s.y + 1000);
        }
    }

    /**
     * Counts entries other than -1, so {3, -1, 7} gives 2. An empty array gives 0 and null gives
     * -1.
     */
    public static int getNum(int[] array) {
        if (array == null) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Index into Rank.enemy or Rank.deck, depending on aimType; -1 means no target.
     */
    int aimIndex = -1;
    byte aimType;
    static final byte AT_ENEMY = 0;
    static final byte AT_DECK = 1;

    boolean aimIsEnemy() {
        return aimType == AT_ENEMY && aimIndex != -1;
    }

    boolean aimIsDeck() {
        // A deck stops counting as the aim once Rank.focus moves elsewhere.
        return aimType == AT_DECK && aimIndex != -1 && aimIndex == Rank.focus;
    }

    /**
     * Retargets only when the focus index or kind changes, and stops an attack animation that is
     * already running.
     */
    private void targetFocus(byte aimType) {
        if (aimIndex != Rank.focus || this.aimType != aimType) {
            this.aimType = aimType;
            aimIndex = Rank.focus;
            if (s.isAttack()) {
                s.setStatus(Sprite.ST_STOP);
            }
        }
    }

    private boolean canTargetFocus() {
        // Deck focus is tried first, and enemy focus only if that fails.
        return targetDeckFocus() || targetEnemyFocus();
    }

    private boolean targetDeckFocus() {
        if (!Rank.isDeckFocus()) {
            return false;
        }
        // An invisible or dead focused deck clears the global focus for every tower. Being merely
        // out of range leaves the focus for other towers.
        if (!canAttack(Rank.deck[Rank.focus])) {
            Rank.focusType = Rank.FT_NULL;
            Rank.focus = -1;
            return false;
        }
        // Decks widen the range by their own offRange, while enemies all use EnemyTD.OFFRANGE.
        if (!inAttackRange(Rank.deck[Rank.focus].hitX, Rank.deck[Rank.focus].hitY, s.x, s.y, getRange(), Rank.deck[Rank.focus].offRange)) {
            return false;
        }
        targetFocus(AT_DECK);
        return true;
    }

    private boolean targetEnemyFocus() {
        if (!Rank.isEnemyFocus()) {
            return false;
        }
        if (!canAttack(Rank.enemy[Rank.focus])) {
            Rank.focusType = Rank.FT_NULL;
            Rank.focus = -1;
            return false;
        }
        if (!inAttackRange(Rank.enemy[Rank.focus].s.x, Rank.enemy[Rank.focus].s.y, s.x, s.y, getRange(), EnemyTD.OFFRANGE)) {
            return false;
        }
        targetFocus(AT_ENEMY);
        return true;
    }

    /**
     * Focus overrides everything. Otherwise a new target is picked only while the sprite is in
     * ST_STOP, so an attack in progress keeps its target. Mode 12 uses setNoBuffAim.
     */
    void getAim() {
        if (canTargetFocus()) {
            return;
        }
        if (s.curStatus != Sprite.ST_STOP) {
            return;
        }
        if (Rank.enemy == null) {
            aimIndex = -1;
            return;
        }
        boolean hasAim;
        if (mode != 12) {
            hasAim = setNormalAim();
        } else {
            hasAim = setNoBuffAim();
        }
        if (!hasAim) {
            aimIndex = -1;
        }
    }

    private boolean setNormalAim() {
        // Takes the first enemy in Rank.enemySort order that is not the focus, can be attacked and
        // is in range.
        for (int i = 0; i < Rank.enemySort.length; i++) {
            int aimIndex = Rank.enemySort[i];
            if (!Rank.enemy[aimIndex].isFocus() && canAttack(Rank.enemy[aimIndex]) && inAttackRange(Rank.enemy[aimIndex].s.x, Rank.enemy[aimIndex].s.y, s.x, s.y, getRange(), EnemyTD.OFFRANGE)) {
                this.aimIndex = aimIndex;
                aimType = AT_ENEMY;
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the first eligible enemy without an active poison buff and falls back to the first
     * eligible one. With sort [4, 2, 7] and only 4 poisoned, it picks 2; if all are poisoned, it
     * picks 4.
     */
    private boolean setNoBuffAim() {
        int aim = -1;
        for (int i = 0; i < Rank.enemySort.length; i++) {
            int aimIndex = Rank.enemySort[i];
            if (!Rank.enemy[aimIndex].isFocus() && canAttack(Rank.enemy[aimIndex]) && inAttackRange(Rank.enemy[aimIndex].s.x, Rank.enemy[aimIndex].s.y, s.x, s.y, getRange(), EnemyTD.OFFRANGE)) {
                if (aim == -1) {
                    aim = aimIndex;
                }
                int[] buff_poison = Rank.enemy[aimIndex].buff[Data.BUFF_POISON];
                if (buff_poison == null || buff_poison[1] <= 0) {
                    this.aimIndex = aimIndex;
                    aimType = AT_ENEMY;
                    return true;
                }
            }
        }
        if (aim > -1) {
            this.aimIndex = aim;
            aimType = AT_ENEMY;
            return true;
        }
        return false;
    }

    public static boolean canAttack(EnemyTD enemyTD) {
        if (enemyTD.s.visible && !enemyTD.isDead()) {
            return true;
        }
        return false;
    }

    public static boolean canAttack(Deck deck) {
        if (deck.visible && !deck.isDead()) {
            return true;
        }
        return false;
    }

    /**
     * Circle centred on the tower with radius trange + offSetRange, so range 90 with offset 10
     * reaches 100.
     */
    static boolean inAttackRange(int ex, int ey, int tx, int ty, int trange, int offSetRange) {
        return Tools.pointAndCircle(ex, ey, tx, ty, trange + offSetRange);
    }

    void attackEnemy() {
        if (Rank.isPause()) {
            return;
        }
        if (aimIndex == -1) {
            s.setStatus(Sprite.ST_STOP);
            return;
        }
        if (biuSound != -1) {
        }
        // Case 3 fires bulletNum[level] bullets with 30 - level * 5 and returns early: level 0
        // gives 2 and 30, level 1 gives 3 and 25, level 2 gives 5 and 20. level must stay within 0
        // to 2.
        switch (biuIndex) {
            case 3: {
                byte[] bulletNum = {2, 3, 5};
                Bullet.addBullet(this, bulletNum[level], 30 - level * 5);
            }
            return;
            case 4: {
                int effID = 0;
                int degrees = s.degrees == null ? 0 : s.degrees[0];
                // The facing direction replaces the sprite angle: up 0, right 90, down 180, left
                // 270.
                switch (s.dir) {
                    case Sprite.DIR_UP:
                        degrees = 0;
                        break;
                    case Sprite.DIR_RIGHT:
                        degrees = 90;
                        break;
                    case Sprite.DIR_DOWN:
                        degrees = 180;
                        break;
                    case Sprite.DIR_LEFT:
                        degrees = 270;
                        break;
                }
                int[] offXY = Tools.getDegreesXYOfSpace(degrees, this.space);
                // The effect is placed space away along the angle and then turned half a circle,
                // so 90 becomes 270. Case 4 then still adds the plain bullet.
                degrees = (degrees + 180) % 360;
                Effect.addEffect(s.x + offXY[0], s.y + offXY[1], effID, degrees, 0, s.trans, 2000);
                break;
            }
        }
        Bullet.addBullet(this);
    }

    /**
     * att - def with a floor of 5: 30 against 40 gives 5, 50 against 20 gives 30.
     */
    static int getHurtVaule(int att, int def) {
        int hurt = att - def;
        return Math.max(hurt, 5);
    }

    int getAttackFrequency() {
        // Integer math: gameSpeed 1 with aspe 50 gives 24 * 100 / 50 = 48 frames, and gameSpeed 2
        // gives 24. Very fast towers are floored at 1. aspe and gameSpeed must be nonzero.
        return Math.max((24 / Rank.gameSpeed) * 100 / getSpeed(), 1);
    }

    /**
     * The cooldown drops by one per unpaused frame, and nothing else happens until it reaches
     * zero. An attack then needs an aim, a sprite facing it and no attack already running.
     */
    void runAttackFrequency() {
        if (attackFrequency > 0) {
            attackFrequency--;
            return;
        }
        if (aimIndex == -1) {
            return;
        }
        if (!s.degreesToAim()) {
            return;
        }
        if (s.isAttack()) {
            return;
        }
        s.setStatus(Sprite.ST_ATTACK);
        attackFrequency = getAttackFrequency();
    }

    /**
     * Layers by y at s.y + 1000, and a selected tower is raised to 3002. The ring draws at 4000,
     * above both.
     */
    void paint() {
        int drawLevel = s.y + 1000;
        if (isSelect) {
            drawLevel = 3002;
        }
        s.paint(level, drawLevel);
        s.drawAttackEffect(space, drawLevel);
        drawUpgradeIcon();
        drawSelect();
        drawBuff();
    }

    /**
     * Blinks only when the upgrade is affordable. The frame flips every 4 ticks and is offset by
     * id, so with gameTime 8, id 0 shows 0 and id 4 shows 1. y is clamped at 0.
     */
    void drawUpgradeIcon() {
        if (upgrade == -1) {
            return;
        }
        Tower nextTower = Engine.soldier[upgrade];
        if (nextTower.priceCreate <= Rank.money) {
            int y = Math.max(s.y - Map.tileHight / 2 - 17, 0);
            Tools.addGridImage(
                    0,
                    19,
                    s.x,
                    y,
                    2,
                    1,
                    (GCanvas.gameTime + id) / 4 % 2,
                    0,
                    (byte) 3,
                    (byte) 0,
                    2000);
        }
    }

    /**
     * initRange reads Rank.selectUnitIndex and s, so both must be set first.
     */
    void initSelect() {
        isSelect = true;
        initRange();
    }

    void removeSelect() {
    }

    void drawSelect() {
        drawRange(isSelect, 4000);
    }

    /**
     * finish reports pathIndex to the event once and then clears it, so a second call does
     * nothing.
     */
    public void sender(Event event, short pathIndex) {
        this.event = event;
        this.pathIndex = pathIndex;
    }

    public void finish() {
        if (event != null) {
            event.setEnd(pathIndex);
            event = null;
        }
    }
    Event event;
    short pathIndex;
    /* 范围编辑 */
    int rangeMax = 6;       // 排版关键
    int rangeIndex;
    /**
     * Captured in initRange.
     */
    int towerIndex;      // 注意：这个记录的不是塔的id，而是index
    /* 范围内文 */
    byte leftIcon;
    short leftMoney;
    int leftOffX;
    int leftOffY;
    byte rightIcon;
    short rightMoney;
    int rightOffX;
    int rightOffY;

    short rangeSpace = 40;

    /**
     * Right icon 3 means no upgrade, 1 an affordable one, 2 an unaffordable one; rightMoney is
     * left unchanged when there is no upgrade. Each side offset is clamped to the screen band. If
     * clamping leaves it at 0, for example s.x = 20 on the left, the icon moves 40 down when s.y <
     * 160 and 40 up otherwise.
     */
    public void initRange() {
        towerIndex = Rank.selectUnitIndex;
        leftMoney = Rank.tower[Rank.selectUnitIndex].priceSell;
        leftIcon = 0;
        if (Rank.tower[Rank.selectUnitIndex].upgrade == -1) {
            rightIcon = 3;
        } else {
            if (Engine.soldier[Rank.tower[Rank.selectUnitIndex].upgrade].priceCreate <= Rank.money) {
                rightIcon = 1;
            } else {
                rightIcon = 2;
            }
            rightMoney = Engine.soldier[Rank.tower[Rank.selectUnitIndex].upgrade].priceCreate;
        }
        leftOffX = Tools.atArea(s.x - rangeSpace, 20, Map.setOffX + GCanvas.SCREEN_WIDTH - 20) - s.x;
        leftOffY = leftOffX == 0 ? (s.y < 160 ? 40 : -40) : 0;
        rightOffX = Tools.atArea(s.x + rangeSpace, 20, Map.setOffX + GCanvas.SCREEN_WIDTH - 20) - s.x;
        rightOffY = rightOffX == 0 ? (s.y < 160 ? 40 : -40) : 0;

        System.out.println("s.x:" + s.x + "  s.y:" + s.y);
        System.out.println("leftOffX:" + leftOffX);
        System.out.println("leftOffY:" + leftOffY);
        System.out.println("rightOffX:" + rightOffX);
        System.out.println("rightOffY:" + rightOffY);
    }

    /**
     * Keeps drawing while the ring closes after deselection. With range 90 and tileWidth 48, the
     * radius at rangeIndex 3 of 6 is 106 * 3 / 6 = 53.
     */
    private void drawRange(boolean isShow, int drawLevel) {
        if (!isShow && rangeIndex == 0) {
            return;
        }
        int r = (getRange() + Map.tileWidth / 3) * rangeIndex / rangeMax;
        Tools.addARC(
                s.x - r,
                s.y - r,
                r * 2,
                r * 2,
                0,
                360,
                false,
                (byte) 0,
                -1,
                drawLevel + 1);
        // Integer division gives 0 until rangeIndex reaches rangeMax, then 1.
        int scale = Math.max(rangeIndex * 1 / rangeMax, 0) * 10000 / 10000;
        // Opening at rangeIndex 3 gives index -3 and angle 240, and the angle reaches 0 when fully
        // open; closing runs the other way.
        int index = isShow ? rangeIndex - rangeMax : rangeMax - rangeIndex;
        int angle = (40 * index + 360) % 360;
        int[] degrees = {angle, s.x, s.y};
        // Recomputed every frame so the icon follows changes in money.
        if (Rank.tower[towerIndex].upgrade == -1) {
            rightIcon = 3;
        } else if (Engine.soldier[Rank.tower[towerIndex].upgrade].priceCreate <= Rank.money) {
            rightIcon = 1;
        } else {
            rightIcon = 2;
        }
        drawRangeIcon(leftIcon, leftMoney, s.x + leftOffX * rangeIndex / rangeMax, s.y + leftOffY, scale, degrees, drawLevel);
        drawRangeIcon(rightIcon, rightMoney, s.x + rightOffX * rangeIndex / rangeMax, s.y + rightOffY, scale, degrees, drawLevel);
        if (isShow && rangeIndex < rangeMax) {
            rangeIndex++;
        }
        if (!isShow && rangeIndex > 0) {
            rangeIndex--;
        }
    }

    /**
     * The price is drawn 8 below the icon only when money is positive.
     */
    private void drawRangeIcon(int icon, short money, int x, int y, int scale, int[] degrees, int drawLevel) {
        Tools.addGridImage(
                0,
                9,
                x,
                y,
                4,
                1,
                icon,
                0,
                scale,
                scale,
                (byte) 4,
                (byte) 0,
                drawLevel + 1,
                degrees);
        if (money > 0) {
            Tools.addNum(money, 0, 2, x, y + 8, 10, 0, scale, scale, (byte) 3, drawLevel + 1, degrees);
        }
    }

    /**
     * 成长值的计算。
     *
     * @param base     基础值
     * @param exponent 倍数
     * @param lev      等级
     * @return 成长计算结果
     */
    static int growFormula(int base, int exponent, int lev) {
        int pro = 1;// 累加器
        int result = base;
        // 零阶为其本身
        if (exponent == 0) {
            return base;
        }
        // 累计相乘、相除
        for (; pro < lev; pro++) {
            result *= exponent;
            result /= 100;
        }
        return result;
    }
}
