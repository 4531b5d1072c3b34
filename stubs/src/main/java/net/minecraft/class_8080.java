// Stand-in for Minecraft 1.21.1's LimbAnimator (net.minecraft.entity.LimbAnimator): walking-animation speed and phase for the mod to run without the game.
package net.minecraft;

public class class_8080 {
    private float speed;
    private float pos;

    public void method_48567(float speed) {
        this.speed = speed;
    }

    /** Eases the speed toward {@code speed} by {@code multiplier} and advances the phase by it. */
    public void method_48568(float speed, float multiplier) {
        this.speed += (speed - this.speed) * multiplier;
        this.pos += this.speed;
    }
}
