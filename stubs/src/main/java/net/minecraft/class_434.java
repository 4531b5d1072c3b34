// Stand-in for Minecraft 1.21.1's DownloadingTerrainScreen (net.minecraft.client.gui.screen.DownloadingTerrainScreen): the "loading terrain" screen shown on world entry, closed once the player's chunk is loaded.
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() {
        super(class_2561.method_43470(""));
    }

    /** tick: closes once the chunk the player stands in is loaded. */
    @Override
    public void method_25393() {
        class_746 player = field_22787.field_1724;
        if (player != null && field_22787.field_1687.isChunkPresent(class_3532.method_15357(player.method_23317()) >> 4,
                class_3532.method_15357(player.method_23321()) >> 4)) {
            method_25419();
        }
    }

    /** shouldPause: the world keeps ticking under it. */
    @Override
    public boolean method_25421() {
        return false;
    }
}
