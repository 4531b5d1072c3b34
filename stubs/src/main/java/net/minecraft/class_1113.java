// Stand-in for Minecraft 1.21.1's SoundInstance (net.minecraft.client.sound.SoundInstance): a sound the SoundManager can play.
package net.minecraft;

public interface class_1113 {
    /** createRandom: a fresh random source for a new sound. */
    static class_5819 method_43221() {
        return class_5819.method_43047();
    }
}
