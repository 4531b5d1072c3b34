// Stand-in for Iris's BlockSensitiveBufferBuilder: a buffer builder that tags the vertices between beginBlock and
// endBlock with a block's shader id (Iris adds it to the game's BufferBuilder).
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void beginBlock(int block, byte renderType, byte blockEmission, int localPosX, int localPosY, int localPosZ);

    void endBlock();
}
