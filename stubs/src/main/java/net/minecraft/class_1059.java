// Stand-in for Minecraft 1.21.1's SpriteAtlasTexture (net.minecraft.client.texture.SpriteAtlasTexture): the atlas texture and its well-known id.
package net.minecraft;

public class class_1059 extends class_1044 {
    /** BLOCK_ATLAS_TEXTURE */
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");

    public class_1059(class_2960 id) {
    }
}
