// Stand-in for Minecraft 1.21.1's Input (net.minecraft.client.input.Input): the local player's movement input of this tick.
package net.minecraft;

public class class_744 {
    /** movementSideways. */
    public float field_3907;
    /** movementForward. */
    public float field_3905;
    /** jumping. */
    public boolean field_3904;
    /** sneaking. */
    public boolean field_3903;
}
