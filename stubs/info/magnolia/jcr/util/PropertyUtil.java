// Stands in for the host's PropertyUtil.
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class PropertyUtil {

    public static boolean getBoolean(Node node, String name, boolean defaultValue) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getBoolean() : defaultValue;
    }
}
