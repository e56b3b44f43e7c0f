// Stands in for the host's NodeUtil.
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class NodeUtil {

    /**
     * Gets each node of the relative path, adding the missing ones with the given type.
     */
    public static Node createPath(Node parent, String relPath, String nodeType) throws RepositoryException {
        Node node = parent;
        for (String name : relPath.split("/")) {
            if (!name.isEmpty()) {
                node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, nodeType);
            }
        }
        return node;
    }
}
