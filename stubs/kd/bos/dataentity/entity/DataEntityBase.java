/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
