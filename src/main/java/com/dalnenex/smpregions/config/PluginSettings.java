/*
 * Stores the values SettingsLoader reads as final fields, set once in the constructor and each
 * returned by a same-named accessor. The constructor rejects a null DomainAccessSettings. It turns
 * a null hologram line, announce prefix or wand name into an empty string, a null or blank wand
 * material into BLAZE_ROD, and null lore into an empty list. It checks no numeric ranges: those
 * bounds are applied only in SettingsLoader.load, so a direct caller can pass any value.
 */
package com.dalnenex.smpregions.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of all operational configuration values.
 */
public final class PluginSettings {

  /**
   * Stored as given, so it can be null when a caller passes null; SettingsLoader defaults it to
   * en.
   */
  private final String defaultLanguage;
  private final boolean usePlayerMoveEvent;
  private final boolean buildDeniedAdventureMode;
  /**
   * Defaults to false in SettingsLoader, unlike the two flags above, which default to true.
   */
  private final boolean usePhysicsEvent;
  /**
   * At least 1 when built by SettingsLoader; the default is 150.
   */
  private final int maxResetBlocksPerTick;
  /**
   * Seconds. SettingsLoader raises anything below 5 to 5, so a configured 2 becomes 5; the default
   * is 60.
   */
  private final int resetCheckIntervalSeconds;
  /**
   * Seconds, at least 1; the default is 10.
   */
  private final int saveBeforeDisableTimeoutSeconds;
  /**
   * Ticks, at least 1; the default of 40 is two seconds at the normal 20 ticks per second.
   */
  private final int temporalStorageFlushIntervalTicks;
  /**
   * At least 1; the default is 1000.
   */
  private final int temporalStorageMaxOperationsPerFlush;
  /**
   * Read from temporal-blocks.storage.immediate-writes; the default is true.
   */
  private final boolean temporalBlockImmediatePersistence;
  /**
   * This flag and the nine below it come from temporal-block keys. All default to true except the
   * two physics flags, which default to false.
   */
  private final boolean temporalRestoreBlockFromTo;
  private final boolean temporalRestoreBlockPhysics;
  private final boolean temporalRestoreBlockPhysicsNeighbors;
  private final boolean temporalRestoreEntityChangeBlock;
  private final boolean temporalRestoreBlockIgnite;
  private final boolean temporalRestorePistons;
  private final boolean temporalRestoreBucketEmpty;
  private final boolean temporalRestoreBucketFill;
  private final boolean temporalPreventCrossRegionWaterFlow;
  private final boolean temporalPreventCrossRegionPistonMovement;
  /**
   * Ticks, at least 1; the default is 1.
   */
  private final int temporalRestoreVerificationDelayTicks;
  /**
   * Ticks, at least 1; the default is 40.
   */
  private final int temporalRestorePendingCandidateTimeoutTicks;
  /**
   * Clamped to 1..20 by SettingsLoader, so a configured 50 becomes 20 and 0 becomes 1; the default
   * is 20.
   */
  private final int temporalRestoreMaxBlocksPerTick;
  private final boolean temporalBlockIndividualTimersEnabled;
  /**
   * Seconds, at least 1; the default is 30.
   */
  private final int temporalBlockLifetimeSeconds;
  /**
   * Ticks, at least 10, so a configured 5 becomes 10; the default is 20.
   */
  private final int temporalBlockTimerScanIntervalTicks;
  private final boolean temporalHologramsEnabled;
  /**
   * Ticks, at least 10; the default is 20.
   */
  private final int temporalHologramUpdateIntervalTicks;
  /**
   * Never null, because a null argument becomes the empty string.
   */
  private final String temporalHologramLine;
  private final boolean temporalSubChunkScanEnabled;
  /**
   * Clamped to 1..20; the default is 10.
   */
  private final int temporalSubChunkScanMaxSubChunksPerSecond;
  /**
   * Clamped to 1..1024; the default is 512.
   */
  private final int temporalSubChunkScanMaxCapturedSubChunks;
  /**
   * Milliseconds, at least 0, so 0 is kept and negative values become 0; the default is 1000.
   */
  private final long actionMessageCooldownMillis;
  private final String announcePrefix;
  /**
   * Never null or blank, because either input becomes BLAZE_ROD.
   */
  private final String wandMaterial;
  private final String wandName;
  /**
   * An owned copy of the lore lines, shared neither with the constructor argument nor with the
   * lists the accessor hands out.
   */
  private final List<String> wandLore;
  /**
   * Never null, because the constructor enforces it.
   */
  private final DomainAccessSettings domainAccessSettings;

  /**
   * All 38 parameters are positional and many share a type, so their order must match the argument
   * order in SettingsLoader.load. A swapped pair of ints or booleans still compiles.
   */
  public PluginSettings(
      String defaultLanguage,
      boolean usePlayerMoveEvent,
      boolean buildDeniedAdventureMode,
      boolean usePhysicsEvent,
      int maxResetBlocksPerTick,
      int resetCheckIntervalSeconds,
      int saveBeforeDisableTimeoutSeconds,
      int temporalStorageFlushIntervalTicks,
      int temporalStorageMaxOperationsPerFlush,
      boolean temporalBlockImmediatePersistence,
      boolean temporalRestoreBlockFromTo,
      boolean temporalRestoreBlockPhysics,
      boolean temporalRestoreBlockPhysicsNeighbors,
      boolean temporalRestoreEntityChangeBlock,
      boolean temporalRestoreBlockIgnite,
      boolean temporalRestorePistons,
      boolean temporalRestoreBucketEmpty,
      boolean temporalRestoreBucketFill,
      boolean temporalPreventCrossRegionWaterFlow,
      boolean temporalPreventCrossRegionPistonMovement,
      int temporalRestoreVerificationDelayTicks,
      int temporalRestorePendingCandidateTimeoutTicks,
      int temporalRestoreMaxBlocksPerTick,
      boolean temporalBlockIndividualTimersEnabled,
      int temporalBlockLifetimeSeconds,
      int temporalBlockTimerScanIntervalTicks,
      boolean temporalHologramsEnabled,
      int temporalHologramUpdateIntervalTicks,
      String temporalHologramLine,
      boolean temporalSubChunkScanEnabled,
      int temporalSubChunkScanMaxSubChunksPerSecond,
      int temporalSubChunkScanMaxCapturedSubChunks,
      long actionMessageCooldownMillis,
      String announcePrefix,
      String wandMaterial,
      String wandName,
      List<String> wandLore,
      DomainAccessSettings domainAccessSettings) {
    // Only this argument is null-checked. The nullable strings and the list are defaulted below,
    // and defaultLanguage is stored unchanged.
    if (domainAccessSettings == null) {
      throw new IllegalArgumentException("domainAccessSettings cannot be null");
    }
    this.defaultLanguage = defaultLanguage;
    this.usePlayerMoveEvent = usePlayerMoveEvent;
    this.buildDeniedAdventureMode = buildDeniedAdventureMode;
    this.usePhysicsEvent = usePhysicsEvent;
    this.maxResetBlocksPerTick = maxResetBlocksPerTick;
    this.resetCheckIntervalSeconds = resetCheckIntervalSeconds;
    this.saveBeforeDisableTimeoutSeconds = saveBeforeDisableTimeoutSeconds;
    this.temporalStorageFlushIntervalTicks = temporalStorageFlushIntervalTicks;
    this.temporalStorageMaxOperationsPerFlush = temporalStorageMaxOperationsPerFlush;
    this.temporalBlockImmediatePersistence = temporalBlockImmediatePersistence;
    this.temporalRestoreBlockFromTo = temporalRestoreBlockFromTo;
    this.temporalRestoreBlockPhysics = temporalRestoreBlockPhysics;
    this.temporalRestoreBlockPhysicsNeighbors = temporalRestoreBlockPhysicsNeighbors;
    this.temporalRestoreEntityChangeBlock = temporalRestoreEntityChangeBlock;
    this.temporalRestoreBlockIgnite = temporalRestoreBlockIgnite;
    this.temporalRestorePistons = temporalRestorePistons;
    this.temporalRestoreBucketEmpty = temporalRestoreBucketEmpty;
    this.temporalRestoreBucketFill = temporalRestoreBucketFill;
    this.temporalPreventCrossRegionWaterFlow = temporalPreventCrossRegionWaterFlow;
    this.temporalPreventCrossRegionPistonMovement = temporalPreventCrossRegionPistonMovement;
    this.temporalRestoreVerificationDelayTicks = temporalRestoreVerificationDelayTicks;
    this.temporalRestorePendingCandidateTimeoutTicks = temporalRestorePendingCandidateTimeoutTicks;
    this.temporalRestoreMaxBlocksPerTick = temporalRestoreMaxBlocksPerTick;
    this.temporalBlockIndividualTimersEnabled = temporalBlockIndividualTimersEnabled;
    this.temporalBlockLifetimeSeconds = temporalBlockLifetimeSeconds;
    this.temporalBlockTimerScanIntervalTicks = temporalBlockTimerScanIntervalTicks;
    this.temporalHologramsEnabled = temporalHologramsEnabled;
    this.temporalHologramUpdateIntervalTicks = temporalHologramUpdateIntervalTicks;
    this.temporalHologramLine = temporalHologramLine == null ? "" : temporalHologramLine;
    this.temporalSubChunkScanEnabled = temporalSubChunkScanEnabled;
    this.temporalSubChunkScanMaxSubChunksPerSecond = temporalSubChunkScanMaxSubChunksPerSecond;
    this.temporalSubChunkScanMaxCapturedSubChunks = temporalSubChunkScanMaxCapturedSubChunks;
    this.actionMessageCooldownMillis = actionMessageCooldownMillis;
    this.announcePrefix = announcePrefix == null ? "" : announcePrefix;
    // trim is used only to test for blankness, and a non-blank value is stored untrimmed. So "
    // STONE " keeps its spaces, while "   " becomes BLAZE_ROD.
    this.wandMaterial = wandMaterial == null || wandMaterial.trim().isEmpty() ? "BLAZE_ROD" : wandMaterial;
    this.wandName = wandName == null ? "" : wandName;
    // Copying the caller's list means later changes to it do not reach this object. Null becomes
    // the immutable empty list, which is never handed out because the accessor copies it.
    this.wandLore = wandLore == null ? Collections.emptyList() : new ArrayList<>(wandLore);
    this.domainAccessSettings = domainAccessSettings;
  }

  public String defaultLanguage() { return defaultLanguage; }
  public boolean usePlayerMoveEvent() { return usePlayerMoveEvent; }
  public boolean buildDeniedAdventureMode() { return buildDeniedAdventureMode; }
  public boolean usePhysicsEvent() { return usePhysicsEvent; }
  public int maxResetBlocksPerTick() { return maxResetBlocksPerTick; }
  public int resetCheckIntervalSeconds() { return resetCheckIntervalSeconds; }
  public int saveBeforeDisableTimeoutSeconds() { return saveBeforeDisableTimeoutSeconds; }
  public int temporalStorageFlushIntervalTicks() { return temporalStorageFlushIntervalTicks; }
  public int temporalStorageMaxOperationsPerFlush() { return temporalStorageMaxOperationsPerFlush; }
  public boolean temporalBlockImmediatePersistence() { return temporalBlockImmediatePersistence; }
  public boolean temporalRestoreBlockFromTo() { return temporalRestoreBlockFromTo; }
  public boolean temporalRestoreBlockPhysics() { return temporalRestoreBlockPhysics; }
  public boolean temporalRestoreBlockPhysicsNeighbors() { return temporalRestoreBlockPhysicsNeighbors; }
  public boolean temporalRestoreEntityChangeBlock() { return temporalRestoreEntityChangeBlock; }
  public boolean temporalRestoreBlockIgnite() { return temporalRestoreBlockIgnite; }
  public boolean temporalRestorePistons() { return temporalRestorePistons; }
  public boolean temporalRestoreBucketEmpty() { return temporalRestoreBucketEmpty; }
  public boolean temporalRestoreBucketFill() { return temporalRestoreBucketFill; }
  public boolean temporalPreventCrossRegionWaterFlow() { return temporalPreventCrossRegionWaterFlow; }
  public boolean temporalPreventCrossRegionPistonMovement() { return temporalPreventCrossRegionPistonMovement; }
  public int temporalRestoreVerificationDelayTicks() { return temporalRestoreVerificationDelayTicks; }
  public int temporalRestorePendingCandidateTimeoutTicks() { return temporalRestorePendingCandidateTimeoutTicks; }
  public int temporalRestoreMaxBlocksPerTick() { return temporalRestoreMaxBlocksPerTick; }
  public boolean temporalBlockIndividualTimersEnabled() { return temporalBlockIndividualTimersEnabled; }
  public int temporalBlockLifetimeSeconds() { return temporalBlockLifetimeSeconds; }
  public int temporalBlockTimerScanIntervalTicks() { return temporalBlockTimerScanIntervalTicks; }
  public boolean temporalHologramsEnabled() { return temporalHologramsEnabled; }
  public int temporalHologramUpdateIntervalTicks() { return temporalHologramUpdateIntervalTicks; }
  public String temporalHologramLine() { return temporalHologramLine; }
  public boolean temporalSubChunkScanEnabled() { return temporalSubChunkScanEnabled; }
  public int temporalSubChunkScanMaxSubChunksPerSecond() { return temporalSubChunkScanMaxSubChunksPerSecond; }
  public int temporalSubChunkScanMaxCapturedSubChunks() { return temporalSubChunkScanMaxCapturedSubChunks; }
  public long actionMessageCooldownMillis() { return actionMessageCooldownMillis; }
  public String announcePrefix() { return announcePrefix; }
  public String wandMaterial() { return wandMaterial; }
  public String wandName() { return wandName; }
  /**
   * Returns a new ArrayList on each call, so callers can modify the result without changing the
   * stored lore.
   */
  public List<String> wandLore() { return new ArrayList<>(wandLore); }
  public DomainAccessSettings domainAccessSettings() { return domainAccessSettings; }
}
