/*
 * Game tests that check which hand counts for SkiData.holdsPoles. Each test adds a test player,
 * places items in a hand or an inventory slot, and reports failure with a message if the result is
 * wrong. It then removes the player and marks the test as passed. Poles count only when they are
 * in the main hand, whatever the off hand holds.
 */
package dev.sytalio.common;

import dev.sytalio.SytaLio;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Which hand counts as holding the ski poles. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class PoleGameTests {

    /** Poles in the selected hand count. */
    @GameTest(m_177046_ = "lift")
    public static void polesCountWhenTheyAreInTheSelectedHand(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        // Sets the main hand directly, so the poles are the held item.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
        if (!SkiData.holdsPoles(player)) {
            // Reports the test as failed with this message.
            helper.m_177284_("selected poles did not count");
        }
        TestPlayers.leave(player);
        // Marks the test as passed once the check is done.
        helper.m_177412_();
    }

    /** Poles carried elsewhere in the inventory do not count. */
    @GameTest(m_177046_ = "lift")
    public static void polesCarriedInThePackDoNotCount(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        // Slot 20 is in the main inventory, outside the hotbar slots 0 to 8, so it can never be
        // the selected item.
        player.m_150109_().m_6836_(20, new ItemStack(SytaLio.SKI_POLES.get()));
        if (SkiData.holdsPoles(player)) {
            helper.m_177284_("poles in the pack counted");
        }
        TestPlayers.leave(player);
        helper.m_177412_();
    }

    /** Something in the off hand does not stop selected poles from counting. */
    @GameTest(m_177046_ = "lift")
    public static void polesWorkWhileSomethingElseIsInTheOtherHand(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
        // The off-hand item must not hide the poles in the main hand.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42000_));
        if (!SkiData.holdsPoles(player)) {
            helper.m_177284_("poles did not count with a torch in the off hand");
        }
        TestPlayers.leave(player);
        helper.m_177412_();
    }

    /** Selecting another item means the poles are not held, even with poles in the inventory. */
    @GameTest(m_177046_ = "lift")
    public static void anotherItemSelectedMeansNoPoles(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        player.m_150109_().m_6836_(20, new ItemStack(SytaLio.SKI_POLES.get()));
        // The poles stay in slot 20 while another item fills the main hand.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
        if (SkiData.holdsPoles(player)) {
            helper.m_177284_("poles counted with a stick selected");
        }
        TestPlayers.leave(player);
        helper.m_177412_();
    }
}
