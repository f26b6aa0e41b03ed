// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag (which holds the damage as "Damage" and a custom name under "display").
package net.minecraft.world.item;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    private static final String DAMAGE = "Damage";
    private static final String DISPLAY = "display";
    private static final String NAME = "Name";
    private static final String ENCHANTMENTS = "Enchantments";
    /** The compound tag type id, of the enchantment entries. */
    private static final int COMPOUND = 10;

    /** The one empty stack. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    /** A stack of the item the thing stands for (a block's is the item placing it). */
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    // --- item and count ---

    /** The item; air for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** Whether the item is in the item tag. */
    public boolean m_204117_(TagKey<Item> key) {
        return !m_41619_() && key.contains(item);
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** Takes up to {@code amount} off this stack into a new stack of the same item and tag. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_41777_();
        part.m_41764_(taken);
        m_41774_(taken);
        return part;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    // --- tag ---

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128431_().isEmpty();
    }

    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** Removes the key from the tag, dropping the tag once it is empty. */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128431_().isEmpty()) tag = null;
        }
    }

    // --- damage ---

    /** Whether the stack wears with use. */
    public boolean m_41763_() {
        // Minecraft also treats a stack tagged "Unbreakable" as not wearing; this stub ignores
        // that tag.
        return !m_41619_() && m_41720_().m_41465_();
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_(DAMAGE);
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_(DAMAGE, Math.max(0, damage));
    }

    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /**
     * Adds {@code amount} damage (the random source would serve enchantments, which are not kept
     * here). Returns whether the damage has reached the durability.
     */
    public boolean m_220157_(int amount, RandomSource random, @Nullable ServerPlayer player) {
        if (!m_41763_()) return false;
        // A negative amount counts as 0 here, while Minecraft lets it lower the damage; Minecraft
        // also fires the durability-changed advancement trigger for the player.
        int damage = m_41773_() + Math.max(0, amount);
        m_41721_(damage);
        return damage >= m_41776_();
    }

    /**
     * Wears the stack by {@code amount}, on the server and not for a player in creative. When the
     * damage reaches the durability the stack breaks: {@code onBroken} is told, one item is used
     * up and the damage starts again at 0.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T user, Consumer<T> onBroken) {
        if (user.m_9236_().f_46443_ || !m_41763_()) return;
        if (user instanceof Player player && player.m_150110_().f_35937_) return;
        if (m_220157_(amount, user.m_217043_(), user instanceof ServerPlayer server ? server : null)) {
            onBroken.accept(user);
            // Minecraft also awards a player the item-broken statistic at this point; this stub
            // does not.
            m_41774_(1);
            m_41721_(0);
        }
    }

    // --- tools and enchantments ---

    /** Whether this stack is the tool the block needs to drop anything. */
    public boolean m_41735_(BlockState state) {
        return m_41720_().isCorrectToolForDrops(this, state);
    }

    /** Adds the enchantment at the level to the tag's "Enchantments" entries ({@code id}, {@code lvl}). */
    public void m_41663_(Enchantment enchantment, int level) {
        ListTag list = m_41784_().m_128437_(ENCHANTMENTS, COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.id().toString());
        // Minecraft stores the level as a short tag; this stub writes an int.
        entry.m_128405_("lvl", level);
        list.add(entry);
        tag.m_128365_(ENCHANTMENTS, list);
    }

    // --- item bar ---

    public boolean m_150947_() {
        return m_41720_().m_142522_(this);
    }

    public int m_150948_() {
        return m_41720_().m_142158_(this);
    }

    public int m_150949_() {
        return m_41720_().m_142159_(this);
    }

    // --- name ---

    /** The custom name if one is set, otherwise the item's name. */
    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_(DISPLAY);
        if (display != null && display.m_128425_(NAME, 8)) {
            // Minecraft keeps the name as JSON text and parses it back into a component; this stub
            // keeps the plain string, so styling is lost.
            return Component.m_237113_(display.m_128461_(NAME));
        }
        return m_41720_().m_7626_(this);
    }

    /** Sets the custom name (kept as its plain text); null clears it. */
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            m_41787_();
        } else {
            CompoundTag display = m_41784_().m_128469_(DISPLAY);
            display.m_128359_(NAME, name.getString());
            tag.m_128365_(DISPLAY, display);
        }
        return this;
    }

    public void m_41787_() {
        if (tag == null || !tag.m_128441_(DISPLAY)) return;
        CompoundTag display = tag.m_128469_(DISPLAY);
        display.m_128473_(NAME);
        if (display.m_128431_().isEmpty()) m_41749_(DISPLAY);
    }

    // --- use ---

    /** Uses the stack in the air: the item's use. */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** Uses the stack on a block: the item's use-on. */
    public InteractionResult m_41661_(UseOnContext context) {
        // Minecraft first passes for a player who may not build there and counts the item-used
        // statistic; this stub only calls the item.
        return m_41720_().m_6225_(context);
    }

    // --- comparing ---

    /** Whether both stacks hold the same item with equal tags. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        // Minecraft compares the raw tags, so an empty tag and no tag differ there; this stub
        // counts an empty tag as none.
        CompoundTag ta = a.m_41782_() ? a.tag : null;
        CompoundTag tb = b.m_41782_() ? b.tag : null;
        return ta == null ? tb == null : ta.equals(tb);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_() + (m_41782_() ? " " + tag : "");
    }
}
