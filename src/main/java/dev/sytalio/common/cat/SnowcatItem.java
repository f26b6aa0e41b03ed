/*
 * Turns a right-click on a block or fluid surface into a spawned cat entity. The use handler
 * ray-casts from the player, checks the cat-handling permission and passes the hit point to place,
 * which can also be called without a box. place settles the cat with CatPhysics.rest, re-checks
 * the settled spot, and only then copies the owner, bin count and colour tints from the box's tag
 * before adding the cat to the level. The held stack shrinks by one only after a successful place,
 * and never for a player with the instant-build ability.
 */
package dev.sytalio.common.cat;

import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatRest;
import dev.sytalio.common.Permissions;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The boxed-up cat: right-click a surface (water included) and it unpacks.
 */
public final class SnowcatItem extends Item {

	/**
	 * Supplies the entity type spawned when this item is the box; it is resolved only inside
	 * place.
	 */
	private final Supplier<EntityType<SnowcatEntity>> type;

    public SnowcatItem(Properties properties, Supplier<EntityType<SnowcatEntity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack item = user.m_21120_(hand);
        // Fluid.ANY lets the ray stop on water as well as on solid blocks, so a cat can be
        // unpacked onto water.
        BlockHitResult hit = Item.m_41435_(level, user, ClipContext.Fluid.ANY);
        
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(item);
        
        // The client skips this whole block and falls through to a success result, so only the
        // server places the cat and consumes the item.
        if (level instanceof ServerLevel server && user instanceof ServerPlayer player) {
        	
            if (Permissions.refuses(player, Permissions.CAT_HANDLE)) {
                return InteractionResultHolder.m_19100_(item);
            }
            
            if (place(server, player, hit.m_82450_(), player.m_146908_(), item).isEmpty()) {
                player.m_5661_(Component.m_237115_("message.sytalio.snowcat.no_room"), true);
                return InteractionResultHolder.m_19100_(item);
            }
            
            // Shrinks the stack only after place succeeds, so a refused or blocked placement
            // leaves the box in hand.
            if (!player.m_150110_().f_35937_) item.m_41774_(1);
        }
        
        // Uses the client-side flag so that the client and the server each report the success
        // their side expects.
        return InteractionResultHolder.m_19092_(item, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The count is run through Mth with 8 before display, and the line is only added when the
        // result is positive.
        int blocks = Mth.m_184652_(aboard(stack), 8);
        
        if (blocks > 0) {
            tooltip.add(Component.m_237110_("tooltip.sytalio.snowcat.bin", blocks)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    private static int aboard(ItemStack item) {
    	
        // Reads the "Bin" int from the tag and floors it at zero, so a stored -3 shows and spawns
        // as 0, and a stack with no tag also gives 0.
        return item.m_41782_() ? Math.max(0, item.m_41783_().m_128451_("Bin")) : 0;
    }

    /** Unpack a brand-new cat for {@code owner} at {@code at}. */
    public static java.util.Optional<SnowcatEntity> place(ServerLevel level, ServerPlayer owner, Vec3 at,
                                                          float facing) {
        // Passing the empty stack means no SnowcatItem is found, so the cat falls back to the
        // COMPACT type and gets no colours.
        return place(level, owner, at, facing, ItemStack.f_41583_);
    }

    /**
     * Unpack a cat for {@code owner} from her {@code box}: the box's colour tints
     * carry over and whatever was in her bin rides up with her. An empty box is a
     * fresh cat.
     */
    public static java.util.Optional<SnowcatEntity> place(ServerLevel level, ServerPlayer owner, Vec3 at,
                                                          float facing, ItemStack box) {
        SnowcatEntity cat = new SnowcatEntity(
                box.m_41720_() instanceof SnowcatItem held ? held.type.get() : CatRegistry.COMPACT.get(), level);

        CatLand land = new CatLand(level, cat);
        // Asks whether the cat fits at the exact click point before any move.
        CatRest rest = CatPhysics.rest(land, cat.size(), at.f_82479_, at.f_82480_, at.f_82481_, facing);
        
        if (rest.supported() && rest.blocked() == 0) {
        	
            cat.m_7678_(at.f_82479_, rest.height(), at.f_82481_, facing, 0.0f);
            
            // Re-runs the check at the settled height, because the final test below must judge
            // where the cat actually stands and not where the ray hit.
            rest = CatPhysics.rest(land, cat.size(), at.f_82479_, cat.m_20186_(), at.f_82481_, facing);
        }
        
        // Fails when the cat is unsupported or blocked, or when the owner may not interact at the
        // cat's block position.
        if (!rest.supported() || rest.blocked() > 0 || !owner.m_142265_(level, cat.m_20183_())) {
            return java.util.Optional.empty();
        }
        
        // Owner, bin and colours are all set before the cat is added to the level, so it spawns
        // already carrying them.
        cat.setOwner(owner.m_20148_());
        cat.setBin(aboard(box));
        if (box.m_41782_()) cat.readColours(box.m_41783_());
        level.m_7967_(cat);
        
        return java.util.Optional.of(cat);
    }
}
