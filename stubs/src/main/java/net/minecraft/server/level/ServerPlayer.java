// Stand-in for Minecraft's ServerPlayer: a player on the server, with its game mode and the messages and packets sent to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** Ticks after joining during which the player takes no damage. */
    private static final int SPAWN_INVULNERABLE_TICKS = 60;

    public final MinecraftServer f_8924_;
    /** The player's side of its connection, once joined through one; null otherwise. */
    public ServerGamePacketListenerImpl f_8906_;
    /** The game mode, and the player's using and breaking of blocks. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private int teleportId;
    private int spawnInvulnerableTime = SPAWN_INVULNERABLE_TICKS;
    private int permissionLevel;
    private final List<Component> messages = new ArrayList<>();
    private final List<Object> packets = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    // --- Game mode ----------------------------------------------------------------------------

    /** Changes the game mode and the abilities that come with it; false if it was that already. */
    public boolean m_143403_(GameType mode) {
        // No Forge PlayerChangeGameModeEvent is posted here, and no packet tells the client about
        // the change. In the game that event can stop the change.
        if (!f_8941_.change(mode)) return false;
        Abilities abilities = m_150110_();
        boolean creative = mode == GameType.CREATIVE, spectator = mode == GameType.SPECTATOR;
        abilities.f_35936_ = creative || spectator;
        abilities.f_35934_ = creative || spectator;
        abilities.f_35937_ = creative;
        abilities.f_35938_ = mode == GameType.SURVIVAL || creative;
        abilities.f_35935_ = spectator || (creative && abilities.f_35935_);
        return true;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    // --- Permission level ---------------------------------------------------------------------

    /** The operator level (0 to 4) the server gives this player. */
    @Override
    protected int m_8088_() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    // --- What is sent to the player -----------------------------------------------------------

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // The message is only recorded here and is not added to packets(). The game sends the
        // client a system chat packet.
        messages.add(message);
    }

    /** Every message shown to this player, in order. */
    public List<Component> messages() {
        return messages;
    }

    /** Records a packet sent to this player's client; a game packet also goes out through its connection. */
    public void send(Object packet) {
        packets.add(packet);
        if (f_8906_ != null && packet instanceof Packet<?> gamePacket) f_8906_.send(gamePacket);
    }

    /** Every packet sent to this player's client, in order. */
    public List<Object> packets() {
        return packets;
    }

    /**
     * Teleports as any entity does, then tells the client: each relative axis is sent as the offset
     * from where the player was, the others as the new values.
     */
    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relatives,
            float yRot, float xRot) {
        double oldX = m_20185_(), oldY = m_20186_(), oldZ = m_20189_();
        float oldYRot = m_146908_(), oldXRot = m_146909_();
        if (!super.m_264318_(level, x, y, z, relatives, yRot, xRot)) return false;
        send(new ClientboundPlayerPositionPacket(
                relatives.contains(RelativeMovement.X) ? x - oldX : x,
                relatives.contains(RelativeMovement.Y) ? y - oldY : y,
                relatives.contains(RelativeMovement.Z) ? z - oldZ : z,
                relatives.contains(RelativeMovement.Y_ROT) ? yRot - oldYRot : yRot,
                relatives.contains(RelativeMovement.X_ROT) ? xRot - oldXRot : xRot,
                relatives, ++teleportId));
        return true;
    }

    /** Gets off anything ridden, then teleports within the level (another level is not reached). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        m_264318_(level, x, y, z, Set.of(), yRot, xRot);
    }

    // --- Joining, leaving and respawning ------------------------------------------------------

    /** Whether the player has left the server: out of its level and off the player list. */
    public boolean m_9232_() {
        return m_213877_() && !f_8924_.m_6846_().m_11314_().contains(this);
    }

    /**
     * Takes over from the player this one replaces: everything the old one carried (inventory and
     * health) unless it died, and always Forge's persisted data.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        // Only the inventory and health carry over here. The game also carries food, experience,
        // effects and more, and after a death it keeps the inventory when keepInventory says so.
        if (keepEverything) {
            for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) {
                m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot).m_41777_());
            }
            m_21153_(old.m_21223_());
        }
        CompoundTag persisted = old.getPersistentData();
        if (persisted.m_128441_(PERSISTED_NBT_TAG)) {
            getPersistentData().m_128365_(PERSISTED_NBT_TAG, persisted.m_128469_(PERSISTED_NBT_TAG).m_6426_());
        }
    }

    // --- Ticking and damage -------------------------------------------------------------------

    /**
     * The level's tick of the player: counts down the protection that follows joining, then runs
     * the tick the player's connection would run.
     */
    @Override
    public void m_8119_() {
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        m_9240_();
    }

    /** The player's own tick, with its events. */
    public void m_9240_() {
        super.m_8119_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (spawnInvulnerableTime > 0 && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        return super.m_6469_(source, amount);
    }
}
