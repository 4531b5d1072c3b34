package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.ShipUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2398;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_638;

/**
 * Client side of a world breach: every broken world block crumbles and throws debris along the blast
 * direction, followed by a burst of particles at the hit point. All randomness comes from the packet's
 * seed, so every client sees the same effect.
 */
public final class WorldBreachClient {

    private WorldBreachClient() {}

    /**
     * Everything is decoded here, before the hand-off, so the queued task captures only plain
     * values and not the buffer.
     */
    public static void receive(class_2540 buf, class_310 client) {
        double hx = buf.readDouble(), hy = buf.readDouble(), hz = buf.readDouble();
        double dx = buf.readFloat(), dy = buf.readFloat(), dz = buf.readFloat();
        int seed = buf.readInt();
        // Block count as a short. Each entry is three ints, then an int-length UTF-8 state string.
        int n = buf.readShort();
        List<int[]> pos = new ArrayList<>(n);
        List<String> data = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            pos.add(new int[]{buf.readInt(), buf.readInt(), buf.readInt()});
            int len = buf.readInt();
            byte[] b = new byte[len];
            buf.method_52979(b);
            data.add(new String(b, StandardCharsets.UTF_8));
        }
        client.execute(() -> {
            class_638 world = client.field_1687;
            if (world == null) return;
            // Seeded once per packet. Every draw below must stay in the same order, or clients
            // would diverge from each other.
            class_5819 rnd = class_5819.method_43049(seed);
            for (int i = 0; i < pos.size(); i++) {
                class_2680 st = ShipUtils.getBlockStateFromData(null, data.get(i));
                // Air or unparsable entries are skipped before any draw, so they do not shift the
                // random sequence.
                if (st == null || st.method_26215()) continue;
                int[] p = pos.get(i);
                double cx = p[0] + 0.5, cy = p[1] + 0.5, cz = p[2] + 0.5;
                // crumble effect at the block
                ShipDebris.crumble(world, st, cx, cy, cz, rnd);
                // one large fragment thrown along the blast direction
                {
                    // Speed 0.22..0.52 along the blast, plus an upward lift and sideways jitter.
                    double sp = 0.22 + rnd.method_43058() * 0.30;
                    ShipDebris.spawn(st, null, cx, cy, cz,
                            dx * sp + (rnd.method_43058() - 0.5) * 0.24,
                            dy * sp + 0.14 + rnd.method_43058() * 0.22,
                            dz * sp + (rnd.method_43058() - 0.5) * 0.24,
                            0.55f + rnd.method_43057() * 0.25f, rnd);
                }
                // three smaller fragments scattered around the block, also pushed along the blast
                for (int k = 0; k < 3; k++) {
                    double spk = 0.25 + rnd.method_43058() * 0.30;
                    ShipDebris.spawn(st, null,
                            cx + (rnd.method_43058() - 0.5) * 0.6,
                            cy + (rnd.method_43058() - 0.5) * 0.6,
                            cz + (rnd.method_43058() - 0.5) * 0.6,
                            dx * spk + (rnd.method_43058() - 0.5) * 0.30,
                            dy * spk + 0.15 + rnd.method_43058() * 0.20,
                            dz * spk + (rnd.method_43058() - 0.5) * 0.30,
                            0.16f + rnd.method_43057() * 0.14f, rnd);
                }
            }
            // particle burst at the hit point, drifting slightly against the blast
            for (int i = 0; i < 8; i++) {
                // Eight particles at the hit point; the −0.04 × blast term drifts them back
                // against the blast.
                world.method_8406(class_2398.field_11203,
                        hx, hy, hz,
                        (rnd.method_43058() - 0.5) * 0.08 - dx * 0.04,
                        rnd.method_43058() * 0.05,
                        (rnd.method_43058() - 0.5) * 0.08 - dz * 0.04);
            }
        });
    }
}
