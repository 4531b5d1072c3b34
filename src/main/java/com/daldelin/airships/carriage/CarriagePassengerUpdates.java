/*
 * Rate-limits one client's passenger position updates with two refilling budgets: up to 8 packets,
 * refilled at 40 per second, and up to 2 units of movement, refilled at 12 per second. now is in
 * nanoseconds.
 */
package com.daldelin.airships.carriage;

/** Independent packet-rate and displacement budgets for one client. */
public final class CarriagePassengerUpdates {
    private String ship; private CarriageGeometry.Vec position; private long received;
    private double packets = 8, distance = 2;

    public boolean accept(String id, CarriageGeometry.Vec local, long now) {
        if (!id.equals(ship)) { ship = id; position = null; received = now; packets = 8; distance = 2; }
        double elapsed = Math.max(0, Math.min(1, (now - received) / 1_000_000_000.0));
        received = now; packets = Math.min(8, packets + elapsed * 40);
        distance = Math.min(2, distance + elapsed * 12);
        // A move rejected for distance has already spent its packet and keeps the old position.
        if (packets < 1) return false; packets--;
        double moved = position == null ? 0
            : Math.sqrt(local.subtract(position).lengthSquared());
        if (moved > distance) return false;
        distance -= moved; position = local; return true;
    }
}
