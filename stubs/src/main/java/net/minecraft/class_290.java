// Stand-in for Minecraft 1.21.1's VertexFormats (net.minecraft.client.render.VertexFormats): the vertex formats the mod uses.
package net.minecraft;

public class class_290 {
    /** POSITION: 3 floats. */
    public static final class_293 field_1592 = new class_293("position", 12);
    /** POSITION_COLOR: 3 floats and 4 colour bytes. */
    public static final class_293 field_1576 = new class_293("position_color", 16);
    /** POSITION_COLOR_TEXTURE_LIGHT_NORMAL: position, colour, uv, packed light, normal and padding. */
    public static final class_293 field_1590 = new class_293("position_color_texture_light_normal", 32);
}
