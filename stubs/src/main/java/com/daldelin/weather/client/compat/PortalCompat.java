// Stand-in for the weather mod's PortalCompat: whether the portals mod (when installed) is drawing another
// world's scene, a nested pass in which the weather draws nothing.
package com.daldelin.weather.client.compat;

public final class PortalCompat {
    private PortalCompat() {}

    public static boolean inNestedPass() {
        try {
            return Class.forName("ignis.portals.render.PortalRenderer").getField("sceneWorld").get(null) != null;
        } catch (ReflectiveOperationException absent) {
            return false;
        }
    }
}
