// Stand-in for Minecraft 1.21.1's PlayerEntity (net.minecraft.entity.player.PlayerEntity): a living entity with stride, game-mode queries and chat for the mod to run without the game.
package net.minecraft;

public abstract class class_1657 extends class_1309 {

    public float field_7483, field_7505;   // strideDistance, prevStrideDistance

    protected class_1657(class_1937 world) {
        super(world, 0.6f, 1.8f);
    }

    /** The player's eyes: 1.62 standing, 1.27 sneaking. */
    @Override
    public float method_5751() {
        return method_5715() ? 1.27f : 1.62f;
    }

    public boolean method_7337() { return false; }

    /** getBlockInteractionRange: the attribute's default. */
    public double method_55754() { return 4.5; }

    /** getEntityInteractionRange: the attribute's default. */
    public double method_55755() { return 3.0; }

    /** A message to this player; the base player shows nothing (the client player overrides it). */
    public void method_7353(class_2561 message, boolean overlay) {}

    @Override
    public void method_5773() {
        field_7505 = field_7483;
        super.method_5773();
    }

    @Override
    public void method_6007() {
        field_6241 = method_36454();
        super.method_6007();
        class_243 v = method_18798();
        float horizontal = method_24828() ? (float) Math.min(0.1, Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350)) : 0.0f;
        field_7483 += (horizontal - field_7483) * 0.4f;
    }
}
