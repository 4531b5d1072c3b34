package com.daldelin.airships.client.ships.siege;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1921;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import stubs.ClientHost;

/** Shared steps of the siege tests: the server's lines, what the mod sent back, what a frame drew. */
final class Siege {
    private Siege() {}

    /** The host booted, no screen, the player back at (8.5, 64, 8.5) looking south (+Z). */
    static class_310 boot() {
        class_310 mc = ClientHost.boot();
        mc.method_1507(null);
        mc.field_1724.method_5808(8.5, 64.0, 8.5, 0.0F, 0.0F);
        return mc;
    }

    static class_310 mc() {
        return class_310.method_1551();
    }

    static void run(String... lines) {
        ClientHost.run(List.of(lines));
    }

    static void s2c(int type, String values) {
        run("votivemods:ships byte " + type + " " + values);
    }

    /** An empty hull (type 0), yaw 0, control offset 0. */
    static void hull(String id, double x, double y, double z) {
        s2c(0, "str " + id + " bool true double " + x + " double " + y + " double " + z + " float 0 int 0 int 0 int 0 int 0 bool true bool false");
    }

    static void remove(String id) {
        s2c(6, "str " + id);
    }

    static int mark() {
        return ClientPlayNetworking.SENT.size();
    }

    /** The votivemods:siege payloads sent since the mark. */
    static List<byte[]> sent(int mark) {
        List<ClientPlayNetworking.Sent> all = ClientPlayNetworking.SENT;
        return all.subList(mark, all.size()).stream().filter(s -> s.id().toString().equals("votivemods:siege"))
                .map(ClientPlayNetworking.Sent::bytes).toList();
    }

    /** Big-endian bytes: Byte, Integer, Float, Double, String (int length + UTF-8). */
    static byte[] bytes(Object... values) {
        ByteBuf b = Unpooled.buffer();
        for (Object v : values) {
            if (v instanceof Byte x) b.writeByte(x);
            else if (v instanceof Integer x) b.writeInt(x);
            else if (v instanceof Float x) b.writeFloat(x);
            else if (v instanceof Double x) b.writeDouble(x);
            else b.writeInt(((String) v).getBytes(StandardCharsets.UTF_8).length).writeBytes(((String) v).getBytes(StandardCharsets.UTF_8));
        }
        return ByteBufUtil.getBytes(b);
    }

    /** Vertices waiting in the entity buffers for the layer of textures/entity/TEXTURE.png. */
    static int drawn(String texture) {
        return drawn(class_1921.method_23578(class_2960.method_60655("votiveairships", "textures/entity/" + texture + ".png")));
    }

    static int drawn(class_1921 layer) {
        return ((class_287) mc().method_22940().method_23000().getBuffer(layer)).getVertexCount();
    }

    static int particles() {
        return mc().field_1687.particles.size();
    }

    /** The particles of this type shown since the mark. */
    static long shown(int mark, class_2396<?> type) {
        List<class_2394> all = mc().field_1687.particles;
        return all.subList(mark, all.size()).stream().filter(p -> p.method_10295() == type).count();
    }

    /** A private static field of the mod: the siege clients keep their registries there. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, String name) {
        try {
            var f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
