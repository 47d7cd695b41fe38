/*
 * Sends titles and action bars by looking up Player and BungeeCord chat methods reflectively once,
 * when the class loads; any lookup that fails leaves its handle null. sendTitle tries the overload
 * with fade timings and falls back to the plain two-string form. sendActionBar tries a direct
 * player method first, then Spigot's component chat path. Every failure is swallowed, so callers
 * get no signal whether anything was shown.
 */
package com.dalnenex.smpregions.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * Titles and action bars through whichever player API the runtime has, reached by reflection so
 * this class loads everywhere. Text is sent as given (already § codes). Nothing here throws.
 */
public final class Titles {
    private static final Method SEND_TITLE_TIMED = method(Player.class, "sendTitle", String.class, String.class,
            int.class, int.class, int.class);
    private static final Method SEND_TITLE = method(Player.class, "sendTitle", String.class, String.class);
    private static final Method SEND_ACTION_BAR = method(Player.class, "sendActionBar", String.class);
    private static final Method SPIGOT = method(Player.class, "spigot");
    private static final Class<?> CHAT_MESSAGE_TYPE = type("net.md_5.bungee.api.ChatMessageType");
    private static final Class<?> BASE_COMPONENT = type("net.md_5.bungee.api.chat.BaseComponent");
    private static final Method FROM_LEGACY_TEXT = method(type("net.md_5.bungee.api.chat.TextComponent"),
            "fromLegacyText", String.class);
    /**
     * Looked up only when both BungeeCord types resolved. The varargs parameter is matched by the
     * BaseComponent[] array class, which is taken from a zero-length array of that type.
     */
    private static final Method SPIGOT_SEND_MESSAGE = CHAT_MESSAGE_TYPE == null || BASE_COMPONENT == null ? null
            : method(type("org.bukkit.entity.Player$Spigot"), "sendMessage", CHAT_MESSAGE_TYPE,
                    Array.newInstance(BASE_COMPONENT, 0).getClass());

    private Titles() {
    }

    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null) {
            return;
        }
        // Null text becomes an empty string, so the reflective call always gets a non-null String
        // argument.
        String safeTitle = title == null ? "" : title;
        String safeSubtitle = subtitle == null ? "" : subtitle;
        // invoke reports false when the handle is null or the call throws, and only then is the
        // untimed overload tried.
        if (!invoke(SEND_TITLE_TIMED, player, safeTitle, safeSubtitle, fadeIn, stay, fadeOut)) {
            invoke(SEND_TITLE, player, safeTitle, safeSubtitle);
        }
    }

    /**
     * Falls back to Spigot's chat API with the ACTION_BAR position, and does nothing where neither
     * exists.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendActionBar(Player player, String message) {
        if (player == null) {
            return;
        }
        String text = message == null ? "" : message;
        // Short-circuits once the direct method succeeds, or when any handle the fallback needs is
        // missing.
        if (invoke(SEND_ACTION_BAR, player, text) || SPIGOT == null || FROM_LEGACY_TEXT == null
                || SPIGOT_SEND_MESSAGE == null) {
            return;
        }
        try {
            // ChatMessageType is known only as a Class object here, so the raw Enum cast is
            // needed; the suppressed warnings cover it.
            Object actionBar = Enum.valueOf((Class<Enum>) CHAT_MESSAGE_TYPE, "ACTION_BAR");
            // fromLegacyText is static, hence the null target, and its component array is passed
            // directly as the varargs array.
            SPIGOT_SEND_MESSAGE.invoke(SPIGOT.invoke(player), actionBar, FROM_LEGACY_TEXT.invoke(null, text));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when the call finished without throwing, which lets callers chain
     * fallbacks.
     */
    private static boolean invoke(Method method, Object target, Object... arguments) {
        if (method == null) {
            return false;
        }
        try {
            method.invoke(target, arguments);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameters) {
        // A null owner comes from a type() lookup that failed, so a missing class yields a null
        // method rather than an exception.
        if (owner == null) {
            return null;
        }
        try {
            return owner.getMethod(name, parameters);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
