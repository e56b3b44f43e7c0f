// Stands in for the host's ModuleLifecycleContext, handed to a module's start and stop.
package info.magnolia.module;

public interface ModuleLifecycleContext {
}
