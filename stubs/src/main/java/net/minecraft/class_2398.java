// Stand-in for Minecraft 1.21.1's ParticleTypes (net.minecraft.particle.ParticleTypes): the particle kinds the mod spawns, for the mod to run without the game.
package net.minecraft;

/** The mod only passes these to addParticle, so each is a distinct kind named after its intermediary field. */
public final class class_2398 {
    private class_2398() {}

    public static final class_2396<class_2388> field_11217 = new class_2396<>(false) {};
    public static final class_2400 field_11202 = new class_2400("field_11202", false);
    public static final class_2400 field_11203 = new class_2400("field_11203", false);
    public static final class_2400 field_11204 = new class_2400("field_11204", false);
    public static final class_2400 field_11205 = new class_2400("field_11205", false);
    public static final class_2400 field_11209 = new class_2400("field_11209", false);
    public static final class_2400 field_11221 = new class_2400("field_11221", false);
    public static final class_2400 field_11236 = new class_2400("field_11236", false);
    public static final class_2400 field_11237 = new class_2400("field_11237", false);
    public static final class_2400 field_11240 = new class_2400("field_11240", false);
    public static final class_2400 field_11241 = new class_2400("field_11241", false);
    /** RAIN */
    public static final class_2400 field_11242 = new class_2400("field_11242", false);
    public static final class_2400 field_11244 = new class_2400("field_11244", false);
    public static final class_2400 field_11247 = new class_2400("field_11247", false);
    public static final class_2400 field_11251 = new class_2400("field_11251", false);
    public static final class_2400 field_17430 = new class_2400("field_17430", false);
    public static final class_2400 field_18306 = new class_2400("field_18306", false);
}
