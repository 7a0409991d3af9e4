/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.MetaElement;

public class Field extends MetaElement {
}
