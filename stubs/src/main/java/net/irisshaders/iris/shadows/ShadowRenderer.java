// Stand-in for Iris's ShadowRenderer: ACTIVE while the shadow pass runs; the pass renders the world's entities
// through the game's entity render dispatcher (nothing is drawn).
package net.irisshaders.iris.shadows;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_898;

public class ShadowRenderer {
    public static boolean ACTIVE;

    /** Stand-in addition (the pipeline's shadow pass): every entity at its interpolated place, seen from the camera. */
    public static void renderShadows(class_4184 camera, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_898 dispatcher = client.method_1561();
        class_243 cam = camera.method_19326();
        ACTIVE = true;
        try {
            for (class_1297 e : client.field_1687.method_18112()) {
                double x = e.field_6038 + (e.method_23317() - e.field_6038) * tickDelta;
                double y = e.field_5971 + (e.method_23318() - e.field_5971) * tickDelta;
                double z = e.field_5989 + (e.method_23321() - e.field_5989) * tickDelta;
                float yaw = e.field_5982 + (e.method_36454() - e.field_5982) * tickDelta;
                dispatcher.method_3954(e, x - cam.field_1352, y - cam.field_1351, z - cam.field_1350, yaw, tickDelta,
                        new class_4587(), client.method_22940().method_23000(), dispatcher.method_23839(e, tickDelta));
            }
        } finally {
            ACTIVE = false;
        }
    }
}
