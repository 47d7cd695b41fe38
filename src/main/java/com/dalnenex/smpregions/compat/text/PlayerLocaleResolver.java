/*
 * Maps a player's client locale to one of four language codes by prefix, falling back to a
 * configured default when the locale is unrecognised, unreadable or unavailable.
 */
package com.dalnenex.smpregions.compat.text;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.entity.Player;

public final class PlayerLocaleResolver {

    private final Method localeMethod;
    private final String defaultLanguage;

    public PlayerLocaleResolver(String defaultLanguage) {
        this.localeMethod = resolveLocaleMethod();
        // Null or blank gives "en"; anything else is only lowercased, not trimmed, so "DE" becomes
        // "de".
        this.defaultLanguage = defaultLanguage == null || defaultLanguage.trim().isEmpty()
            ? "en"
            : defaultLanguage.toLowerCase(Locale.ROOT);
    }

    public String resolveLanguage(Player player) {
        if (player == null) {
            return this.defaultLanguage;
        }

        if (this.localeMethod != null) {
            try {
                Object value = this.localeMethod.invoke(player);
                if (value != null) {
                    // Only the prefix matters, so "pt_br" and "pt_pt" both give "pt"; any other
                    // locale, "en_us" included, falls through to the default.
                    String locale = String.valueOf(value).toLowerCase(Locale.ROOT);
                    if (locale.startsWith("es")) {
                        return "es";
                    }
                    if (locale.startsWith("de")) {
                        return "de";
                    }
                    if (locale.startsWith("pt")) {
                        return "pt";
                    }
                    if (locale.startsWith("ru")) {
                        return "ru";
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return this.defaultLanguage;
    }

    /**
     * Resolved once in the constructor; a null result makes every lookup return the default
     * language.
     */
    private Method resolveLocaleMethod() {
        try {
            return Player.class.getMethod("getLocale");
        } catch (Exception ignored) {
            return null;
        }
    }
}
