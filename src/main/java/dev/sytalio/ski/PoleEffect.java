/*
 * Pairs the ski state after a pole plant with the turn bonus it earned.
 */
package dev.sytalio.ski;

public record PoleEffect(SkiState state, float turnBonus) {}
