// Stand-in for Minecraft 1.21.1's AbstractSoundInstance (net.minecraft.client.sound.AbstractSoundInstance): sound event, position, volume and pitch.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_3414 sound;
    /** volume. */
    protected float field_5442 = 1.0F;
    /** pitch. */
    protected float field_5441 = 1.0F;
    /** x. */
    protected double field_5439;
    /** y. */
    protected double field_5450;
    /** z. */
    protected double field_5449;
    /** repeat. */
    protected boolean field_5446;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.sound = sound;
    }

    /** Stand-in additions: read-back of what the sound would play, for the recording SoundManager. */
    public class_3414 soundEvent() {
        return sound;
    }

    public double x() {
        return field_5439;
    }

    public double y() {
        return field_5450;
    }

    public double z() {
        return field_5449;
    }

    public boolean repeats() {
        return field_5446;
    }
}
