// Stand-in for Minecraft 1.21.1's GameOptions (net.minecraft.client.option.GameOptions): default key bindings, perspective and the options the mod reads.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_315 {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";

    /** forwardKey (W). */
    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87, MOVEMENT);
    /** leftKey (A). */
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, 65, MOVEMENT);
    /** backKey (S). */
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, 83, MOVEMENT);
    /** rightKey (D). */
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, 68, MOVEMENT);
    /** jumpKey (Space). */
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, 32, MOVEMENT);
    /** sneakKey (left Shift). */
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, MOVEMENT);
    /** sprintKey (left Control). */
    public final class_304 field_1867 = new class_304("key.sprint", class_3675.class_307.field_1668, 341, MOVEMENT);
    /** attackKey (left mouse button). */
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, GAMEPLAY);
    /** useKey (right mouse button). */
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, GAMEPLAY);
    /** togglePerspectiveKey (F5). */
    public final class_304 field_1824 = new class_304("key.togglePerspective", class_3675.class_307.field_1668, 294, "key.categories.misc");

    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<class_4066> particles = new class_7172<>(class_4066.field_18197);
    private final Map<class_3419, Float> soundVolumes = new HashMap<>();
    private class_5498 perspective = class_5498.field_26664;

    /** getSoundVolume: the volume set for that sound category (1.0 unless changed). */
    public float method_1630(class_3419 category) {
        return soundVolumes.getOrDefault(category, 1.0F);
    }

    /** getPerspective. */
    public class_5498 method_31044() {
        return perspective;
    }

    /** setPerspective. */
    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /** getClampedViewDistance: the view distance in chunks (no server limit in the stand-in). */
    public int method_38521() {
        return viewDistance.method_41753();
    }

    /** getViewDistance, in chunks. */
    public class_7172<Integer> method_42503() {
        return viewDistance;
    }

    /** getParticles. */
    public class_7172<class_4066> method_42475() {
        return particles;
    }
}
