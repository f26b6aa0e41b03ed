// Stand-in for Minecraft's RegistryAccess: the registries a level reads; here always the built-in ones, so it carries nothing.
package net.minecraft.core;

public class RegistryAccess {
}
