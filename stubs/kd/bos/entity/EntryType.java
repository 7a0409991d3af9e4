/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

/** The row type of an entry. */
public class EntryType extends EntityType {
}
