// Stands in for the host's concrete contexts: hands out sessions of in-memory Oak repositories, one per workspace.
package info.magnolia.context;

import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.repository.RepositoryConstants;

import java.io.StringReader;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;

public class RepositoryContext implements SystemContext {

    private final Map<String, Repository> repositories;
    private final Map<String, Session> sessions = new HashMap<>();
    private final String userName;
    private final Locale locale;

    public RepositoryContext(Map<String, Repository> repositories, String userName, Locale locale) {
        this.repositories = repositories;
        this.userName = userName;
        this.locale = locale;
    }

    /**
     * One in-memory repository per workspace, with the host's content node type registered.
     */
    public static Map<String, Repository> createRepositories() throws Exception {
        Map<String, Repository> repositories = new HashMap<>();
        for (String workspace : new String[] {RepositoryConstants.CONFIG, "profiles"}) {
            Repository repository = new Jcr(new Oak()).createRepository();
            Session session = login(repository);
            CndImporter.registerNodeTypes(new StringReader("<mgnl='urn:mgnl'> [" + NodeTypes.ContentNode.NAME + "] > nt:unstructured"), session);
            session.logout();
            repositories.put(workspace, repository);
        }
        return repositories;
    }

    private static Session login(Repository repository) throws RepositoryException {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public Principal getUser() {
        return () -> userName;
    }

    @Override
    public Session getJCRSession(String workspace) throws RepositoryException {
        Session session = sessions.get(workspace);
        if (session == null) {
            // Every context here logs in with the same admin credentials, whatever its user name,
            // so a user context gets full rights in this stub, unlike Magnolia, whose user
            // contexts open sessions with that user's permissions.
            session = login(repositories.get(workspace));
            sessions.put(workspace, session);
        }
        return session;
    }
}
