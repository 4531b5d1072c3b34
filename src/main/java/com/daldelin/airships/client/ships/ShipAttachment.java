/*
 * Immutable value pairing a ship id with a class_243 relative position and a double offset, all
 * final and set once in the constructor.
 */
package com.daldelin.airships.client.ships;

import net.minecraft.class_243;

public class ShipAttachment {
    public final String shipId;
    public final class_243 relativePosition;
    public final double offsetFromBlock;

    public ShipAttachment(String shipId, class_243 relativePosition, double offsetFromBlock) {
        this.shipId = shipId;
        this.relativePosition = relativePosition;
        this.offsetFromBlock = offsetFromBlock;
    }
}
