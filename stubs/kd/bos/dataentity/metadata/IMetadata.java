/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
