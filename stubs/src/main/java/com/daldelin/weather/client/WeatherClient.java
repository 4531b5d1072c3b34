// Stand-in for the weather mod's client entrypoint: the blizzard payload its server sends, and the weather
// pipeline run from the world-render events each frame.
package com.daldelin.weather.client;

import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class WeatherClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.playS2C().register(BlizzardManager.Payload.ID, BlizzardManager.Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(BlizzardManager.Payload.ID,
                (payload, context) -> context.client().execute(() -> BlizzardManager.set(payload.intensity())));
        WorldRenderEvents.START.register(context -> WeatherRenderPipeline.beginFrame());
        // After the opaque world, so the depth copy holds the terrain and entities.
        WorldRenderEvents.AFTER_ENTITIES.register(WeatherRenderPipeline::renderAllEffects);
    }
}
