/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
