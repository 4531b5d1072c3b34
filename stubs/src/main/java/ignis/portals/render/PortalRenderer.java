// Stand-in for the portals mod's PortalRenderer: which world's scene is being drawn (null for the player's
// own), set by the host's `scene` line, and whether the nested pass uses the main camera unchanged.
package ignis.portals.render;

public final class PortalRenderer {
    public static String sceneWorld;
    public static boolean nestedCameraIdentity;

    private PortalRenderer() {}
}
