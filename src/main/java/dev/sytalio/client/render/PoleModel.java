package dev.sytalio.client.render;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * The model of a single ski pole; {@link SkiLayer} draws it once per hand.
 */
final class PoleModel {

    static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("sytalio", "ski_pole"), "main");
    static final ResourceLocation TEXTURE = new ResourceLocation("sytalio", "textures/entity/ski_poles.png");

    private PoleModel() {}

    static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Units are model pixels with y pointing down. The shaft spans y -2 to 15, and the basket
        // spans 12.5 to 13.5, 1.5px above the shaft's lower end.
        root.m_171599_("pole", CubeListBuilder.m_171558_()
                // shaft and grip, 1px wide and 17px tall
                .m_171514_(0, 0).m_171481_(-0.5F, -2.0F, -0.5F, 1.0F, 17.0F, 1.0F)
                // basket near the lower end of the shaft
                .m_171514_(4, 0).m_171481_(-1.5F, 12.5F, -1.5F, 3.0F, 1.0F, 3.0F),
                PartPose.f_171404_);
        // The shaft's box unwraps to u 0 to 4 and the basket's to u 4 to 16, so both fit the
        // 16-wide texture.
        return LayerDefinition.m_171565_(mesh, 16, 32);
    }
}
