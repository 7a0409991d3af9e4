/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
