/*
 * Starts the plugin through StandInHarness on an empty temporary data folder and checks what
 * starting and stopping leave behind. After a start, both command labels are registered, the help
 * header answers, and the default config and Russian language file are written to disk. After
 * close, the short label and the plugin instance are gone. The second test seeds French as the
 * default language with a single translated key, then checks that each player's locale picks their
 * language and that keys missing from fr.yml fall back to English.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class PluginStartTest {
    @TempDir
    Path dir;

    @Test
    void enablesWithCommandsAndSavedResourcesAndUnregistersAliasOnDisable() throws Exception {
        StandInHarness harness = new StandInHarness(dir.toFile());
        try {
            assertTrue(harness.plugin.isEnabled());
            assertNotNull(harness.server.getCommandMap().getCommand("smprg"));
            assertNotNull(harness.server.getCommandMap().getCommand("rg"));
            assertEquals("SMP Regions commands:", harness.run(harness.server.getConsoleSender(), "smprg help").get(0));
            assertTrue(new File(dir.toFile(), "SMPRegions/config.yml").isFile());
            assertTrue(new File(dir.toFile(), "SMPRegions/lang/ru.yml").isFile());
        } finally {
            harness.close();
        }
        // These two checks run after the finally block has closed the harness, so they see only
        // what disabling the plugin left in the command map and the static instance.
        assertNull(harness.server.getCommandMap().getCommand("rg"));
        assertNull(SMPRegions.getInstance());
    }

    @Test
    void picksLanguageFromLocaleAndFallsBackToEnglishPerKey() throws Exception {
        Path data = dir.resolve("SMPRegions");
        Files.createDirectories(data.resolve("lang"));
        // config.yml names fr as the default, yet ana's es_ES locale still gets Spanish below, so
        // the player's locale wins over this setting.
        Files.writeString(data.resolve("config.yml"), "general:\n  default-language: fr\n", StandardCharsets.UTF_8);
        Files.writeString(data.resolve("lang/fr.yml"), "messages:\n  wand-given: \"Baguette reçue.\"\n",
                StandardCharsets.UTF_8);
        try (StandInHarness harness = new StandInHarness(dir.toFile())) {
            StandInPlayer ana = harness.join("ana", true, "es_ES");
            StandInPlayer jean = harness.join("jean", true, "fr_FR");
            assertEquals("Has recibido la varita de selección.", harness.run(ana, "smprg wand").get(0));
            assertEquals("Baguette reçue.", harness.run(jean, "smprg wand").get(0));
            // fr.yml defines only wand-given, so for jean the list header comes out in English.
            assertEquals("Regions (0):", harness.run(jean, "smprg list").get(0));
        }
    }
}
