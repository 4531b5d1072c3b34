// Stand-in for Minecraft 1.21.1's DownloadingTerrainScreen (net.minecraft.client.gui.screen.DownloadingTerrainScreen): the "loading terrain" screen shown on world entry.
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() {
        super(class_2561.method_43470(""));
    }
}
