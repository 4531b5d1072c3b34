package com.daldelin.airships.client.ships;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.LongToIntFunction;

/**
 * Точечные сэмплы света корабля: packed-light под клетками корпуса при последнем построении
 * меша, плюс курсор сверки, проверяющий за вызов не больше заданного бюджета сэмплов.
 */
public final class ShipLightSamples {
  private final Long2IntOpenHashMap samples = new Long2IntOpenHashMap();
  private ObjectIterator<Long2IntMap.Entry> cursor;

  public void begin() {
    samples.clear();
    cursor = null;
  }

  public void record(long localCell, int packedLight) {
    samples.put(localCell, packedLight);
    // Changing the map invalidates the iterator, so the sweep restarts on the next check.
    cursor = null;
  }

  public boolean changed(LongToIntFunction currentLight, int budget) {
    if (samples.isEmpty()) return true; // нет сэмплов — считаем, что свет изменился
    if (cursor == null || !cursor.hasNext()) cursor = samples.long2IntEntrySet().fastIterator();
    // Samples are checked round-robin, up to budget per call, resuming after the last one seen.
    // With 100 samples and a budget of 30, a full pass takes 4 calls. A budget of 0 or less checks
    // nothing and reports no change.
    while (budget-- > 0 && cursor.hasNext()) {
      Long2IntMap.Entry sample = cursor.next();
      if (currentLight.applyAsInt(sample.getLongKey()) != sample.getIntValue()) return true;
    }
    return false;
  }

  public int size() { return samples.size(); }
}
