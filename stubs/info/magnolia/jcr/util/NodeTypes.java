// Stands in for the host's NodeTypes: the names of its node types.
package info.magnolia.jcr.util;

public class NodeTypes {

    public static class ContentNode {
        public static final String NAME = "mgnl:content";
    }
}
