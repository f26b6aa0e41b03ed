// Stand-in for Forge's ModelEvent: the mod-bus events of model baking.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** The models are baked: mods may replace or add models in the result before it is used. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        /** The baked models by id; changes go straight into the result. */
        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
