// Stand-in for Better Third Person's IMovementInputAdapter: the loader-neutral view of the player's movement input.
package io.socol.betterthirdperson.api.adapter;

public interface IMovementInputAdapter {
    float getForward();

    float getSideways();
}
