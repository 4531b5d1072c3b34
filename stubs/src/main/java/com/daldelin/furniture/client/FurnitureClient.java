// Stand-in for the furniture mod's client entrypoint: makes its items, one a piece type.
package com.daldelin.furniture.client;

import com.daldelin.furniture.FurnitureItem;

import net.fabricmc.api.ClientModInitializer;

public final class FurnitureClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        for (String type : new String[] {"crate", "chest", "barrel", "lantern", "candle"}) {
            new FurnitureItem("furniture:" + type);
        }
    }
}
