// Stand-in for Better Third Person's CustomCamera: the detached third-person camera the manager ticks and feeds movement input.
package io.socol.betterthirdperson.api;

import io.socol.betterthirdperson.api.adapter.IMovementInputAdapter;
import io.socol.betterthirdperson.api.adapter.IPlayerAdapter;

public class CustomCamera {
    public void tick(TickPhase tickPhase, IPlayerAdapter playerAdapter) {
    }

    public void handleMovementInputs(IMovementInputAdapter movementInputAdapter, TickPhase tickPhase) {
    }
}
