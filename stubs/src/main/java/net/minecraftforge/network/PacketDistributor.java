// Stand-in for Forge's PacketDistributor: says who a packet goes to (one player, a dimension's players, an entity's watchers, the server).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Forge offers more targets, such as ALL and NEAR, but this stub has only these five.
 */
public class PacketDistributor<T> {
    /** To the supplied player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, player -> List.of(player.get()));

    /** To every player in the supplied dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, PacketDistributor::inDimension);

    /**
     * To every player who sees the supplied entity, not the entity itself; in the stand-in every
     * player of the entity's level sees it.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, entity -> watching(entity, false));

    /** As {@link #TRACKING_ENTITY}, and to the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, entity -> watching(entity, true));

    /** From the client to the server. */
    public static final PacketDistributor<Void> SERVER =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, nothing -> List.of());

    private final NetworkDirection direction;
    private final Function<Supplier<T>, List<ServerPlayer>> recipients;

    private PacketDistributor(NetworkDirection direction, Function<Supplier<T>, List<ServerPlayer>> recipients) {
        this.direction = direction;
        this.recipients = recipients;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, () -> recipients.apply(input));
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    private static List<ServerPlayer> inDimension(Supplier<ResourceKey<Level>> dimension) {
        // With no running server this stub gives no recipients. Forge would fail on the missing
        // server instead.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(dimension.get());
        return level == null ? List.of() : new ArrayList<>(level.m_6907_());
    }

    private static List<ServerPlayer> watching(Supplier<Entity> entity, boolean self) {
        Entity watched = entity.get();
        List<ServerPlayer> players = new ArrayList<>();
        if (watched.m_9236_() instanceof ServerLevel level) {
            players.addAll(level.m_6907_());
        }
        players.remove(watched);
        if (self && watched instanceof ServerPlayer player) {
            players.add(player);
        }
        return players;
    }

    /** A direction and the players a packet reaches (none for the server-bound target). */
    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<List<ServerPlayer>> recipients;

        PacketTarget(NetworkDirection direction, Supplier<List<ServerPlayer>> recipients) {
            this.direction = direction;
            this.recipients = recipients;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The players the packet goes to, worked out now. */
        public List<ServerPlayer> getRecipients() {
            return recipients.get();
        }
    }
}
