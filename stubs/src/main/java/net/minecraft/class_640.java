// Stand-in for Minecraft 1.21.1's PlayerListEntry (net.minecraft.client.network.PlayerListEntry): one player of the server's tab list.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile. */
    public GameProfile method_2966() {
        return profile;
    }
}
