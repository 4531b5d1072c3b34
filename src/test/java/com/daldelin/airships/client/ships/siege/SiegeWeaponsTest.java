/*
 * Exercises the client side of ship-mounted siege weapons. Packets 30–34 update the weapon list
 * held on the ship in ShipRegistry, along with the mount state, aim, animation loop and trigger,
 * and weapon offsets. Scripted keys, looks and clicks while mounted are checked against the siege
 * payloads the mod sends back, and render ticks against vertex counts per weapon texture and the
 * GeckoLib controller state. Most tests build a hull with armed and remove it at the end, since
 * the registry is shared.
 */
package com.daldelin.airships.client.ships.siege;

import static com.daldelin.airships.client.ships.siege.Siege.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;

/** Siege weapons on a ship (types 30–34), the gunner's mount and what it sends back, the weapons' frame. */
class SiegeWeaponsTest {
    /**
     * One weapon entry: type, offset (0, 0, 0), yaw 0.
     */
    private static final String BALLISTA = "str WOWSBallista double 0 double 0 double 0 float 0";

    /** A hull at (8.5, 64, 12.5), four blocks in front of the player, then its weapons (type 30). */
    private static List<SiegeWeaponClient> armed(String id, int count, String weapons) {
        hull(id, 8.5, 64.0, 12.5);
        s2c(30, "str " + id + " int " + count + " " + weapons);
        // The live list on the ship, so later packets show through it.
        return ShipRegistry.ships.get(id).siegeWeapons;
    }

    /** The animation the main controller plays after the last frame, or null when it found none. */
    static String playing(GeoAnimatable a) {
        AnimationController<?> c = a.getAnimatableInstanceCache().getManagerForId(0).getAnimationControllers().get("main");
        // Controller "main" of manager 0; a stopped controller gives null, otherwise the name of
        // the first stage of the current animation.
        return c.getAnimationState() == AnimationController.State.STOPPED ? null
                : c.getCurrentRawAnimation().getAnimationStages().get(0).animationName();
    }

    @Test
    void weaponsArriveInTheShipsList() {
        boot();
        List<SiegeWeaponClient> w = armed("w-30", 2, BALLISTA + " str WOWSMiniHwacha double 2 double 1.5 double -3 float 90");
        assertEquals(List.of("WOWSBallista", "WOWSMiniHwacha"), w.stream().map(x -> x.mythicType).toList());
        SiegeWeaponClient h = w.get(1);
        // A new weapon's aim yaw starts equal to its mount yaw of 90.
        assertEquals(List.of(2.0, 1.5, -3.0, 90.0f, 90.0f), List.of(h.offsetX, h.offsetY, h.offsetZ, h.yaw, h.aimYaw));
        remove("w-30");
    }

    @Test
    void mountStateFollowsTheServer() {
        boot();
        // No ship w-31 exists; the mount state follows the packet regardless.
        s2c(31, "str w-31 int 2");
        assertEquals(List.of(true, "w-31", 2), List.of(SiegeMountState.isMounted(), SiegeMountState.getShipId(), SiegeMountState.getWeaponIndex()));
        // Weapon index −1 is the unmount.
        s2c(31, "str w-31 int -1");
        assertEquals(List.of(false, -1), List.of(SiegeMountState.isMounted(), SiegeMountState.getWeaponIndex()));
    }

    @Test
    void aimBroadcastTurnsTheWeapon() {
        boot();
        SiegeWeaponClient w = armed("w-32", 1, BALLISTA).get(0);
        s2c(32, "str w-32 int 0 float 45 float -10");
        assertEquals(List.of(45.0f, -10.0f), List.of(w.aimYaw, w.aimPitch));
        remove("w-32");
    }

    @Test
    void animSetsTheLoopAndPlaysTheTrigger() {
        boot();
        SiegeWeaponClient w = armed("w-33", 1, BALLISTA).get(0);
        run("tick 1");
        // The loop is "loaded" and the trigger "fire"; fire hides the arrow even though loaded
        // would show it.
        s2c(33, "str w-33 int 0 str loaded str fire");
        assertEquals(List.of("loaded", false), List.of(w.loopAnimation, w.arrowVisible), "loaded shows the arrow, fire hides it");
        // The trigger is playing on the controller by the next tick.
        run("tick 1");
        assertEquals("fire", playing(w));
        remove("w-33");
    }

    @Test
    void posMovesTheWeapon() {
        boot();
        SiegeWeaponClient w = armed("w-34", 1, BALLISTA).get(0);
        s2c(34, "str w-34 int 0 double 1.5 double 2 double -0.5");
        assertEquals(List.of(1.5, 2.0, -0.5), List.of(w.offsetX, w.offsetY, w.offsetZ));
        remove("w-34");
    }

    @Test
    void mountedGunnerMovesAimsAndSneaksOff() {
        class_310 mc = boot();
        armed("w-gun", 1, BALLISTA);
        // Mounts the local player on weapon 0.
        s2c(31, "str w-gun int 0");
        run("look 30 10", "key key.forward down");
        int m = mark();
        run("tick 1", "key key.forward up");
        // Op 4 carries the move bytes (1, 0) for the forward key.
        assertArrayEquals(bytes((byte) 4, "w-gun", 0, (byte) 1, (byte) 0), sent(m).get(0), "move forward");
        // Op 3 carries the player's yaw and pitch as floats. The seat check that follows works out
        // as the pivot (16, 1, −23) / 16 = (1, 0.0625, −1.4375), turned 180° to (−1, 0.0625,
        // 1.4375), plus the hull at (8.5, 64, 12.5), which gives (7.5, 64.0625, 13.9375).
        assertArrayEquals(bytes((byte) 3, "w-gun", 0, mc.field_1724.method_36454(), mc.field_1724.method_36455()), sent(m).get(1), "aim");
        // The seat: the ballista's pivot (16, 1, -23) px turned by aim yaw 0 + 180 around the weapon.
        assertEquals(0, new class_243(7.5, 64.0625, 13.9375).method_1022(mc.field_1724.method_19538()), 1e-9);
        m = mark();
        run("key key.sneak down", "tick 1", "key key.sneak up");
        // The last payload is op 2, and the local mount state clears at once.
        assertArrayEquals(bytes((byte) 2, "w-gun", 0), sent(m).get(sent(m).size() - 1), "sneak unmounts");
        assertFalse(SiegeMountState.isMounted());
        remove("w-gun");
    }

    @Test
    void rightClickAsksToMountAndLeftClickFires() {
        class_310 mc = boot();
        armed("w-click", 1, BALLISTA);
        // Yaw 0 faces +Z, so pitch 20 puts the hull, four blocks ahead, under the crosshair.
        run("look 0 20");
        int m = mark();
        // Unmounted, a left click is not handled and sends nothing.
        assertFalse(SiegeWeaponInteractionHandler.tryHandleLeftClick(), "unmounted: not ours");
        // An unmounted right click sends the op-0 mount request.
        assertTrue(SiegeWeaponInteractionHandler.tryHandleRightClick(mc));
        s2c(31, "str w-click int 0");
        // Once mounted, a right click is consumed without a payload, and the left click sends op
        // 1; that makes two payloads in all.
        assertTrue(SiegeWeaponInteractionHandler.tryHandleRightClick(mc), "mounted: swallowed");
        assertTrue(SiegeWeaponInteractionHandler.tryHandleLeftClick());
        assertEquals(2, sent(m).size());
        assertArrayEquals(bytes((byte) 0, "w-click", 0), sent(m).get(0));
        assertArrayEquals(bytes((byte) 1, "w-click", 0), sent(m).get(1));
        s2c(31, "str w-click int -1");
        run("look 180 20");
        assertFalse(SiegeWeaponInteractionHandler.tryHandleRightClick(mc), "nothing under the crosshair");
        remove("w-click");
    }

    @Test
    void frameDrawsEveryWeaponWithItsLoop() {
        boot();
        // Five types but four textures: WOWSArtilleryMortar's texture is not checked. The x
        // offsets 2i − 4 run −4, −2, 0, 2, 4.
        String[] types = {"WOWSBallista", "WOWSHarpoon", "WOWSMortar", "WOWSMiniHwacha", "WOWSArtilleryMortar"};
        String[] textures = {"ballista", "harpoon_ballista", "mortar", "mini_hwacha"};
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < types.length; i++) list.append(" str ").append(types[i]).append(" double ").append(2 * i - 4).append(" double 0 double 0 float 0");
        List<SiegeWeaponClient> w = armed("w-draw", types.length, list.substring(1));
        int[] before = new int[textures.length];
        for (int i = 0; i < textures.length; i++) before[i] = drawn("siege/" + textures[i]);
        run("tick 1");
        for (int i = 0; i < textures.length; i++) assertTrue(drawn("siege/" + textures[i]) > before[i], textures[i]);
        // With no anim packet, every weapon plays "waiting".
        for (SiegeWeaponClient x : w) assertEquals("waiting", playing(x), x.mythicType);
        remove("w-draw");
    }

    @Test
    void weaponAssetsHoldTheBonesAndAnimationsLookedUp() {
        // Runs without booting the host, on the bundled assets alone.
        SiegeWeaponGeoModel model = new SiegeWeaponGeoModel();
        for (String type : List.of("WOWSBallista", "WOWSHarpoon", "WOWSMortar", "WOWSMiniHwacha")) {
            SiegeWeaponClient w = new SiegeWeaponClient(type, 0, 0, 0, 0);
            model.getBakedModel(model.getModelResource(w));
            // No bones are checked for the mortar; the mini hwacha needs three and the others only
            // "arrow".
            List<String> bones = type.equals("WOWSMortar") ? List.of() : w.isMiniHwacha() ? List.of("arrow", "body", "h_head") : List.of("arrow");
            for (String b : bones) assertNotNull(model.getAnimationProcessor().getBone(b), type + " bone " + b);
            for (String a : List.of("waiting", "loaded", "empty", "fire", "reload")) assertNotNull(model.getAnimation(w, a), type + " " + a);
        }
    }

    @Test
    void weaponsListRules() {
        boot();
        List<SiegeWeaponClient> old = armed("w-list", 1, BALLISTA);
        // Claims two weapons but carries one, so the old list object stays on the ship.
        s2c(30, "str w-list int 2 " + BALLISTA);
        assertSame(old, ShipRegistry.ships.get("w-list").siegeWeapons, "truncated: the old list kept");
        // Weapons before the hull: a bare ship, then the hull gives it its pose and keeps the weapons.
        s2c(30, "str w-early int 1 " + BALLISTA);
        ShipPacketHandler.ActiveShipClient early = ShipRegistry.ships.get("w-early");
        // A ship created by the weapons packet alone has no control point yet.
        assertNull(early.controlPoint);
        hull("w-early", 1.5, 70, 2.5);
        assertEquals(List.of(new class_243(1.5, 70, 2.5), 1), List.of(early.controlPoint, early.siegeWeapons.size()));
        remove("w-list");
        remove("w-early");
    }

    @Test
    void arrowBoneFollowsLoopsAndTriggers() {
        boot();
        SiegeWeaponClient w = armed("w-arrow", 1, BALLISTA).get(0);
        // The first tick builds the weapon; the second measures one frame with the arrow hidden.
        run("tick 1");
        int hidden = drawn("siege/ballista");
        run("tick 1");
        hidden = drawn("siege/ballista") - hidden;
        s2c(33, "str w-arrow int 0 str loaded str \"\"");
        int shown = drawn("siege/ballista");
        run("tick 1");
        // Loaded adds exactly one cube, 24 vertices, over the hidden frame.
        assertEquals(hidden + 24, drawn("siege/ballista") - shown, "loaded shows the arrow's cube");
        // An empty loop string keeps "loaded", and the fire trigger still hides the arrow.
        s2c(33, "str w-arrow int 0 str \"\" str fire");
        assertEquals(List.of("loaded", false), List.of(w.loopAnimation, w.arrowVisible), "empty loop kept, fire hides");
        // Reload shows the arrow even with the empty loop; waiting with no trigger hides it again.
        s2c(33, "str w-arrow int 0 str empty str reload");
        assertTrue(w.arrowVisible, "reload after empty shows it");
        s2c(33, "str w-arrow int 0 str waiting str \"\"");
        assertFalse(w.arrowVisible);
        remove("w-arrow");
    }

    @Test
    void gunnerRulesAimDedupStopOnceAndReach() {
        boot();
        armed("w-rule", 1, BALLISTA);
        // Unmount then mount, so the gunner starts from a fresh state.
        s2c(31, "str w-rule int -1");
        s2c(31, "str w-rule int 0");
        run("look 10 0", "tick 1");
        int m = mark();
        // Yaw and pitch each moved 0.4°, under the half-degree threshold.
        run("tick 1", "look 10.4 0.4", "tick 1");
        assertEquals(0, sent(m).stream().filter(b -> b[0] == 3).count(), "under half a degree: no aim");
        // A 0.6° yaw change sends one aim.
        run("look 10.6 0", "tick 1");
        assertEquals(1, sent(m).stream().filter(b -> b[0] == 3).count());
        run("key key.left down", "tick 1", "key key.left up");
        m = mark();
        run("tick 2");
        // Over two ticks after releasing the key, exactly one move payload goes out, and its last
        // byte is 0.
        assertEquals(List.of((byte) 0), sent(m).stream().filter(b -> b[0] == 4).map(b -> b[b.length - 1]).toList(), "stop sent once");
        // The weapon moved 20 blocks off: the seat is out of reach, the gunner leaves.
        s2c(34, "str w-rule int 0 double 20 double 0 double 0");
        // With the weapon at offset x 20, the next tick sends op 2 and clears the mount.
        m = mark();
        run("tick 1");
        assertArrayEquals(bytes((byte) 2, "w-rule", 0), sent(m).get(sent(m).size() - 1));
        assertFalse(SiegeMountState.isMounted());
        remove("w-rule");
    }
}
