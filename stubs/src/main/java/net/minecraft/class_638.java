// Stand-in for Minecraft 1.21.1's ClientWorld (net.minecraft.client.world.ClientWorld): the client's world: entities by id, time of day, sky color and its chunk manager.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;

public class class_638 extends class_1937 {
    /** Overworld plains sky color. */
    private static final int SKY_COLOR = 0x78A7FF;

    private final class_631 chunkManager;

    /** A client world of the overworld's height, y -64 up to 320. */
    public class_638(class_634 networkHandler, class_5321<class_1937> registryKey) {
        this(networkHandler, registryKey, -64, 384);
    }

    public class_638(class_634 networkHandler, class_5321<class_1937> registryKey, int bottomY, int height) {
        super(registryKey, true, bottomY, height);
        this.chunkManager = new class_631(this);
    }

    /** getChunkManager. */
    public class_631 method_2935() {
        return chunkManager;
    }

    /** addEntity: replaces any entity with the same id, then Fabric's ENTITY_LOAD fires. */
    public void method_53875(class_1297 entity) {
        class_1297 existing = method_8469(entity.method_5628());
        if (existing == entity) return;
        if (existing != null) method_2945(existing.method_5628(), class_1297.class_5529.field_26999);
        entities.add(entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    /** removeEntity: marks the entity removed with that reason and drops it. */
    public void method_2945(int entityId, class_1297.class_5529 removalReason) {
        class_1297 entity = method_8469(entityId);
        if (entity == null) return;
        entity.method_5650(removalReason);
        entities.remove(entity);
    }

    /** getEntities: every entity in the world, in the order added. */
    public Iterable<class_1297> method_18112() {
        return entities;
    }

    /** Stand-in addition (ClientWorld.tickEntities): ticks every entity still in the world, then drops the removed ones. */
    public void tickEntities() {
        for (class_1297 entity : entities) {
            if (!entity.method_31481()) entity.method_5773();
        }
        entities.removeIf(class_1297::method_31481);
    }

    /** Stand-in addition (the time part of ClientWorld.tick): game time and time of day advance one tick. */
    public void tickTime() {
        time++;
        timeOfDay++;
    }

    /** getPlayers: the players of a client world are client players. */
    @Override
    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity instanceof class_742 player) players.add(player);
        }
        return players;
    }

    /** setTimeOfDay. */
    public void method_8435(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /** scheduleBlockRenders: nothing is rendered in the stand-in. */
    public void method_18113(int sectionX, int sectionY, int sectionZ) {
    }

    /** getSkyColor: the plains sky color, darkened toward night by the sun's angle. */
    public class_243 method_23777(class_243 cameraPos, float tickDelta) {
        float angle = method_30274(tickDelta);
        float light = (float) Math.cos(angle * Math.PI * 2.0) * 2.0F + 0.5F;
        light = Math.max(0.0F, Math.min(1.0F, light));
        double r = (SKY_COLOR >> 16 & 255) / 255.0 * light;
        double g = (SKY_COLOR >> 8 & 255) / 255.0 * light;
        double b = (SKY_COLOR & 255) / 255.0 * light;
        return new class_243(r, g, b);
    }
}
