/*
 * Turns configured message text into chat components and §-coded strings. Messages live in
 * per-language nested maps looked up by dotted key, with the player's language chosen by
 * PlayerLocaleResolver and "en" as fallback; placeholders are substituted as <name> tokens before
 * parsing. Every string passes through component, which guesses MiniMessage, &-codes or §-codes,
 * and the result is either sent to players through BukkitAudiences or serialized with
 * LEGACY_DISPLAY for consoles, item names and lore. close releases the audience provider created
 * in the constructor.
 */
package com.dalnenex.smpregions.compat.text;

import com.dalnenex.smpregions.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.dalnenex.smpregions.libs.kyori.adventure.text.Component;
import com.dalnenex.smpregions.libs.kyori.adventure.text.format.TextDecoration;
import com.dalnenex.smpregions.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.dalnenex.smpregions.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.dalnenex.smpregions.util.Titles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class TextBridge implements AutoCloseable {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    /**
     * Produces § codes and writes hex colours as §x followed by six §-prefixed digits, so RGB
     * colours survive in plain strings.
     */
    private static final LegacyComponentSerializer LEGACY_DISPLAY = LegacyComponentSerializer.builder()
        .character('§')
        .hexColors()
        .useUnusualXRepeatedCharacterHexFormat()
        .build();

    private final BukkitAudiences audiences;
    private final PlayerLocaleResolver localeResolver;
    /**
     * Language code to nested message tree; the outer map is copied, the inner trees are shared
     * with the caller.
     */
    private final Map<String, Map<String, Object>> languages;

    public TextBridge(JavaPlugin plugin, String defaultLanguage, Map<String, Map<String, Object>> languages) {
        this.audiences = BukkitAudiences.create(plugin);
        this.localeResolver = new PlayerLocaleResolver(defaultLanguage);
        this.languages = languages == null ? Collections.emptyMap() : new HashMap<>(languages);
    }

    public void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, Collections.emptyMap());
    }

    public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        if (sender instanceof Player) {
            // Parsed from the configured text itself, not from the § string, so MiniMessage click,
            // hover and font data reach the player.
            String value = lookup(this.localeResolver.resolveLanguage((Player) sender), key);
            // A missing key is shown as the plain key text, never parsed.
            Component component = value == null ? Component.text(key) : component(replace(value, placeholders));
            this.audiences.player((Player) sender).sendMessage(component);
            return;
        }
        // Non-players get the default language, because message resolves a null player to it.
        sender.sendMessage(message(null, key, placeholders));
    }

    public void sendRaw(CommandSender sender, String input) {
        Component component = component(input);
        if (sender instanceof Player) {
            this.audiences.player((Player) sender).sendMessage(component);
            return;
        }
        // Console senders get the component flattened to a § string.
        sender.sendMessage(LEGACY_DISPLAY.serialize(component));
    }

    public void broadcastRaw(String input) {
        this.audiences.all().sendMessage(component(input));
    }

    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Titles.sendTitle(player, title, subtitle, fadeIn, stay, fadeOut);
    }

    public void sendActionBar(Player player, String message) {
        Titles.sendActionBar(player, message);
    }

    public String itemText(String input) {
        return LEGACY_DISPLAY.serialize(component(input));
    }

    public List<String> itemLore(List<String> lines) {
        ArrayList<String> output = new ArrayList<>();
        if (lines == null) {
            return output;
        }
        for (String line : lines) {
            // Lore lines are forced non-italic unless they set italic themselves, since the client
            // renders lore italic by default.
            output.add(LEGACY_DISPLAY.serialize(component(line).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
        }
        return output;
    }

    public void applyNameAndLore(ItemMeta meta, String name, List<String> lore) {
        if (name != null) {
            meta.setDisplayName(itemText(name));
        }
        if (lore != null) {
            meta.setLore(itemLore(lore));
        }
    }

    public String message(Player player, String key, Map<String, String> placeholders) {
        String language = this.localeResolver.resolveLanguage(player);
        String value = lookup(language, key);
        if (value == null) {
            // Missing keys come back as the raw key, uncolored.
            return key;
        }

        String withPlaceholders = replace(value, placeholders);
        return LEGACY_DISPLAY.serialize(component(withPlaceholders));
    }

    private String lookup(String language, String key) {
        // Tries the resolved language first, then "en"; a non-string leaf such as a list is
        // returned through String.valueOf.
        Object found = nestedLookup(this.languages.get(language), key);
        if (found != null) {
            return String.valueOf(found);
        }

        Object fallback = nestedLookup(this.languages.get("en"), key);
        return fallback == null ? null : String.valueOf(fallback);
    }

    @SuppressWarnings("unchecked")
    private Object nestedLookup(Map<String, Object> root, String key) {
        if (root == null || key == null) {
            return null;
        }

        // Dotted keys walk nested maps, e.g. "region.created" reads
        // languages[lang]["region"]["created"]; a non-map on the way, or a missing part, gives
        // null.
        String[] path = key.split("\\.");
        Object current = root;
        for (String part : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public List<String> messageList(Player player, String key) {
        String language = this.localeResolver.resolveLanguage(player);
        Object current = nestedLookup(this.languages.get(language), key);
        // Falls back to "en" only when the key is absent; a non-list value in the player's
        // language yields an empty list without trying "en".
        if (current == null) {
            current = nestedLookup(this.languages.get("en"), key);
        }

        if (!(current instanceof List)) {
            return Collections.emptyList();
        }

        List<String> original = (List<String>) current;
        ArrayList<String> colored = new ArrayList<>(original.size());
        for (String line : original) {
            // Lines are colored one by one without placeholder substitution.
            colored.add(LEGACY_DISPLAY.serialize(component(line)));
        }
        return colored;
    }

    private String replace(String message, Map<String, String> placeholders) {
        String value = message == null ? "" : message;
        if (placeholders == null) {
            return value;
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Tokens are replaced literally before parsing, so {"count" -> "3"} turns "You have
            // <count>" into "You have 3", and a value's own formatting codes get parsed with the
            // message.
            value = value.replace("<" + entry.getKey() + ">", entry.getValue() == null ? "" : entry.getValue());
        }
        return value;
    }

    private Component component(String input) {
        String normalized = normalize(input);
        if (normalized.isEmpty()) {
            return Component.empty();
        }

        try {
            // Order decides the format: "&cHi" has no '<' so it is read as &-codes, while "&cHi
            // <b>x" counts as MiniMessage and its &c stays literal text.
            if (looksLikeMiniMessage(normalized)) {
                return MINI_MESSAGE.deserialize(normalized);
            }
            if (looksLikeAmpersand(normalized)) {
                return LEGACY_AMPERSAND.deserialize(normalized);
            }
            if (looksLikeSection(normalized)) {
                return LEGACY_SECTION.deserialize(normalized);
            }
            // Text with no tag, & or § is still read by MiniMessage, which returns it as plain
            // text.
            return MINI_MESSAGE.deserialize(normalized);
        } catch (Exception ignored) {
            try {
                return LEGACY_AMPERSAND.deserialize(normalized);
            } catch (Exception ignoredAgain) {
                return LEGACY_SECTION.deserialize(normalized);
            }
        }
    }

    private String normalize(String input) {
        if (input == null) {
            return "";
        }
        // Runs before format detection, so "&aA<newline>B" loses its only '<' and is parsed as
        // &-codes.
        return input
            .replace("\\n", "\n")
            .replace("%nl%", "\n")
            .replace("<newline>", "\n");
    }

    private boolean looksLikeMiniMessage(String input) {
        // Compares only the first '<' and first '>', so "a > b < c" is not treated as MiniMessage
        // here.
        return input.indexOf('<') >= 0 && input.indexOf('>') > input.indexOf('<');
    }

    private boolean looksLikeAmpersand(String input) {
        return input.indexOf('&') >= 0;
    }

    private boolean looksLikeSection(String input) {
        return input.indexOf('\u00A7') >= 0;
    }

    @Override
    public void close() {
        // Releases the audience provider that all player sends and broadcasts go through.
        this.audiences.close();
    }
}
