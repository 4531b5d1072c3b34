// Stand-in for Minecraft 1.21.1's DebugHud (net.minecraft.client.gui.hud.DebugHud): whether the F3 overlay is shown.
package net.minecraft;

public class class_340 {
    private boolean showDebugHud;

    /** shouldShowDebugHud. */
    public boolean method_53536() {
        return showDebugHud;
    }

    /** Stand-in addition (DebugHud.toggleDebugHud): F3 flips the overlay. */
    public void toggleDebugHud() {
        showDebugHud = !showDebugHud;
    }
}
