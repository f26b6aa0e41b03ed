// Stand-in for Minecraft's EntityModelSet: the layer definitions by location, baked into model parts on request.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private Map<ModelLayerLocation, LayerDefinition> roots = Map.of();

    /** A fresh model part tree of the layer; fails for a layer with no definition. */
    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }

    /** Replaces the definitions, as a resource reload does with those registered for the layers. */
    public void load(Map<ModelLayerLocation, LayerDefinition> definitions) {
        roots = Map.copyOf(definitions);
    }
}
