package com.daldelin.airships.client.ships;

import net.minecraft.class_4587;

/**
 * Хелперы для изолированных матричных стеков.
 */
public final class IsolatedMatrixStack {
    private IsolatedMatrixStack() {}

    /**
     * Свежий стек, чья верхняя запись копирует матрицы позиции и нормалей
     * верхней записи {@code source}.
     */
    public static class_4587 copyTop(class_4587 source) {
        // Only the top entry is copied; pushes and pops on the result leave source untouched.
        class_4587 local = new class_4587();
        class_4587.class_4665 dst = local.method_23760();
        class_4587.class_4665 src = source.method_23760();
        dst.method_23761().set(src.method_23761());
        dst.method_23762().set(src.method_23762());
        return local;
    }
}
