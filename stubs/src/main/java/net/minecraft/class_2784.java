// Stand-in for Minecraft 1.21.1's WorldBorder (net.minecraft.world.border.WorldBorder): a square border around a center, fixed at the game's default size.
package net.minecraft;

public class class_2784 {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getBoundWest() {
        return centerX - size / 2.0;
    }

    public double getBoundEast() {
        return centerX + size / 2.0;
    }

    public double getBoundNorth() {
        return centerZ - size / 2.0;
    }

    public double getBoundSouth() {
        return centerZ + size / 2.0;
    }

    /** canCollide: whether the box comes within a block of the border. */
    public boolean method_39459(class_1297 entity, class_238 box) {
        return box.field_1323 <= getBoundWest() + 1.0 || box.field_1320 >= getBoundEast() - 1.0
                || box.field_1321 <= getBoundNorth() + 1.0 || box.field_1324 >= getBoundSouth() - 1.0;
    }

    /** asVoxelShape: the region outside the border has no finite box shape here, so this is empty. */
    public class_265 method_17903() {
        return class_2680.shape(false);
    }
}
