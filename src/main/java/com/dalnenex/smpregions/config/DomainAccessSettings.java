/*
 * Pairs the role settings for domain owners and for members. The constructor rejects null for
 * either with IllegalArgumentException, so both accessors return non-null values.
 */
package com.dalnenex.smpregions.config;

/** Domain access settings. */
public final class DomainAccessSettings {

  private final DomainRoleSettings owners;
  private final DomainRoleSettings members;

  public DomainAccessSettings(DomainRoleSettings owners, DomainRoleSettings members) {
    if (owners == null) {
      throw new IllegalArgumentException("owners cannot be null");
    }
    if (members == null) {
      throw new IllegalArgumentException("members cannot be null");
    }
    this.owners = owners;
    this.members = members;
  }

  public DomainRoleSettings owners() {
    return owners;
  }

  public DomainRoleSettings members() {
    return members;
  }
}
