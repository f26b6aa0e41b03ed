// Stand-in for Minecraft's DamageType: a kind of damage, named by its id in the damage type registry.
package net.minecraft.world.damagesource;

/**
 * Empty here; Minecraft's DamageType is a record of message id, scaling, exhaustion and effects.
 */
public class DamageType {
}
