// Stand-in for Minecraft's PartDefinition: a model part's boxes, pose and named children, before baking.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds the child under the name, replacing any child of that name, and returns it. */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.cubes(), pose);
        children.put(name, child);
        return child;
    }

    /** A new model part tree of it, with texture coordinates over a texture of the size. */
    public ModelPart m_171583_(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(textureWidth, textureHeight)));
        List<ModelPart.Cube> boxes = new ArrayList<>();
        for (CubeDefinition cube : cubes) {
            boxes.add(cube.bake(textureWidth, textureHeight));
        }
        ModelPart part = new ModelPart(boxes, baked);
        part.f_104200_ = pose.f_171405_;
        part.f_104201_ = pose.f_171406_;
        part.f_104202_ = pose.f_171407_;
        part.f_104203_ = pose.f_171408_;
        part.f_104204_ = pose.f_171409_;
        part.f_104205_ = pose.f_171410_;
        return part;
    }
}
