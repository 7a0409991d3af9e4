/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.entity;

/** The value of a multilingual field as the model hands it out. */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
