/*
 * Writes an administrator's yes/no choice about usage metrics into the configuration workspace, as
 * the usageMetrics property of the /server node, and saves it immediately. The module lifecycle
 * hooks do nothing.
 */
package info.magnolia.usagemetrics;

import info.magnolia.context.Context;
import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.repository.RepositoryConstants;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves admin's consent for usage metrics.
 */
public class UsageMetricsModule implements ModuleLifecycle {

    private static final Logger log = LoggerFactory.getLogger(UsageMetricsModule.class);

    private final Provider<Context> context;

    @Inject
    public UsageMetricsModule(Provider<Context> context) {
        this.context = context;
    }

    public void handleConsent(boolean consent) {
        try {
            // The session comes from the current context rather than the system context. Any
            // repository failure, including a missing /server node, is only logged, and the choice
            // is not stored.
            Session session = context.get().getJCRSession(RepositoryConstants.CONFIG);
            session.getNode("/server").setProperty("usageMetrics", consent);
            session.save();
        } catch (RepositoryException e) {
            log.debug("The property '/server@usageMetrics' couldn't be set to {}", consent, e);
        }
    }

    @Override
    public void start(ModuleLifecycleContext moduleLifecycleContext) { }

    @Override
    public void stop(ModuleLifecycleContext moduleLifecycleContext) { }
}
