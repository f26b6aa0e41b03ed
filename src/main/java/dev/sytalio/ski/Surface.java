/*
 * Ground kinds that pick which branch of the carving step runs.
 */
package dev.sytalio.ski;

public enum Surface { SNOW, ICE, OFF_SNOW, AIR }
