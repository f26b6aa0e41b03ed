package dev.sytalio.lift;

/**
 * A control the operator can use on the lift.
 */
public enum ControlAction {
    /**
     * SLOW, NORMAL and FAST share their names with the LiftSpeed constants.
     */
    SWITCH_ON, SWITCH_OFF, SLOW, NORMAL, FAST, ADD_CREW, REMOVE_CREW, RENAME
}
