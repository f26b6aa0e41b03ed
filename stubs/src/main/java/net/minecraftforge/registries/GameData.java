// Stand-in for Forge's GameData: posts the registry events to a mod bus.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.IEventBus;

public final class GameData {
    /**
     * Posts a {@link RegisterEvent} for every registry, in the order of
     * {@link ForgeRegistries#inEventOrder()}, on each bus.
     */
    public static void postRegisterEvents(IEventBus... buses) {
        for (ForgeRegistry<?> registry : ForgeRegistries.inEventOrder()) {
            for (IEventBus bus : buses) {
                bus.post(new RegisterEvent(registry));
            }
        }
    }
}
