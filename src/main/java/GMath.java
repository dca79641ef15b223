/**
 * Integer-only trigonometry in fixed point, where 4096 stands for 1.0: sin and cos read a
 * 360-entry table indexed by whole degrees, and sqrt returns a root scaled by 100. angle combines
 * them. It classifies where the second screen point lies with getExactQD and turns that code into
 * a starting table index with getAngleArea. It then computes a scaled sine from dx and the sqrt
 * length, and scans 90 table entries for that value. The only state the methods share is the
 * static sine table.
 */
public class GMath {

    // 定点数倍率
    static final short RATIO = 1 << 12;

    // 0~359度的正弦值，放大 RATIO 倍
    static short[] sinTable = {0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990,
            1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985,
            2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845,
            2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510,
            3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937,
            3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
            4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974,
            3956, 3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582,
            3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946,
            2896, 2845, 2793, 2740, 2687, 2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109,
            2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467, 1400, 1333, 1265, 1197, 1129,
            1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71,
            0, -71, -142, -214, -285, -356, -428, -499, -570, -640, -711, -781, -851, -921, -990,
            -1060, -1129, -1197, -1265, -1333, -1400, -1467, -1534, -1600, -1665, -1731, -1795, -1859, -1922, -1985,
            -2047, -2109, -2170, -2230, -2290, -2349, -2407, -2465, -2521, -2577, -2632, -2687, -2740, -2793, -2845,
            -2896, -2946, -2995, -3043, -3091, -3137, -3183, -3227, -3271, -3313, -3355, -3395, -3435, -3473, -3510,
            -3547, -3582, -3616, -3649, -3681, -3712, -3741, -3770, -3797, -3823, -3848, -3872, -3895, -3917, -3937,
            -3956, -3974, -3991, -4006, -4020, -4033, -4045, -4056, -4065, -4073, -4080, -4086, -4090, -4093, -4095,
            -4096, -4095, -4093, -4090, -4086, -4080, -4073, -4065, -4056, -4045, -4033, -4020, -4006, -3991, -3974,
            -3956, -3937, -3917, -3895, -3872, -3848, -3823, -3797, -3770, -3741, -3712, -3681, -3649, -3616, -3582,
            -3547, -3510, -3473, -3435, -3395, -3355, -3313, -3271, -3227, -3183, -3137, -3091, -3043, -2995, -2946,
            -2896, -2845, -2793, -2740, -2687, -2632, -2577, -2521, -2465, -2407, -2349, -2290, -2230, -2170, -2109,
            -2048, -1985, -1922, -1859, -1795, -1731, -1665, -1600, -1534, -1467, -1400, -1333, -1265, -1197, -1129,
            -1060, -990, -921, -851, -781, -711, -640, -570, -499, -428, -356, -285, -214, -142, -71

    };

    // 获取 sin 值
    public static short sin(int degree) {
        // Adds whole turns until the degree is non-negative so the modulo below yields an index in
        // 0..359; for example -30 becomes 330, which reads -2048, about -0.5 scaled.
        while (degree < 0) {
            degree += 360;
        }
        return sinTable[degree % 360];
    }

    // 获取 cos 值
    public static short cos(int degree) {
        // Shifts by a quarter turn: cos(0) reads sin(90), the table's 4096.
        return sin(90 + degree);
    }

    /**
     * 获取两点x1,y1到x2,y2 之间线段的角度
     */
    public static int angle(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        //屏幕坐标系Y轴向下
        int dy = y1 - y2;
        int qd = getExactQD(x1, y1, x2, y2);
        // Two equal points have no direction and a zero length: their angle is 0.
        if (qd == 0) {
            return 0;
        }
        int start = getAngleArea(qd);
        // sqrt returns the length times 100, so the extra factor 100 cancels and sin is dx over
        // the length, scaled by RATIO; for (0,0) to (3,-4), dy is 4, the length reads 500 and sin
        // is 4096*300/500 = 2457.
        int sin = RATIO * dx * 100 / sqrt(dx * dx + dy * dy);
        int angle = 0;
        // Scans one quarter of the table from the start index and takes the first degree whose
        // entry equals sin or, together with the next entry, brackets it; in the example above
        // quadrant 1 starts at 0 and 2457 lies between entries 36 and 37, giving 36. If nothing
        // matches, angle stays 0.
        for (int i = start; i < start + 90; i++) {
            if (sin == sinTable[i]) {
                angle = i;
                break;
            }
            // Guards index 359, which has no following entry to compare against.
            if (i + 1 < sinTable.length) {
                if (sin > sinTable[i] && sin < sinTable[i + 1]) {
                    angle = i;
                    break;
                } else if (sin < sinTable[i] && sin > sinTable[i + 1]) {
                    angle = i;
                    break;
                }
            }
        }
        return angle;
    }

    private static int getAngleArea(int qd) {
        switch (qd) {
            case 1:
                return 0;
            case 2:
                return 270;
            case 3:
                return 180;
            case 4:
                return 90;
            default:
                // Axis codes 5 to 8 fall here and map to 0, 90, 180 and 270.
                return (qd - 1) % 4 * 90;
        }
    }

    /**
     * Codes 1 to 4 are the quadrants of the second point relative to the first with y growing
     * downward: 1 up-right, 2 up-left, 3 down-left, 4 down-right; 5 to 8 are straight up, right,
     * down and left.
     */
    static byte getExactQD(int x1, int y1, int x2, int y2) {
        if (x1 != x2 && y1 != y2) {
            if (x2 > x1) {
                return (byte) (y2 > y1 ? 4 : 1);
            } else {
                return (byte) (y2 > y1 ? 3 : 2);
            }
        } else {
            if (x1 == x2) {
                if (y2 > y1) {
                    return 7;
                }
                if (y2 < y1) {
                    return 5;
                }
            }
            if (y2 == y1) {
                if (x2 > x1) {
                    return 6;
                }
                if (x2 < x1) {
                    return 8;
                }
            }
            // Reached only when both points coincide.
            return 0;
        }
    }

    /**
     * 获得正弦角位区
     */
    private static short getAngleArea(int dx, int dy) {
        // Chooses 0, 90, 180 or 270 from the signs of dx and dy; a negative dx with dy zero
        // matches no branch and falls through to the final 0.
        if (dx >= 0 && dy >= 0) {
            return 0;
        }
        if (dx >= 0 && dy < 0) {
            return 90;
        }
        if (dx < 0 && dy < 0) {
            return 180;
        }
        if (dx < 0 && dy > 0) {
            return 270;
        }
        return 0;
    }

    /**
     * 开平方，结果放大100倍
     */
    public static final int sqrt(long v) {
        // Zero and negative inputs return 0.
        if (v > 0) {
            // Scaling the input by 10000 makes the integer root come out 100 times larger, keeping
            // two decimal places.
            v *= 10000;
            long c;
            long r = v;
            // Newton iteration from v, which is never below the root, that stops once r no longer
            // decreases and returns the last value; for 25, v is 250000 and r falls to 500, for
            // 40000 (a segment of 200 pixels) it falls to 20000.
            do {
                c = r;
                r = ((v / r) + r) / 2;
            } while (r < c);
            return (int) c;
        }
        return 0;
    }
}
