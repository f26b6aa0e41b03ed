package dev.sytalio.client.cat;

import dev.sytalio.common.cat.CatRegistry;

import java.util.Locale;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cat's model, split into {@link Shape pieces}. Each size is one
 * build of the same pieces, registered as its own set of layers.
 */
@Mod.EventBusSubscriber(modid = "sytalio",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class CatModels {

    /**
     * These names are both the layer path prefix and the renderer's layer key, so layers() and
     * renderers() must pass the same one for each cat.
     */
    private static final String COMPACT = "snowcat";
    private static final String FULL = "full_snowcat";

    /** What a piece is tinted with: the body colour, the trim colour,
     *  the lamp or beacon colour, or nothing. */
    enum Paint { NONE, BODY, TRIM, BEACON, LAMP }

    /** What a piece moves with: nothing, the blade, or the groomer. */
    enum Mount { FIXED, BLADE, GROOMER }

    // Shapes are drawn in this order.
    enum Shape {
        /**
         * CatRenderer draws the pieces in this order. GLASS comes last and is the only piece drawn
         * with the other render type.
         */
        TRACKS("cat_track", Paint.NONE),
        TREAD("cat_metal", Paint.NONE), // a link of the tracks
        WHEEL("cat_metal", Paint.NONE),
        HUB("cat_track", Paint.NONE),
        BODY("cat_paint", Paint.BODY),
        BIN("cat_paint", Paint.BODY),
        BIN_SNOW("cat_paint", Paint.NONE), // the snow in the bin
        STRIPE("cat_paint", Paint.TRIM),
        LAMP_HOUSINGS("cat_paint", Paint.BODY),
        LAMPS("cat_paint", Paint.LAMP),
        BEACON("cat_paint", Paint.BEACON),
        CAB("cat_paint", Paint.TRIM),
        BLADE("cat_paint", Paint.TRIM, Mount.BLADE),
        EDGES("cat_track", Paint.NONE, Mount.BLADE),
        BLADE_ARMS("cat_metal", Paint.NONE, Mount.BLADE),
        ARMS("cat_metal", Paint.NONE),
        ROLLER("cat_metal", Paint.NONE, Mount.GROOMER),
        COVER("cat_track", Paint.NONE, Mount.GROOMER),
        GLASS("cat_glass", Paint.NONE);

        final ResourceLocation texture;
        final Paint paint;
        final Mount mount;

        Shape(String texture, Paint paint) {
            this(texture, paint, Mount.FIXED);
        }

        Shape(String texture, Paint paint, Mount mount) {
            this.texture = new ResourceLocation("sytalio",
                    "textures/entity/" + texture + ".png");
            this.paint = paint;
            this.mount = mount;
        }

        /**
         * A new location is built on each call. For "snowcat" and BIN_SNOW this gives
         * sytalio:snowcat/bin_snow with layer "main". Locale.ROOT keeps the path the same
         * under any default locale.
         */
        ModelLayerLocation layer(String cat) {
            return new ModelLayerLocation(new ResourceLocation(
                    "sytalio", cat + "/" + name().toLowerCase(
                            Locale.ROOT)), "main");
        }
    }

    private CatModels() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each cat gets one layer per shape, so 19 shapes give 38 layers in all.
        layers(event, COMPACT, CompactCatShapes.BUILD);
        layers(event, FULL, FullCatShapes.BUILD);
    }

    private static void layers(
            EntityRenderersEvent.RegisterLayerDefinitions event,
            String cat, CatBuild build) {
        for (Shape shape : Shape.values()) {
            // The supplier runs later, when layers are baked. Every Shape needs an entry in
            // build.cubes(), or get returns null and accept throws at that point.
            event.registerLayerDefinition(shape.layer(cat), () -> {
                MeshDefinition mesh = new MeshDefinition();
                CubeListBuilder cubes = CubeListBuilder.m_171558_();
                build.cubes().get(shape).accept(cubes);
                // Each layer holds one part, named "shape", and the renderer places it with the
                // pose stack.
                mesh.m_171576_().m_171599_("shape", cubes, PartPose.f_171404_);
                return LayerDefinition.m_171565_(mesh, 64, 64);
            });
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CatRegistry.COMPACT.get(),
                context -> new CatRenderer(context, COMPACT,
                        CompactCatShapes.BUILD));
        event.registerEntityRenderer(CatRegistry.FULL.get(),
                context -> new CatRenderer(context, FULL,
                        FullCatShapes.BUILD));
    }
}
