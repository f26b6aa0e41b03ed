/*
 * Works out how a tracked vehicle of a given size stands on a `Land` world and which moves it may
 * make. `footing` lays a grid of support points under the body, finds ground under each point from
 * the centre outward, and fits pitch, roll and frame height to that ground. It also records walls,
 * liquid and blocked columns. `step` advances one tick: it sets speed, tries the turn and then the
 * drive, and checks each through `move`, which splits the motion into short pieces that `mayMove`
 * compares pairwise. It then tries to free a jammed vehicle, and finally eases the height toward
 * the frame or applies falling. `accepts` replays a proposed change between two states with the
 * same piece checks.
 */
package dev.sytalio.cat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Опора, наклон и движение гусеничной машины по миру, заданному {@link Land} */
public final class CatPhysics {
    /** наибольшая высота, на которую гусеница заходит за один шаг */
    public static final double STEP = 1.0625;

    /** шаг сетки точек опоры под корпусом */
    public static final double SPACING = 0.5;

    /** отступ крайних точек опоры от контура корпуса */
    private static final double INSET = 0.01;

    /** на сколько опускаем раму на крутом склоне, к средней высоте опоры */
    private static final double SETTLE = 0.25;

    /** наклон, начиная с которого раму опускаем */
    private static final double STEEP = 0.5;

    /** изменение скорости за тик */
    private static final double ACCELERATION = 0.05;

    /** наименьший подъём или спуск за тик */
    private static final double SLOWEST_CLIMB = 0.35;

    /** прирост скорости падения за тик */
    private static final double GRAVITY = 0.08;
    /** наибольшая скорость падения */
    private static final double FASTEST_FALL = 0.9;

    /** длина отрезка, на которые делится проверяемое перемещение */
    private static final double LONGEST_PIECE = 0.5;

    /** угол, на которые делится проверяемый поворот */
    private static final double LARGEST_TURN = 5;

    /** насколько выше рамы машина ещё считается стоящей на земле */
    private static final double HOVER = 0.25;

    private static final double EASE = 0.2;

    /** доля и предел подтягивания высоты к раме за тик */
    private static final double GIVE = 0.2;

    /** разница с рамой, ниже которой высота просто приравнивается к ней */
    private static final double SETTLED = 0.005;

    /** насколько проверка препятствий начинается выше земли */
    private static final double SINK = 0.07;

    /** длина шага, которым проверяется движение за тик */
    private static final double STRIDE = 0.15;

    /** шаг сдвига при выходе из затора */
    private static final double EASE_OFF = 0.05;

    /** наибольшее число шагов сдвига при выходе из затора */
    private static final int EASES = 6;

    /** допуск, в пределах которого положение считается неизменным */
    private static final double SAME = 0.001;

    /** точка опоры под корпусом */
    private static final class Point {
        /** место в сетке: ряд вдоль и колонка поперёк */
        final int i, j;
        /**
         * Offset of the point from the body centre, in blocks along and across the body; used to
         * evaluate the fitted plane at this point.
         */
        final double ahead, right;
        /**
         * World position of the point after rotating the offset by yaw.
         */
        double x, z;
        /** высота, от которой ищется земля; после опоры — найденная земля */
        double reference;

        /**
         * Surface height returned by the search, or NaN when it fell below the bottom of the
         * search range.
         */
        double found = Double.NaN;
        /**
         * Meaningful only when `support` is set.
         */
        double ground;
        /** нижняя граница поиска земли */
        double lowest;
        /**
         * Set when ground was found within range and the point is not a wall.
         */
        boolean support;
        /** упёрлась в стену выше шага */
        boolean wall;

        Point(int i, int j, double ahead, double right) {
            this.i = i; this.j = j; this.ahead = ahead; this.right = right;
        }
    }

    /** опора корпуса в одном положении и данные для проверки перехода в соседнее */
    private record Footing(CatRest rest, double[] x, double[] z, double[] ground, double[] tracks,
                           Set<Long> obstacles, double over) {
        /** все точки опоры упёрлись в стену */
        boolean buried() { return !Double.isNaN(over); }
    }

    private CatPhysics() {}

    /**
     * Returns only the rest part of the footing.
     */
    public static CatRest rest(Land land, CatSize size, double x, double y, double z, double yaw) {
        return footing(land, size, x, y, z, yaw).rest();
    }

    private static Footing footing(Land land, CatSize size, double x, double y, double z, double yaw) {
        int rows = rings(size.length());
        int columns = rings(size.width());

        // Indices are shifted by `rows` and `columns` so that `i` and `j` can run from negative to
        // positive. For the COMPACT size this gives 9 by 7, that is 63 points.
        Point[][] grid = new Point[2 * rows + 1][2 * columns + 1];
        List<Point> outward = new ArrayList<>();
        for (int i = -rows; i <= rows; i++) {
            for (int j = -columns; j <= columns; j++) {
                Point p = new Point(i, j, i * (size.length() / 2 - INSET) / rows, j * (size.width() / 2 - INSET) / columns);
                double[] d = Footprint.offset(yaw, p.ahead, p.right);
                p.x = x + d[0]; p.z = z + d[1];
                grid[i + rows][j + columns] = p;
                outward.add(p);
            }
        }
        // от центра наружу, чтобы каждая точка опиралась на уже найденную соседку ближе к центру
        outward.sort(Comparator.comparingInt(p -> Math.abs(p.i) + Math.abs(p.j)));

        // Counts walls, liquid under missing ground and blocked columns.
        int blocked = 0;
        Set<Long> obstacles = new HashSet<>();
        for (Point p : outward) {
            int si = Integer.signum(p.i), sj = Integer.signum(p.j);
            boolean middle = si == 0 && sj == 0;
            // The neighbour one step closer to the centre on each nonzero axis has a smaller
            // `|i|+|j|`, so it was handled earlier. Its reference is its ground if it found
            // support, otherwise its own reference.
            double reference = middle ? y : grid[p.i - si + rows][p.j - sj + columns].reference;
            // The centre looks up to 2 blocks below the body; other points look only one step
            // below their neighbour.
            double down = middle ? 2.0 : STEP;
            double found = land.surface(p.x, p.z, reference + STEP + SPACING, reference - down);
            p.reference = reference;
            p.lowest = reference - down;
            // NaN marks both a miss and a result below the range.
            p.found = found >= reference - down ? found : Double.NaN;
            // Rising ground counts as a wall only when it is more than a step above both the
            // neighbour and the body, and no two-step route through a side column exists.
            if (found > reference + STEP && found > y + STEP && !stepped(land, p, x, z, reference, found)) {
                p.wall = true;
                blocked++;
                continue;
            }
            // The negated comparison also treats NaN as no ground.
            if (!(found >= reference - down)) {
                // A plain drop is allowed, but liquid within 8 blocks below counts the point as
                // blocked and its column as an obstacle.
                if (land.liquid(p.x, p.z, reference - 8.0, reference)) {
                    blocked++;
                    obstacles.add(column(p.x, p.z));
                }
                continue;
            }
            p.support = true;
            p.ground = found;
            p.reference = found;
        }

        double pitch = slope(outward, true), roll = slope(outward, false);
        boolean supported = false;
        double height = y, neededSum = 0;
        int needing = 0;
        for (Point p : outward) {
            if (!p.support) continue;
            // The centre frame height at which the fitted plane passes through this point's
            // ground. Taking the maximum keeps every supported point at or below the plane.
            double needed = p.ground - pitch * p.ahead - roll * p.right;
            height = supported ? Math.max(height, needed) : needed;
            neededSum += needed;
            needing++;
            supported = true;
        }

        if (needing > 0 && Math.max(Math.abs(pitch), Math.abs(roll)) >= STEEP) {
            // On a steep slope the frame sinks toward the mean needed height, by at most SETTLE.
            // With a height of 66 and a mean of 65.9 it drops by 0.1; with a mean of 65 it drops
            // by 0.25.
            height -= Math.min(SETTLE, height - neededSum / needing);
        }

        for (Point p : outward) {
            if (p.wall) continue;
            // Height of the fitted plane at this point, or the body's y when nothing supports it.
            double plane = supported ? height + pitch * p.ahead + roll * p.right : y;
            double floor = p.support ? p.ground : plane;
            // An unsupported point starts its clearance no lower than the bottom of its ground
            // search.
            double clear = p.support ? floor : Math.max(floor, p.lowest);
            // Checks the column from just above the ground up to the top of the body over the
            // plane or the ground, whichever is higher.
            if (land.blocked(p.x, p.z, clear + SINK, Math.max(plane, floor) + size.height())) {
                blocked++;
                obstacles.add(column(p.x, p.z));
            }
        }

        double[] xs = new double[outward.size()], zs = new double[xs.length];
        double[] grounds = new double[xs.length], tracks = new double[xs.length];
        // Buried only when every point hit a wall; `over` is then the lowest of their found
        // surfaces.
        boolean buried = outward.stream().allMatch(p -> p.wall);
        double over = buried ? outward.stream().mapToDouble(p -> p.found).min().orElse(y) : Double.NaN;
        for (int i = 0; i < outward.size(); i++) {
            Point p = outward.get(i);
            xs[i] = p.x; zs[i] = p.z; grounds[i] = p.found;
            // Plane heights per point, which `mayMove` uses as a second bound on rises.
            tracks[i] = supported ? height + pitch * p.ahead + roll * p.right : y;
        }
        return new Footing(new CatRest(blocked, supported, height, pitch, roll), xs, zs, grounds, tracks, obstacles, over);
    }

    /**
     * Packs `floor(x)` into the high 32 bits and `floor(z)` into the low 32 bits, so each block
     * column gets one key. For example, x = -0.5 and z = 3.2 give high bits of -1 and low bits of
     * 3.
     */
    private static long column(double x, double z) {
        return (((long) Math.floor(x)) << 32) | (((long) Math.floor(z)) & 0xFFFFFFFFL);
    }

    /** число рядов точек опоры по одну сторону от центра */
    private static int rings(double side) {
        // For a side of 4 this gives `ceil((2 - 0.01) / 0.5) = 4` rings; for a side of 3 it gives
        // 3.
        return (int) Math.ceil((side / 2 - INSET) / SPACING);
    }

    /**
     * True when the rise to `found` can be climbed in two steps. The route goes through the column
     * one block toward the body centre along x, or along z. A signum of 0 makes that column the
     * point itself.
     */
    private static boolean stepped(Land land, Point p, double x, double z, double reference, double found) {
        for (double[] bend : new double[][] {{p.x + Math.signum(x - p.x), p.z}, {p.x, p.z + Math.signum(z - p.z)}}) {
            double between = land.surface(bend[0], bend[1], reference + STEP + SPACING, reference - STEP);
            // Each of the two rises must be at most STEP.
            if (between - reference <= STEP && found - between <= STEP) return true;
        }
        return false;
    }

    /**
     * Mean ground of the positive half minus mean ground of the negative half, divided by the
     * difference of their mean offsets. For example, means of 65 and 64 at offsets +1 and -1 give
     * 0.5. The result is clamped to [-1, 1] and is 0 when either half has no support.
     */
    private static double slope(List<Point> points, boolean along) {
        double[] ground = new double[2], distance = new double[2];
        int[] count = new int[2];
        for (Point p : points) {
            int index = along ? p.i : p.j;
            if (!p.support || index == 0) continue;
            int half = index > 0 ? 1 : 0;
            ground[half] += p.ground;
            distance[half] += along ? p.ahead : p.right;
            count[half]++;
        }
        if (count[0] == 0 || count[1] == 0) return 0;
        double rise = ground[1] / count[1] - ground[0] / count[0];
        return Math.max(-1, Math.min(1, rise / (distance[1] / count[1] - distance[0] / count[0])));
    }

    /**
     * Points are matched by index, which lines up because both footings are built for the same
     * size and sorted the same way.
     */
    private static boolean mayMove(Land land, Footing from, Footing to, double y) {
        // Obstacle columns already touched at `from` do not stop the move, but any new obstacle
        // column does.
        if (!from.obstacles().containsAll(to.obstacles())) return false;
        for (int i = 0; i < to.ground().length; i++) {
            // A point that had no ground is compared against the body's height instead.
            double was = Double.isNaN(from.ground()[i]) ? y : from.ground()[i];
            double now = to.ground()[i];
            // A rise is refused only if it exceeds a step over both the old ground and the old
            // plane, and no two-step route exists.
            if (now - was > STEP && now - from.tracks()[i] > STEP
                    && !steppedAcross(land, from.x()[i], from.z()[i], to.x()[i], to.z()[i], was, now)) return false;
        }
        return true;
    }

    /**
     * Same two-step test as `stepped`, but through the two corner columns of the move from the old
     * position to the new one.
     */
    private static boolean steppedAcross(Land land, double fromX, double fromZ, double toX, double toZ,
                                          double was, double now) {
        for (double[] bend : new double[][] {{toX, fromZ}, {fromX, toZ}}) {
            double between = land.surface(bend[0], bend[1], was + STEP + SPACING, was - STEP);
            if (between - was <= STEP && now - between <= STEP) return true;
        }
        return false;
    }

    private static Footing move(Land land, CatSize size, Footing from, double x, double z, double yaw,
                                double toX, double toZ, double toYaw, double y) {
        // Adds the arc that the body's corner sweeps during the turn. For COMPACT turning 3.5
        // degrees, this is 2.5 × 0.061 ≈ 0.153, which gives `ceil(0.153 / 0.15) = 2` pieces.
        double far = Math.hypot(toX - x, toZ - z)
                + Math.hypot(size.width(), size.length()) / 2 * Math.toRadians(Math.abs(toYaw - yaw));
        int pieces = (int) Math.ceil(far / STRIDE);
        Footing last = from;
        // Checks each intermediate footing against the previous one; height stays at `y`
        // throughout.
        for (int i = 1; i < pieces; i++) {
            double part = (double) i / pieces;
            Footing next = footing(land, size, x + (toX - x) * part, y, z + (toZ - z) * part, yaw + (toYaw - yaw) * part);
            if (!mayMove(land, last, next, y)) return null;
            last = next;
        }
        Footing end = footing(land, size, toX, y, toZ, toYaw);
        // The end position must be reachable both from the start and from the last intermediate
        // piece.
        return mayMove(land, from, end, y) && (last == from || mayMove(land, last, end, y)) ? end : null;
    }

    public static CatState step(Land land, CatSize size, CatState state, CatInput input) {
        double target = input.forward() * (input.forward() >= 0 ? size.speed() : size.reverse());
        // Speed moves toward the target by at most ACCELERATION per tick; COMPACT pressing forward
        // from rest reaches 0.05.
        double speed = state.speed() + Math.max(-ACCELERATION, Math.min(ACCELERATION, target - state.speed()));
        double x = state.x(), y = state.y(), z = state.z();
        float yaw = state.yaw();
        Footing here = footing(land, size, x, y, z, yaw);
        // A buried body only rises, by at most SLOWEST_CLIMB, toward the lowest surface it hit,
        // and loses all speed.
        if (here.buried()) {
            return new CatState(x, Math.min(y + SLOWEST_CLIMB, here.over()), z, yaw, 0, 0);
        }
        boolean asked = input.turn() != 0 || speed != 0;
        boolean moved = false;
        if (input.turn() != 0) {
            float turned = (float) (yaw + input.turn() * size.turn());
            Footing next = move(land, size, here, x, z, yaw, x, z, turned, y);
            if (next != null) {
                yaw = turned;
                here = next;
                moved = true;
            }
        }
        if (speed != 0) {
            double[] offset = Footprint.offset(yaw, speed, 0);
            // The drive uses the yaw and footing produced by the turn above.
            Footing next = move(land, size, here, x, z, yaw, x + offset[0], z + offset[1], yaw, y);
            if (next != null) {
                x += offset[0];
                z += offset[1];
                here = next;
                moved = true;
            } else {
                // A blocked drive stops the vehicle.
                speed = 0;
            }
        }
        // The vehicle was asked to move but neither the turn nor the drive worked while it stands
        // on the ground, so it tries a small sideways or lengthwise shift with speed cleared.
        if (asked && !moved && onTheGround(here.rest(), y)) {
            double[] off = outOfAJam(land, size, here, x, y, z, yaw);
            if (off != null) return new CatState(off[0], y, off[1], yaw, 0, 0);
        }
        if (here.buried()) {
            return new CatState(x, Math.min(y + SLOWEST_CLIMB, here.over()), z, yaw, 0, 0);
        }
        CatRest rest = here.rest();
        double climb = Math.max(SLOWEST_CLIMB, Math.abs(speed));
        double fall = 0;
        // Follow the frame only while `y` is at most a step above it; otherwise fall.
        if (rest.supported() && y - rest.height() <= STEP) {
            // Predicts the height change along the slope. For example, with y = 64, frame 65,
            // pitch 0 and speed 0.3: eased is 64.2, which is clamped up to 64.8, and the climb
            // limit of 0.35 gives 64.35.
            double along = y + rest.pitch() * speed;
            // подтягиваемся к высоте рамы, но не дальше GIVE от неё
            double eased = along + GIVE * (rest.height() - along);
            eased = Math.max(rest.height() - GIVE, Math.min(rest.height() + GIVE, eased));
            if (Math.abs(eased - rest.height()) < SETTLED) eased = rest.height();
            y = Math.max(y - climb, Math.min(y + climb, eased));
        } else {
            // Fall speed grows by GRAVITY per tick up to FASTEST_FALL, and a supported body stops
            // at the frame height.
            fall = Math.min(FASTEST_FALL, state.fall() + GRAVITY);
            y = rest.supported() ? Math.max(rest.height(), y - fall) : y - fall;
        }
        return new CatState(x, y, z, yaw, speed, fall);
    }

    /**
     * Ищет небольшой сдвиг, после которого застрявшая машина может ехать вперёд или назад.
     * Сдвиг, открывающий оба направления, предпочтительнее открывающего одно.
     * null, если машина и так может сдвинуться или сдвиг не найден.
     */
    private static double[] outOfAJam(Land land, CatSize size, Footing from,
                                      double x, double y, double z, double yaw) {
        // Returns null if a single EASE_OFF slide forward or back already works.
        for (double step : new double[] {EASE_OFF, -EASE_OFF})
            if (canSlide(land, size, from, x, y, z, yaw, step, 1)) return null;
        int steps = 10;
        double[][] ways = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        double[] oneWay = null;
        for (int far = 1; far <= EASES; far++) {
            for (double[] way : ways) {
                // Offsets of 0.05 to 0.3 are tried, nearest first; at each distance the order is
                // left, right, back, forward.
                double[] by = Footprint.offset(yaw, way[0] * far * EASE_OFF, way[1] * far * EASE_OFF);
                double atX = x + by[0], atZ = z + by[1];
                Footing there = move(land, size, from, x, z, yaw, atX, atZ, yaw, y);
                if (there == null || !onTheGround(there.rest(), y)) continue;
                // `canSlide` offsets are cumulative from the shifted spot, so ten slides cover 0.5
                // blocks in each direction.
                boolean on = canSlide(land, size, there, atX, y, atZ, yaw, EASE_OFF, steps);
                boolean back = canSlide(land, size, there, atX, y, atZ, yaw, -EASE_OFF, steps);
                // A shift that opens both directions wins at once; otherwise the first shift that
                // opens one direction is kept.
                if (on && back) return new double[] {atX, atZ};
                if (oneWay == null && (on || back)) oneWay = new double[] {atX, atZ};
            }
        }
        return oneWay;
    }

    /**
     * True when every slide of `i × step`, for `i` from 1 to `steps`, passes `mayMove` from the
     * previous one.
     */
    private static boolean canSlide(Land land, CatSize size, Footing from, double x, double y,
                                    double z, double yaw, double step, int steps) {
        for (int i = 1; i <= steps; i++) {
            double[] offset = Footprint.offset(yaw, i * step, 0);
            Footing next = footing(land, size, x + offset[0], y, z + offset[1], yaw);
            if (!mayMove(land, from, next, y)) return false;
            from = next;
        }
        return true;
    }

    /**
     * Replays the turn in pieces of at most LARGEST_TURN at the start position, then the
     * translation in pieces of at most LONGEST_PIECE at the final yaw.
     */
    public static boolean accepts(Land land, CatSize size, CatState from, CatState to) {
        double dx = to.x() - from.x(), dy = to.y() - from.y(), dz = to.z() - from.z();
        // Shortest signed turn: going from 10 to 350 gives -20, which is 4 pieces of 5 degrees.
        double turn = Math.IEEEremainder(to.yaw() - from.yaw(), 360d);
        int turns = (int) Math.ceil(Math.abs(turn) / LARGEST_TURN);
        int pieces = (int) Math.ceil(Math.hypot(dx, dz) / LONGEST_PIECE);

        Footing last = footing(land, size, from.x(), from.y(), from.z(), from.yaw());
        Footing there = footing(land, size, to.x(), to.y(), to.z(), to.yaw());
        if (last.buried() || there.buried()) {
            // While buried, only a rise in place of up to about SLOWEST_CLIMB is accepted.
            return Math.hypot(dx, dz) < SAME && Math.abs(turn) < SAME && dy >= 0 && dy <= 0.351;
        }
        for (int i = 1; i <= turns; i++) {
            Footing next = footing(land, size, from.x(), from.y(), from.z(), from.yaw() + turn * i / turns);
            if (!mayMove(land, last, next, from.y())) return false;
            last = next;
        }
        for (int i = 1; i <= pieces; i++) {
            double part = (double) i / pieces;
            // Height is interpolated to the start of each piece, one piece behind the horizontal
            // position.
            double y = from.y() + dy * (i - 1) / pieces;
            Footing next = footing(land, size, from.x() + dx * part, y,
                    from.z() + dz * part, from.yaw() + turn);
            if (!mayMove(land, last, next, y)) return false;
            last = next;
        }
        CatRest end = there.rest(), seen = last.rest();
        if (!onTheGround(end, to.y()) && !onTheGround(seen, to.y())) {
            // When the end is off the ground in both footings, only a drop of at least SINK is
            // accepted.
            return from.y() - to.y() >= SINK;
        }
        // Otherwise the move is accepted if it does not descend, or if it ends no more than 1.5
        // below a supported frame height.
        return to.y() >= from.y()
                || (seen.supported() && to.y() >= seen.height() - SPACING * 3)
                || (end.supported() && to.y() >= end.height() - SPACING * 3);
    }

    /**
     * Within HOVER above the frame still counts as on the ground.
     */
    private static boolean onTheGround(CatRest rest, double y) {
        return rest.supported() && y <= rest.height() + HOVER;
    }
}
