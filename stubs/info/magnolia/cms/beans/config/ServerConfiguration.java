// Stands in for the host's ServerConfiguration: the instance's identity and its stored usage-metrics consent.
package info.magnolia.cms.beans.config;

import info.magnolia.context.SystemContext;
import info.magnolia.jcr.util.PropertyUtil;
import info.magnolia.repository.RepositoryConstants;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class ServerConfiguration {

    private final SystemContext systemContext;
    private final String instanceUuid;
    private final boolean admin;

    public ServerConfiguration(SystemContext systemContext, String instanceUuid, boolean admin) {
        this.systemContext = systemContext;
        this.instanceUuid = instanceUuid;
        this.admin = admin;
    }

    /**
     * The consent stored at config /server@usageMetrics; false when it is absent.
     */
    public boolean isUsageMetrics() {
        try {
            Session session = systemContext.getJCRSession(RepositoryConstants.CONFIG);
            return PropertyUtil.getBoolean(session.getNode("/server"), "usageMetrics", false);
        } catch (RepositoryException e) {
            return false;
        }
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public boolean isAdmin() {
        return admin;
    }
}
