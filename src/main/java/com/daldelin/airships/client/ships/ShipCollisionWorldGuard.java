package com.daldelin.airships.client.ships;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;

/** Movement clipping against the world's collision shapes. */
public final class ShipCollisionWorldGuard {

    private ShipCollisionWorldGuard() {}

    /** Whether {@code entity} skips collision: no-clip entities, spectators
     *  and Freecam's camera entity. */
    public static boolean ignoresCollisions(class_1297 entity) {
        // The Freecam class is matched by name, so the check works without that class on the
        // classpath.
        return entity.field_5960 || entity.method_7325()
                || entity.getClass().getName().equals("net.xolt.freecam.util.FreeCamera");
    }

    /** Clip a proposed movement against the entity and block collision shapes
     *  around the swept box, plus the world border when it is in reach.
     *  Returns the proposal unchanged for {@link #ignoresCollisions} bodies. */
    public static class_243 clip(class_1297 entity, class_238 box, class_243 proposal) {
        if (ignoresCollisions(entity)) return proposal;
        class_1937 world = entity.method_37908();
        // The query is the box stretched along the whole proposal, so shapes anywhere on the path
        // are collected.
        class_238 query = box.method_18804(proposal);
        var shapes = new ArrayList<>(world.method_20743(entity, query));
        world.method_20812(entity, query).forEach(shapes::add);
        // The border shape is added only when the swept box reaches it.
        if (world.method_8621().method_39459(entity, query))
            shapes.add(world.method_8621().method_17903());
        return clipShapes(box, proposal, shapes);
    }

    /** Axis-by-axis clip of {@code proposal} for {@code box} against
     *  {@code shapes}. */
    static class_243 clipShapes(class_238 box, class_243 proposal, List<class_265> shapes) {
        if (shapes.isEmpty()) return proposal;
        double x = proposal.field_1352, y = proposal.field_1351, z = proposal.field_1350;

        // Y first; Z goes before X when the Z move is the larger one
        y = class_259.method_1085(class_2350.class_2351.field_11052, box, shapes, y);
        box = box.method_989(0, y, 0);
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, z);
            box = box.method_989(0, 0, z);
        }
        x = class_259.method_1085(class_2350.class_2351.field_11048, box, shapes, x);
        box = box.method_989(x, 0, 0);
        if (!zFirst) z = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, z);

        return new class_243(x, y, z);
    }
}
