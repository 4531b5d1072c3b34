// Stand-in for Emotecraft's mixin on the game's AbstractClientPlayerEntity: makes each client player an
// IPlayerEntity; a played emote goes on the player's animation stack, under layers of higher priority.
package io.github.kosmx.emotes.mixin;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity;

import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = class_742.class, remap = false)
public abstract class PlayerEntityMixin implements IPlayerEntity {
    @Unique
    private KeyframeAnimationPlayer emotecraft$emote;

    @Override
    public void emotecraft$playEmote(KeyframeAnimation emote) {
        emotecraft$emote = new KeyframeAnimationPlayer(emote, 0);
        PlayerAnimationAccess.getPlayerAnimLayer((class_742) (Object) this).addAnimLayer(1000, emotecraft$emote);
    }

    @Override
    public boolean isPlayingEmote() {
        return emotecraft$emote != null && emotecraft$emote.isActive();
    }

    @Override
    public KeyframeAnimationPlayer emotecraft$getEmote() {
        return emotecraft$emote;
    }
}
