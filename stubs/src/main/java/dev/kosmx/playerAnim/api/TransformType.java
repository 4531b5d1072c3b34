// Stand-in for playerAnimator's TransformType: which kind of transform a layer is asked for.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION,
    ROTATION,
    BEND,
    SCALE
}
