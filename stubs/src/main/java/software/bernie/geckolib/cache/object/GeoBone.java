// Stand-in for GeckoLib 4's GeoBone: a model bone with its cubes, children, pivot and animatable rotation/position/scale.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();

    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private boolean childrenHidden;
    private float[] initialSnapshot;

    /**
     * The parent argument is dropped here, whereas GeckoLib's GeoBone keeps it and returns it from
     * getParent, so bones built by this class cannot reach their parent.
     */
    public GeoBone(GeoBone parent, String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public List<GeoBone> getChildBones() {
        return this.children;
    }

    public List<GeoCube> getCubes() {
        return this.cubes;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /** Hides or shows this bone together with its children. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public boolean isHidingChildren() {
        return this.childrenHidden;
    }

    public void setChildrenHidden(boolean hideChildren) {
        this.childrenHidden = hideChildren;
    }

    public float getPivotX() { return this.pivotX; }
    public float getPivotY() { return this.pivotY; }
    public float getPivotZ() { return this.pivotZ; }
    public void setPivotX(float value) { this.pivotX = value; }
    public void setPivotY(float value) { this.pivotY = value; }
    public void setPivotZ(float value) { this.pivotZ = value; }

    public float getRotX() { return this.rotX; }
    public float getRotY() { return this.rotY; }
    public float getRotZ() { return this.rotZ; }
    public void setRotX(float value) { this.rotX = value; }
    public void setRotY(float value) { this.rotY = value; }
    public void setRotZ(float value) { this.rotZ = value; }

    public float getPosX() { return this.posX; }
    public float getPosY() { return this.posY; }
    public float getPosZ() { return this.posZ; }
    public void setPosX(float value) { this.posX = value; }
    public void setPosY(float value) { this.posY = value; }
    public void setPosZ(float value) { this.posZ = value; }

    public float getScaleX() { return this.scaleX; }
    public float getScaleY() { return this.scaleY; }
    public float getScaleZ() { return this.scaleZ; }
    public void setScaleX(float value) { this.scaleX = value; }
    public void setScaleY(float value) { this.scaleY = value; }
    public void setScaleZ(float value) { this.scaleZ = value; }

    /**
     * Only the three values are stored here; GeckoLib's updateRotation also marks the rotation as
     * changed, and this class keeps no such change flags for rotation, position or scale.
     */
    public void updateRotation(float x, float y, float z) {
        this.rotX = x;
        this.rotY = y;
        this.rotZ = z;
    }

    public void updatePosition(float x, float y, float z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public void updateScale(float x, float y, float z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
    }

    /** Records the current rotation, position and scale as this bone's rest pose. */
    public void saveInitialSnapshot() {
        if (this.initialSnapshot == null) {
            this.initialSnapshot = new float[] {
                    this.rotX, this.rotY, this.rotZ, this.posX, this.posY, this.posZ,
                    this.scaleX, this.scaleY, this.scaleZ };
        }
    }

    /** Returns rotation, position and scale to the rest pose recorded by saveInitialSnapshot. */
    public void resetToInitialSnapshot() {
        float[] s = this.initialSnapshot;
        if (s == null) {
            return;
        }
        updateRotation(s[0], s[1], s[2]);
        updatePosition(s[3], s[4], s[5]);
        updateScale(s[6], s[7], s[8]);
    }

    @Override
    public String toString() {
        return "GeoBone{" + this.name + "}";
    }
}
