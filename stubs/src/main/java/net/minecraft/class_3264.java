// Stand-in for Minecraft 1.21.1's ResourceType (net.minecraft.resource.ResourceType): client assets or server data, for the mod to run without the game.
package net.minecraft;

public enum class_3264 {
    field_14188, // CLIENT_RESOURCES ("assets")
    field_14190  // SERVER_DATA ("data")
}
