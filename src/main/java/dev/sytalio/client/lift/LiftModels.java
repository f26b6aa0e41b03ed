/*
 * Builds each lift part as a cube mesh in code, registers one 64x64 layer definition per part, and
 * bakes and caches the parts on demand for the renderer. register has to run during the
 * layer-definition event before any get call, since get bakes a shape by looking up its layer
 * among the client's entity models. Baked parts stay in BAKED until reset clears it, after which
 * the next get for each shape bakes it again. Each shape also carries the texture that LiftDrawing
 * turns into a render type.
 */
package dev.sytalio.client.lift;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * The lift's part models, built in code and baked lazily. Each part is a
 * 64x64 layer; the stretched units (cable, guide) run along local +Z.
 */
final class LiftModels {

    /**
     * Cube sizes are in model pixels, 16 to a block, so a 16-long cube spans exactly one block.
     */
    enum Shape {
        /**
         * One block long from z = 0 to z = 1, which is why stretch can scale Z by the span length
         * to reach the far point exactly.
         */
        CABLE("lift_cable", root -> add(root, "cable", CubeListBuilder.m_171558_()
                .m_171481_(-0.5f, -0.5f, 0f, 1f, 1f, 16f))),
        /**
         * Same length as the cable but 3 pixels thick instead of 1, so preview rails read clearly.
         */
        GUIDE("lift_guide", root -> add(root, "guide", CubeListBuilder.m_171558_()
                .m_171481_(-1.5f, -1.5f, 0f, 3f, 3f, 16f))),
        /** One block of mast, scaled to the support's height. */
        MAST("lift_steel", root -> add(root, "mast", CubeListBuilder.m_171558_()
                .m_171481_(-3f, 0f, -3f, 6f, 16f, 6f))),
        /**
         * A 56-pixel bar topped at y = 6, with cross pieces centred at x = -24 and x = 24 (for
         * example -25.5 + 3/2), i.e. 1.5 blocks out, the same radius as the wheel rim.
         */
        CROSSARM("lift_steel", root -> add(root, "arm", CubeListBuilder.m_171558_()
                .m_171481_(-28f, 3f, -2f, 56f, 3f, 4f)
                .m_171481_(-25.5f, 0.5f, -4f, 3f, 3f, 8f)
                .m_171481_(22.5f, 0.5f, -4f, 3f, 3f, 8f))),
        /** The station's return wheel: twelve rim segments and six spokes. */
        WHEEL("lift_wheel", root -> {
            // Rim segments 30 degrees apart at 22.5 to 25.5 pixels out; a 30-degree chord at
            // radius 24 is about 12.4, so the 13-wide pieces just overlap.
            for (int k = 0; k < 12; k++) {
                root.m_171599_("rim" + k,
                        CubeListBuilder.m_171558_().m_171481_(-6.5f, 1f, 22.5f, 13f, 3f, 3f),
                        PartPose.m_171430_(0f, (float) (k * Math.PI / 6), 0f));
            }
            // Six spokes at 60-degree steps, each 23 long so it stops at the rim's inner face.
            for (int k = 0; k < 6; k++) {
                root.m_171599_("spoke" + k,
                        CubeListBuilder.m_171558_().m_171481_(-1f, 2f, 0f, 2f, 1f, 23f),
                        PartPose.m_171430_(0f, (float) (k * Math.PI / 3), 0f));
            }
        }),
        /** The flat landing mat laid at each end station. */
        MAT("lift_mat", root -> add(root, "mat", CubeListBuilder.m_171558_()
                .m_171481_(-16f, 0f, -20f, 32f, 0.5f, 40f))),
        /** The chair frame, hanging below its grip at the origin. */
        CHAIR_FRAME("lift_steel", root -> add(root, "frame", CubeListBuilder.m_171558_()
                .m_171481_(-1.5f, -2f, -1.5f, 3f, 3f, 3f)
                .m_171481_(-1f, -3f, -8f, 2f, 2f, 8f)
                .m_171481_(-1f, -38f, -8f, 2f, 36f, 2f)
                .m_171481_(-13f, -22f, -8f, 26f, 2f, 2f)
                .m_171481_(-13f, -50f, -7f, 1f, 29f, 1f)
                .m_171481_(12f, -50f, -7f, 1f, 29f, 1f)
                .m_171481_(-13f, -50f, -7f, 1f, 1f, 12f)
                .m_171481_(12f, -50f, -7f, 1f, 1f, 12f))),
        /** The seat cushion and its backrest on the -Z side. */
        CHAIR_SEAT("lift_seat", root -> add(root, "seat", CubeListBuilder.m_171558_()
                .m_171481_(-12f, -50f, -6f, 24f, 2f, 11f)
                .m_171481_(-12f, -47f, -7f, 24f, 11f, 1.5f)));

        /**
         * Named sytalio:lift/ plus the lowercased constant name, e.g. CHAIR_FRAME gives
         * lift/chair_frame with layer "main".
         */
        private final ModelLayerLocation layer;
        /**
         * Several shapes share one texture file (MAST, CROSSARM and CHAIR_FRAME all use
         * lift_steel).
         */
        final ResourceLocation texture;
        private final Consumer<PartDefinition> build;

        Shape(String texture, Consumer<PartDefinition> build) {
            this.layer = new ModelLayerLocation(
                    new ResourceLocation("sytalio", "lift/" + name().toLowerCase(Locale.ROOT)), "main");
            this.texture = new ResourceLocation("sytalio", "textures/entity/" + texture + ".png");
            this.build = build;
        }
    }

    /**
     * Cache of baked parts, filled by get and emptied by reset.
     */
    private static final Map<Shape, ModelPart> BAKED = new EnumMap<>(Shape.class);

    private LiftModels() {}

    /**
     * Adds the cubes as one child at the origin with no rotation or offset.
     */
    private static void add(PartDefinition root, String name, CubeListBuilder cubes) {
        root.m_171599_(name, cubes, PartPose.f_171404_);
    }

    static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Shape shape : Shape.values()) {
            // The supplier builds a fresh mesh each time the game asks for this layer.
            event.registerLayerDefinition(shape.layer, () -> {
                MeshDefinition mesh = new MeshDefinition();
                shape.build.accept(mesh.m_171576_());
                // 64x64 is the texture size the cube UVs are laid out against.
                return LayerDefinition.m_171565_(mesh, 64, 64);
            });
        }
    }

    static void reset() {
        BAKED.clear();
    }

    static ModelPart get(Shape shape) {
        // Bakes on first request for each shape; later calls return the cached part until reset.
        return BAKED.computeIfAbsent(shape,
                wanted -> Minecraft.m_91087_().m_167973_().m_171103_(wanted.layer));
    }
}
