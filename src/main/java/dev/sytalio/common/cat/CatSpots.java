package dev.sytalio.common.cat;

import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatRest;
import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.Footprint;
import dev.sytalio.common.snow.SnowEdit;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.snow.BladeCell;
import dev.sytalio.snow.BladeGrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Reading the footprint and writing it back, shared by dozing and pouring:
 * where snow can be, how deep it is, what to build where, and asking the
 * driver's permission for it.
 */
final class CatSpots {
    /** How far other cats are looked for. */
    private static final double OTHERS = 16;

    /**
     * Index i of a spot list lines up with index i of the cell list and the depth array built from
     * it.
     */
    record Spot(BladeCell cell, SnowStacks.Stack stack) {}

    private CatSpots() {}

    /** The stacks under an across-by-[from,to] footprint astride the cat, one slot per whole block. */
    static List<Spot> read(SnowcatEntity cat, BladeGrade grade, double across,
            double from, double to) {
        Level level = cat.m_9236_();
        // Other cats are fetched once rather than for each slot.
        List<SnowcatEntity> others = level.m_6443_(
                SnowcatEntity.class,
                new AABB(cat.m_20183_()).m_82400_(OTHERS),
                other -> other != cat);
        List<Spot> spots = new ArrayList<>();
        // The footprint is asked for one block wider than needed; the check below then keeps only cells
        // whose centre lies strictly inside half the width.
        for (int[] column : Footprint.cells(cat.m_20185_(), cat.m_20189_(), cat.m_146908_(),
                across + 1, from, to)) {
            int x = column[0];
            int z = column[1];
            double dx = x + 0.5 - cat.m_20185_();
            double dz = z + 0.5 - cat.m_20189_();
            double ahead = Footprint.ahead(cat.m_146908_(), dx, dz);
            double right = Footprint.right(cat.m_146908_(), dx, dz);
            // With across 3 a centre must sit less than 1.5 from the middle, so centres exactly on
            // the edge are left out.
            if (Math.abs(right) >= across / 2 - 1e-9) continue;
            // Skips columns whose diagonal neighbours are in unloaded chunks.
            if (!loadedAround(level, x, z)) continue;
            // The stack is looked for just below where the grade reaches at this cell.
            int guess = Mth.m_14107_(grade.height() + grade.pitch() * ahead
                    + grade.roll() * right - 0.01);
            SnowStacks.Stack stack = SnowStacks.spot(level, x, z, guess);
            if (stack == null) continue;
            // Open only where the snow is uncovered, supported, unoccupied and not under another cat.
            boolean open = (stack.eighths() == 0 || !SnowStacks.covered(level, stack))
                    && SnowStacks.supported(level, stack)
                    && !SnowStacks.occupied(level, stack)
                    && others.stream().noneMatch(other -> Footprint.contains(
                            other.m_20185_(), other.m_20189_(), other.m_146908_(),
                            other.size().width(), other.size().length(), x + 0.5, z + 0.5));
            // Room is only measured on the server and only for open cells; otherwise the cell may
            // hold no more than its current depth.
            int most = open && level instanceof ServerLevel server
                    ? SnowStacks.room(server, stack) : 0;
            // A cell can always hold what was already there.
            spots.add(new Spot(new BladeCell(ahead, right,
                    stack.bottom().m_123342_() * 8, stack.eighths(), open,
                    Math.max(stack.eighths(), most)), stack));
        }
        return spots;
    }

    /** The grade fitted to the snow under the cat, else the one the cat rests at. */
    static BladeGrade grade(SnowcatEntity cat) {
        CatSize size = cat.size();
        CatRest rest = CatPhysics.rest(new CatLand(cat.m_9236_(), cat), size,
                cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), cat.m_146908_());
        // When the rest finds no support, the cat's own height is used instead.
        BladeGrade resting = new BladeGrade(
                rest.supported() ? rest.height() : cat.m_20186_(), rest.pitch(), rest.roll());
        // Fitted to the cells under the cat's own footprint.
        List<BladeCell> under = read(cat, resting, size.width(), -size.length() / 2.0,
                size.length() / 2.0).stream().map(Spot::cell).toList();
        return BladeGrade.fit(under).orElse(resting);
    }

    /**
     * Asks {@code plan} for the depths, and the driver's permission for each cell
     * it would change; a cell refused is closed or limited and the plan is asked
     * again.
     */
    static boolean apply(SnowcatEntity cat, ServerPlayer driver, List<Spot> spots,
            Function<List<BladeCell>, int[]> plan) {
        // With no spots the plan is never asked and the result counts as done.
        if (spots.isEmpty()) return true;
        List<BladeCell> cells = new ArrayList<>(spots.stream().map(Spot::cell).toList());
        boolean[] asked = new boolean[cells.size()];
        // Refusals remembered from earlier ticks apply before the first plan. A shut cell is
        // closed and held at its depth; a limited cell keeps its surface at or below the top,
        // never below its current depth. Ground 512, depth 4, most 24, top 530 gives most 18.
        for (int i = 0; i < cells.size(); i++) {
            Integer top = cat.refusals.top(spots.get(i).stack().bottom());
            if (top == null) continue;
            BladeCell cell = cells.get(i);
            boolean shut = top == CatRefusals.SHUT;
            int most = shut ? cell.depth()
                    : Math.max(cell.depth(), Math.min(cell.most(), top - cell.ground()));
            cells.set(i, new BladeCell(cell.ahead(), cell.right(), cell.ground(),
                    cell.depth(), shut ? false : cell.open(), most));
        }
        // Ends because each cell is asked at most once and another round runs only when some cell
        // was asked in this one.
        while (true) {
            int[] depth = plan.apply(Collections.unmodifiableList(cells));
            boolean asking = false;
            for (int i = 0; i < cells.size(); i++) {
                BladeCell cell = cells.get(i);
                // Unchanged, already asked and closed cells need no permission.
                if (depth[i] == cell.depth() || asked[i] || !cell.open()) continue;
                asked[i] = true;
                SnowStacks.Stack stack = spots.get(i).stack();
                boolean may = SnowEdit.mayChange(driver, stack, ItemStack.f_41583_);
                // Where the change is not permitted the cell is closed or limited, remembered,
                // and the plan is asked again.
                int most = may
                        ? Math.max(cell.depth(), SnowEdit.allowed(
                                driver, stack, cell.most(), ItemStack.f_41583_))
                        : cell.depth();
                // A permitted cell that has no snow and no room is closed too.
                boolean open = may && (cell.depth() > 0 || most > 0);
                cells.set(i, new BladeCell(cell.ahead(), cell.right(), cell.ground(),
                        cell.depth(), open, most));
                if (!open) {
                    cat.refusals.shut(stack.bottom());
                } else if (most < cell.most()) {
                    // The limit is stored as an absolute surface height, so the refusals check in apply recovers most
                    // by subtracting ground.
                    cat.refusals.limit(stack.bottom(), cell.ground() + most);
                }
                // The plan is asked again if a cell closed or the plan wanted more than the cell
                // now allows.
                asking |= !open || depth[i] > most;
            }
            if (!asking) return write(cat, driver, spots, cells, depth);
        }
    }

    private static boolean write(SnowcatEntity cat, ServerPlayer driver, List<Spot> spots,
            List<BladeCell> cells, int[] depth) {
        // The edit covers the bounding box of the spot columns; its height comes from the first
        // spot. Columns x 10 to 14 and z 20 to 22 give middle x 12, z 21 and radius 3.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Spot spot : spots) {
            BlockPos pos = spot.stack().bottom();
            minX = Math.min(minX, pos.m_123341_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxX = Math.max(maxX, pos.m_123341_());
            maxZ = Math.max(maxZ, pos.m_123343_());
        }
        BlockPos middle = new BlockPos(
                (minX + maxX) / 2,
                spots.get(0).stack().bottom().m_123342_(),
                (minZ + maxZ) / 2);
        SnowEdit edit = new SnowEdit(driver.m_284548_(), middle,
                Math.max(maxX - minX, maxZ - minZ) / 2 + 1);
        List<BlockPos> changed = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            if (depth[i] != cells.get(i).depth()) {
                // Changed columns are kept so the slope pass can find their neighbours.
                edit.depth(spots.get(i).stack(), depth[i], 0);
                changed.add(spots.get(i).stack().bottom());
            }
        }
        // Unchanged open columns of thin snow beside a changed one are sloped to meet it.
        if (!edit.changed()) return true;
        for (int i = 0; i < spots.size(); i++) {
            SnowStacks.Stack stack = spots.get(i).stack();
            // Columns with a remembered refusal are left alone.
            if (depth[i] != cells.get(i).depth() || !cells.get(i).open()
                    || !thin(driver.m_284548_(), stack)
                    || cat.refusals.top(stack.bottom()) != null) continue;
            if (changed.stream().anyMatch(changedPos -> beside(changedPos, stack.bottom()))) {
                if (SnowEdit.mayChange(driver, stack, ItemStack.f_41583_)) {
                    edit.slopeThinSnow(stack);
                } else {
                    // A refused slope is remembered so later ticks skip the column.
                    cat.refusals.shut(stack.bottom());
                }
            }
        }
        // The outcome of finishing the edit is the outcome of the whole apply.
        return edit.finish(driver);
    }

    /** Whether the stack holds a plain snow layer. */
    private static boolean thin(ServerLevel level, SnowStacks.Stack stack) {
        for (int i = 0; i < stack.blocks(); i++) {
            if (level.m_8055_(stack.bottom().m_6630_(i)).m_60713_(Blocks.f_50125_)) return true;
        }
        return false;
    }

    /** Whether two columns touch, diagonals included. */
    private static boolean beside(BlockPos one, BlockPos other) {
        return Math.abs(one.m_123341_() - other.m_123341_()) <= 1
                && Math.abs(one.m_123343_() - other.m_123343_()) <= 1;
    }

    /**
     * The four diagonal neighbours cover every chunk the column and its neighbours can touch. The
     * shift turns a block into a chunk coordinate, flooring for negatives: -1 lands in chunk -1.
     */
    private static boolean loadedAround(Level level, int x, int z) {
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                if (!level.m_7232_((x + dx) >> 4, (z + dz) >> 4)) return false;
            }
        }
        return true;
    }
}
