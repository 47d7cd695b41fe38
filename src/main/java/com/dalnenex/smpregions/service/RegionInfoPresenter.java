/*
 * Sends a player a chat summary of one region, or of the regions covering a location. sendInfo
 * prints the header, world and bounds lines, then parent, owners and members lines when present,
 * then a state line and the flag list. sendProbeInfo lists the names of every region applicable at
 * a location, then calls sendInfo on the first one, which is the one resolveBestRegion returns.
 * Message-key lines go through the plugin's text bridge with placeholders. The state line and the
 * wrapped lists are sent as raw tagged strings, and list wrapping is shared by the probe output
 * and the flag output.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionFlagDefinition;
import com.dalnenex.smpregions.model.RegionFlagType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public final class RegionInfoPresenter {
    /**
     * Maximum counted length of one wrapped line. Tags inside entries count toward it, but each
     * separator counts as only 2.
     */
    private static final int WRAP_LIMIT = 180;

    private final SMPRegions plugin;
    private final TemporalBlockManager temporalBlockManager;

    public RegionInfoPresenter(SMPRegions plugin, TemporalBlockManager temporalBlockManager) {
        this.plugin = plugin;
        this.temporalBlockManager = temporalBlockManager;
    }

    public void sendInfo(CommandSender sender, RegionDefinition region) {
        // One map is reused for every message and cleared before each one, so a key from an
        // earlier line cannot leak into a later template.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("region", region.name());
        plugin.textBridge().sendMessage(sender, "messages.info-header", placeholders);

        placeholders.clear();
        placeholders.put("world", region.bounds().worldName());
        plugin.textBridge().sendMessage(sender, "messages.info-line-world", placeholders);

        placeholders.clear();
        placeholders.put("bounds", region.bounds().toString());
        plugin.textBridge().sendMessage(sender, "messages.info-line-bounds", placeholders);

        // The parent, owners and members lines are optional, so a region without them prints
        // nothing for those fields.
        if (region.parentName() != null) {
            placeholders.clear();
            placeholders.put("parent", region.parentName());
            plugin.textBridge().sendMessage(sender, "messages.info-line-parent", placeholders);
        }
        if (!region.domains().owners().isEmpty()) {
            placeholders.clear();
            placeholders.put("value", join(formatActors(region.domains().owners())));
            plugin.textBridge().sendMessage(sender, "messages.info-line-owners", placeholders);
        }
        if (!region.domains().members().isEmpty()) {
            placeholders.clear();
            placeholders.put("value", join(formatActors(region.domains().members())));
            plugin.textBridge().sendMessage(sender, "messages.info-line-members", placeholders);
        }

        // This line is built inline rather than from a message key. The Tracked figure is the
        // temporal block manager's count for this region.
        plugin.textBridge().sendRaw(
            sender,
            "<gray>State: </gray>"
                + (region.enabled()
                    ? "<green>enabled</green>"
                    : "<red>disabled</red>")
                + "<gray> | Priority: </gray><white>"
                + region.priority()
                + "</white><gray> | Reset: </gray><white>"
                + region.resetEveryMinutes()
                + "m</white><gray> | Tracked: </gray><white>"
                + temporalBlockManager.countForRegion(region)
                + "</white>"
        );
        sendWrappedLine(sender, "<gray>Flags: </gray>", buildCompactFlagEntries(region));
    }

    public void sendProbeInfo(CommandSender sender, Location location) {
        if (location == null || location.getWorld() == null) {
            plugin.textBridge().sendMessage(sender, "messages.probe-no-region");
            return;
        }

        // The list order matters because resolveBestRegion treats its first element as the best
        // region.
        List<RegionDefinition> regions = plugin.regionManager().applicable(location);
        if (regions.isEmpty()) {
            plugin.textBridge().sendMessage(sender, "messages.probe-no-region");
            return;
        }

        List<String> names = new ArrayList<>();
        for (RegionDefinition region : regions) {
            names.add("<white>" + region.name() + "</white>");
        }
        sendWrappedLine(sender, "<gray>Regions: </gray>", names);
        // This relies on the second applicable() lookup inside resolveBestRegion returning a
        // nonempty list, as the check above found.
        sendInfo(sender, resolveBestRegion(location));
    }

    public RegionDefinition resolveBestRegion(Location location) {
        List<RegionDefinition> regions = plugin.regionManager().applicable(location);
        // Returns null when nothing applies at the location.
        return regions.isEmpty() ? null : regions.get(0);
    }

    private List<String> buildCompactFlagEntries(RegionDefinition region) {
        // Keys come from the flag registry and are sorted case-insensitively, so the order is
        // stable. Stored flags that are not registered are never shown.
        List<String> keys = new ArrayList<>(plugin.regionFlagRegistry().getAll().keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        Map<String, String> storedFlags = region.flags().asRawMap();
        List<String> entries = new ArrayList<>();
        for (String key : keys) {
            RegionFlagDefinition definition = plugin.regionFlagRegistry().get(key);
            if (definition == null) {
                continue;
            }
            String rawValue = storedFlags.get(key);
            // State flags are shown only by color; unset state flags are omitted
            if (definition.getType() == RegionFlagType.STATE) {
                if ("allow".equalsIgnoreCase(rawValue)) {
                    entries.add("<green>" + key + "</green>");
                } else if ("deny".equalsIgnoreCase(rawValue)) {
                    entries.add("<red>" + key + "</red>");
                }
                continue;
            }
            // Non-state flags are shown as key=value, for example "<white>greeting=hi</white>",
            // and only when a value is stored.
            if (rawValue != null) {
                entries.add("<white>" + key + "=" + rawValue + "</white>");
            }
        }
        return entries;
    }

    /**
     * Places ", " between values but not before the first one. An empty input gives an empty
     * string.
     */
    private String join(Iterable<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private Iterable<String> formatActors(Iterable<RegionActorRef> actors) {
        List<String> values = new ArrayList<>();
        for (RegionActorRef actor : actors) {
            // Prefers the name the identity service currently resolves for the UUID and falls back
            // to the stored display name.
            String resolvedName = plugin.playerIdentityService().resolveName(actor.uuid());
            values.add(resolvedName != null ? resolvedName : actor.displayName());
        }
        return values;
    }

    private void sendWrappedLine(CommandSender sender, String prefix, List<String> entries) {
        if (entries.isEmpty()) {
            plugin.textBridge().sendRaw(sender, prefix + "<white>(none)</white>");
            return;
        }

        List<String> lines = wrapEntries(entries);
        for (int i = 0; i < lines.size(); i++) {
            // Continuation lines replace the prefix with gray spaces so they read as indented.
            plugin.textBridge().sendRaw(sender, (i == 0 ? prefix : "<gray>       </gray>") + lines.get(i));
        }
    }

    private List<String> wrapEntries(List<String> entries) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Length counted for wrapping: entries plus 2 per separator
        int currentLength = 0;

        for (String entry : entries) {
            // For example, with entries of length 100 and 90, the second entry needs 90+2=92.
            // Since 100+92=192 exceeds 180, it starts a new line. An entry longer than the limit
            // still forms its own line, because a break only happens when the current line is
            // nonempty.
            int nextLength = entry.length() + (current.length() == 0 ? 0 : 2);
            if (current.length() > 0 && currentLength + nextLength > WRAP_LIMIT) {
                lines.add(current.toString());
                current.setLength(0);
                currentLength = 0;
            }
            if (current.length() > 0) {
                current.append("<gray>, </gray>");
                currentLength += 2;
            }
            current.append(entry);
            currentLength += entry.length();
        }

        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }
}
