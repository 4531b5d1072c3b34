package com.daldelin.airships.client.ships;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;

import stubs.ClientHost;

/** Script lines of the server's ships channel and readers of what the mod sends back, for the ships tests. */
final class ShipWire {
    static final String PLANKS = "str OAK_PLANKS str minecraft:oak_planks";

    private ShipWire() {}

    static void play(String... lines) {
        ClientHost.run(List.of(lines));
    }

    /** One votivemods:ships payload: the type byte, then the script's type/value pairs. */
    static String ships(int type, String values) {
        return ("votivemods:ships byte " + type + " " + values).trim();
    }

    /** Type 0: a hull of oak planks at the relative x y z triples, with control offset {x, y, z}, chests unlocked. */
    static String hull(String id, boolean airship, double x, double y, double z, float yaw, int[] offset, int... xyz) {
        StringBuilder b = new StringBuilder("str " + id + " bool " + airship + " double " + x + " double " + y
                + " double " + z + " float " + yaw + " int " + xyz.length / 3);
        for (int i = 0; i < xyz.length; i += 3) {
            b.append(" int ").append(xyz[i]).append(" int ").append(xyz[i + 1]).append(" int ").append(xyz[i + 2])
                    .append(' ').append(PLANKS);
        }
        return ships(0, b + " int " + offset[0] + " int " + offset[1] + " int " + offset[2] + " bool false bool true");
    }

    static int mark() {
        return ClientPlayNetworking.SENT.size();
    }

    /**
     * What the mod sent on votivemods:CHANNEL since mark, decoded: ship_control as "type id value" (look: "1 id yaw
     * pitch", open container: "4 id x y z"), ship_position as "id x y z yaw pitch moving", ship_passenger as "action id"; numbers to 3 places.
     */
    static List<String> sent(String channel, int mark) {
        List<String> out = new ArrayList<>();
        for (ClientPlayNetworking.Sent s : ClientPlayNetworking.SENT.subList(mark, ClientPlayNetworking.SENT.size())) {
            if (s.id().toString().equals("votivemods:" + channel)) out.add(decode(channel, s.bytes()));
        }
        return out;
    }

    /** What a host run printed that the mod sent on votivemods:CHANNEL, decoded as {@link #sent} describes. */
    static List<String> printed(String out, String channel) {
        String prefix = "C2S votivemods:" + channel + " ";
        return out.lines().filter(l -> l.startsWith(prefix))
                .map(l -> decode(channel, HexFormat.of().parseHex(l.substring(prefix.length())))).toList();
    }

    /** One payload the mod sent on votivemods:CHANNEL, decoded as {@link #sent} describes. */
    static String decode(String channel, byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return switch (channel) {
                case "ship_control" -> {
                    int type = in.readByte();
                    String id = str(in);
                    yield type + " " + id + " " + (type == 1 ? r(in.readFloat()) + " " + r(in.readFloat())
                            : type == 4 ? in.readInt() + " " + in.readInt() + " " + in.readInt() : str(in));
                }
                case "ship_position" -> str(in) + " " + r(in.readDouble()) + " " + r(in.readDouble()) + " "
                        + r(in.readDouble()) + " " + r(in.readFloat()) + " " + r(in.readFloat()) + " " + in.readBoolean();
                default -> in.readByte() + " " + str(in);
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String str(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }

    private static double r(double v) {
        return Math.round(v * 1000) / 1000.0 + 0.0;
    }

    static void near(class_243 want, class_243 got) {
        assertTrue(got != null && want.method_1022(got) < 1e-6, "expected " + want + ", was " + got);
    }
}
