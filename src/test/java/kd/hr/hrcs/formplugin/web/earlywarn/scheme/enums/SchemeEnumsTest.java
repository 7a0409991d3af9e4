/*
 * Checks that OperatorEnum's aliases, in declaration order, are the ten arithmetic and comparison
 * signs, and that ConditionEditorKeyEnum.QUOT's alias is a double quote.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SchemeEnumsTest {

	@Test
	void enumsGiveTheirAliases() {
		assertEquals("+ - * / = != > < >= <=",
				Arrays.stream(OperatorEnum.values()).map(OperatorEnum::getAlias).collect(Collectors.joining(" ")));
		assertEquals("\"", ConditionEditorKeyEnum.QUOT.getAlias());
	}
}
