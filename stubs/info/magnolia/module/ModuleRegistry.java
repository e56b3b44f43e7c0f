// Stands in for the host's ModuleRegistry: the registered modules.
package info.magnolia.module;

import java.util.List;

public interface ModuleRegistry {

    List<ModuleDefinition> getModuleDefinitions();

    record ModuleDefinition(String name, String version) {

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }
}
