/*
 * Checks that FilterOperatorUtils.getAllOperatorMap gives exactly six field kinds, each with its
 * operators in a fixed order. The two values overloads reduce both sides to operator value
 * strings. That lets the value objects from the map be compared with lists of FilterOperatorEnum
 * constants. Order is part of every check: base data starts with IN and NOT_IN, and number lists
 * the less-than operators before greater-than, unlike date.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.enums.FilterOperatorEnum;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnFilterOperatorVo;

class FilterOperatorUtilsTest {

	private static List<String> values(List<WarnFilterOperatorVo> operators) {
		return operators.stream().map(WarnFilterOperatorVo::getValue).collect(Collectors.toList());
	}

	private static List<String> values(FilterOperatorEnum... operators) {
		return java.util.Arrays.stream(operators).map(FilterOperatorEnum::getValue).collect(Collectors.toList());
	}

	@Test
	void eachFieldKindGetsItsOperators() {
		// A seventh key, or a missing one, fails here before any single list is compared.
		Map<String, List<WarnFilterOperatorVo>> map = FilterOperatorUtils.getAllOperatorMap();
		assertEquals(6, map.size());
		assertEquals(values(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL, FilterOperatorEnum.IN,
				FilterOperatorEnum.NOT_IN, FilterOperatorEnum.CONTAINS, FilterOperatorEnum.NOT_CONTAINS,
				FilterOperatorEnum.STARTS_WITH, FilterOperatorEnum.ENDS_WITH), values(map.get("textOperator")));
		assertEquals(values(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL, FilterOperatorEnum.IN,
				FilterOperatorEnum.NOT_IN, FilterOperatorEnum.CONTAINS, FilterOperatorEnum.NOT_CONTAINS),
				values(map.get("enumOperator")));
		// Same operators as enumOperator, but IN and NOT_IN come first.
		assertEquals(values(FilterOperatorEnum.IN, FilterOperatorEnum.NOT_IN, FilterOperatorEnum.EQUAL,
				FilterOperatorEnum.NOT_EQUAL, FilterOperatorEnum.CONTAINS, FilterOperatorEnum.NOT_CONTAINS),
				values(map.get("baseDataOperator")));
		assertEquals(values(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL, FilterOperatorEnum.GREATER_THAN,
				FilterOperatorEnum.GREATER_OR_EQUAL, FilterOperatorEnum.LESS_THAN, FilterOperatorEnum.LESS_OR_EQUAL),
				values(map.get("dateOperator")));
		assertEquals(values(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL), values(map.get("booleanOperator")));
		// Date uses >, >=, <, <=, while number uses <, >, <=, >=. A reordering of either list
		// fails.
		assertEquals(values(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL, FilterOperatorEnum.LESS_THAN,
				FilterOperatorEnum.GREATER_THAN, FilterOperatorEnum.LESS_OR_EQUAL, FilterOperatorEnum.GREATER_OR_EQUAL),
				values(map.get("numberOperator")));
		// The value object carries the enum's display name as well as its value.
		WarnFilterOperatorVo equal = map.get("textOperator").get(0);
		assertEquals(FilterOperatorEnum.EQUAL.getName(), equal.getName());
	}
}
