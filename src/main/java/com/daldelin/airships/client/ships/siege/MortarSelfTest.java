package com.daldelin.airships.client.ships.siege;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_746;

/**
 * Client half of the mortar self-test harness. Inert unless -Ddaldelin.mortar.selftest or
 * -Ddaldelin.stand.shots is set.
 *
 * It drives the panel, aim and fire steps itself and screenshots each moment:
 *  -Ddaldelin.mortar.selftest="x[,y],z" opens the panel, aims at that target, confirms, sets it as the
 *   panel target and fires; y is snapped to the surface when omitted -> mortar_{panel,aim,panel_aimed,
 *   arc,flight_1,flight_2,impact,after}.png.
 *  -Ddaldelin.stand.shots="30,330" only screenshots at those world ticks -> mortar_stand_30.png etc.,
 *   then quits.
 *
 * -Ddaldelin.mortar.selftest.quit stops the client after the last screenshot. Logs `[MortarSelfTest]`.
 */
final class MortarSelfTest {

    private static final String TARGET_SPEC = System.getProperty("daldelin.mortar.selftest");
    private static final boolean QUIT = Boolean.getBoolean("daldelin.mortar.selftest.quit");
    private static final String SHOTS = System.getProperty("daldelin.stand.shots");
    /**
     * Every entry point checks this first, so a run without either property does nothing.
     */
    static final boolean ON = (TARGET_SPEC != null && !TARGET_SPEC.isBlank())
            || (SHOTS != null && !SHOTS.isBlank());

    /**
     * -1 means the phase has not started. Its hook sets the counter to 0, and from then on it
     * counts ticks.
     */
    private static int worldTicks, panelTicks = -1, shellTicks = -1, impactTicks = -1, quitTicks = -1;
    private static boolean asked, aimed, confirmed, targeted, fired;

    private MortarSelfTest() {}

    static void tick(class_310 client) {
        // worldTicks only advances while a player and a world exist, so tick numbers count from
        // joining a world.
        if (!ON || client.field_1724 == null || client.field_1687 == null) return;
        worldTicks++;

        // Stand-only mode: screenshot each requested tick, then quit.
        if (SHOTS != null && !SHOTS.isBlank()) {
            // The quit tick is 20 past the largest requested tick. For "30,330" the shots fall on
            // ticks 30 and 330 and the client quits on 350. Every entry must be an integer, and
            // the list is parsed again on each tick.
            int last = 0;
            for (String t : SHOTS.split(",")) {
                int at = Integer.parseInt(t.trim());
                last = Math.max(last, at);
                if (worldTicks == at) shot(client, "stand_" + at);
            }
            if (worldTicks == last + 20) { log("stand shots done, quit"); client.method_1592(); }
            // Stand mode returns here, so the panel sequence never runs, even when the target
            // property is also set.
            return;
        }

        // Ask for the panel.
        if (!asked && worldTicks == 200) {
            asked = true;
            log("ask panel");
            client.field_1724.field_3944.method_45730("cmortar");
        }
        // Panel sequence: look at the target, aim, confirm, set the target, fire.
        if (panelTicks >= 0) {
            panelTicks++;
            // The camera looks at the target up to the aim screenshot. It then turns to the arc
            // for ticks 92 to 116, so the tick-115 shot frames the arc.
            if (panelTicks <= 60) lookAtTarget(client);
            else if (panelTicks >= 92 && panelTicks <= 116) lookAtArc(client);
            if (panelTicks == 30) shot(client, "panel");
            // Each step is gated by its flag as well as its tick, so it runs at most once.
            if (panelTicks == 31 && !aimed) { aimed = true; MortarClient.startAim(client); }
            if (panelTicks == 60) shot(client, "aim");
            if (panelTicks == 61 && !confirmed) {
                confirmed = true;
                log("confirm aim -> " + MortarClient.tryConfirmAim(client) + " still aiming=" + MortarClient.isAiming());
                MortarClient.selfTestBack(client);
            }
            if (panelTicks == 90) shot(client, "panel_aimed");
            // If the open screen is not a MortarScreen on this exact tick, the step is skipped for
            // good because panelTicks moves past it.
            if (panelTicks == 91 && !targeted
                    && client.field_1755 instanceof MortarScreen s) {
                targeted = true;
                s.selfTestTarget(target());
            }
            if (panelTicks == 115) shot(client, "arc");
            if (panelTicks == 116 && !fired && client.field_1755 instanceof MortarScreen s) {
                fired = true;
                log("fire");
                s.selfTestFire();
            }
        }
        // Follow the shell in flight until it lands.
        if (shellTicks >= 0) {
            shellTicks++;
            double[] sh = MortarClient.selfTestShell();
            // The shell is followed only until the impact phase starts, which then points the
            // camera at the target.
            if (sh != null && impactTicks < 0) look(client, sh[0], sh[1], sh[2]);
            if (shellTicks == 30) shot(client, "flight_1");
            if (shellTicks == 90) shot(client, "flight_2");
        }
        // After impact: keep looking at the target and capture it.
        if (impactTicks >= 0) {
            impactTicks++;
            lookAtTarget(client);
            if (impactTicks == 4) shot(client, "impact");
            if (impactTicks == 40) {
                shot(client, "after");
                if (QUIT) quitTicks = 0;
            }
        }
        // quitTicks is only set when QUIT is on. The client quits 20 ticks after the "after" shot.
        if (quitTicks >= 0 && ++quitTicks == 20) { log("done, quit"); client.method_1592(); }
    }

    static void onPanel() { if (ON && panelTicks < 0) { panelTicks = 0; log("panel opened"); } }
    /**
     * Shells and impacts before the self-test fired are ignored, and each phase starts only once.
     */
    static void onShell() { if (ON && fired && shellTicks < 0) shellTicks = 0; }
    static void onImpact() { if (ON && fired && impactTicks < 0) impactTicks = 0; }

    // ---- helpers ----

    /** Look at the target, snapping y to the surface when it was not given. */
    private static void lookAtTarget(class_310 client) {
        double[] t = target();
        // A NaN y means it was omitted, so the surface lookup uses the player's y as its third
        // argument.
        double y = Double.isNaN(t[1])
                ? MortarClient.surfaceY(client.field_1687, t[0], t[2], client.field_1724.method_23318()) : t[1];
        look(client, t[0], y, t[2]);
    }

    /** Look at a point 40% of the way along the shell's arc from the mortar to the target. */
    private static void lookAtArc(class_310 client) {
        MortarClient.Panel p = MortarClient.panel;
        if (p == null) return;
        double[] t = target();
        class_243 base = MortarClient.basePos(1f);
        double ay = base.field_1351 + p.muzzleUp;
        double by = Double.isNaN(t[1]) ? MortarClient.surfaceY(client.field_1687, t[0], t[2], ay) : t[1];
        double dist = Math.sqrt((t[0] - base.field_1352) * (t[0] - base.field_1352)
                + (by - ay) * (by - ay) + (t[2] - base.field_1350) * (t[2] - base.field_1350));
        // 4*apex*s*(1-s) is a parabola that peaks at apex when s=0.5. At s=0.4 it gives 0.96*apex,
        // and the 0.6 factor lowers that to about 0.58*apex above the straight line.
        double apex = MortarClient.apex(dist, p.arc);
        double s = 0.4;                                        // fraction along the arc
        look(client, base.field_1352 + (t[0] - base.field_1352) * s,
                ay + (by - ay) * s + 4 * apex * s * (1 - s) * 0.6,
                base.field_1350 + (t[2] - base.field_1350) * s);
    }

    private static void look(class_310 client, double x, double y, double z) {
        class_746 pl = client.field_1724;
        double dx = x - pl.method_23317(), dy = y - pl.method_23320(), dz = z - pl.method_23321();
        // atan2(-dx, dz) gives yaw 0 toward +z and -90 toward +x. Pitch is negative when the point
        // is above the eye.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        pl.method_36456(yaw);
        pl.method_36457(pitch);
        pl.field_5982 = yaw;
        pl.field_6004 = pitch;
        pl.method_5847(yaw);
    }

    /** Parses the target as x[,y],z; y is NaN when it is omitted or blank. */
    private static double[] target() {
        // The -1 limit keeps empty parts, so "10,,-5" gives (10, NaN, -5). "10,-5" has two parts,
        // and the second is z. The last part is always z.
        String[] p = TARGET_SPEC.split(",", -1);
        double x = Double.parseDouble(p[0].trim());
        double y = p.length > 2 && !p[1].isBlank() ? Double.parseDouble(p[1].trim()) : Double.NaN;
        double z = Double.parseDouble(p[p.length - 1].trim());
        return new double[]{x, y, z};
    }

    private static void shot(class_310 client, String name) {
        String file = "mortar_" + name + ".png";
        // The completion callback ignores the result, so the log line below neither waits for the
        // write nor reports whether it succeeded.
        class_318.method_22690(client.field_1697, file,
                client.method_1522(), t -> {});
        log("shot " + file
                + " screen=" + (client.field_1755 == null ? "-" : client.field_1755.getClass().getSimpleName())
                + String.format(Locale.ROOT, " aiming=%s preview=%s",
                        MortarClient.isAiming(), MortarClient.preview == null ? "-"
                                : MortarClient.preview[0] + "," + MortarClient.preview[1] + "," + MortarClient.preview[2]));
    }

    private static void log(String s) {
        System.out.println("[MortarSelfTest] " + s);
    }
}
