// Stand-in for Better Third Person's Fabric side: its client entrypoint hooks the game as the mod's own mixins do,
// calling the camera manager at each client tick's start and end (input, player tick, movement input while there is
// a custom camera) and at each frame's start.
package io.socol.betterthirdperson;

import io.socol.betterthirdperson.api.CustomCameraManager;
import io.socol.betterthirdperson.api.TickPhase;
import io.socol.betterthirdperson.api.adapter.IMovementInputAdapter;
import io.socol.betterthirdperson.api.adapter.IPlayerAdapter;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;
import net.minecraft.class_746;

public class BetterThirdPerson implements ClientModInitializer {
    private static final CustomCameraManager MANAGER = new CustomCameraManager();

    public static CustomCameraManager getCameraManager() {
        return MANAGER;
    }

    @Override
    public void onInitializeClient() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            MANAGER.onInputEvents(player(client.field_1724));
            MANAGER.onPlayerTick(player(client.field_1724), TickPhase.START);
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            class_746 p = client.field_1724;
            if (MANAGER.hasCustomCamera()) {
                MANAGER.handleMovementInputs(player(p), new IMovementInputAdapter() {
                    public float getForward() { return p.field_3913.field_3905; }
                    public float getSideways() { return p.field_3913.field_3907; }
                }, TickPhase.END);
            }
            MANAGER.onPlayerTick(player(p), TickPhase.END);
        });
        WorldRenderEvents.START.register(context -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) MANAGER.onRenderTickStart(player(client.field_1724), context.tickCounter().method_60637(false));
        });
    }

    private static IPlayerAdapter player(class_746 p) {
        return new IPlayerAdapter() {
            public boolean isThirdPerson() { return !class_310.method_1551().field_1690.method_31044().method_31034(); }
            public float getYaw() { return p.method_36454(); }
            public void setYaw(float yaw) { p.method_36456(yaw); }
        };
    }
}
