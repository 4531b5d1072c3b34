// Stand-in for playerAnimator's Vec3f: an immutable float triple for bone transforms.
package dev.kosmx.playerAnim.core.util;

/**
 * This stub has no arithmetic, whereas playerAnimator's Vec3f also adds, scales and normalizes
 * vectors.
 */
public class Vec3f {
    public static final Vec3f ZERO = new Vec3f(0f, 0f, 0f);

    private final float x;
    private final float y;
    private final float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZ() {
        return this.z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3f v && Float.compare(v.x, this.x) == 0 && Float.compare(v.y, this.y) == 0
                && Float.compare(v.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Float.hashCode(this.x) * 31 + Float.hashCode(this.y)) * 31 + Float.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "Vec3f[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
