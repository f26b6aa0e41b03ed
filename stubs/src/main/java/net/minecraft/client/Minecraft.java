// Stand-in for Minecraft's Minecraft: the client, holding its player, level, open screen, options, HUD, font and sounds.
package net.minecraft.client;

import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public class Minecraft {
    /** Running on macOS. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    /** The GUI size screens are opened at: a 1280 by 720 window at GUI scale 3. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    /** The local player, null when not in a world. */
    @Nullable
    public LocalPlayer f_91074_;
    /** The client's level, null when not in a world. */
    @Nullable
    public ClientLevel f_91073_;
    /** The open screen, null when none is. */
    @Nullable
    public Screen f_91080_;
    /** What the crosshair is on, null when not in a world. */
    @Nullable
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new ForgeGui(this);
    /** Draws the client's level. */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    private Minecraft() {}

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /**
     * Opens the screen (null: closes the open one). The screen being replaced is told it is removed,
     * and the new one is initialised at the GUI size.
     */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        // Only the screen field is cleared here when the screen is null; Minecraft instead opens
        // its title screen when there is no level, and its death screen when the player is dead.
        f_91080_ = screen;
        // This stub always uses 427 by 240, while Minecraft passes the window's scaled GUI width
        // and height.
        if (screen != null) screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** The game is paused while a screen that pauses it is open. */
    public boolean m_91104_() {
        // Any pausing screen pauses the game here, while Minecraft pauses only a single-player
        // game that is not open to LAN, never a multiplayer one.
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    /** The connection to the server, null when not playing. */
    @Nullable
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    /** The entity model layers, baked on request. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** The buffers the level and its entities are drawn into. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** Finds block states' baked models in the model manager. */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** The baked models and texture atlases. */
    public ModelManager m_91304_() {
        return modelManager;
    }

    /** Looks sprites up in the atlas. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return modelManager.m_119428_(atlas)::m_118316_;
    }
}
