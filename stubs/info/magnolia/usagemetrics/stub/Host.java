// Plays the host for a try of the module: repositories, contexts and registries, then the module's three classes.
package info.magnolia.usagemetrics.stub;

import info.magnolia.cms.beans.config.ServerConfiguration;
import info.magnolia.context.RepositoryContext;
import info.magnolia.context.SystemContext;
import info.magnolia.init.MagnoliaConfigurationProperties;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.module.ModuleRegistry.ModuleDefinition;
import info.magnolia.module.site.SiteManager.I18n;
import info.magnolia.module.site.SiteManager.Site;
import info.magnolia.repository.RepositoryConstants;
import info.magnolia.usagemetrics.ConfigScannerCommand;
import info.magnolia.usagemetrics.PrivacyNotice;
import info.magnolia.usagemetrics.UsageMetricsModule;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.Session;

public class Host {

    public static final String INSTANCE_UUID = "3f1c2a9e-5b7d-4e8a-9c0f-1d2e3f4a5b6c";

    /**
     * Repositories with a /server node in config.
     */
    public static Map<String, Repository> createRepositories() throws Exception {
        Map<String, Repository> repositories = RepositoryContext.createRepositories();
        Session config = new RepositoryContext(repositories, "system", Locale.ENGLISH).getJCRSession(RepositoryConstants.CONFIG);
        config.getRootNode().addNode("server");
        config.save();
        config.logout();
        return repositories;
    }

    /**
     * The command as the host builds it: two modules, a site enabled with i18n, a disabled one and one without i18n.
     */
    public static ConfigScannerCommand createCommand(SystemContext systemContext, boolean admin) {
        I18n i18n = new I18n(Locale.ENGLISH, Locale.GERMAN, List.of(Locale.ENGLISH, new Locale("de", "CH")));
        return new ConfigScannerCommand(new ServerConfiguration(systemContext, INSTANCE_UUID, admin),
                new MagnoliaConfigurationProperties(),
                () -> List.of(new ModuleDefinition("core", "6.2.4"), new ModuleDefinition("usage-metrics", "1.0.0")),
                () -> List.of(new Site(true, i18n), new Site(false, i18n), new Site(true, null)),
                Map.of("VersionNumber", "6.2.4")::get);
    }

    public static void main(String[] args) throws Exception {
        Map<String, Repository> repositories = createRepositories();
        RepositoryContext systemContext = new RepositoryContext(repositories, "system", Locale.ENGLISH);
        RepositoryContext userContext = new RepositoryContext(repositories, "anna", new Locale("de", "CH"));
        ModuleLifecycleContext lifecycleContext = new ModuleLifecycleContext() { };

        UsageMetricsModule module = new UsageMetricsModule(() -> userContext);
        module.start(lifecycleContext);
        module.handleConsent(Boolean.parseBoolean(args[0]));

        PrivacyNotice privacyNotice = new PrivacyNotice(() -> systemContext, () -> userContext);
        System.out.println("anna has acknowledged the privacy notice: " + privacyNotice.currentUserHasAckedPrivacyNotice());
        privacyNotice.storePrivacyNoticeAcknowledgment();
        System.out.println("anna has acknowledged the privacy notice: " + privacyNotice.currentUserHasAckedPrivacyNotice());

        System.out.println("The configuration scan command returned " + createCommand(systemContext, true).execute(userContext));
        module.stop(lifecycleContext);
    }
}
