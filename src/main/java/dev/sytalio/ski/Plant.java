package dev.sytalio.ski;

/** Which ski poles were planted in a tick. */
public enum Plant { NONE, LEFT, RIGHT, BOTH }
