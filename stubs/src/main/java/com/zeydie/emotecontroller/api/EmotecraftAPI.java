// Stand-in for the emote controller addon's EmotecraftAPI: whether the local player's movement, and which other
// players' movement, is kept from stopping their emotes (other mods write them).
package com.zeydie.emotecontroller.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EmotecraftAPI {
    public static boolean suppressLocalPlayerMovement;
    public static final Set<UUID> suppressedPlayerMovement = ConcurrentHashMap.newKeySet();
}
