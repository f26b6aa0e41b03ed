package dev.sytalio.common.machine;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContextKey;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Forge permission nodes for using machines: aiming, switching on or off, and filling containers.
 * The nodes can be scoped to the machine's owner through a dynamic context.
 */
public final class MachinePermissions {

    /** The dynamic context key carrying the owning player. */
    public static final PermissionDynamicContextKey<UUID> OWNER =
            new PermissionDynamicContextKey<>(UUID.class, "owner", UUID::toString);

    /** Aiming a machine. */
    public static final PermissionNode<Boolean> AIM = node("machine.aim");
    /** Switching a machine on or off. */
    public static final PermissionNode<Boolean> SWITCH = node("machine.switch");
    /** Filling a held container at a machine. */
    public static final PermissionNode<Boolean> FILL = node("machine.fill");

    /**
     * Static holder only; it is never instantiated.
     */
    private MachinePermissions() {
    }

    /**
     * A boolean node that defaults to true for operators (permission level 2) and for the machine's owner.
     */
    private static PermissionNode<Boolean> node(String name) {
        // The player may be null, so the operator check is skipped and the owner test uses only
        // the UUID.
        return new PermissionNode<>("sytalio", name, PermissionTypes.BOOLEAN,
                (player, id, contexts) -> (player != null && player.m_20310_(2)) || ownedBy(id, contexts),
                OWNER);
    }

    /** True when the owner context matches the player, or when the contexts carry no owner at all. */
    private static boolean ownedBy(UUID player, PermissionDynamicContext<?>[] contexts) {
        // Only the first OWNER context is compared; any later ones are ignored.
        for (PermissionDynamicContext<?> context : contexts) {
            if (context.getDynamic().equals(OWNER)) {
                return context.getValue().equals(player);
            }
        }
        // With no owner context every player counts as owner, so unowned machines are open to
        // anyone by default.
        return true;
    }

    /**
     * May this player use this node on a machine? Machines without an owner ask the node without an owner
     * context.
     */
    public static boolean allowed(ServerPlayer player, PermissionNode<Boolean> node, @Nullable GameProfile owner) {
        // A null owner sends no context, which makes ownedBy grant the node to every player.
        return owner == null
                ? PermissionAPI.getPermission(player, node)
                : PermissionAPI.getPermission(player, node, OWNER.createContext(owner.getId()));
    }

    /**
     * Returns true, and tells the player so, when the held item is a bucket or fluid container that the
     * player may not fill at this machine.
     */
    public static boolean refusesFill(ServerPlayer player, ItemStack held, @Nullable GameProfile owner) {
        // An item counts as a container through either the item check or a fluid handler
        // capability. Any other item is never refused.
        boolean container = held.m_150930_(Items.f_42447_) || FluidUtil.getFluidHandler(held).isPresent();
        if (container && !allowed(player, FILL, owner)) {
            player.m_5661_(Component.m_237115_("message.sytalio.no_permission"), true);
            // A true result means the use was refused and the player has already been told.
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void gather(PermissionGatherEvent.Nodes event) {
        // Nodes not added here are unknown to the permission handler.
        event.addNodes(AIM, SWITCH, FILL);
    }
}
