package dev.sytalio.lift;

/** The two runs of the ropeway: out from the bottom, back from the top. */
public enum Way { UP, DOWN }
