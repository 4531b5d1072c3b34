/*
 * Holds one seated player's cabin controls: input and toggle accept updates only from that
 * player's UUID, store the latest control bit flags and a cruise switch, and forward, turn and
 * sprint turn those into drive values.
 */
package com.daldelin.airships.carriage;

import java.util.UUID;

/** Seated controls for one cabin, accepted only from the seated player. */
public final class CarriageCabinControl {
    public final UUID player;
    private int input;
    private boolean cruise = true;
    private long lastInput;

    public CarriageCabinControl(UUID player, long now) { this.player = player; lastInput = now; }
    public boolean cruise() { return cruise; }
    /**
     * Uses the same clock as the now passed to the constructor, input and toggle; more than 60
     * units without accepted input counts as expired.
     */
    public boolean expired(long now) { return now - lastInput > 60; }

    public boolean input(UUID sender, int flags, long now) {
        if (!player.equals(sender)) return false;
        input = flags; lastInput = now;
        if ((flags & CarriageControlWire.BACKWARD) != 0) cruise = false;
        // SUSPEND, or FORWARD and BACKWARD held together, brakes, which also discards the flags
        // just stored.
        if ((flags & CarriageControlWire.SUSPEND) != 0 || (flags & CarriageControlWire.BACKWARD + CarriageControlWire.FORWARD) == CarriageControlWire.BACKWARD + CarriageControlWire.FORWARD) brake();
        return true;
    }

    public boolean toggle(UUID sender, long now) {
        if (!player.equals(sender)) return false;
        cruise = !cruise; input = 0; lastInput = now; return true;
    }
    public void brake() { cruise = false; input = 0; }

    /**
     * BACKWARD wins over everything and gives -1; otherwise cruise or FORWARD gives 1, and neither
     * gives 0.
     */
    public int forward() {
        if ((input & CarriageControlWire.BACKWARD) != 0) return -1;
        return cruise || (input & CarriageControlWire.FORWARD) != 0 ? 1 : 0;
    }
    public int turn() { return ((input & CarriageControlWire.RIGHT) != 0 ? 1 : 0) - ((input & CarriageControlWire.LEFT) != 0 ? 1 : 0); }
    public boolean sprint() { return forward() > 0 && (input & CarriageControlWire.SPRINT) != 0; }
}
