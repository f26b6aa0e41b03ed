// Stand-in for Forge's IKeyConflictContext: when a key mapping acts, and which contexts it clashes with.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
