/*
 * Registers every packet of the mod on one SimpleChannel and holds the send helpers the rest of
 * the code uses. register must run once, before any packet is sent. Each toServer or toClient call
 * takes the next id from a shared counter, so both sides must register the same packets in the
 * same order for the ids to match. Server-bound handlers get the sending player and drop packets
 * that have none, and client-bound handlers get only the message, on a physical client only. All
 * handlers run on the receiving side's main thread.
 */
package dev.sytalio.net;

import dev.sytalio.client.lift.ClientLifts;
import dev.sytalio.client.lift.ControlScreen;
import dev.sytalio.client.machine.MachineScreen;
import dev.sytalio.client.sign.SignScreen;
import dev.sytalio.client.sign.TrailScreen;
import dev.sytalio.client.trail.ClientTerrain;
import dev.sytalio.client.trail.ClientTrails;
import dev.sytalio.client.trail.TrailMapScreen;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.SkiToggle;
import dev.sytalio.common.cat.CatDriving;
import dev.sytalio.common.cat.SnowcatEntity;
import dev.sytalio.common.lift.LiftControls;
import dev.sytalio.common.machine.MachineScreens;
import dev.sytalio.common.sign.TrailSigns;
import dev.sytalio.common.trail.TerrainService;
import dev.sytalio.common.trail.TrailMaps;
import dev.sytalio.common.trail.TrailToolItem;
import dev.sytalio.item.SnowShovelItem;
import dev.sytalio.net.cat.CatControlPacket;
import dev.sytalio.net.cat.CatCorrectPacket;
import dev.sytalio.net.cat.CatDrivePacket;
import dev.sytalio.net.lift.ControlActionPacket;
import dev.sytalio.net.lift.ControlScreenPacket;
import dev.sytalio.net.lift.LiftClockPacket;
import dev.sytalio.net.lift.LiftLinesPacket;
import dev.sytalio.net.machine.MachineActionPacket;
import dev.sytalio.net.machine.MachineScreenPacket;
import dev.sytalio.net.sign.SignEditPacket;
import dev.sytalio.net.sign.SignScreenPacket;
import dev.sytalio.net.snow.ShovelDigPacket;
import dev.sytalio.net.trail.TerrainRequestPacket;
import dev.sytalio.net.trail.TerrainTilesPacket;
import dev.sytalio.net.trail.TrailManagePacket;
import dev.sytalio.net.trail.TrailMapOpenPacket;
import dev.sytalio.net.trail.TrailSavePacket;
import dev.sytalio.net.trail.TrailScreenPacket;
import dev.sytalio.net.trail.TrailsPacket;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one channel: every packet is registered here with the code that waits for it, run on
 * the receiving side's main thread.
 */
public final class SkiNetwork {

    /**
     * Both acceptance tests compare against this exact string, so a peer with any other value, or
     * without the channel, is refused.
     */
    private static final String VERSION = "1";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sytalio", "main"), () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * Ids follow the order of calls in register, starting at 0, so inserting a packet shifts the
     * ids of every later one.
     */
    private static int nextId;

    private SkiNetwork() {
    }

    public static void register() {
        // A toggle carries no data. Its arrival alone makes SkiToggle switch the sender's gear.
        toServer(ToggleSkisPacket.class, ToggleSkisPacket::encode, ToggleSkisPacket::decode,
                (sender, msg) -> SkiToggle.toggle(sender));
        toServer(SkiPosePacket.class, SkiPosePacket::encode, SkiPosePacket::decode, (sender, msg) -> {
            // The others who draw the sender see the accepted pose.
            if (SkiData.acceptPose(sender, msg)) {
                // Only a pose that SkiData accepts is passed on. It goes out as a fresh sync built
                // from the stored data, to the players tracking the sender but not to the sender.
                send(PacketDistributor.TRACKING_ENTITY.with(() -> sender), SkiData.packet(sender));
            }
        });
        toClient(SkiSyncPacket.class, SkiSyncPacket::encode, SkiSyncPacket::decode, SkiData::clientAccept);
        // Only the position is taken from the dig packet, and the dig is made for the sender.
        toServer(ShovelDigPacket.class, ShovelDigPacket::encode, ShovelDigPacket::decode,
                (sender, msg) -> SnowShovelItem.dig(sender, msg.pos()));
        // Handlers shaped as (player, message) that name only common classes are passed as method
        // references.
        toServer(ControlActionPacket.class, ControlActionPacket::encode, ControlActionPacket::decode,
                LiftControls::apply);
        // Client classes are reached through lambdas and not method references. A method reference
        // resolves its class when register evaluates it, while a lambda body loads the class only
        // when it runs, which on a dedicated server is never.
        toClient(ControlScreenPacket.class, ControlScreenPacket::encode, ControlScreenPacket::decode,
                msg -> ControlScreen.accept(msg));
        toClient(LiftLinesPacket.class, LiftLinesPacket::encode, LiftLinesPacket::decode,
                msg -> ClientLifts.accept(msg));
        toClient(LiftClockPacket.class, LiftClockPacket::encode, LiftClockPacket::decode,
                msg -> ClientLifts.accept(msg));
        toServer(MachineActionPacket.class, MachineActionPacket::encode, MachineActionPacket::decode,
                MachineScreens::act);
        toClient(MachineScreenPacket.class, MachineScreenPacket::encode, MachineScreenPacket::decode,
                msg -> MachineScreen.accept(msg));
        toServer(SignEditPacket.class, SignEditPacket::encode, SignEditPacket::decode, TrailSigns::apply);
        toClient(SignScreenPacket.class, SignScreenPacket::encode, SignScreenPacket::decode,
                msg -> SignScreen.accept(msg));
        // TrailToolItem.save gets the sender with the packet's name and rating, and nothing else
        // from it.
        toServer(TrailSavePacket.class, TrailSavePacket::encode, TrailSavePacket::decode,
                (sender, msg) -> TrailToolItem.save(sender, msg.name(), msg.rating()));
        toServer(TrailManagePacket.class, TrailManagePacket::encode, TrailManagePacket::decode, TrailMaps::manage);
        // The packet's have value is passed as it stands, together with the asking player.
        toServer(TerrainRequestPacket.class, TerrainRequestPacket::encode, TerrainRequestPacket::decode,
                (sender, msg) -> TerrainService.request(sender, msg.have()));
        toClient(TrailScreenPacket.class, TrailScreenPacket::encode, TrailScreenPacket::decode,
                msg -> TrailScreen.accept(msg));
        toClient(TrailsPacket.class, TrailsPacket::encode, TrailsPacket::decode, msg -> ClientTrails.accept(msg));
        toClient(TrailMapOpenPacket.class, TrailMapOpenPacket::encode, TrailMapOpenPacket::decode,
                msg -> TrailMapScreen.open(msg));
        toClient(TerrainTilesPacket.class, TerrainTilesPacket::encode, TerrainTilesPacket::decode,
                msg -> ClientTerrain.accept(msg));
        // Control and drive packets for the cat both go to CatDriving, one handler for each packet
        // type.
        toServer(CatControlPacket.class, CatControlPacket::encode, CatControlPacket::decode, CatDriving::control);
        toServer(CatDrivePacket.class, CatDrivePacket::encode, CatDrivePacket::decode, CatDriving::accept);
        // The hook CatClient sets at client setup, so this class names no client class for it.
        toClient(CatCorrectPacket.class, CatCorrectPacket::encode, CatCorrectPacket::decode,
                msg -> SnowcatEntity.clientCorrection.accept(msg));
    }

    /** A packet the server handles, with the player who sent it. */
    private static <M> void toServer(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<ServerPlayer, M> handler) {
        // The id is taken from nextId as it stands, and then the counter is advanced.
        CHANNEL.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(encoder).decoder(decoder)
                .consumerMainThread((M msg, Supplier<NetworkEvent.Context> context) -> {
                    // The sender is null when a packet did not come over a player's connection.
                    // Such a packet is dropped, so handlers always get a player.
                    ServerPlayer sender = context.get().getSender();
                    if (sender != null) handler.accept(sender, msg);
                })
                .add();
    }

    /**
     * A packet the client handles. Its handler runs only on a physical client, so a dedicated
     * server never loads the client classes it names.
     */
    private static <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, Consumer<M> handler) {
        // Shares the same counter as the server-bound packets, so ids never repeat across the two
        // directions.
        CHANNEL.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(encoder).decoder(decoder)
                .consumerMainThread((M msg, Supplier<NetworkEvent.Context> context) -> {
                    // On a dedicated server the handler is skipped entirely. The message has still
                    // been decoded, so a decoder must name no client class.
                    if (FMLEnvironment.dist == Dist.CLIENT) handler.accept(msg);
                })
                .add();
    }

    /**
     * The general path the helpers below use, where the target decides who receives the message.
     */
    public static void send(PacketDistributor.PacketTarget target, Object msg) {
        CHANNEL.send(target, msg);
    }

    /**
     * Sends from the client to the server it is connected to.
     */
    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    /**
     * The same as sendToServer, under a name that takes only a pose.
     */
    public static void sendPose(SkiPosePacket pose) {
        sendToServer(pose);
    }

    /**
     * Reaches just the one player.
     */
    public static void sendTo(ServerPlayer player, Object msg) {
        send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Reaches the player and every client tracking that player, unlike the pose relay in register,
     * which leaves the sender out.
     */
    public static void sendToTrackingAndSelf(ServerPlayer player, Object msg) {
        send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), msg);
    }
}
