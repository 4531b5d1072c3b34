/*
 * Decides, per block state, whether the ship mesh or the block entity renderer should leave a
 * block out when the enhancedblockentities mod is loaded and its config enables that block's kind.
 * Mod presence and the properties file are each loaded once and cached in static fields.
 */
package com.daldelin.airships.client.ships;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2336;
import net.minecraft.class_2464;
import net.minecraft.class_2478;
import net.minecraft.class_2480;
import net.minecraft.class_2680;
import net.minecraft.class_3709;
import net.minecraft.class_8168;

final class EbeBodies {
    private static Properties config;
    private static Boolean loaded;

    private EbeBodies() {}

    /**
     * Skips in the mesh for kinds other than bells and chests; rendererSkips is the complement for
     * bells and chests. Both also require the mod and config check to pass and the state's
     * method_26217 to equal class_2464.field_11458.
     */
    static boolean meshSkips(class_2680 state) {
        String kind = kind(state.method_26204());
        return kind != null && !meshDraws(kind) && baked(kind) && state.method_26217() == class_2464.field_11458;
    }

    static boolean rendererSkips(class_2680 state) {
        String kind = kind(state.method_26204());
        return kind != null && meshDraws(kind) && baked(kind) && state.method_26217() == class_2464.field_11458;
    }

    private static boolean meshDraws(String kind) {
        return "bells".equals(kind) || "chests".equals(kind);
    }

    /**
     * A kind is enabled unless its property is "false", ignoring case and surrounding spaces; a
     * missing key defaults to "true".
     */
    private static boolean baked(String kind) {
        if (loaded == null) loaded = FabricLoader.getInstance().isModLoaded("enhancedblockentities");
        return loaded && !"false".equalsIgnoreCase(config()
                .getProperty("render_enhanced_" + kind, "true").trim());
    }

    /**
     * A null result means the block is not handled, so both skip checks return false.
     */
    private static String kind(class_2248 b) {
        if (b instanceof class_2478) return "signs";
        if (b instanceof class_2281 || b instanceof class_2336) return "chests";
        if (b instanceof class_2244) return "beds";
        if (b instanceof class_3709) return "bells";
        if (b instanceof class_2480) return "shulker_boxes";
        if (b instanceof class_8168) return "decorated_pots";
        return null;
    }

    /**
     * A missing file or a read error leaves an empty Properties object, so every kind defaults to
     * enabled; errors are swallowed and the load is not retried.
     */
    private static Properties config() {
        if (config == null) {
            Properties p = new Properties();
            Path f = FabricLoader.getInstance().getConfigDir().resolve("enhanced_bes.properties");
            if (Files.isRegularFile(f)) {
                try (Reader r = Files.newBufferedReader(f)) { p.load(r); } catch (Exception ignored) {}
            }
            config = p;
        }
        return config;
    }
}
