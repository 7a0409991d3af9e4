/*
 * Opens each designer and message form through FormHost and checks the actions its plugins
 * recorded on opening. Before all tests, the records from example/warnmsg.json are loaded so that
 * the message tests can open record 1001. open captures standard error during the open and fails
 * if any of it contains ERROR.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;

/** Each form opens through the stand-in host, logs no error and shows what its plugins set on opening. */
class OpenFormTest {

	@BeforeAll
	static void storeMessage() throws IOException {
		// The records are read as UTF-8 because they hold Chinese text.
		FormHost.putRecords(new String(Files.readAllBytes(Paths.get("example/warnmsg.json")), StandardCharsets.UTF_8));
	}

	private static BaseView open(String formId, Object pkId) {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes every write reach the buffer before the buffer is checked.
		System.setErr(new PrintStream(log, true));
		try {
			return FormHost.open(formId, pkId);
		} finally {
			// stderr is restored before the assertion, so a failure does not leave it redirected
			// for later tests.
			System.setErr(err);
			assertFalse(log.toString().contains("ERROR"), log.toString());
		}
	}

	@Test
	void templateDesignerHidesTheLaterStepButtons() {
		BaseView view = open("hrcs_warnobjtpl", null);
		// The test checks the exact list of hidden buttons and their order.
		assertEquals(Arrays.asList("laststepbtn", "bar_save", "previewbtn"), FormHost.lastAction(view, "setVisible:false"));
	}

	@Test
	void sceneDesignerOpensOnTheFirstStep() {
		BaseView view = open("hrcs_warnscene", null);
		// Only checks that laststepbtn is among the hidden buttons.
		assertEquals(true, ((List<?>) FormHost.lastAction(view, "setVisible:false")).contains("laststepbtn"));
	}

	@Test
	void schemeFunctionTreeIsFilled() {
		BaseView view = open("hrcs_warnschemeadfilter", null);
		assertFalse(((List<?>) FormHost.lastAction(view, "addNodes:functree")).isEmpty());
	}

	@Test
	void storedMessageShowsItsTextAndRows() {
		BaseView view = open("hrcs_warnmsgpersist", 1001L);
		assertEquals("合同到期提醒", FormHost.lastAction(view, "setText:msgtitlelabel"));
		// Record 1001 must show two rows in its entry.
		assertEquals(2, ((Map<?, ?>) FormHost.lastAction(view, "entryData:showentity")).get("rowcount"));
	}

	@Test
	void storedMessageOnMobileShowsItsRows() {
		BaseView view = open("hrcs_warnmsgpersist_mob", 1001L);
		assertEquals("合同到期提醒", FormHost.lastAction(view, "setText:msgtitlelabel"));
		List<?> rows = (List<?>) FormHost.lastAction(view, "tableData:showentitymobiletable");
		// The first mobile row exposes the person name under the key person.name.
		assertEquals("张三", ((MobTableRowData) rows.get(0)).getValues().get("person.name"));
		assertEquals(2, rows.size());
	}
}
