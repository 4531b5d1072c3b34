// Stand-in for playerAnimator's FirstPersonConfiguration: which arms and items show in first person while animating.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
    public FirstPersonConfiguration() {
    }
}
