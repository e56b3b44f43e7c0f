// Stands in for the host's ProductDescriptorExtractor: values of the product descriptor by key.
package info.magnolia.cms.pddescriptor;

public interface ProductDescriptorExtractor {

    String get(String key);
}
