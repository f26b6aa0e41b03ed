// Stand-in for Minecraft's CommandSourceStack: who runs a command (level, position, entity, permission level) and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Entity entity;
    private final boolean silent;

    /**
     * @param output where success and failure messages go (the console prints them, a player
     *               gets them as system messages, a test may collect them)
     */
    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel,
            String textName, @Nullable Entity entity) {
        this(output, position, level, permissionLevel, textName, entity, false);
    }

    private CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel,
            String textName, @Nullable Entity entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.entity = entity;
        this.silent = silent;
    }

    /** withLevel: the same source in another level. */
    public CommandSourceStack m_81327_(ServerLevel newLevel) {
        return new CommandSourceStack(output, position, newLevel, permissionLevel, textName, entity, silent);
    }

    /** withPosition. */
    public CommandSourceStack m_81348_(Vec3 newPosition) {
        return new CommandSourceStack(output, newPosition, level, permissionLevel, textName, entity, silent);
    }

    /** withSuppressedOutput: feedback is dropped. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(output, position, level, permissionLevel, textName, entity, true);
    }

    /** withPermission. */
    public CommandSourceStack m_81325_(int newLevel) {
        return new CommandSourceStack(output, position, level, newLevel, textName, entity, silent);
    }

    /** hasPermission: whether the source's permission level reaches the given one. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition. */
    public Vec3 m_81371_() {
        return position;
    }

    /** sendSuccess: hands the message to the output unless output is suppressed. */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        if (!silent) {
            // informAdmins is ignored; Minecraft also broadcasts the message to operators when it
            // is set.
            output.accept(message.get());
        }
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        if (!silent) {
            // Sent as given; Minecraft styles failure messages red.
            output.accept(message);
        }
    }

    @Override
    public String toString() {
        return "CommandSourceStack[" + textName + ", level " + permissionLevel + "]";
    }
}
