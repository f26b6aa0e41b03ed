package dev.sytalio.common;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Reads this mod's gear slots: through Curios when it is loaded, and as always empty otherwise.
 */
public final class GearSlots {

    public static final String SKIS = "skis";

    /** Chosen on first use unless {@link #use} has set one. */
    private static Store store;

    private GearSlots() {}

    /**
     * Replaces the store, including one already chosen.
     */
    static void use(Store replacement) {
        store = replacement;
    }

    private static Store store() {
        if (store == null) {
            // The choice is cached; when no mod list is available or Curios is not loaded, every
            // slot reads empty and nothing fits.
            store = ModList.get() != null && ModList.get().isLoaded("curios")
                    ? new CuriosStore()
                    : new Store() {
                        @Override public ItemStack stack(Player player, String slot) {
                            return ItemStack.f_41583_;
                        }

                        @Override public boolean fits(Player player, String slot, ItemStack stack) {
                            return false;
                        }
                    };
        }
        return store;
    }

    /** What is in {@code slot} on {@code player}, or an empty stack. */
    public static ItemStack stack(Player player, String slot) {
        return store().stack(player, slot);
    }

    /** Whether {@code stack} may go in {@code slot}; always {@code false} without Curios. */
    public static boolean fits(Player player, String slot, ItemStack stack) {
        return store().fits(player, slot, stack);
    }

    public interface Store {
        ItemStack stack(Player player, String slot);

        boolean fits(Player player, String slot, ItemStack stack);
    }
}
