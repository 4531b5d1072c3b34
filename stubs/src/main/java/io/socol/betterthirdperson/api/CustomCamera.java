// Stand-in for Better Third Person's CustomCamera: the detached third-person camera the manager ticks and feeds
// movement input; it keeps the heading it was made with and turns the player to face the way it walks.
package io.socol.betterthirdperson.api;

import io.socol.betterthirdperson.api.adapter.IMovementInputAdapter;
import io.socol.betterthirdperson.api.adapter.IPlayerAdapter;

public class CustomCamera {
    private final float yaw;
    private float moveYaw = Float.NaN;

    public CustomCamera(float yaw) {
        this.yaw = yaw;
    }

    public void tick(TickPhase tickPhase, IPlayerAdapter playerAdapter) {
        if (tickPhase == TickPhase.END && !Float.isNaN(moveYaw)) playerAdapter.setYaw(moveYaw);
    }

    /** The movement keys point relative to the camera's heading (left is 90 degrees less). */
    public void handleMovementInputs(IMovementInputAdapter movementInputAdapter, TickPhase tickPhase) {
        float forward = movementInputAdapter.getForward(), sideways = movementInputAdapter.getSideways();
        moveYaw = forward == 0 && sideways == 0 ? Float.NaN : yaw - (float) Math.toDegrees(Math.atan2(sideways, forward));
    }
}
