// Stand-in for Freecam's FreeCamera: the camera entity, a client player of its own with no connection, starting at
// the local player's place and look.
package net.xolt.freecam.util;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_746;

public class FreeCamera extends class_746 {
    private static final int ENTITY_ID = -420;

    public FreeCamera(class_310 client) {
        super(client, client.field_1687, null, new GameProfile(UUID.randomUUID(), "FreeCamera"));
        method_5838(ENTITY_ID);
        class_746 player = client.field_1724;
        method_5808(player.method_23317(), player.method_23320(), player.method_23321(), player.method_36454(), player.method_36455());
    }
}
