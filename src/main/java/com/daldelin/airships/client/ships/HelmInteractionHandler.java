/*
 * Finds helm item frames along the player's view ray and sends the interaction for them.
 * checkHelmRaycast samples each helm frame at several heights and returns the nearest sample
 * within reach as an entity hit. isHelmFrame recognises helms by item, model data or custom data,
 * and interactWithHelm sends the interact packet and swings the hand, with a flag guarding against
 * re-entry.
 */
package com.daldelin.airships.client.ships;

import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2824;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public class HelmInteractionHandler {

    private static final class_310 client = class_310.method_1551();
    /**
     * Custom model data values accepted as a helm.
     */
    private static final Set<Integer> HELM_CMDS = Set.of(564342, 4356231, 4356233);
    private static final double MAX_REACH_DISTANCE = 5.0;
    private static final double HELM_HITBOX_RADIUS = 0.5;
    
    // Flag to prevent double-processing
    private static boolean isProcessingInteraction = false;

    /**
     * Intentionally empty; nothing is registered here.
     */
    public static void register() {
    }

    public static boolean isProcessingInteraction() {
        return isProcessingInteraction;
    }

    /**
     * Returns null without a player or world. Entities come from a box extending 5 in each
     * direction from the eye, and frames beyond a squared distance of 25 are skipped. Each helm
     * frame is sampled at seven heights from 0 to 1.5 in 0.25 steps; a sample counts when it is
     * within 0.5 of the ray and within reach. The nearest sample wins, and the hit location is
     * that sample point, not the frame's position.
     */
    public static class_3966 checkHelmRaycast() {
        if (client.field_1724 == null || client.field_1687 == null) return null;

        class_243 cameraPos = client.field_1724.method_5836(1.0F);
        class_243 lookVec = client.field_1724.method_5828(1.0F);

        class_238 searchBox = new class_238(
                cameraPos.method_1023(MAX_REACH_DISTANCE, MAX_REACH_DISTANCE, MAX_REACH_DISTANCE),
                cameraPos.method_1031(MAX_REACH_DISTANCE, MAX_REACH_DISTANCE, MAX_REACH_DISTANCE)
        );

        class_3966 closestHit = null;
        double closestDistance = MAX_REACH_DISTANCE;

        for (class_1297 entity : client.field_1687.method_8335(null, searchBox)) {
            if (entity instanceof class_1533 frame) {
                class_243 framePos = frame.method_19538();
                if (cameraPos.method_1025(framePos) > 25.0) continue;

                if (isHelmFrame(frame)) {
                    for (double offsetY = 0; offsetY <= 1.5; offsetY += 0.25) {
                        class_243 helmCheckPos = framePos.method_1031(0, offsetY, 0);
                        double distanceToRay = getDistanceFromPointToRay(helmCheckPos, cameraPos, lookVec);

                        if (distanceToRay < HELM_HITBOX_RADIUS) {
                            double distanceToPlayer = cameraPos.method_1022(helmCheckPos);
                            if (distanceToPlayer <= MAX_REACH_DISTANCE && distanceToPlayer < closestDistance) {
                                closestDistance = distanceToPlayer;
                                closestHit = new class_3966(frame, helmCheckPos);
                            }
                        }
                    }
                }
            }
        }
        return closestHit;
    }

    /**
     * Treats rayDirection as unit length. Points behind the origin return Double.MAX_VALUE so they
     * never count as hits. Example: point (0,1,3), origin (0,0,0) and direction (0,0,1) give a
     * projection of 3, a closest point of (0,0,3) and a distance of 1.
     */
    private static double getDistanceFromPointToRay(class_243 point, class_243 rayOrigin, class_243 rayDirection) {
        class_243 toPoint = point.method_1020(rayOrigin);
        double projectionLength = toPoint.method_1026(rayDirection);

        if (projectionLength < 0) return Double.MAX_VALUE;

        class_243 closestPointOnRay = rayOrigin.method_1019(rayDirection.method_1021(projectionLength));
        return point.method_1022(closestPointOnRay);
    }

    /**
     * The frame's item must be non-empty and match class_1802.field_8145. It is then accepted if
     * its model data is in HELM_CMDS or its custom data id equals one of two marker ids, ignoring
     * case.
     */
    private static boolean isHelmFrame(class_1533 frame) {
        class_1799 item = frame.method_6940();
        if (item.method_7960() || !item.method_31574(class_1802.field_8145)) return false;

        class_9280 cmd = item.method_57824(class_9334.field_49637);
        boolean cmdMatch = cmd != null && HELM_CMDS.contains(cmd.comp_2382());

        class_9279 customData = item.method_57824(class_9334.field_49628);
        boolean nbtMatch = false;
        if (customData != null) {
            class_2487 nbt = customData.method_57461();
            if (nbt.method_10545("MMOITEMS_ITEM_ID")) {
                String itemId = nbt.method_10558("MMOITEMS_ITEM_ID");
                nbtMatch = "SHIP_MARKER".equalsIgnoreCase(itemId) || "AIRSHIP_MARKER".equalsIgnoreCase(itemId);
            }
        }
        return cmdMatch || nbtMatch;
    }

    /**
     * Returns class_1269.field_5811 with no interaction manager or player, or during a re-entrant
     * call. Otherwise it sends the interact packet with the player's method_5715 flag, swings the
     * hand and returns field_5812; the finally block clears the flag even if sending throws.
     */
    public static class_1269 interactWithHelm(class_1533 frame, class_1268 hand) {
        if (client.field_1761 == null || client.field_1724 == null) return class_1269.field_5811;

        // Prevent re-entrant processing
        if (isProcessingInteraction) {
            return class_1269.field_5811;
        }

        try {
            isProcessingInteraction = true;
            
            client.method_1562().method_52787(
                    class_2824.method_34207(frame, client.field_1724.method_5715(), hand)
            );

            client.field_1724.method_6104(hand);
            return class_1269.field_5812;
        } finally {
            // Reset flag after processing
            isProcessingInteraction = false;
        }
    }
}
