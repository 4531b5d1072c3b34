// Stand-in for Minecraft 1.21.1's Block (net.minecraft.block.Block): a block kind with its registry id, physical traits and block states.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2248 {
    private final class_2960 id;

    // Traits, set by class_2246 while the block is made.
    boolean air;
    boolean collidable = true;
    boolean hasOutline = true;
    boolean opaque = true;
    boolean fullCube = true;
    /** Same-kind neighbours hide the shared face (glass, ice). */
    boolean hidesSameNeighbour;
    int luminance;
    int opacity = -1;
    class_3611 fluid = class_3612.field_15906;
    class_2464 renderType = class_2464.field_11458;
    class_2498 soundGroup;

    /** Properties with their default values, in declaration order. */
    private final Map<class_2680.Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    /** One state per property combination, so equal states are the same object. */
    private final Map<Map<class_2680.Property<?>, Comparable<?>>, class_2680> states = new java.util.HashMap<>();
    private volatile class_2680 defaultState;

    public class_2248(class_2960 id) {
        this.id = id;
    }

    /** Declares a property; only from a subclass constructor. */
    protected final <T extends Comparable<T>> void addProperty(class_2680.Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
    }

    /** The registry id, e.g. minecraft:stone. */
    public class_2960 getId() {
        return id;
    }

    /** getDefaultState */
    public class_2680 method_9564() {
        class_2680 s = defaultState;
        if (s == null) {
            s = stateFor(defaults);
            defaultState = s;
        }
        return s;
    }

    /** The declared properties with their default values. */
    public Map<class_2680.Property<?>, Comparable<?>> getPropertyDefaults() {
        return Collections.unmodifiableMap(defaults);
    }

    /** The single state of this block with exactly these property values. */
    synchronized class_2680 stateFor(Map<class_2680.Property<?>, Comparable<?>> values) {
        class_2680 s = states.get(values);
        if (s == null) {
            Map<class_2680.Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            s = new class_2680(this, copy);
            states.put(copy, s);
        }
        return s;
    }

    /** The boxes of a state that has a shape (outline, and collision where it collides): the full cube unless the block says otherwise. */
    class_265 shapeOf(class_2680 state) {
        return class_259.method_1077();
    }

    /** Read by the shapes and light of this block's states. */
    int opacity() {
        if (opacity >= 0) {
            return opacity;
        }
        return opaque && fullCube ? 15 : 0;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
