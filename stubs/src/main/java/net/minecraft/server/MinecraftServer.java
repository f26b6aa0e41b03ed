// Stand-in for Minecraft's MinecraftServer: holds the levels and the player list, and ticks and stops them.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final RecipeManager recipes = new RecipeManager();
    /** The thread the server runs on: the one that made it, then the one that ticks it. */
    private Thread serverThread = Thread.currentThread();

    /** A server with one level, the overworld. */
    public MinecraftServer() {
        addLevel(Level.f_46428_);
    }

    /** Makes a level under the key, telling the event bus (LevelEvent.Load). */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    @Nullable
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** The crafting recipes of the server's data. */
    public RecipeManager m_129894_() {
        return recipes;
    }

    public Commands m_129892_() {
        return commands;
    }

    /** The console's command source: the overworld's origin, permission level 4, feedback printed. */
    public CommandSourceStack m_129893_() {
        // The console sits at the origin here. The game places it at the overworld's spawn point.
        return new CommandSourceStack(message -> System.out.println(message.getString()), Vec3.f_82478_,
                m_129880_(Level.f_46428_), 4, "Server", null);
    }

    /** Whether the caller runs on the server's thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /**
     * One server tick: ServerTickEvent START, each level's tick between its LevelTickEvent START and END, then
     * ServerTickEvent END.
     */
    public void tick() {
        serverThread = Thread.currentThread();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            // The time supplier always answers true here. The game passes one tied to the tick's
            // deadline.
            level.m_8793_(() -> true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /**
     * Stops the server: ServerStoppingEvent, every player leaves, each level's saved data is written, and each
     * level unloads (LevelEvent.Unload).
     */
    public void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : levels.values()) {
            // Only the levels' saved data is written here. The game's stop also saves all chunks
            // and all players' data.
            level.m_8895_().m_78151_();
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
    }
}
