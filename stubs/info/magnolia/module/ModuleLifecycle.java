// Stands in for the host's ModuleLifecycle: what the host calls when it starts and stops a module.
package info.magnolia.module;

public interface ModuleLifecycle {

    void start(ModuleLifecycleContext moduleLifecycleContext);

    void stop(ModuleLifecycleContext moduleLifecycleContext);
}
