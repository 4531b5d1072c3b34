// Stand-in for GeckoLib 4's DataTickets: the built-in animation data keys the mod uses.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    /** The animatable's clock for this frame, in ticks. */
    public static final DataTicket<Double> TICK = new DataTicket<>("tick", Double.class);

    private DataTickets() {
    }
}
