// Stand-in for GeckoLib 4's PlayState: what an animation state handler answers each frame.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
