/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
