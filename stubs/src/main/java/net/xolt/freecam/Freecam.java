// Stand-in for Freecam's Freecam: the mod's state; toggling puts a FreeCamera, where the player stands, in the client's
// camera entity, and gives the camera back to the player.
package net.xolt.freecam;

import net.minecraft.class_310;
import net.xolt.freecam.util.FreeCamera;

public class Freecam {
    private static FreeCamera freeCamera;

    public static boolean isEnabled() {
        return freeCamera != null;
    }

    public static void toggle() {
        class_310 client = class_310.method_1551();
        if (freeCamera == null) {
            freeCamera = new FreeCamera(client);
            client.method_1504(freeCamera);
        } else {
            freeCamera = null;
            client.method_1504(client.field_1724);
        }
    }
}
