/*
 * Exposes typed application settings read from a wrapped Properties object, with command-line
 * arguments from ConfigUtil taking precedence over any stored key. Each getter passes a fixed key
 * through prop and then through toBool, toInt, toLong or toEnum. These converters turn missing or
 * blank text into that getter's own default. Text that is present but cannot be parsed also gets
 * the default, and a warning is logged. Nothing is cached, so each call reads the CLI arguments
 * and the Properties object again.
 */
package fi.lorvodex.eid.common.config;

import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class ApplicationProperties {
    private static final Logger logger = Logger.getLogger(ApplicationProperties.class.getName());
    private final Properties properties;

    public ApplicationProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Delegates to ConfigLoader on every call rather than holding its own static instance.
     */
    public static ApplicationProperties getInstance() {
        return ConfigLoader.getInstance().getApplicationProperties();
    }

    public String getCardProtocol() {
        return prop("card.protocol");
    }

    public SupportedAlgorithm.KeyType getGUIPreferredKeyType() {
        return toEnum(prop("gui.prefer_key_type"), SupportedAlgorithm.KeyType.class);
    }

    public long getGUIInputTimeout() {
        return toLong(prop("gui.input_timeout_sec"), 60);
    }

    public long getGUIMessageTimeout() {
        return toLong(prop("gui.message_timeout_sec"), 15);
    }

    public long getGUIPreserveTerminalSelectSec() {
        // The value is parsed as an int and then widened to long, so a number above
        // Integer.MAX_VALUE is treated as invalid and gives 0.
        return toInt(prop("gui.preserve_terminal_select_sec"), 0);
    }

    public long getGUISelectionTimeout() {
        return toLong(prop("gui.selection_timeout_sec"), 60);
    }

    public String getGUITrayAboutURL() {
        return prop("gui.tray.about_url");
    }

    public SigningService.RefType getCardPreferredRefType() {
        return toEnum(prop("card.preferred_ref_type"), SigningService.RefType.class, SigningService.RefType.LOCAL);
    }

    public String getGUITrayUpdateURL() {
        return prop("gui.tray.update_url");
    }

    public List<String> getRestCorsAllowedOrigins() {
        String value = prop("rest.server.cors.allowed_origins");
        // Trims the whole value, then splits on commas with any surrounding whitespace. For
        // example, " a.com , b.com " becomes ["a.com", "b.com"]. A missing or blank value gives an
        // empty list.
        return value == null || value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }

    public long getRestCorsMaxAge() {
        return toLong(prop("rest.server.cors.max_age"), 86400);
    }

    public Map<String, List<String>> getRestResponseHeaders() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        String prefix = "rest.server.response.headers.";

        // stringPropertyNames has no defined order, so the LinkedHashMap keeps whatever order that
        // set yields. Each suffix after the prefix becomes a header name. Because property keys
        // are unique, each list ends up with exactly one value.
        for (String key : properties.stringPropertyNames()) {
            // Skips the bare prefix so that no header with an empty name is produced.
            if (key.startsWith(prefix) && !key.equals(prefix)) {
                // Reading through prop lets a CLI argument with the full key replace the stored
                // header value.
                String value = prop(key);
                if (value == null)
                    value = "";
                result.computeIfAbsent(key.substring(prefix.length()), k -> new ArrayList<>()).add(value);
            }
        }

        return result;
    }

    public int getRestServerBacklog() {
        return toInt(prop("rest.server.backlog"), 0);
    }

    public int getRestServerPort() {
        return toInt(prop("rest.server.port"), 0);
    }

    public int getRestServerWorkers() {
        return toInt(prop("rest.server.workers"), 0);
    }

    public long getRestWindowHandleTimeoutSec() {
        return toLong(prop("rest.window_handle.timeout_sec"), 0);
    }

    public boolean isGUIProgressBarEnabled() {
        return toBool(prop("gui.enable_progress_bar"));
    }

    public boolean isGUILogDownloadEnabled() {
        return toBool(prop("gui.tray.log_download.enabled"));
    }

    public boolean isGUILogDownloadLatestOnly() {
        return toBool(prop("gui.tray.log_download.latest_only"));
    }

    public boolean isGUILogDownloadConfirmOverwrite() {
        return toBool(prop("gui.log_download.confirm_overwrite"), true);
    }

    public boolean isGUIUsePlatformLook() {
        return toBool(prop("gui.use_platform_look"));
    }

    public boolean isCertificateScanFallbackEnabled() {
        return toBool(prop("eid.certificate_scan_fallback_enabled"), true);
    }

    public boolean isForceCardScanning() {
        return toBool(prop("eid.force_card_scan"), false);
    }

    public boolean isGUIAutoSelectPrivateKey() {
        return toBool(prop("gui.auto_select_private_key"));
    }

    public boolean isGUIAutoSelectTerminal() {
        return toBool(prop("gui.auto_select_terminal"));
    }

    public boolean isGUIDumpStackTrace() {
        return toBool(prop("gui.dump_stacktrace"));
    }

    public boolean isGUISuccessConfirmPrompt() {
        return toBool(prop("gui.success_confirm_prompt"));
    }

    public boolean isGUITrayEnabled() {
        return toBool(prop("gui.tray.enabled"), true);
    }

    public boolean isPinScanFallbackEnabled() {
        return toBool(prop("eid.pin_scan_fallback_enabled"), true);
    }

    public boolean isRestServerCorsEnabled() {
        return toBool(prop("rest.server.cors.enabled"), true);
    }

    private String prop(String prop) {
        // The CLI arguments are checked on every lookup. A null result from parseCliArgument means
        // the key was not given there, so the stored property is used instead.
        String[] cli = ConfigUtil.getCliArgs();
        if (cli != null) {
            String val = ConfigUtil.parseCliArgument(cli, prop);
            if (val != null)
                return val;
        }
        return properties.getProperty(prop);
    }

    private boolean toBool(String value, boolean defaultVal) {
        if (value == null || value.isBlank())
            return defaultVal;

        // Comparison happens after trimming and ignores case. For example, " TRUE " gives true,
        // while "yes" logs a warning and gives the default.
        if ("true".equalsIgnoreCase(value.trim()) || "1".equalsIgnoreCase(value.trim()))
            return true;

        if ("false".equalsIgnoreCase(value.trim()) || "0".equalsIgnoreCase(value.trim()))
            return false;

        logger.warning("Invalid boolean config value " + value);
        return defaultVal;
    }

    private boolean toBool(String value) {
        return toBool(value, false);
    }

    private <T extends Enum<T>> T toEnum(String value, Class<T> clazz) {
        return toEnum(value, clazz, null);
    }

    private <T extends Enum<T>> T toEnum(String value, Class<T> clazz, T defaultVal) {
        T[] values = clazz.getEnumConstants();
        // getEnumConstants returns null for a class that is not an enum, which is logged and
        // answered with the default.
        if (values == null) {
            logger.warning("Invalid clazz " + clazz + ", expected an enum");
            return defaultVal;
        }

        // This check uses isEmpty rather than isBlank. A whitespace-only value trims to "", fails
        // valueOf, matches no constant, and then logs a warning before returning the default.
        if (value == null || value.isEmpty())
            return defaultVal;

        value = value.trim();
        try {
            // An exact name match is tried first. On failure, the loop accepts a case-insensitive
            // match on either name() or toString(). For example, "local" resolves to
            // RefType.LOCAL.
            return Enum.valueOf(clazz, value);
        } catch (Exception eFirst) {
            // Try various alternatives
            for (T t : values) {
                if (value.equalsIgnoreCase(t.name()) //
                        || value.equalsIgnoreCase(t.toString())) {
                    return t;
                }
            }
            logger.warning("Invalid configuration value, '" + value + "' is not a value of " + clazz);
            return defaultVal;
        }
    }

    private int toInt(String value, int defaultVal) {
        if (value == null || value.isBlank())
            return defaultVal;
        try {
            // The value is not trimmed, so " 8080" fails parseInt and falls back to the default
            // with a warning.
            return Integer.parseInt(value);
        } catch (NumberFormatException err) {
            logger.warning("Invalid numeric config value " + value);
            return defaultVal;
        }
    }

    private long toLong(String value, long defaultVal) {
        if (value == null || value.isBlank())
            return defaultVal;
        try {
            // Same as toInt but with Long.parseLong, so untrimmed or out-of-range text also yields
            // the default and a warning.
            return Long.parseLong(value);
        } catch (NumberFormatException err) {
            logger.warning("Invalid numeric config value " + value);
            return defaultVal;
        }
    }

}
