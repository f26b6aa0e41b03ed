package dev.sytalio.common.cat;

import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatState;
import dev.sytalio.common.Permissions;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.cat.CatControlPacket;
import dev.sytalio.net.cat.CatCorrectPacket;
import dev.sytalio.net.cat.CatDrivePacket;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.PacketDistributor;

/** Decides what a pilot's packet may do to a cat. One rule: the pilot has to be driving it. */
public final class CatDriving {

    /** The furthest a cat may be claimed to have moved in one packet, across or up and down. */
    private static final double MOST_AT_ONCE = 2.0;

    private CatDriving() {}

    /** A one-shot change to a drive — blade, loader, groomer — from whoever is at the wheel. True when the
     *  packet was theirs to make, so the caller can tell an accepted change apart from one that was not.
     *  Returns before anything is set when the sender is not driving the cat. */
    public static boolean control(ServerPlayer sender, CatControlPacket packet) {
        // The drive intent below is recorded only after this check, so a packet from anyone not at
        // the wheel changes nothing.
        SnowcatEntity cat = driven(sender, packet.cat());
        if (cat == null) {
            return false;
        }
        switch (packet.control()) {
            // The blade is stepped from its current position, so each packet moves it one step and
            // repeated packets keep stepping.
            case BLADE_UP -> cat.setBlade(cat.blade().up());
            case BLADE_DOWN -> cat.setBlade(cat.blade().down());
            // These two flip rather than set, so two identical packets cancel each other out.
            case LOADING -> cat.setLoading(!cat.loading());
            case GROOMER -> cat.setGroomer(!cat.groomer());
        }
        return true;
    }

    /** The cat this sender is at the wheel of, or null when there is no such cat: another id, not riding
     *  it, not the driver, or no permission to drive. One test for every packet a pilot might send. */
    private static @Nullable SnowcatEntity driven(ServerPlayer sender, int id) {
        // All four must hold. Riding as a passenger, or driving without permission, gets the same
        // null as naming another cat.
        return sender.m_20202_() instanceof SnowcatEntity cat
                && cat.m_19879_() == id
                && cat.isDriver(sender)
                && Permissions.allowed(sender, Permissions.CAT_DRIVE) ? cat : null;
    }

    /** Applies a client's claimed position if it is believable, or sends the real one back to correct them
     *  with. True when the move was applied; false when the sender is not driving this cat, the position is
     *  not finite, or the move was rejected. */
    public static boolean accept(ServerPlayer sender, CatDrivePacket packet) {
        SnowcatEntity cat = driven(sender, packet.cat());
        if (cat == null) {
            return false;
        }
        // The intent is taken even when the position below is not finite or is rejected.
        cat.intent(packet.drive(), packet.tip());

        if (!Double.isFinite(packet.x()) || !Double.isFinite(packet.y()) || !Double.isFinite(packet.z())
                || !Float.isFinite(packet.yaw())) {
            return false;
        }

        // Compare in the server's frame: undo the yaw wrap the client may have applied, so an honest
        // step that crosses -180/180 is not mistaken for a spin.
        CatState from = cat.state();
        float turned = Mth.m_14177_(packet.yaw() - from.yaw());
        CatState reported = new CatState(packet.x(), packet.y(), packet.z(), from.yaw() + turned, 0, 0);

        // Strict comparison below, so a step of 1.2 across x and 1.6 across z gives exactly 2.0
        // and still passes.
        double across = Math.hypot(reported.x() - from.x(), reported.z() - from.z());
        double rise = reported.y() - from.y();
        // Earn movement budget for the time passed before any of it is spent.
        cat.budget().earn(Util.m_137569_());
        // Short-circuit order: a move over the per-packet limit is never charged to the budget,
        // and physics is only asked once the budget has allowed the move.
        if (across > MOST_AT_ONCE || Math.abs(rise) > MOST_AT_ONCE
                || !cat.budget().spend(across, rise, turned)
                || !CatPhysics.accepts(new CatLand(cat.m_9236_(), cat), cat.size(), from, reported)) {
            // The correction carries the server's state from before this packet, never the
            // reported one.
            SkiNetwork.send(PacketDistributor.PLAYER.with(() -> sender),
                    new CatCorrectPacket(cat.m_19879_(), from.x(), from.y(), from.z(), from.yaw()));
            return false;
        }
        cat.moveCat(reported.x(), reported.y(), reported.z(), reported.yaw());
        return true;
    }
}
