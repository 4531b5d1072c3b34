// Stand-in for Better Third Person's IPlayerAdapter: the loader-neutral view of the local player handed to the camera.
package io.socol.betterthirdperson.api.adapter;

public interface IPlayerAdapter {
    boolean isThirdPerson();

    float getYaw();

    void setYaw(float yaw);
}
