// Stand-in for the furniture mod's furniture item: held, it places pieces of its type (the item's id).
package com.daldelin.furniture;

import net.minecraft.class_1792;

public final class FurnitureItem extends class_1792 {
    public final String typeId;

    public FurnitureItem(String typeId) {
        super(typeId);
        this.typeId = typeId;
    }
}
