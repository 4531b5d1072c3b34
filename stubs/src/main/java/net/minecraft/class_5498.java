// Stand-in for Minecraft 1.21.1's Perspective (net.minecraft.client.option.Perspective): first or third person camera, from behind or from the front.
package net.minecraft;

public enum class_5498 {
    /** FIRST_PERSON. */
    field_26664(true, false),
    /** THIRD_PERSON_BACK. */
    field_26665(false, false),
    /** THIRD_PERSON_FRONT. */
    field_26666(false, true);

    private final boolean firstPerson;
    private final boolean frontView;

    class_5498(boolean firstPerson, boolean frontView) {
        this.firstPerson = firstPerson;
        this.frontView = frontView;
    }

    /** isFirstPerson. */
    public boolean method_31034() {
        return firstPerson;
    }

    /** isFrontView. */
    public boolean method_31035() {
        return frontView;
    }

    /** next: first person, third person back, third person front, then round again. */
    public class_5498 method_31036() {
        return values()[(ordinal() + 1) % values().length];
    }
}
