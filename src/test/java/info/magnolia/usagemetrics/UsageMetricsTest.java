/*
 * Checks the usage-metrics module against in-memory JCR repositories from Host. UsageMetricsModule
 * must write the consent to config /server@usageMetrics. ConfigScannerCommand must post exactly
 * one JSON report to the local HTTPS listener, and only when consent is true. PrivacyNotice must
 * keep acknowledgments per user. All tests share one repository map, reached through a system
 * context and a user context named anna in de_CH.
 */
package info.magnolia.usagemetrics;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import info.magnolia.context.RepositoryContext;
import info.magnolia.repository.RepositoryConstants;
import info.magnolia.usagemetrics.stub.Host;
import info.magnolia.usagemetrics.stub.UsageMetricsServer;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Repository;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

class UsageMetricsTest {

    private final Map<String, Repository> repositories;
    private final RepositoryContext systemContext;
    private final RepositoryContext userContext;

    /**
     * JUnit Jupiter builds a new instance for each test method by default, so every test starts
     * with fresh repositories and no consent or acknowledgment left over.
     */
    UsageMetricsTest() throws Exception {
        repositories = Host.createRepositories();
        systemContext = new RepositoryContext(repositories, "system", Locale.ENGLISH);
        // The scan test expects instanceFallBackLocale de_CH, which is this context's locale and
        // not the system context's English.
        userContext = new RepositoryContext(repositories, "anna", new Locale("de", "CH"));
    }

    @Test
    void consentIsStoredAtServerUsageMetrics() throws Exception {
        UsageMetricsModule module = new UsageMetricsModule(() -> userContext);
        Session config = systemContext.getJCRSession(RepositoryConstants.CONFIG);
        // The value is read through the system context's own session, and unsaved changes of one
        // JCR session are not visible to another, so this passes only if handleConsent saves.
        module.handleConsent(true);
        assertTrue(config.getProperty("/server/usageMetrics").getBoolean());
        // The second call proves that false overwrites a stored true rather than being skipped.
        module.handleConsent(false);
        assertFalse(config.getProperty("/server/usageMetrics").getBoolean());
    }

    @Test
    void consentWithoutServerNodeStoresNothing() throws Exception {
        // These bare repositories lack the /server node that Host.createRepositories adds, so
        // consent must not create it.
        RepositoryContext context = new RepositoryContext(RepositoryContext.createRepositories(), "anna", Locale.ENGLISH);
        new UsageMetricsModule(() -> context).handleConsent(true);
        assertFalse(context.getJCRSession(RepositoryConstants.CONFIG).nodeExists("/server"));
    }

    private List<String> scan(boolean consent, boolean serverListening) throws Exception {
        new UsageMetricsModule(() -> userContext).handleConsent(consent);
        List<String> reports = new CopyOnWriteArrayList<>();
        HttpsServer server = serverListening ? UsageMetricsServer.start(reports) : null;
        try {
            // The command must return true in every case, including when nothing listens.
            assertTrue(Host.createCommand(systemContext, false).execute(userContext));
        } finally {
            if (server != null) {
                // Stopping in finally frees port 443 even when the assertion fails, so the next
                // test can bind it.
                server.stop(0);
            }
        }
        return reports;
    }

    @Test
    void scanWithConsentSendsReportOfTheInstance() throws Exception {
        List<String> reports = scan(true, true);
        assertEquals(1, reports.size());
        JsonObject report = JsonParser.parseString(reports.get(0)).getAsJsonObject();
        assertEquals(Host.INSTANCE_UUID, report.get("uuid").getAsString());
        assertEquals("6.2.4", report.get("magnoliaVersion").getAsString());
        // False because createCommand was given admin false.
        assertFalse(report.get("isAuthor").getAsBoolean());
        assertEquals("de_CH", report.get("instanceFallBackLocale").getAsString());
        assertEquals(System.getProperty("java.version"), report.get("javaVersion").getAsString());
        // Host offers three sites, but only the enabled one with i18n appears; locales are written
        // in Locale.toString form such as de_CH.
        assertEquals("[{\"defaultLocale\":\"en\",\"fallbackLocale\":\"de\",\"locales\":[\"en\",\"de_CH\"]}]", report.get("sites").toString());
        assertEquals("[{\"name\":\"core\",\"version\":\"6.2.4\"},{\"name\":\"usage-metrics\",\"version\":\"1.0.0\"}]", report.get("modules").toString());
    }

    @Test
    void scanWithoutConsentSendsNothing() throws Exception {
        // The listener is up here, so an empty list shows the command sent nothing, not that
        // sending failed.
        assertTrue(scan(false, true).isEmpty());
    }

    @Test
    void scanWithNoServerListeningStillSucceeds() throws Exception {
        // A refused connection must neither throw nor make execute return false.
        scan(true, false);
    }

    @Test
    void privacyNoticeIsAcknowledgedPerUser() {
        PrivacyNotice notice = new PrivacyNotice(() -> systemContext, () -> userContext);
        assertFalse(notice.currentUserHasAckedPrivacyNotice());
        notice.storePrivacyNoticeAcknowledgment();
        assertTrue(notice.currentUserHasAckedPrivacyNotice());
        // ben uses the same repositories, so false here shows the acknowledgment is keyed by user
        // rather than stored once for everyone.
        RepositoryContext otherUser = new RepositoryContext(repositories, "ben", Locale.ENGLISH);
        assertFalse(new PrivacyNotice(() -> systemContext, () -> otherUser).currentUserHasAckedPrivacyNotice());
    }
}
