/*
 * Checks how WarnSchemeFormProcessor.updateFormStatus sets the bill status of the
 * "hrcs_warnscheme" form. A new form (no id) is expected to get ADDNEW. A stored record opened for
 * viewing is expected to switch to EDIT, on both the view and its show parameter. Once the audit
 * system property for this entity is on, the record stays VIEW and setBillStatus is not called.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

class WarnSchemeFormProcessorTest {

	/** Opens the scheme form read-only (a stored id) or new (null), then sets its status. */
	private static BaseView updateFormStatus(Object pkId) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("hrcs_warnscheme");
		parameter.setPkId(pkId);
		parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
		parameter.setBillStatus(pkId == null ? BillOperationStatus.ADDNEW : BillOperationStatus.VIEW);
		BaseView view = FormHost.open(parameter, null);
		// The processor wraps the form's first plugin, which must be an HRDataBaseEdit or the cast
		// throws.
		new WarnSchemeFormProcessor((HRDataBaseEdit) view.getPlugins().get(0)).updateFormStatus();
		return view;
	}

	@Test
	void newIsAddNewStoredIsEditUnlessAudited() {
		assertEquals(BillOperationStatus.ADDNEW, FormHost.lastAction(updateFormStatus(null), "setBillStatus"));

		// The record must be stored before opening by id 8601, or the form would have no data to
		// show.
		FormHost.putRecords("{\"hrcs_warnscheme\": [{\"id\": 8601, \"name\": \"方案\", \"status\": \"C\"}]}");
		BaseView stored = updateFormStatus(8601L);
		assertEquals(BillOperationStatus.EDIT, FormHost.lastAction(stored, "setBillStatus"));
		// The status is written back to the show parameter too, not only sent to the view.
		assertEquals(BillOperationStatus.EDIT, ((BillShowParameter) stored.getFormShowParameter()).getBillStatus());

		// The property is global to the JVM, so the finally block clears it to keep it from
		// leaking into other tests.
		System.setProperty("hrbasedata.audit.hrcs_warnscheme", "true");
		try {
			BaseView audited = updateFormStatus(8601L);
			assertNull(FormHost.lastAction(audited, "setBillStatus"));
			assertEquals(BillOperationStatus.VIEW, ((BillShowParameter) audited.getFormShowParameter()).getBillStatus());
		} finally {
			System.clearProperty("hrbasedata.audit.hrcs_warnscheme");
		}
	}
}
