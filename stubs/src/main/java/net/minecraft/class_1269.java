// Stand-in for Minecraft 1.21.1's ActionResult (net.minecraft.util.ActionResult): the results the mod returns and tests.
package net.minecraft;

public enum class_1269 {
    /** SUCCESS */
    field_5812(true),
    /** PASS */
    field_5811(false);

    private final boolean accepted;

    class_1269(boolean accepted) {
        this.accepted = accepted;
    }

    /** isAccepted: true for the success kinds, false for PASS. */
    public boolean method_23665() {
        return accepted;
    }
}
