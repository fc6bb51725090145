/*
 * Tests how ApplicationProperties resolves values: defaults when keys are absent, fallbacks for
 * values that don't parse, command-line arguments taking precedence over file entries, and an
 * override file under the working directory layered over the embedded configuration.
 * ConfigUtil.cliArgs is static state shared with other tests, so each test clears it first and
 * puts the earlier value back afterwards.
 */
package fi.lorvodex.eid.common.config;

import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationPropertiesTest {

    /**
     * Arguments set before this test, restored after it so that later tests in the same JVM see
     * them again.
     */
    private String[] cliArgs;

    @BeforeEach
    void saveArgs() {
        cliArgs = ConfigUtil.cliArgs;
        ConfigUtil.setCliArgs(null);
    }

    @AfterEach
    void restoreArgs() {
        ConfigUtil.setCliArgs(cliArgs);
    }

    /**
     * Each entry is split at its first '=', so a value may itself contain '='. An entry without
     * '=' makes substring throw.
     */
    private static ApplicationProperties properties(String... entries) {
        Properties properties = new Properties();
        for (String entry : entries)
            properties.setProperty(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        return new ApplicationProperties(properties);
    }

    @Test
    void defaults() {
        ApplicationProperties defaults = properties();
        assertEquals(60, defaults.getGUIInputTimeout());
        assertEquals(15, defaults.getGUIMessageTimeout());
        assertEquals(86400, defaults.getRestCorsMaxAge());
        assertTrue(defaults.isRestServerCorsEnabled());
        assertTrue(defaults.isGUITrayEnabled());
        assertTrue(defaults.isGUILogDownloadConfirmOverwrite());
        assertFalse(defaults.isGUIProgressBarEnabled());
        assertEquals(SigningService.RefType.LOCAL, defaults.getCardPreferredRefType());
        assertNull(defaults.getGUIPreferredKeyType());
        assertTrue(defaults.getRestResponseHeaders().isEmpty());
    }

    @Test
    void valuesAndBadValues() {
        // Expected outcomes: port "abc" gives 0, tray "maybe" keeps the default true, "1" counts
        // as true, " ecdsa " is trimmed and matched case-insensitively, an unknown ref type falls
        // back to LOCAL, and a header with an empty name is dropped.
        ApplicationProperties p = properties("rest.server.port=abc", "gui.input_timeout_sec=7", "gui.tray.enabled=maybe",
                "gui.success_confirm_prompt=1", "gui.prefer_key_type= ecdsa ", "card.preferred_ref_type=nowhere",
                "rest.server.response.headers.X-Test=a", "rest.server.response.headers.=ignored");
        assertEquals(0, p.getRestServerPort());
        assertEquals(7, p.getGUIInputTimeout());
        assertTrue(p.isGUITrayEnabled());
        assertTrue(p.isGUISuccessConfirmPrompt());
        assertEquals(SupportedAlgorithm.KeyType.ECDSA, p.getGUIPreferredKeyType());
        assertEquals(SigningService.RefType.LOCAL, p.getCardPreferredRefType());
        // Header values come back as lists, one element per configured value.
        assertEquals(Map.of("X-Test", List.of("a")), p.getRestResponseHeaders());
    }

    @Test
    void argumentsOverTheFile() {
        ApplicationProperties p = properties("rest.server.port=44113", "gui.tray.enabled=true");
        // "gui.tray.enabled" with no '=' and "=false" with an empty key must be ignored. Only the
        // last well-formed entry sets the tray to false.
        ConfigUtil.setCliArgs(new String[]{"rest.server.port=4321", "gui.tray.enabled", "=false", "gui.tray.enabled=false"});
        assertEquals(4321, p.getRestServerPort());
        assertFalse(p.isGUITrayEnabled());
    }

    @Test
    void overrideFileOverTheEmbeddedConfiguration() throws Exception {
        // Created under target relative to the current directory, then made absolute before
        // user.dir is changed.
        Path dir = Files.createTempDirectory(Path.of("target"), "config").toAbsolutePath();
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve("application.properties"), "rest.server.port=5555\n");

        String userDir = System.getProperty("user.dir");
        // The loader is expected to find config/application.properties under user.dir. The finally
        // block restores the old value so that later tests are not affected.
        System.setProperty("user.dir", dir.toString());
        try {
            // A new loader is built through its declared constructor, so the changed user.dir is
            // read now.
            Constructor<ConfigLoader> constructor = ConfigLoader.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ApplicationProperties p = constructor.newInstance().getApplicationProperties();
            assertEquals(5555, p.getRestServerPort());
            // The card protocol is absent from the override file, so "*" must come from the
            // embedded configuration. This shows the override is merged over it, not used instead
            // of it.
            assertEquals("*", p.getCardProtocol());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
