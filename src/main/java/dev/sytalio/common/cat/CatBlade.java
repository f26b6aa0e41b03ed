package dev.sytalio.common.cat;

import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.Footprint;
import dev.sytalio.snow.BladeGrade;
import dev.sytalio.snow.BladePlan;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * The blade, while it works.
 *
 * <p>While the blade is lowered and the cat is driving, the snow in front
 * of it is read, planned towards the blade's grade and written back, and
 * the cat's bin and jam state follow the plan.</p>
 */
public final class CatBlade {

    private CatBlade() {}

    /**
     * One grooming frame: reshapes the snow ahead of the cat and, when that
     * stands, keeps what is left over in the cat's bin.
     */
    public static void work(ServerPlayer driver, SnowcatEntity cat) {
        // Works only with the blade lowered and a driving value of exactly 1.
        if (!cat.blade().lowered() || cat.driving() != 1) {
            return;
        }
        CatSize size = cat.size();
        BladeGrade grade = CatSpots.grade(cat);
        // The blade's front edge is half the cat's length from its centre.
        double front = size.length() / 2.0;
        double lane = Footprint.lane(cat.m_146908_(), size.width());
        List<CatSpots.Spot> spots = CatSpots.read(cat, grade, lane + 4.0, front, front + 4.5);
        int offset = cat.blade().offset();
        // A one-element array lets the lambda hand back its plan. It stays null if apply() never
        // calls the lambda.
        BladePlan.Result[] planned = new BladePlan.Result[1];
        boolean stands = CatSpots.apply(cat, driver, spots, cells -> {
            int[] target = cells.stream()
                    .mapToInt(cell -> grade.eighthsAt(cell, offset))
                    .toArray();
            int[] stand = cells.stream()
                    .mapToInt(cell -> grade.eighthsAt(0.0, cell.right(), 0))
                    .toArray();
            planned[0] = BladePlan.push(cells, target, stand, lane, size.length(), cat.bin(), size.bin(),
                    cat.loading());
            return planned[0].depth();
        });
        // The bin and jam state change only when the reshaped snow stands and a plan was made;
        // otherwise both keep their old values.
        if (stands && planned[0] != null) {
            cat.setBin(planned[0].bin());
            cat.setJammed(planned[0].jammed());
        }
    }
}
