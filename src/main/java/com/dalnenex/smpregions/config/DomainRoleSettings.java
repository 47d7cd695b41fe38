package com.dalnenex.smpregions.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** What owners or members of a region may skip and do. */
public final class DomainRoleSettings {

  private final Set<String> bypassFlags;
  private final Set<String> allowedCapabilities;

  /**
   * A null list counts as empty; null or blank entries are dropped and the rest are trimmed and
   * lower-cased, so config spelling does not matter.
   */
  public DomainRoleSettings(List<String> bypassFlags, List<String> allowedCapabilities) {
    this.bypassFlags = normalize(bypassFlags);
    this.allowedCapabilities = normalize(allowedCapabilities);
  }

  private static Set<String> normalize(List<String> values) {
    Set<String> normalized = new HashSet<>();
    if (values != null) {
      for (String value : values) {
        if (value != null && !value.trim().isEmpty()) {
          normalized.add(value.trim().toLowerCase(Locale.ROOT));
        }
      }
    }
    return Collections.unmodifiableSet(normalized);
  }

  private static boolean has(Set<String> values, String key) {
    return key != null && !key.trim().isEmpty() && values.contains(key.trim().toLowerCase(Locale.ROOT));
  }

  public boolean bypassesFlag(String flagKey) {
    return has(bypassFlags, flagKey);
  }

  public boolean allowsCapability(String capability) {
    return has(allowedCapabilities, capability);
  }
}
