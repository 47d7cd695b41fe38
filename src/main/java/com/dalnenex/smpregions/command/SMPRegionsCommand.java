/*
 * Handles the plugin's root command and its tab completion. onCommand matches the first argument,
 * ignoring case, to a branch that checks permissions, resolves a target region and calls the
 * plugin's managers and services. It returns true on every path, so Bukkit never prints its own
 * usage text. Most region subcommands accept an optional "-w <world>" right after the subcommand
 * word, read by resolveWorldOverride; owner, member and parent take it as their last two arguments
 * through resolveTrailingWorldOverride. resolveRegion reports not-found and ambiguous names to the
 * sender itself and returns null, so callers just stop on null. onTabComplete follows the same
 * argument layouts to suggest subcommands, regions, worlds, flags and values.
 */
package com.dalnenex.smpregions.command;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.ParsedMaterialSet;
import com.dalnenex.smpregions.model.PlayerIdentity;
import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionFlagDefinition;
import com.dalnenex.smpregions.model.RegionFlagType;
import com.dalnenex.smpregions.model.RegionFlags;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.service.RegionCapabilityService;
import com.dalnenex.smpregions.service.RegionFlagValueParser;
import com.dalnenex.smpregions.service.SelectionManager;
import com.dalnenex.smpregions.util.MaterialSetParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer. Its only state is the plugin reference,
 * so every call reads current data from the plugin's managers and keeps nothing between calls.
 */
public final class SMPRegionsCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to every manager and service used here; each one is fetched again through its
     * accessor on every use.
     */
    private final SMPRegions plugin;

    public SMPRegionsCommand(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Branches are tested in a fixed order. The help check runs before requireBaseCommandAccess,
     * so a bare command or "help" lists help even for senders without base access. A subcommand
     * word that matches no branch still has to pass the base check, which falls back to
     * smpregions.command.use, and then reaches the help listing at the end.
     */
    @Override
    public boolean onCommand(
        CommandSender sender,
        Command command,
        String label,
        String[] args
    ) {
        if (args.length == 0 || equalsAny(args[0], "help")) {
            // messageList receives the sender as a Player when it is one and null for console or
            // command blocks; each returned line is sent raw, as is.
            for (String line : plugin
                .textBridge()
                .messageList(sender instanceof Player ? (Player) sender : null, "messages.help")) {
                plugin.textBridge().sendRaw(sender, line);
            }
            return true;
        }

        // The lowercased word only matters for owner and member, which have their own base
        // permissions. Every other word, including unknown ones, needs smpregions.command.use
        // unless the sender holds smpregions.admin.
        if (!requireBaseCommandAccess(sender, args[0].toLowerCase(Locale.ROOT))) {
            return true;
        }

        if (equalsAny(args[0], "wand")) {
            // Console is rejected before the permission check, so it sees the player-only message
            // rather than no-permission.
            if (!(sender instanceof Player)) {
                plugin
                    .textBridge()
                    .sendMessage(sender, "messages.player-only");
                return true;
            }
            if (!requirePermission(sender, "smpregions.command.wand")) {
                return true;
            }
            Player player = (Player) sender;
            plugin.wandService().giveWand(player);
            plugin
                .textBridge()
                .sendMessage(player, "messages.wand-given");
            return true;
        }

        if (equalsAny(args[0], "flags")) {
            if (!requirePermission(sender, "smpregions.command.flags")) {
                return true;
            }
            // The header is sent even if the registry is empty; in that case wrapEntries returns
            // no lines, so only the header appears.
            plugin
                .textBridge()
                .sendMessage(sender, "messages.flags-list-header");
            sendWrappedCatalog(sender);
            return true;
        }

        if (equalsAny(args[0], "list")) {
            if (!requirePermission(sender, "smpregions.command.list")) {
                return true;
            }
            // Sorting happens on a new local list, so the order of the manager's own collection is
            // not changed by this listing.
            List<RegionDefinition> regions = new ArrayList<>(plugin.regionManager().all());
            // Orders by world name and then by region name, both ignoring case. For example
            // "spawn" in "Nether" and "arena" in "nether" fall in the same world group, and
            // "arena" comes before "spawn".
            Collections.sort(regions, new Comparator<RegionDefinition>() {
                @Override
                public int compare(RegionDefinition first, RegionDefinition second) {
                    int worldCompare = first.bounds().worldName().compareToIgnoreCase(second.bounds().worldName());
                    if (worldCompare != 0) {
                        return worldCompare;
                    }
                    return first.name().compareToIgnoreCase(second.name());
                }
            });
            // The count placeholder is the number of regions across all worlds, taken before any
            // entry is sent.
            Map<String, String> headerPlaceholders = new HashMap<String, String>();
            headerPlaceholders.put("count", String.valueOf(regions.size()));
            plugin.textBridge().sendMessage(sender, "messages.list-header", headerPlaceholders);
            for (RegionDefinition region : regions) {
                Map<String, String> placeholders = new HashMap<String, String>();
                placeholders.put("region", region.name());
                placeholders.put("world", region.bounds().worldName());
                plugin.textBridge().sendMessage(sender, "messages.list-entry", placeholders);
            }
            return true;
        }

        if (equalsAny(args[0], "save")) {
            if (!requirePermission(sender, "smpregions.command.save")) {
                return true;
            }
            // Flushes run in this order: regions, temporal blocks, then the file storage executor.
            // The confirmation is sent only after all three calls have returned.
            plugin.regionManager().flush();
            plugin.temporalBlockManager().flush();
            plugin.fileStorageExecutor().flush();
            plugin.textBridge().sendMessage(sender, "messages.saved");
            return true;
        }

        if (equalsAny(args[0], "load")) {
            if (!requirePermission(sender, "smpregions.command.load")) {
                return true;
            }
            // The storage executor is flushed before regions are reloaded. This branch reloads
            // only regions; temporal blocks are left as they are.
            plugin.fileStorageExecutor().flush();
            plugin.regionManager().loadAll();
            plugin.textBridge().sendMessage(sender, "messages.loaded");
            return true;
        }

        if (equalsAny(args[0], "reload")) {
            if (!requirePermission(sender, "smpregions.command.reload")) {
                return true;
            }
            // The confirmation is sent after reloadPlugin returns, through the same textBridge
            // accessor, so it is fetched after the reload has run.
            plugin.reloadPlugin();
            plugin.textBridge().sendMessage(sender, "messages.reloaded");
            return true;
        }

        // info has no command-wide permission of its own. Past the base check, access is decided
        // per region by the capability service with the INFO action.
        if (equalsAny(args[0], "info")) {
            WorldOverride worldOverride = resolveWorldOverride(
                sender,
                args,
                1,
                "messages.usage.info"
            );
            if (worldOverride == null) {
                return true;
            }

            // No region name after the optional -w. A player gets info on the region chosen for
            // their current location, and console gets the usage message. A -w world given in this
            // form is parsed but not used, because the location decides the region.
            if (args.length <= worldOverride.nextIndex) {
                if (!(sender instanceof Player)) {
                    plugin
                        .textBridge()
                        .sendMessage(sender, "messages.usage.info");
                    return true;
                }
                RegionDefinition region = plugin
                    .regionInfoPresenter()
                    .resolveBestRegion(((Player) sender).getLocation());
                if (region == null) {
                    plugin
                        .textBridge()
                        .sendMessage(
                            sender,
                            "messages.info-current-region-not-found"
                        );
                    return true;
                }
                if (
                    !hasRegionPermission(sender, RegionCapabilityService.Action.INFO,
                        region)
                ) {
                    return true;
                }
                plugin.regionInfoPresenter().sendInfo(sender, region);
                return true;
            }

            // On a null result resolveRegion has already told the sender whether the name was
            // unknown or ambiguous, or the name was blank.
            RegionDefinition region = resolveRegion(
                sender,
                args[worldOverride.nextIndex],
                worldOverride.world
            );
            if (region == null) {
                return true;
            }
            if (
                !hasRegionPermission(sender, RegionCapabilityService.Action.INFO,
                    region)
            ) {
                return true;
            }
            plugin.regionInfoPresenter().sendInfo(sender, region);
            return true;
        }

        if (equalsAny(args[0], "flag")) {
            WorldOverride worldOverride = resolveWorldOverride(
                sender,
                args,
                1,
                "messages.usage.flag"
            );
            if (worldOverride == null) {
                return true;
            }

            // Both a region token and a flag key are needed. With fewer, the usage and the full
            // flag catalog are shown. Example: "flag -w world spawn" has nextIndex 3 and length 4,
            // and 4 <= 4, so the usage is sent.
            if (args.length <= worldOverride.nextIndex + 1) {
                plugin
                    .textBridge()
                    .sendMessage(sender, "messages.usage.flag");
                plugin
                    .textBridge()
                    .sendMessage(sender, "messages.flags-list-header");
                sendWrappedCatalog(sender);
                return true;
            }

            // Unlike the other subcommands, this lookup accepts "__global__" and yields the
            // world's global region.
            RegionDefinition region = resolveFlagTargetRegion(
                sender,
                args[worldOverride.nextIndex],
                worldOverride.world
            );
            if (region == null) {
                return true;
            }
            if (
                !hasRegionPermission(sender, RegionCapabilityService.Action.FLAG,
                    region)
            ) {
                return true;
            }

            // The key is lowercased before the registry lookup, and that lowercase form is used
            // for the update and in every message.
            String flagKey = args[worldOverride.nextIndex + 1].toLowerCase();
            RegionFlagDefinition definition = plugin
                .regionFlagRegistry()
                .get(flagKey);
            // For an unknown key the reply lists every registered key, joined in the registry's
            // own iteration order, not sorted.
            if (definition == null) {
                Map<String, String> placeholders = new HashMap<String, String>();
                placeholders.put("flag", flagKey);
                placeholders.put("flags", join(plugin.regionFlagRegistry().getAll().keySet()));
                plugin.textBridge().sendMessage(sender, "messages.invalid-flag", placeholders);
                return true;
            }

            // The value starts two tokens after the region. A missing value or the word "unset" in
            // any case clears the flag by passing null. Example: "flag spawn pvp" gives valueIndex
            // 3, equal to the length, so pvp is unset.
            int valueIndex = worldOverride.nextIndex + 2;
            String parsedValue = null;
            if (args.length <= valueIndex || equalsAny(args[valueIndex], "unset")) {
                parsedValue = null;
            } else {
                // parseFlagValue returns null for any value its type rejects. That null is kept
                // apart from an intended unset because this path only runs when a value token
                // exists.
                parsedValue = parseFlagValue(definition.getType(), args, valueIndex);
                if (parsedValue == null) {
                    Map<String, String> placeholders = new HashMap<String, String>();
                    placeholders.put("value", args[valueIndex]);
                    placeholders.put("type", definition.getType().name().toLowerCase());
                    placeholders.put("usage", getUsageForType(definition.getType()));
                    plugin.textBridge().sendMessage(sender, "messages.invalid-flag-value", placeholders);
                    return true;
                }
            }

            // Setting chunk-unload on a global region is refused, but clearing it is still allowed
            // because the check requires a non-null value.
            if (region.isGlobal() && "chunk-unload".equals(flagKey) && parsedValue != null) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.chunk-unload-global-unsupported"
                    );
                return true;
            }

            // The returned definition, not the one looked up, supplies the region name in the
            // confirmation.
            RegionDefinition updated = plugin
                .regionManager()
                .updateFlag(region, flagKey, parsedValue);
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("flag", flagKey);
            placeholders.put("region", updated.name());
            placeholders.put("value", parsedValue != null ? parsedValue : "(unset)");
            plugin
                .textBridge()
                .sendMessage(sender, "messages.flag-updated", placeholders);
            return true;
        }

        if (equalsAny(args[0], "create")) {
            // Here the permission check runs before the player check, so console without the
            // permission sees no-permission rather than player-only.
            if (!requirePermission(sender, "smpregions.command.create")) {
                return true;
            }
            if (!(sender instanceof Player)) {
                plugin
                    .textBridge()
                    .sendMessage(sender, "messages.player-only");
                return true;
            }

            Player player = (Player) sender;
            // The -w world is read only to skip past its tokens. The new region's world always
            // comes from the selection.
            WorldOverride worldOverride = resolveWorldOverride(
                player,
                args,
                1,
                "messages.usage.create"
            );
            // A null override means its error was already sent.
            if (worldOverride == null) {
                return true;
            }
            if (
                args.length <= worldOverride.nextIndex
            ) {
                plugin
                    .textBridge()
                    .sendMessage(sender, "messages.usage.create");
                return true;
            }

            String regionName = args[worldOverride.nextIndex];
            // "__global__" is reserved, ignoring case. Global regions are reached through the flag
            // subcommand, not created here.
            if ("__global__".equalsIgnoreCase(regionName)) {
                plugin
                    .textBridge()
                    .sendMessage(
                        player,
                        "messages.global-region-use-flag"
                    );
                return true;
            }

            // An empty Optional becomes null. In that case the player is given the wand before
            // being told the selection is missing.
            SelectionManager.Selection selection = plugin
                .selectionManager()
                .getFullSelection(player.getUniqueId())
                .orElse(null);
            if (selection == null) {
                plugin.wandService().giveWand(player);
                plugin
                    .textBridge()
                    .sendMessage(
                        player,
                        "messages.selection-missing"
                    );
                return true;
            }
            // Both selection points must be in one world, so pos1's world can stand for the whole
            // selection below.
            if (!selection.sameWorld()) {
                plugin
                    .textBridge()
                    .sendMessage(
                        player,
                        "messages.selection-world-mismatch"
                    );
                return true;
            }

            String worldName = selection.pos1().world();
            // The duplicate check looks only in the selection's world, so a region with the same
            // name in another world does not block creation.
            if (plugin.regionManager().find(worldName, regionName) != null) {
                Map<String, String> placeholders = new HashMap<String, String>();
                placeholders.put("region", regionName);
                placeholders.put("world", worldName);
                plugin.textBridge().sendMessage(player, "messages.region-already-exists", placeholders);
                return true;
            }

            // Every region made here starts with an empty flag set, and the other literal
            // arguments are the same for every region this command creates.
            RegionDefinition created = plugin
                .regionManager()
                .create(
                    regionName,
                    selection.bounds(),
                    true,
                    0,
                    5,
                    RegionFlags.empty()
                );
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", created.name());
            plugin
                .textBridge()
                .sendMessage(player, "messages.region-created", placeholders);
            return true;
        }

        if (equalsAny(args[0], "priority")) {
            WorldOverride worldOverride = resolveWorldOverride(
                sender,
                args,
                1,
                "messages.usage.priority"
            );
            // A null override means its error was already sent.
            if (worldOverride == null) {
                return true;
            }
            // Needs a region name and a priority after the optional -w. Example: "priority spawn
            // 10" has nextIndex 1 and length 3, and 3 > 2, so it goes on.
            if (
                args.length <= worldOverride.nextIndex + 1
            ) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.usage.priority"
                    );
                return true;
            }

            RegionDefinition region = resolveRegion(
                sender,
                args[worldOverride.nextIndex],
                worldOverride.world
            );
            if (region == null) {
                return true;
            }
            if (
                !hasRegionPermission(sender, RegionCapabilityService.Action.PRIORITY,
                    region)
            ) {
                return true;
            }
            // The global check comes after the capability check, so a sender without PRIORITY
            // rights gets no-permission even for a global region.
            if (region.isGlobal()) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.global-priority-locked"
                    );
                return true;
            }

            // Non-numeric text and values outside int range, such as 3000000000, both raise
            // NumberFormatException and show the usage message.
            int priority;
            try {
                priority = Integer.parseInt(args[worldOverride.nextIndex + 1]);
            } catch (NumberFormatException exception) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.usage.priority"
                    );
                return true;
            }

            RegionDefinition updated = plugin
                .regionManager()
                .updatePriority(region, priority);
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", updated.name());
            // The priority shown is read back from the updated definition, not echoed from the
            // typed text.
            placeholders.put("priority", String.valueOf(updated.priority()));
            plugin
                .textBridge()
                .sendMessage(
                    sender,
                    "messages.priority-updated",
                    placeholders
                );
            return true;
        }

        if (equalsAny(args[0], "owner")) {
            // Owner and member share one handler; the boolean picks the owner or member messages,
            // capability actions and domain lists.
            return handleDomainCommand(sender, args, true);
        }

        if (equalsAny(args[0], "member")) {
            return handleDomainCommand(sender, args, false);
        }

        if (equalsAny(args[0], "parent")) {
            return handleParentCommand(sender, args);
        }

        if (equalsAny(args[0], "reset")) {
            if (!requirePermission(sender, "smpregions.command.reset")) {
                return true;
            }
            // Only the capability-free command permission is checked here; resetTrackedNow acts on
            // whatever the scheduler tracks, with no region argument.
            plugin.regionResetScheduler().resetTrackedNow();
            plugin
                .textBridge()
                .sendMessage(sender, "messages.reset-started");
            return true;
        }

        // Three aliases share one branch. There is no command-wide permission, only the per-region
        // REDEFINE capability, and console is turned away first because the new bounds come from
        // the player's selection.
        if (equalsAny(args[0], "redefine", "update", "move")) {
            if (!(sender instanceof Player)) {
                plugin
                    .textBridge()
                    .sendMessage(sender, "messages.player-only");
                return true;
            }

            Player player = (Player) sender;
            WorldOverride worldOverride = resolveWorldOverride(
                sender,
                args,
                1,
                "messages.usage.redefine"
            );
            // A null override means its error was already sent.
            if (worldOverride == null) {
                return true;
            }
            if (
                args.length <= worldOverride.nextIndex
            ) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.usage.redefine"
                    );
                return true;
            }

            RegionDefinition region = resolveRegion(
                sender,
                args[worldOverride.nextIndex],
                worldOverride.world
            );
            if (region == null) {
                return true;
            }
            if (
                !hasRegionPermission(sender, RegionCapabilityService.Action.REDEFINE,
                    region)
            ) {
                return true;
            }
            // The global check follows the capability check, so senders without REDEFINE rights
            // see no-permission first.
            if (region.isGlobal()) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.global-region-cannot-redefine"
                    );
                return true;
            }

            SelectionManager.Selection selection = plugin
                .selectionManager()
                .getFullSelection(player.getUniqueId())
                .orElse(null);
            if (selection == null) {
                plugin.wandService().giveWand(player);
                plugin
                    .textBridge()
                    .sendMessage(
                        player,
                        "messages.selection-missing"
                    );
                return true;
            }
            if (!selection.sameWorld()) {
                plugin
                    .textBridge()
                    .sendMessage(
                        player,
                        "messages.selection-world-mismatch"
                    );
                return true;
            }

            // The selection's bounds replace the region's bounds. The selection's world is not
            // compared with the region's world in this branch.
            RegionDefinition updated = plugin
                .regionManager()
                .updateBounds(region, selection.bounds());
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", updated.name());
            plugin
                .textBridge()
                .sendMessage(player, "messages.region-updated", placeholders);
            return true;
        }

        // delete and remove are aliases, and access is decided only by the per-region DELETE
        // capability.
        if (equalsAny(args[0], "delete", "remove")) {
            WorldOverride worldOverride = resolveWorldOverride(
                sender,
                args,
                1,
                "messages.usage.delete"
            );
            // A null override means its error was already sent.
            if (worldOverride == null) {
                return true;
            }
            if (
                args.length <= worldOverride.nextIndex
            ) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.usage.delete"
                    );
                return true;
            }

            RegionDefinition region = resolveRegion(
                sender,
                args[worldOverride.nextIndex],
                worldOverride.world
            );
            if (region == null) {
                return true;
            }
            if (
                !hasRegionPermission(sender, RegionCapabilityService.Action.DELETE,
                    region)
            ) {
                return true;
            }

            // Temporal-block records are fetched and the reset is queued before delete is called,
            // all using the region object found above. The reply uses that same object's name
            // after deletion.
            List<TemporalBlockRecord> records = plugin
                .temporalBlockManager()
                .recordsForRegion(region);
            plugin.resetQueueService().enqueueRegionReset(region, records, null);
            plugin.regionManager().delete(region);
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", region.name());
            plugin.textBridge().sendMessage(sender, "messages.region-deleted", placeholders);
            return true;
        }

        // Reached only by a word that passed the base check but matched no subcommand, so help is
        // shown instead of an error.
        for (String line : plugin
            .textBridge()
            .messageList(sender instanceof Player ? (Player) sender : null, "messages.help")) {
            plugin.textBridge().sendRaw(sender, line);
        }
        return true;
    }

    /**
     * Layout is "<owner|member> <add|remove|list> <region> [player] [-w <world>]". endIndex marks
     * where the optional trailing -w pair begins, or the array length when there is none, so
     * positional checks compare against it instead of args.length.
     */
    private boolean handleDomainCommand(
        CommandSender sender,
        String[] args,
        boolean owners
    ) {
        String usageKey = owners
            ? "messages.usage.owner"
            : "messages.usage.member";

        TrailingWorldOverride worldOverride = resolveTrailingWorldOverride(
            sender,
            args,
            usageKey
        );
        // A null override means its error was already sent.
        if (worldOverride == null) {
            return true;
        }
        // Fewer than three positional tokens means no region name. Example:
        // ["owner","add","-w","world"] gives endIndex 2, so the usage is sent.
        if (worldOverride.endIndex <= 2) {
            plugin
                .textBridge()
                .sendMessage(sender, usageKey);
            return true;
        }

        // The action word is checked only after the region lookup, so a bad action combined with
        // an unknown region reports region-not-found first.
        String action = args[1];
        RegionDefinition region = resolveRegion(
            sender,
            args[2],
            worldOverride.world
        );
        if (region == null) {
            return true;
        }
        // Global regions have no owners or members, so every action is refused for them before any
        // capability check.
        if (region.isGlobal()) {
            plugin
                .textBridge()
                .sendMessage(
                    sender,
                    "messages.global-domain-unsupported"
                );
            return true;
        }

        // Listing uses the INFO capability, not the owner or member actions, and needs no player
        // token.
        if (equalsAny(action, "list")) {
            if (
                !hasRegionPermission(sender, RegionCapabilityService.Action.INFO,
                    region)
            ) {
                return true;
            }
            Iterable<String> values = owners
                ? formatActors(region.domains().owners())
                : formatActors(region.domains().members());
            String messageKey = owners
                ? "messages.info-line-owners"
                : "messages.info-line-members";
            sendDomainList(sender, region, values, messageKey);
            return true;
        }

        // add and remove need a fourth positional token. Example:
        // ["member","add","spawn","-w","world"] gives endIndex 3, so the usage is sent. Tokens
        // after the fourth, before any -w, are ignored.
        if (!equalsAny(action, "add", "remove") || worldOverride.endIndex <= 3) {
            plugin
                .textBridge()
                .sendMessage(sender, usageKey);
            return true;
        }

        if (owners) {
            if (equalsAny(action, "add")) {
                if (
                    !hasRegionPermission(
                        sender,
                        RegionCapabilityService.Action.OWNER_ADD,
                        region
                    )
                ) {
                    return true;
                }
                // ref turns the typed name or id into an actor reference; a null means the player
                // could not be resolved and nothing is changed.
                RegionActorRef actor = plugin
                    .playerIdentityService()
                    .ref(args[3]);
                if (actor == null) {
                    plugin
                        .textBridge()
                        .sendMessage(
                            sender,
                            "messages.target-player-not-found"
                        );
                    return true;
                }
                RegionDefinition updated = plugin
                    .regionManager()
                    .addOwner(region, actor);
                sendPlayerMutationMessage(
                    sender,
                    "messages.owner-added",
                    updated,
                    actor.displayName()
                );
                return true;
            }

            if (
                !hasRegionPermission(
                    sender,
                    RegionCapabilityService.Action.OWNER_REMOVE,
                    region
                )
            ) {
                return true;
            }
            // Removal does not require the player to resolve. removeOwner tries a UUID first and
            // otherwise removes by the raw text, and the message shows a known display name or the
            // input as typed.
            RegionDefinition updated = removeOwner(region, args[3]);
            sendPlayerMutationMessage(
                sender,
                "messages.owner-removed",
                updated,
                resolveDisplayName(args[3])
            );
            return true;
        }

        if (equalsAny(action, "add")) {
            if (
                !hasRegionPermission(
                    sender,
                    RegionCapabilityService.Action.MEMBER_ADD,
                    region
                )
            ) {
                return true;
            }
            RegionActorRef actor = plugin
                .playerIdentityService()
                .ref(args[3]);
            if (actor == null) {
                plugin
                    .textBridge()
                    .sendMessage(
                        sender,
                        "messages.target-player-not-found"
                    );
                return true;
            }
            RegionDefinition updated = plugin
                .regionManager()
                .addMember(region, actor);
            sendPlayerMutationMessage(
                sender,
                "messages.member-added",
                updated,
                actor.displayName()
            );
            return true;
        }

        if (
            !hasRegionPermission(
                sender,
                RegionCapabilityService.Action.MEMBER_REMOVE,
                region
            )
        ) {
            return true;
        }

        // Same fallback as owner removal: resolve to a UUID when possible, otherwise remove by the
        // typed text.
        RegionDefinition updated = removeMember(region, args[3]);
        sendPlayerMutationMessage(
            sender,
            "messages.member-removed",
            updated,
            resolveDisplayName(args[3])
        );
        return true;
    }

    /**
     * Layout is "parent <region> <parent|clear> [-w <world>]". The world, explicit or the player's
     * own, only scopes the child lookup; the parent name is passed to updateParent as typed.
     */
    private boolean handleParentCommand(CommandSender sender, String[] args) {
        TrailingWorldOverride worldOverride = resolveTrailingWorldOverride(
            sender,
            args,
            "messages.usage.parent"
        );
        // A null override means its error was already sent.
        if (worldOverride == null) {
            return true;
        }
        // Example: ["parent","spawn"] gives endIndex 2, so the usage is sent because no parent
        // token exists.
        if (worldOverride.endIndex <= 2) {
            plugin
                .textBridge()
                .sendMessage(
                    sender,
                    "messages.usage.parent"
                );
            return true;
        }

        RegionDefinition region = resolveRegion(
            sender,
            args[1],
            worldOverride.world
        );
        if (region == null) {
            return true;
        }
        // A global child is refused before the capability check, with the same message used for a
        // global parent.
        if (region.isGlobal()) {
            plugin
                .textBridge()
                .sendMessage(
                    sender,
                    "messages.invalid-parent-global"
                );
            return true;
        }
        if (
            !hasRegionPermission(
                sender,
                RegionCapabilityService.Action.PARENT,
                region
            )
        ) {
            return true;
        }

        String parentName = args[2];
        // "clear", in any case, removes the parent by passing null. A region actually named clear
        // therefore cannot be chosen as a parent through this command.
        if (equalsAny(parentName, "clear")) {
            RegionDefinition updated = plugin
                .regionManager()
                .updateParent(region, null);
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", updated.name());
            plugin
                .textBridge()
                .sendMessage(sender, "messages.parent-cleared", placeholders);
            return true;
        }
        // A global parent is refused here, before updateParent is called.
        if ("__global__".equalsIgnoreCase(parentName)) {
            plugin
                .textBridge()
                .sendMessage(
                    sender,
                    "messages.invalid-parent-global"
                );
            return true;
        }

        // updateParent signals a rejected parent with IllegalStateException, and
        // handleParentUpdateError turns that into a message. Other exception types are not caught
        // here.
        try {
            RegionDefinition updated = plugin
                .regionManager()
                .updateParent(region, parentName);
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", updated.name());
            placeholders.put("parent", updated.parentName());
            plugin
                .textBridge()
                .sendMessage(sender, "messages.parent-updated", placeholders);
        } catch (IllegalStateException exception) {
            handleParentUpdateError(sender, exception);
        }
        return true;
    }

    /**
     * smpregions.admin grants every subcommand permission. On refusal the sender is told and false
     * is returned, so callers only need to return.
     */
    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission) || sender.hasPermission("smpregions.admin")) {
            return true;
        }
        plugin
            .textBridge()
            .sendMessage(sender, "messages.no-permission");
        return false;
    }

    /**
     * owner and member are gated by their own nodes instead of smpregions.command.use, so a sender
     * can be allowed those two without general access. Admin passes everything.
     */
    private boolean hasBaseCommandAccess(CommandSender sender, String subcommand) {
        if (sender.hasPermission("smpregions.admin")) {
            return true;
        }
        if ("owner".equals(subcommand)) {
            return sender.hasPermission("smpregions.command.owner");
        }
        if ("member".equals(subcommand)) {
            return sender.hasPermission("smpregions.command.member");
        }
        return sender.hasPermission("smpregions.command.use");
    }

    private boolean requireBaseCommandAccess(CommandSender sender, String subcommand) {
        if (hasBaseCommandAccess(sender, subcommand)) {
            return true;
        }
        plugin
            .textBridge()
            .sendMessage(sender, "messages.no-permission");
        return false;
    }

    /**
     * Looks for "-w", ignoring case, at startIndex. With a known world it returns that world and
     * the index just past the world name; otherwise a null world and startIndex unchanged.
     * Example: ["info","-w","nether","spawn"] gives nether and nextIndex 3; ["info","spawn"] gives
     * null and nextIndex 1.
     */
    private WorldOverride resolveWorldOverride(
        CommandSender sender,
        String[] args,
        int startIndex,
        String usageKey
    ) {
        if (args.length > startIndex && "-w".equalsIgnoreCase(args[startIndex])) {
            // "-w" as the last token has no world name, so the usage is sent and null tells the
            // caller to stop.
            if (args.length <= startIndex + 1) {
                plugin
                    .textBridge()
                    .sendMessage(sender, usageKey);
                return null;
            }
            World world = Bukkit.getWorld(args[startIndex + 1]);
            if (world == null) {
                // An unknown world gets a fixed raw line built right here rather than a message
                // key, with the typed name inserted as given.
                plugin.textBridge().sendRaw(sender, "<red>World not found: <white>" + args[startIndex + 1] + "</white></red>");
                return null;
            }
            return new WorldOverride(world, startIndex + 2);
        }
        return new WorldOverride(null, startIndex);
    }

    /**
     * Only the second-to-last token can start the pair, and at least three tokens are needed.
     * Example: ["owner","list","spawn","-w","nether"] gives the nether world and endIndex 3. An
     * unknown world sends the usage, unlike the leading form's raw line.
     */
    private TrailingWorldOverride resolveTrailingWorldOverride(
        CommandSender sender,
        String[] args,
        String usageKey
    ) {
        if (args.length >= 3 && "-w".equalsIgnoreCase(args[args.length - 2])) {
            World world = Bukkit.getWorld(args[args.length - 1]);
            if (world == null) {
                plugin
                    .textBridge()
                    .sendMessage(sender, usageKey);
                return null;
            }
            return new TrailingWorldOverride(world, args.length - 2);
        }
        // Without -w a player's current world is filled in. resolveRegion then searches only that
        // world, so owner, member and parent never fall back to other worlds for players; console
        // gets null and searches all worlds.
        return new TrailingWorldOverride(
            sender instanceof Player ? ((Player) sender).getWorld() : null,
            args.length
        );
    }

    /**
     * Lookup order: an explicit world searches only that world; otherwise a player's own world is
     * tried first, then every world. A blank name returns null without any message.
     */
    private RegionDefinition resolveRegion(
        CommandSender sender,
        String name,
        World optionalWorld
    ) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        if (optionalWorld != null) {
            return sendRegionNotFound(
                sender,
                name,
                plugin.regionManager().find(optionalWorld.getName(), name)
            );
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            RegionDefinition inPlayerWorld = plugin
                .regionManager()
                .find(player.getWorld().getName(), name);
            if (inPlayerWorld != null) {
                return inPlayerWorld;
            }
        }

        // Reached by console, or by a player whose world has no region of that name; exactly one
        // match anywhere is accepted as the target.
        List<RegionDefinition> matches = plugin.regionManager().findByName(name);
        if (matches.isEmpty()) {
            return sendRegionNotFound(sender, name, null);
        }
        if (matches.size() == 1) {
            return matches.get(0);
        }

        // Several matches list their distinct worlds, compared ignoring case, sorted
        // case-insensitively. Example: "spawn" in "world_the_end" and "Nether" gives "Nether,
        // world_the_end". Null tells the caller to stop.
        List<String> worlds = new ArrayList<String>();
        Set<String> seen = new HashSet<>();
        for (RegionDefinition match : matches) {
            String worldName = match.bounds().worldName();
            if (seen.add(worldName.toLowerCase())) {
                worlds.add(worldName);
            }
        }
        Collections.sort(worlds, String.CASE_INSENSITIVE_ORDER);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("region", name);
        placeholders.put("worlds", join(worlds));
        plugin.textBridge().sendMessage(sender, "messages.region-ambiguous", placeholders);
        return null;
    }

    private RegionDefinition resolveFlagTargetRegion(
        CommandSender sender,
        String regionName,
        World optionalWorld
    ) {
        // For "__global__" the target is the override world, or else the player's world, and
        // getOrCreateGlobal supplies that world's global region. Console without -w has no world
        // to use and gets the usage.
        if ("__global__".equalsIgnoreCase(regionName)) {
            World targetWorld = optionalWorld;
            if (targetWorld == null) {
                if (!(sender instanceof Player)) {
                    plugin
                        .textBridge()
                        .sendMessage(
                            sender,
                            "messages.usage.flag"
                        );
                    return null;
                }
                targetWorld = ((Player) sender).getWorld();
            }
            return plugin.regionManager().getOrCreateGlobal(targetWorld.getName());
        }

        return resolveRegion(sender, regionName, optionalWorld);
    }

    /**
     * Passes a found region straight through, or sends region-not-found and returns null. This
     * lets a lookup and its error reply be written as one return.
     */
    private RegionDefinition sendRegionNotFound(
        CommandSender sender,
        String name,
        RegionDefinition region
    ) {
        if (region != null) {
            return region;
        }
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("region", name);
        plugin
            .textBridge()
            .sendMessage(
                sender,
                "messages.region-not-found",
                placeholders
            );
        return null;
    }

    /**
     * Keys are sorted case-insensitively and wrapped. The first line has no indent, later lines
     * get two spaces, and each line is wrapped in gray tags.
     */
    private void sendWrappedCatalog(CommandSender sender) {
        List<String> keys = new ArrayList<String>(
            plugin.regionFlagRegistry().getAll().keySet()
        );
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        List<String> lines = wrapEntries(keys);
        for (int i = 0; i < lines.size(); i++) {
            plugin
                .textBridge()
                .sendRaw(
                    sender,
                    (i == 0 ? "<gray>" : "<gray>  ") + lines.get(i) + "</gray>"
                );
        }
    }

    /**
     * Greedy wrapping at 180 characters, counting the ", " separators. Example: a line of 175
     * characters plus a 4-character entry needs 175 + 6 = 181, so a new line starts. An entry
     * longer than 180 sits alone on its line and is never split. Empty input gives an empty list.
     */
    private List<String> wrapEntries(List<String> entries) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        int currentLength = 0;
        for (String entry : entries) {
            int nextLength =
                entry.length() + ((current.length() == 0) ? 0 : 2);
            if (current.length() > 0 && currentLength + nextLength > 180) {
                lines.add(current.toString());
                current.setLength(0);
                currentLength = 0;
            }
            if (current.length() > 0) {
                current.append(", ");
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

    /**
     * Asks the capability service whether the sender may perform the action on this region, and on
     * refusal sends no-permission before returning false.
     */
    private boolean hasRegionPermission(
        CommandSender sender,
        RegionCapabilityService.Action action,
        RegionDefinition region
    ) {
        if (plugin.regionCapabilityService().may(sender, action, region)) {
            return true;
        }
        plugin
            .textBridge()
            .sendMessage(sender, "messages.no-permission");
        return false;
    }

    /**
     * Compares ignoring case with option as the receiver, so a null value just yields false. The
     * options themselves must not be null.
     */
    private boolean equalsAny(String value, String... options) {
        for (String option : options) {
            if (option.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins with ", " and no trailing separator; an empty input gives "", which sendDomainList
     * displays as "(none)".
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

    /**
     * Returns the text to store for the flag, or null when the input does not fit the type.
     * Single-value types read only the first token and ignore any after it.
     */
    private String parseFlagValue(RegionFlagType type, String[] args, int startIndex) {
        if (startIndex >= args.length) return null;

        switch (type) {
            case STATE:
                // STATE, BOOLEAN, GAMEMODE and WEATHER values are matched and stored in lowercase,
                // so "DENY" is stored as "deny".
                String stateValue = args[startIndex].toLowerCase();
                return (stateValue.equals("allow") || stateValue.equals("deny")) ? stateValue : null;

            case BOOLEAN:
                String boolValue = args[startIndex].toLowerCase();
                return (boolValue.equals("true") || boolValue.equals("false")) ?
                    boolValue : null;

            case INTEGER:
                try {
                    // Only validates; the original text is kept, so "+5" is accepted by parseInt
                    // and stored as "+5".
                    Integer.parseInt(args[startIndex]);
                    return args[startIndex];
                } catch (NumberFormatException e) {
                    return null;
                }

            case DOUBLE:
                // Kept as typed only when finiteDouble yields a value for it; otherwise the value
                // is invalid.
                OptionalDouble parsedDouble = RegionFlagValueParser.finiteDouble(args[startIndex]);
                return parsedDouble.isPresent() ? args[startIndex] : null;

            case STRING:
                // Every remaining token is joined with single spaces, so "welcome to spawn" across
                // three tokens becomes one value.
                StringBuilder strBuilder = new StringBuilder();
                for (int i = startIndex; i < args.length; i++) {
                    if (strBuilder.length() > 0) strBuilder.append(" ");
                    strBuilder.append(args[i]);
                }
                return strBuilder.toString();

            case MATERIAL_SET:
            case STRING_SET:
            case ENTITY_TYPE_SET:
            case LOCATION:
                // Remaining tokens are trimmed and joined with commas. Example: "stone dirt"
                // becomes "stone,dirt", and a LOCATION "world 10 64 -3" becomes "world,10,64,-3".
                // Only MATERIAL_SET is checked further here.
                StringBuilder listBuilder = new StringBuilder();
                for (int i = startIndex; i < args.length; i++) {
                    if (listBuilder.length() > 0) listBuilder.append(",");
                    listBuilder.append(args[i].trim());
                }
                if (type != RegionFlagType.MATERIAL_SET) {
                    return listBuilder.toString();
                }
                // Any invalid material token rejects the whole value; a valid set is stored in the
                // parser's storage form, not as typed.
                ParsedMaterialSet parsedMaterials = MaterialSetParser.parse(listBuilder.toString());
                return parsedMaterials.hasInvalidTokens() ? null : parsedMaterials.storageValue();

            case GAMEMODE:
                String gameModeValue = args[startIndex].toLowerCase();
                return (gameModeValue.equals("survival") || gameModeValue.equals("creative") ||
                       gameModeValue.equals("adventure") || gameModeValue.equals("spectator")) ?
                    gameModeValue : null;

            case WEATHER:
                String weatherValue = args[startIndex].toLowerCase();
                return (weatherValue.equals("clear") || weatherValue.equals("rain")) ?
                    weatherValue : null;

            // Types without a case here are treated as invalid, so the caller reports
            // invalid-flag-value.
            default:
                return null;
        }
    }

    /**
     * Supplies the usage placeholder for invalid-flag-value, with one hint per flag type and a
     * generic one otherwise.
     */
    private String getUsageForType(RegionFlagType type) {
        switch (type) {
            case STATE:
                return "allow|deny";
            case BOOLEAN:
                return "true|false";
            case INTEGER:
                return "<number>";
            case DOUBLE:
                return "<decimal>";
            case STRING:
                return "<text>";
            case STRING_SET:
                return "item1,item2,...";
            case ENTITY_TYPE_SET:
                return "entity_type1,entity_type2,...";
            case LOCATION:
                return "world,x,y,z";
            case MATERIAL_SET:
                return "stone,diamond_block,cobblestone";
            case GAMEMODE:
                return "survival|creative|adventure|spectator";
            case WEATHER:
                return "clear|rain";
            default:
                return "<value>";
        }
    }

    /**
     * args holds the token being typed as its last element, so args.length picks the position
     * being completed. Each branch matches one position and layout, and any exception during
     * completion yields an empty list.
     */
    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String alias,
        String[] args
    ) {
        try {
            if (args.length == 1) {
                return filter(
                    args[0],
                    listOf(
                        "help",
                        "wand",
                        "create",
                        "redefine",
                        "update",
                        "move",
                        "delete",
                        "remove",
                        "info",
                        "flag",
                        "flags",
                        "priority",
                        "owner",
                        "member",
                        "parent",
                        "reset",
                        "list",
                        "save",
                        "load",
                        "reload"
                    )
                );
            }

            // Second token: "-w" is always offered. Region names are added except for create,
            // which takes a new name.
            if (
                args.length == 2 &&
                equalsAny(
                    args[0],
                    "create",
                    "flag",
                    "info",
                    "priority",
                    "redefine",
                    "update",
                    "move",
                    "delete",
                    "remove"
                )
            ) {
                List<String> suggestions = new ArrayList<String>();
                suggestions.add("-w");
                if (!equalsAny(args[0], "create")) {
                    suggestions.addAll(
                        regionNames(resolveCompletionWorld(sender, args))
                    );
                }
                return filter(args[1], suggestions);
            }

            if (
                args.length == 3 &&
                equalsAny(
                    args[0],
                    "create",
                    "flag",
                    "info",
                    "priority",
                    "redefine",
                    "update",
                    "move",
                    "delete",
                    "remove"
                ) &&
                "-w".equalsIgnoreCase(args[1])
            ) {
                // Third token after "-w" is the world name; every loaded world is offered.
                return filter(args[2], worldNames());
            }

            // Fourth token after "-w <world>": region names from that world, or all worlds when
            // the name is not a loaded world.
            if (
                args.length == 4 &&
                equalsAny(
                    args[0],
                    "info",
                    "priority",
                    "redefine",
                    "update",
                    "move",
                    "delete",
                    "remove"
                ) &&
                "-w".equalsIgnoreCase(args[1])
            ) {
                return filter(
                    args[3],
                    regionNames(resolveCompletionWorld(sender, args))
                );
            }

            // For flag without -w the third token is the flag key; with -w the same list comes at
            // the fifth token.
            if (
                args.length == 3 &&
                equalsAny(args[0], "flag") &&
                !"-w".equalsIgnoreCase(args[1])
            ) {
                return filter(
                    args[2],
                    new ArrayList<String>(
                        plugin.regionFlagRegistry().getAll().keySet()
                    )
                );
            }

            if (
                args.length == 4 &&
                equalsAny(args[0], "flag") &&
                "-w".equalsIgnoreCase(args[1])
            ) {
                return filter(
                    args[3],
                    regionNames(resolveCompletionWorld(sender, args))
                );
            }

            if (
                args.length == 5 &&
                equalsAny(args[0], "flag") &&
                "-w".equalsIgnoreCase(args[1])
            ) {
                return filter(
                    args[4],
                    new ArrayList<String>(
                        plugin.regionFlagRegistry().getAll().keySet()
                    )
                );
            }

            // Value suggestions need the typed flag key to match the registry exactly; an unknown
            // key falls through to the later branches and usually ends with an empty list.
            if (
                args.length == 4 &&
                equalsAny(args[0], "flag") &&
                !"-w".equalsIgnoreCase(args[1])
            ) {
                RegionFlagDefinition def = plugin
                    .regionFlagRegistry()
                    .get(args[2]);
                if (def != null) {
                    return flagValueSuggestions(def, args[3]);
                }
            }

            if (
                args.length == 6 &&
                equalsAny(args[0], "flag") &&
                "-w".equalsIgnoreCase(args[1])
            ) {
                RegionFlagDefinition def = plugin
                    .regionFlagRegistry()
                    .get(args[4]);
                if (def != null) {
                    return flagValueSuggestions(def, args[5]);
                }
            }

            // Priority only suggests "0", at the third token without -w or the fifth with it.
            if (
                args.length == 5 &&
                equalsAny(args[0], "priority") &&
                "-w".equalsIgnoreCase(args[1])
            ) {
                return filter(args[4], listOf("0"));
            }

            if (
                args.length == 3 &&
                equalsAny(args[0], "priority") &&
                !"-w".equalsIgnoreCase(args[1])
            ) {
                return filter(args[2], listOf("0"));
            }

            if (
                args.length == 2 && equalsAny(args[0], "owner", "member")
            ) {
                return filter(args[1], listOf("add", "remove", "list"));
            }

            // resolveCompletionWorld has no -w to read at this point, so a player gets their own
            // world's regions and console gets all of them.
            if (
                args.length == 2 &&
                equalsAny(
                    args[0],
                    "parent"
                )
            ) {
                return filter(
                    args[1],
                    regionNames(resolveCompletionWorld(sender, args))
                );
            }

            if (
                args.length == 3 && equalsAny(args[0], "owner", "member")
            ) {
                return filter(
                    args[2],
                    regionNames(resolveCompletionWorld(sender, args))
                );
            }

            if (
                args.length == 3 &&
                equalsAny(
                    args[0],
                    "parent"
                )
            ) {
                // regionNames returns a new list, so adding "clear" does not affect any shared
                // data.
                List<String> suggestions = regionNames(resolveCompletionWorld(sender, args));
                suggestions.add("clear");
                return filter(args[2], suggestions);
            }

            // The fourth token names a player for add and remove; list takes no player.
            if (
                args.length == 4 &&
                equalsAny(args[0], "owner", "member") &&
                !equalsAny(args[1], "list")
            ) {
                return filter(args[3], playerSuggestions());
            }

            // Reached only when no earlier branch matched, for example "member list spawn" plus a
            // fourth token, so "-w" and "clear" are offered at any later position.
            if (
                args.length >= 3 &&
                equalsAny(
                    args[0],
                    "owner",
                    "member",
                    "parent"
                )
            ) {
                return filter(args[args.length - 1], listOf("-w", "clear"));
            }
        } catch (Exception ignored) {
            // Ignore completion errors and fall back to an empty result.
        }

        return Collections.emptyList();
    }

    /**
     * Offers a few fixed sample values plus "unset" for some types; every other type gets only
     * "unset".
     */
    private List<String> flagValueSuggestions(
        RegionFlagDefinition definition,
        String token
    ) {
        if (definition.getType() == RegionFlagType.STATE) {
            return filter(token, listOf("allow", "deny", "unset"));
        }
        if (definition.getType() == RegionFlagType.BOOLEAN) {
            return filter(token, listOf("true", "false", "unset"));
        }
        if (definition.getType() == RegionFlagType.MATERIAL_SET) {
            return filter(
                token,
                listOf("STONE", "COBBLESTONE", "DIRT", "DIAMOND_BLOCK", "LAVA", "WATER", "GOLD_BLOCK", "IRON_BLOCK", "unset")
            );
        }
        if (definition.getType() == RegionFlagType.ENTITY_TYPE_SET) {
            return filter(token, listOf("ZOMBIE", "SKELETON", "CREEPER", "unset"));
        }
        return filter(token, listOf("unset"));
    }

    /**
     * A trailing "-w <world>" for owner, member and parent is checked first, then a leading "-w"
     * at index 1, then the player's world. A name that is not a loaded world gives null, which
     * regionNames treats as no filter.
     */
    private World resolveCompletionWorld(CommandSender sender, String[] args) {
        if (
            args.length >= 3 &&
            equalsAny(args[0], "owner", "member", "parent") &&
            "-w".equalsIgnoreCase(args[args.length - 2])
        ) {
            return Bukkit.getWorld(args[args.length - 1]);
        }
        if (args.length > 2 && "-w".equalsIgnoreCase(args[1])) {
            return Bukkit.getWorld(args[2]);
        }
        if (sender instanceof Player) {
            return ((Player) sender).getWorld();
        }
        return null;
    }

    /**
     * Keeps regions from the given world only, comparing names ignoring case; null means every
     * world. Names are deduplicated ignoring case, keeping the first spelling met.
     */
    private List<String> regionNames(World preferredWorld) {
        List<String> names = new ArrayList<String>();
        Set<String> seen = new HashSet<>();
        for (RegionDefinition region : plugin.regionManager().all()) {
            if (
                preferredWorld != null &&
                !preferredWorld.getName().equalsIgnoreCase(region.bounds().worldName())
            ) {
                continue;
            }
            String key = region.name().toLowerCase();
            if (seen.add(key)) {
                names.add(region.name());
            }
        }
        return names;
    }

    private List<String> worldNames() {
        List<String> names = new ArrayList<String>();
        for (World world : Bukkit.getWorlds()) {
            names.add(world.getName());
        }
        return names;
    }

    /**
     * Offers names and UUIDs both of online players and of every identity the service knows. An
     * identity without a known name contributes only its UUID.
     */
    private List<String> playerSuggestions() {
        List<String> suggestions = new ArrayList<String>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            suggestions.add(player.getName());
            suggestions.add(player.getUniqueId().toString());
        }
        for (PlayerIdentity identity : plugin.playerIdentityService().all()) {
            if (identity.lastKnownName() != null) {
                suggestions.add(identity.lastKnownName());
            }
            suggestions.add(identity.uuid().toString());
        }
        return suggestions;
    }

    private List<String> listOf(String... values) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        return list;
    }

    /**
     * Keeps values whose lowercase form starts with the lowercase input, then sorts in natural
     * String order. Example: with "" as input, ["clear","-w"] becomes ["-w","clear"], because '-'
     * sorts before 'c'.
     */
    private List<String> filter(String input, List<String> values) {
        List<String> result = new ArrayList<String>();
        for (String value : values) {
            if (value.toLowerCase().startsWith(input.toLowerCase())) {
                result.add(value);
            }
        }
        Collections.sort(result);
        return result;
    }

    private void sendPlayerMutationMessage(
        CommandSender sender,
        String key,
        RegionDefinition region,
        String playerName
    ) {
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("region", region.name());
        placeholders.put("player", playerName);
        plugin.textBridge().sendMessage(sender, key, placeholders);
    }

    /**
     * An empty domain shows "(none)" instead of an empty placeholder.
     */
    private void sendDomainList(
        CommandSender sender,
        RegionDefinition region,
        Iterable<String> values,
        String key
    ) {
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("region", region.name());
        String joined = join(values);
        placeholders.put("value", joined.isEmpty() ? "(none)" : joined);
        plugin.textBridge().sendMessage(sender, key, placeholders);
    }

    /**
     * A UUID resolved from the input takes precedence; otherwise the raw text is passed to the
     * manager's text-based removal.
     */
    private RegionDefinition removeOwner(RegionDefinition region, String input) {
        UUID uuid = plugin.playerIdentityService().resolveUuid(input);
        if (uuid != null) {
            return plugin.regionManager().removeOwner(region, uuid);
        }
        return plugin.regionManager().removeOwner(region, input);
    }

    private RegionDefinition removeMember(RegionDefinition region, String input) {
        UUID uuid = plugin.playerIdentityService().resolveUuid(input);
        if (uuid != null) {
            return plugin.regionManager().removeMember(region, uuid);
        }
        return plugin.regionManager().removeMember(region, input);
    }

    /**
     * Prefers the name the identity service resolves for each UUID and falls back to the actor's
     * stored display name when none is known.
     */
    private Iterable<String> formatActors(Iterable<RegionActorRef> actors) {
        List<String> values = new ArrayList<String>();
        for (RegionActorRef actor : actors) {
            String resolvedName = plugin.playerIdentityService().resolveName(actor.uuid());
            values.add(resolvedName != null ? resolvedName : actor.displayName());
        }
        return values;
    }

    /**
     * Used only for removal replies. It shows the stored display name when the input matches a
     * known identity, and the typed text otherwise.
     */
    private String resolveDisplayName(String input) {
        PlayerIdentity identity = plugin.playerIdentityService().get(input);
        return identity != null ? identity.displayName() : input;
    }

    /**
     * Maps the exception message by substring, checked in this order: "itself", "cycle", then
     * "Global". A message containing both "itself" and "cycle" reports self. Any other message,
     * including a null one, is reported as a world mismatch.
     */
    private void handleParentUpdateError(
        CommandSender sender,
        IllegalStateException exception
    ) {
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        if (message.contains("itself")) {
            plugin.textBridge().sendMessage(sender, "messages.invalid-parent-self");
            return;
        }
        if (message.contains("cycle")) {
            plugin.textBridge().sendMessage(sender, "messages.invalid-parent-cycle");
            return;
        }
        if (message.contains("Global")) {
            plugin.textBridge().sendMessage(sender, "messages.invalid-parent-global");
            return;
        }
        plugin.textBridge().sendMessage(sender, "messages.invalid-parent-world");
    }

    /**
     * Result of a leading "-w" check. world is null when no override was given, and nextIndex is
     * the first token after the subcommand and any "-w <world>" pair.
     */
    private static final class WorldOverride {

        private final World world;
        private final int nextIndex;

        private WorldOverride(World world, int nextIndex) {
            this.world = world;
            this.nextIndex = nextIndex;
        }
    }

    /**
     * Result of a trailing "-w" check. endIndex is the exclusive end of the positional tokens, and
     * world is the override or the player's current world.
     */
    private static final class TrailingWorldOverride {

        private final World world;
        private final int endIndex;

        private TrailingWorldOverride(World world, int endIndex) {
            this.world = world;
            this.endIndex = endIndex;
        }
    }
}
