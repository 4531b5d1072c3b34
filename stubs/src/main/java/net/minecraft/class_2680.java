// Stand-in for Minecraft 1.21.1's BlockState (net.minecraft.block.BlockState): a block with property values; shapes are the block's boxes (full cube, slab, stairs) or empty.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class class_2680 {
    private final class_2248 block;
    private final Map<Property<?>, Comparable<?>> entries;

    /** Made only by the block, one instance per property combination. */
    class_2680(class_2248 block, Map<Property<?>, Comparable<?>> entries) {
        this.block = block;
        this.entries = entries;
    }

    /** getBlock */
    public class_2248 method_26204() {
        return block;
    }

    /** isAir */
    public boolean method_26215() {
        return block.air;
    }

    /** getFluidState: the block's fluid, or a still water source when the state is waterlogged. */
    public class_3610 method_26227() {
        if (Boolean.TRUE.equals(entries.get(class_2482.field_11502))) {
            return class_3612.WATER.method_15785();
        }
        return block.fluid.method_15785();
    }

    /** get: the value of a property this state has. */
    public <T extends Comparable<T>> T method_11654(Property<T> property) {
        Comparable<?> value = entries.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        }
        return property.type.cast(value);
    }

    /** The state of the same block with one property changed. */
    public <T extends Comparable<T>> class_2680 with(Property<T> property, T value) {
        if (!entries.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(entries);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    /** getOutlineShape */
    public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) {
        return block.hasOutline && !block.air ? block.shapeOf(this) : class_259.method_1073();
    }

    /** getOutlineShape */
    public class_265 method_26218(class_1922 world, class_2338 pos) {
        return method_26172(world, pos, class_3726.method_16194());
    }

    /** getCollisionShape */
    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return blocksMovement() ? block.shapeOf(this) : class_259.method_1073();
    }

    /** isFullCube: the collision shape fills the block (a double slab too). */
    public boolean method_26234(class_1922 world, class_2338 pos) {
        return blocksMovement() && (block.fullCube || block instanceof class_2482 && block.shapeOf(this) == class_259.method_1077());
    }

    /** isOpaque */
    public boolean method_26225() {
        return block.opaque && !block.air;
    }

    /** shouldBlockVision */
    public boolean method_26230(class_1922 world, class_2338 pos) {
        return block.opaque && block.fullCube && blocksMovement();
    }

    /** getOpacity: how much light the block takes away, 0..15. */
    public int method_26193(class_1922 world, class_2338 pos) {
        return block.air ? 0 : block.opacity();
    }

    /** getAmbientOcclusionLightLevel: 0.2 for full cubes, 1 otherwise. */
    public float method_26210(class_1922 world, class_2338 pos) {
        return method_26234(world, pos) ? 0.2F : 1.0F;
    }

    /** getLuminance */
    public int method_26213() {
        return block.luminance;
    }

    /** getRenderType */
    public class_2464 method_26217() {
        return block.renderType;
    }

    /** isSideInvisible: the face towards a neighbour of the same see-through kind is hidden. */
    public boolean method_26187(class_2680 neighbor, class_2350 direction) {
        if (neighbor == null) {
            return false;
        }
        if (!block.fluid.method_15785().method_15769()) {
            return neighbor.method_26227().getFluid() == block.fluid;
        }
        return block.hidesSameNeighbour && neighbor.block == block;
    }

    /** getSoundGroup */
    public class_2498 method_26231() {
        return block.soundGroup != null ? block.soundGroup : class_2498.field_11544;
    }

    /** isIn: membership in the block tags the mod asks about. */
    public boolean method_26164(class_6862<class_2248> tag) {
        return class_2246.isIn(block, tag);
    }

    /** Whether entities collide with this state. */
    public boolean blocksMovement() {
        return block.collidable && !block.air;
    }

    /** The full block cube, or the empty shape. */
    static class_265 shape(boolean full) {
        return full ? class_259.method_1077() : class_259.method_1073();
    }

    @Override
    public String toString() {
        if (entries.isEmpty()) {
            return block.toString();
        }
        StringBuilder sb = new StringBuilder(block.toString()).append('[');
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> e : entries.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(e.getKey().getName()).append('=').append(e.getKey().nameOf(e.getValue()));
        }
        return sb.append(']').toString();
    }

    /**
     * Stand-in for net.minecraft.state.property.Property / EnumProperty: a named property with a
     * fixed list of values, each with its lower-case name.
     */
    public static final class Property<T extends Comparable<T>> {
        private final String name;
        final Class<T> type;
        private final List<T> values;
        private final List<String> names;

        public Property(String name, Class<T> type, List<T> values, List<String> names) {
            this.name = name;
            this.type = type;
            this.values = List.copyOf(values);
            this.names = List.copyOf(names);
        }

        /** A direction property over all six directions (down, up, north, south, west, east). */
        public static Property<class_2350> ofDirection(String name) {
            class_2350[] all = class_2350.values();
            String[] names = {"down", "up", "north", "south", "west", "east"};
            List<class_2350> values = new ArrayList<>();
            List<String> valueNames = new ArrayList<>();
            for (int i = 0; i < all.length && i < names.length; i++) {
                values.add(all[i]);
                valueNames.add(names[i]);
            }
            return new Property<>(name, class_2350.class, values, valueNames);
        }

        public String getName() {
            return name;
        }

        /** The lower-case name of a value, as in "facing=north". */
        public String nameOf(Object value) {
            int i = values.indexOf(value);
            return i >= 0 ? names.get(i) : String.valueOf(value);
        }

        /** The value with this name, if any. */
        public Optional<T> parse(String valueName) {
            int i = names.indexOf(valueName);
            return i >= 0 ? Optional.of(values.get(i)) : Optional.empty();
        }

        @Override
        public String toString() {
            return "Property{" + name + "=" + names + "}";
        }
    }
}
