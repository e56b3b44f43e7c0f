// Stands in for the host's RepositoryConstants: workspace names.
package info.magnolia.repository;

public class RepositoryConstants {

    public static final String CONFIG = "config";
}
