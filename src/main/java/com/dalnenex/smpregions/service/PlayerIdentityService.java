/*
 * Keeps an in-memory cache of player UUIDs and their last known names, with a reverse index keyed
 * by each identity's normalized name. The cache is loaded from, and saved through,
 * PlayerIdentityCacheRepository. Lookups accept either a UUID string or a name. A name missing
 * from the cache falls back to the server's offline player record and is cached only if that
 * player has joined before or is online. trackSeen and that fallback each start an async save of a
 * copy of the cache.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.PlayerIdentity;
import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.storage.PlayerIdentityCacheRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlayerIdentityService {
    private final PlayerIdentityCacheRepository repository;
    private final ConcurrentHashMap<UUID, PlayerIdentity> identitiesByUuid = new ConcurrentHashMap<UUID, PlayerIdentity>();
    private final ConcurrentHashMap<String, UUID> uuidByLowerName = new ConcurrentHashMap<String, UUID>();

    public PlayerIdentityService(PlayerIdentityCacheRepository repository) {
        this.repository = repository;
    }

    /**
     * Clears both maps first, so loading replaces the cache instead of merging into it.
     */
    public void load() {
        identitiesByUuid.clear();
        uuidByLowerName.clear();
        Map<UUID, PlayerIdentity> loaded = repository.loadAll();
        for (PlayerIdentity identity : loaded.values()) {
            cache(identity);
        }
    }

    public void saveAsync() {
        // Passes a copied map, so later cache changes do not alter the map handed to the
        // repository.
        repository.saveAsync(new ConcurrentHashMap<UUID, PlayerIdentity>(identitiesByUuid));
    }

    public void trackSeen(Player player) {
        if (player == null) {
            return;
        }
        // Each call overwrites the stored name and schedules a save, even when the name is
        // unchanged.
        cache(new PlayerIdentity(player.getUniqueId(), player.getName()));
        saveAsync();
    }

    public PlayerIdentity get(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return identitiesByUuid.get(uuid);
    }

    public PlayerIdentity get(String nameOrUuid) {
        UUID uuid = resolveUuid(nameOrUuid);
        return uuid == null ? null : get(uuid);
    }

    public UUID resolveUuid(String nameOrUuid) {
        if (nameOrUuid == null) {
            return null;
        }

        String trimmed = nameOrUuid.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        // A string that parses as a UUID is returned as is, even if no identity is cached for it;
        // anything else falls through to name lookup.
        try {
            return UUID.fromString(trimmed);
        } catch (IllegalArgumentException ignored) {
        }

        // The input is lower-cased, so "Steve" and "steve" hit the same entry.
        UUID cachedUuid = uuidByLowerName.get(trimmed.toLowerCase(Locale.ROOT));
        if (cachedUuid != null) {
            return cachedUuid;
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(trimmed);
        if (offlinePlayer == null || offlinePlayer.getUniqueId() == null) {
            return null;
        }

        // A name that has never joined yields null and is not cached.
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            return null;
        }

        PlayerIdentity identity = new PlayerIdentity(
            offlinePlayer.getUniqueId(),
            offlinePlayer.getName() != null ? offlinePlayer.getName() : trimmed
        );
        cache(identity);
        saveAsync();
        return identity.uuid();
    }

    public String resolveName(UUID uuid) {
        PlayerIdentity identity = get(uuid);
        return identity == null ? null : identity.lastKnownName();
    }

    public RegionActorRef ref(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        PlayerIdentity identity = get(uuid);
        // An uncached UUID still gets a ref, with a null name.
        return new RegionActorRef(uuid, identity == null ? null : identity.lastKnownName());
    }

    public RegionActorRef ref(String nameOrUuid) {
        UUID uuid = resolveUuid(nameOrUuid);
        return uuid == null ? null : ref(uuid);
    }

    public Collection<PlayerIdentity> all() {
        // Returns an unmodifiable snapshot, so later cache changes do not show in it.
        return Collections.unmodifiableCollection(new ArrayList<PlayerIdentity>(identitiesByUuid.values()));
    }

    private void cache(PlayerIdentity identity) {
        if (identity == null) {
            return;
        }
        PlayerIdentity previous = identitiesByUuid.put(identity.uuid(), identity);
        // On a rename, the old name's reverse entry is dropped so it no longer resolves to this
        // UUID, unless another player has since been cached under that name.
        if (previous != null
            && previous.normalizedName() != null
            && !previous.normalizedName().equals(identity.normalizedName())) {
            uuidByLowerName.remove(previous.normalizedName(), identity.uuid());
        }
        // Identities without a normalized name get no reverse entry. If another UUID already held
        // the name, this put moves the name to the newest identity.
        if (identity.normalizedName() != null) {
            uuidByLowerName.put(identity.normalizedName(), identity.uuid());
        }
    }
}
