// Stand-in for Better Third Person's CustomCameraManager: owns the active custom camera (there while third person is
// on) and forwards the game's hooks to it.
package io.socol.betterthirdperson.api;

import io.socol.betterthirdperson.api.adapter.IMovementInputAdapter;
import io.socol.betterthirdperson.api.adapter.IPlayerAdapter;

public class CustomCameraManager {
    private CustomCamera customCamera;

    public boolean hasCustomCamera() {
        return this.customCamera != null;
    }

    /** A camera is made, facing the player's way, when third person is turned on, and dropped when it is off. */
    public void onRenderTickStart(IPlayerAdapter playerAdapter, float tickDelta) {
        if (!playerAdapter.isThirdPerson()) this.customCamera = null;
        else if (this.customCamera == null) this.customCamera = new CustomCamera(playerAdapter.getYaw());
    }

    public void onInputEvents(IPlayerAdapter playerAdapter) {
    }

    public void onPlayerTick(IPlayerAdapter playerAdapter, TickPhase tickPhase) {
        if (this.customCamera != null) {
            this.customCamera.tick(tickPhase, playerAdapter);
        }
    }

    public void handleMovementInputs(IPlayerAdapter playerAdapter, IMovementInputAdapter movementInputAdapter, TickPhase tickPhase) {
        if (this.customCamera != null) {
            this.customCamera.handleMovementInputs(movementInputAdapter, tickPhase);
        }
    }
}
