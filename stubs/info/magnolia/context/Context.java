// Stands in for the host's Context: the current user, locale and JCR sessions.
package info.magnolia.context;

import java.security.Principal;
import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface Context {

    Locale getLocale();

    Principal getUser();

    Session getJCRSession(String workspace) throws RepositoryException;
}
