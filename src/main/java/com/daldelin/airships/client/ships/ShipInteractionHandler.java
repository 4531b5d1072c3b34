package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.compat.FurnitureCompat;

import net.minecraft.class_310;
import net.minecraft.class_746;

// CLIENT-ONLY: клики ЛКМ по кораблю — мебель и точки управления.
public class ShipInteractionHandler {

  /**
   * The value is in milliseconds. Because the timestamp is static, one cooldown covers all ships
   * and all furniture.
   */
  private static final long FURNITURE_COOLDOWN = 250;
  private static long lastFurnitureBreakTime = 0;

  private static ShipInteractionHandler instance;

  private final class_310 client = class_310.method_1551();

  public static void initialize() {
    if (instance == null) {
      instance = new ShipInteractionHandler();
    }
  }

  public static ShipInteractionHandler getInstance() {
    return instance;
  }

  private ShipInteractionHandler() {}

  /** true — клик пришёлся по кораблю и обработан здесь. */
  public boolean handleClick(boolean isLeftClick) {
    if (!isLeftClick) return false;

    class_746 player = client.field_1724;
    if (player == null || client.field_1687 == null) return false;
    // Sneaking clicks are not handled here and are passed on.
    if (player.method_5715()) return false;

    // Каждый клик — свежий рейкаст.
    ShipBlockRaycast.Result hit = ShipBlockRaycast.raycastFresh(client, client.method_60646().method_60637(false));
    if (hit == null) return false;

    if (hit.isFurniture()) {
      // ЛКМ по мебели: шлём ломание с задержкой против спама.
      if (FurnitureCompat.available()) {
        long now = System.currentTimeMillis();
        // A click inside the cooldown still returns true, so it is consumed without sending
        // anything.
        if (now - lastFurnitureBreakTime >= FURNITURE_COOLDOWN) {
          lastFurnitureBreakTime = now;
          FurnitureCompat.sendBreak(hit.shipId, hit.furniturePos, hit.furnitureSubKey);
        }
      }
      // This returns true even when FurnitureCompat is unavailable, so the caller always treats a
      // furniture hit as handled.
      return true; // попали по кораблю
    }

    if (!hit.isControlPoint) return true;  // обшивка — ЛКМ ничего не делаем, но попали

    ShipClientPacketSender.sendShipInteraction(
        hit.shipId,
        ShipClientPacketSender.InteractionType.OPEN_MENU,
        hit.hitPosition);
    return true;
  }
}
