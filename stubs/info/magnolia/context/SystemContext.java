// Stands in for the host's SystemContext: a Context with the system's rights.
package info.magnolia.context;

public interface SystemContext extends Context {
}
