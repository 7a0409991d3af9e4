/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.entity;

import kd.bos.metadata.MetaElement;

public class EntryEntity extends MetaElement {

    public void setDefaultRows(int defaultRows) {
        put("defaultRows", defaultRows);
    }
}
