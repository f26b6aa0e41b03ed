// Stand-in for Forge's ForgeMod: the attributes Forge adds to every living entity.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    /** Added to an entity's step height (0 by default). */
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION =
            attribute("step_height_addition", new Attribute("forge.stepHeight", 0.0));
    /** The downward acceleration per tick (0.08 by default). */
    public static final RegistryObject<Attribute> ENTITY_GRAVITY =
            attribute("entity_gravity", new Attribute("forge.entity_gravity", 0.08));

    private static RegistryObject<Attribute> attribute(String name, Attribute attribute) {
        ResourceLocation id = new ResourceLocation("forge", name);
        ForgeRegistries.ATTRIBUTES.register(id, attribute);
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
