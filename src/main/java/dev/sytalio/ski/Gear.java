package dev.sytalio.ski;

/** The ridable gear a rider holds. Snowboards ride like skis with a different feel. */
public enum Gear { NONE, SKIS, SNOWBOARD }
