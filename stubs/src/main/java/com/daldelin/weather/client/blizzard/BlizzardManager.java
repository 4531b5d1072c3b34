// Stand-in for the weather mod's BlizzardManager: the blizzard's fog intensity, as the weather mod's server
// sends it (`weather:blizzard float <0..1>`).
package com.daldelin.weather.client.blizzard;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class BlizzardManager {
    private static float intensity;

    private BlizzardManager() {}

    public record Payload(float intensity) implements class_8710 {
        public static final class_8710.class_9154<Payload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("weather", "blizzard"));
        public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56438(
                (payload, buf) -> buf.writeFloat(payload.intensity), buf -> new Payload(buf.readFloat()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public static void set(float value) {
        intensity = Math.max(0.0f, Math.min(1.0f, value));
    }

    public static float getFogIntensity() {
        return intensity;
    }
}
