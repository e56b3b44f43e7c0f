/*
 * Records and looks up whether a user has acknowledged the privacy notice, stored as a boolean
 * property on that user's node in the profiles workspace. The user name is captured once at
 * construction. Each call reaches the workspace through the system context rather than the user's
 * context.
 */
package info.magnolia.usagemetrics;

import info.magnolia.context.Context;
import info.magnolia.context.SystemContext;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.jcr.util.PropertyUtil;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and reads the acknowledgment status of the privacy notice in the current user's profile.
 */
public class PrivacyNotice {

    private static final Logger log = LoggerFactory.getLogger(PrivacyNotice.class);

    static final String HAS_ACKED_PRIVACY_PROPERTY_NAME = "hasAckedPrivacyNotice";
    static final String PROFILES_WORKSPACE_NAME = "profiles";

    private final Provider<SystemContext> systemContext;
    private final String userName;

    @Inject
    public PrivacyNotice(Provider<SystemContext> systemContext, Provider<Context> context) {
        this.systemContext = systemContext;
        // Reading the name here ties the instance to whoever was the current user when it was
        // created, so later changes to the context are not seen.
        this.userName = context.get().getUser().getName();
    }

    private Node getUserNode() throws RepositoryException {
        Node usersRootNode = systemContext.get().getJCRSession(PROFILES_WORKSPACE_NAME).getRootNode();
        // createPath adds the user's node if it is missing, so even a read may create it.
        return NodeUtil.createPath(usersRootNode, userName, NodeTypes.ContentNode.NAME);
    }

    public void storePrivacyNoticeAcknowledgment() {
        try {
            Node userNode = getUserNode();
            userNode.setProperty(HAS_ACKED_PRIVACY_PROPERTY_NAME, true);
            userNode.getSession().save();
        } catch (RepositoryException e) {
            log.debug("The property '{}' for current user's node couldn't be changed", HAS_ACKED_PRIVACY_PROPERTY_NAME, e);
        }
    }

    public boolean currentUserHasAckedPrivacyNotice()  {
        try {
            // A missing property and a repository error both yield false, so an unreadable profile
            // looks the same as an unacknowledged notice.
            return PropertyUtil.getBoolean(getUserNode(), HAS_ACKED_PRIVACY_PROPERTY_NAME, false);
        } catch (RepositoryException e) {
            log.debug("The property '{}' for current user's node couldn't be read", HAS_ACKED_PRIVACY_PROPERTY_NAME, e);
        }
        return false;
    }
}
