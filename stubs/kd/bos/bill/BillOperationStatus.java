/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
