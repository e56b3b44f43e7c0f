/*
 * Collects a snapshot of the instance's setup and posts it as JSON over HTTPS, but only when usage
 * metrics are enabled. execute checks the server's usage-metrics flag first and returns early if
 * it is off. Otherwise it builds a ConfigScan from the server configuration, the product
 * descriptor, the context locale, system properties, the enabled localized sites and the
 * registered modules. Gson turns that object graph into JSON by reflecting over the private fields
 * of ConfigScan, Site and Module, and send writes the UTF-8 bytes in a single POST. Network
 * failures inside send are only logged at debug level, so the command returns true either way.
 */
package info.magnolia.usagemetrics;

import com.google.gson.Gson;

import info.magnolia.cms.beans.config.ServerConfiguration;
import info.magnolia.cms.pddescriptor.ProductDescriptorExtractor;
import info.magnolia.commands.impl.BaseRepositoryCommand;
import info.magnolia.context.Context;
import info.magnolia.init.MagnoliaConfigurationProperties;
import info.magnolia.module.ModuleRegistry;
import info.magnolia.module.site.SiteManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a scan of the instance configuration to a remote server.
 * Performs no action if the instance is configured not to report usage metrics.
 */
public class ConfigScannerCommand extends BaseRepositoryCommand {

    private final static Logger log = LoggerFactory.getLogger(ConfigScannerCommand.class);

    /**
     * Collaborators are injected once and never reassigned, so one command instance can be
     * executed repeatedly.
     */
    private final ServerConfiguration serverConfiguration;
    private final MagnoliaConfigurationProperties configurationProperties;
    private final ModuleRegistry moduleRegistry;
    private final SiteManager siteManager;
    private final ProductDescriptorExtractor productDescriptorExtractor;

    @Inject
    public ConfigScannerCommand(ServerConfiguration serverConfiguration,
                                MagnoliaConfigurationProperties configurationProperties,
                                ModuleRegistry moduleRegistry,
                                SiteManager siteManager,
                                ProductDescriptorExtractor productDescriptorExtractor) {
        this.serverConfiguration = serverConfiguration;
        this.configurationProperties = configurationProperties;
        this.moduleRegistry = moduleRegistry;
        this.siteManager = siteManager;
        this.productDescriptorExtractor = productDescriptorExtractor;
    }

    @Override
    public boolean execute(Context context) throws Exception {
        // Returning true here as well as after sending means a disabled report never shows up as a
        // failure, so callers cannot tell a skipped scan from a sent one by the return value.
        if (!serverConfiguration.isUsageMetrics()) {
            log.info("Not sending any configuration scan since the server is configured not to");
            return true;
        }
        // Arguments are matched to ConfigScan's constructor by position. isAdmin fills isAuthor,
        // and the context locale (for example "en_US") fills instanceFallBackLocale, so reordering
        // them would put values under the wrong JSON keys without any compile error.
        send(new Gson().toJson(new ConfigScan(
                serverConfiguration.getInstanceUuid(),
                productDescriptorExtractor.get("VersionNumber"),
                serverConfiguration.isAdmin(),
                context.getLocale().toString(),
                configurationProperties.getProperty("os.name"),
                configurationProperties.getProperty("os.version"),
                configurationProperties.getProperty("os.arch"),
                configurationProperties.getProperty("java.vendor"),
                configurationProperties.getProperty("java.version"),
                configurationProperties.getProperty("java.runtime.version"),
                getSiteListWithLocales(),
                getModuleListWithVersion())));

        return true;
    }

    /**
     * Each module definition becomes its name plus the string form of its version, and the list
     * keeps the registry's iteration order.
     */
    private List<Module> getModuleListWithVersion() {
        return moduleRegistry.getModuleDefinitions().stream()
                .map(moduleDefinition -> new Module(moduleDefinition.getName(), moduleDefinition.getVersion().toString()))
                .collect(Collectors.toList());
    }

    private void send(final String json) throws IOException {
        // Content-Length must count encoded bytes, not characters. A payload containing "é" is one
        // char but two UTF-8 bytes, so using json.length() would undercount.
        final byte[] sendData = json.getBytes(StandardCharsets.UTF_8);
        final URL url = new URL("https://usage-metrics.vendor.example/");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("charset", StandardCharsets.UTF_8.name());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", Integer.toString(sendData.length));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(sendData);
                os.flush();
            }

            // Asking for the response code completes the request and waits for the server's reply.
            // The status is only logged, so a non-2xx answer is not treated as an error.
            log.debug("{} {}", conn.getResponseCode(), conn.getResponseMessage());
        } catch (IOException e) {
            // Catching here keeps network problems from failing the command, and only the debug
            // log records them.
            log.debug("The usage metrics report couldn't be sent", e);
        } finally {
            // conn is still null if openConnection throws, hence the guard before disconnecting.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private List<Site> getSiteListWithLocales() {
        // Only enabled sites that have i18n settings are reported. Each one yields its default
        // locale, its fallback locale and its full locale list as strings, e.g. de, en and [de,
        // en, fr].
        return siteManager.getSites().stream().filter(site -> site.isEnabled() && site.getI18n() != null)
                .map(site -> new Site(site.getI18n().getDefaultLocale().toString(),
                        site.getI18n().getFallbackLocale().toString(),
                        site.getI18n().getLocales().stream()
                                .map(Locale::toString)
                                .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    /**
     * Represents a usage metrics scan.
     */
    @SuppressWarnings("unused")
    private class ConfigScan {
        /**
         * Gson reads these private fields reflectively and uses their names as JSON keys, which is
         * why they look unused to the compiler. Renaming a field changes the report format.
         */
        private String uuid;
        private String magnoliaVersion;
        private boolean isAuthor;
        private String instanceFallBackLocale;
        private String osName;
        private String osVersion;
        private String osArch;
        private String javaVendor;
        private String javaVersion;
        private String javaRuntimeVersion;
        private List<Site> sites;
        private List<Module> modules;

        public ConfigScan(String uuid, final String magnoliaVersion, boolean isAuthor, String instanceFallBackLocale, String osName, String osVersion, String osArch, String javaVendor, String javaVersion, String javaRuntimeVersion, List<Site> sites, List<Module> modules) {
            this.uuid = uuid;
            this.magnoliaVersion = magnoliaVersion;
            this.isAuthor = isAuthor;
            this.instanceFallBackLocale = instanceFallBackLocale;
            this.osName = osName;
            this.osVersion = osVersion;
            this.osArch = osArch;
            this.javaVendor = javaVendor;
            this.javaVersion = javaVersion;
            this.javaRuntimeVersion = javaRuntimeVersion;
            this.sites = sites;
            this.modules = modules;
        }
    }

    /**
     * Nested JSON entry for one module. Like Site, it is built only inside this command and
     * serialized by field name.
     */
    private class Module {
        private String name;
        private String version;

        public Module(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    private class Site {
        private String defaultLocale;
        private String fallbackLocale;
        private List<String> locales;

        public Site(String defaultLocale, String fallbackLocale, List<String> locales) {
            this.defaultLocale = defaultLocale;
            this.fallbackLocale = fallbackLocale;
            this.locales = locales;
        }
    }
}
