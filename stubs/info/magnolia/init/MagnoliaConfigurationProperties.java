// Stands in for the host's MagnoliaConfigurationProperties: answers from the JVM's system properties.
package info.magnolia.init;

public class MagnoliaConfigurationProperties {

    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
