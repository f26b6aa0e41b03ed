/*
 * Enumerates four named control commands, with no fields or behaviour of its own.
 */
package dev.sytalio.cat;

public enum CatControl {
    BLADE_UP,
    BLADE_DOWN,
    LOADING,
    GROOMER
}
