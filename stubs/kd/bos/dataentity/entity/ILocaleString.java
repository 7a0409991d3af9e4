/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
