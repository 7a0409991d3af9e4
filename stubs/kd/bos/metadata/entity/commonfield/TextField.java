/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
