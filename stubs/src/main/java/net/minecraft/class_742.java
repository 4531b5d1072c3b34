// Stand-in for Minecraft 1.21.1's AbstractClientPlayerEntity (net.minecraft.client.network.AbstractClientPlayerEntity): a player as the client sees it, identified by its profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world, GameProfile profile) {
        super(world);
        if (profile != null && profile.getId() != null) method_5826(profile.getId());
    }

    /** tick: the player's tick, then (playerAnimator's player mixin) its animation stack's. */
    @Override
    public void method_5773() {
        super.method_5773();
        PlayerAnimationAccess.getAnimation(this).tick();
    }
}
