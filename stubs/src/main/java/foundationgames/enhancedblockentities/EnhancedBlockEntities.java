// Stand-in for EnhancedBlockEntities: its client entrypoint loads the config (config/enhanced_bes.properties, each
// kind's model rendering on unless set false) and writes it back with the defaults filled in, as the mod does.
package foundationgames.enhancedblockentities;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public class EnhancedBlockEntities implements ClientModInitializer {
    public static final Properties CONFIG = new Properties();
    private static final String[] KINDS = {"chests", "signs", "bells", "beds", "shulker_boxes", "decorated_pots"};

    @Override
    public void onInitializeClient() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("enhanced_bes.properties");
        try {
            if (Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file)) {
                    CONFIG.load(r);
                }
            }
            for (String kind : KINDS) CONFIG.putIfAbsent("render_enhanced_" + kind, "true");
            try (Writer w = Files.newBufferedWriter(file)) {
                CONFIG.store(w, "EnhancedBlockEntities config");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether this kind is drawn as a baked model. */
    public static boolean enhanced(String kind) {
        return !"false".equalsIgnoreCase(CONFIG.getProperty("render_enhanced_" + kind, "true").trim());
    }
}
