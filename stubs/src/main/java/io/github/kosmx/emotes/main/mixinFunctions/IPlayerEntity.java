// Stand-in for Emotecraft's IPlayerEntity: what Emotecraft's mixin adds to the game's client players, an emote
// played on the player through its playerAnimator stack.
package io.github.kosmx.emotes.main.mixinFunctions;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public interface IPlayerEntity {
    void emotecraft$playEmote(KeyframeAnimation emote);

    boolean isPlayingEmote();

    KeyframeAnimationPlayer emotecraft$getEmote();
}
