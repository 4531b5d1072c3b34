// Stand-in for playerAnimator's FirstPersonMode: how an animation wants the first-person view drawn.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE,
    VANILLA,
    THIRD_PERSON_MODEL,
    DISABLED
}
