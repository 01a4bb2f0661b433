/*
 * Evaluates SqlExpression texts with no data context and checks their results, the type of a
 * string literal, and that malformed input raises HgException. It then builds a RowSet from
 * comma-separated lines and runs FuncCross to check the cross table's layout: a heading row of x
 * values, a row of column names, one row per y group with a subtotal after each outer group, and a
 * grand total.
 */
package com.report.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlExpression;
import com.hg.sql.func.FuncCross;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/** The rules of the data expressions and of the cross table's rows. */
public class DataExpressionTest {

	/**
	 * The null context means only literals and functions can be used.
	 */
	private static String eval(String text) throws HgException {
		SqlExpression e = new SqlExpression(null, text);
		e.evaluate(null);
		return e.getText();
	}

	@Test
	public void operatorsAndFunctions() throws Exception {
		assertEquals("7", eval("1+2*3"));
		// Division gives a decimal: 7/2 is 3.5, not 3.
		assertEquals("3.5", eval("7/2"));
		// + with a string operand joins the two as text.
		assertEquals("a1", eval("'a'+1"));
		assertEquals("true", eval("2>1 and not 1=2"));
		// A numeric string compares equal to the same number, so '10' = 10.0.
		assertEquals("true", eval("'10'=10.0"));
		// decode compares its first argument with each match value and returns the paired result,
		// or the last argument if nothing matches: mod(3,2) is 1, so the result is '#fff'.
		assertEquals("#fff", eval("decode(mod(3,2),1,'#fff','#000')"));
		assertEquals("none", eval("decode('x','y',1,'none')"));
		// When nothing matches and there is no default, the result is an empty string.
		assertEquals("", eval("decode('x','y',1)"));
		// to_int truncates 12.7 to 12, and adding 1 gives 13.
		assertEquals("13", eval("to_int('12.7')+1"));
		assertEquals("9", eval("max(3,9,2)"));
		// A doubled quote inside a literal stands for one quote, and the result is typed VARCHAR.
		SqlExpression e = new SqlExpression(null, "'it''s'");
		e.evaluate(null);
		assertEquals("it's", e.value);
		assertEquals(Types.VARCHAR, e.resultType);
	}

	@Test
	public void badExpressionsFail() {
		// In turn: division by zero, a missing operand, an unknown function and an unclosed
		// parenthesis.
		String[] bad = { "1/0", "1+", "f(1,2)", "(1" };
		for (int i = 0; i < bad.length; i++) {
			try {
				eval(bad[i]);
				fail(bad[i]);
			} catch (HgException expected) {
			}
		}
	}

	/** The cross table of rows ("S,c,2020,4") of region, city, yr and amount, a line per row. */
	private static String[] cross(String[] data, String yExpStr) throws Exception {
		String[] names = { "region", "city", "yr", "amount" };
		ArrayList fields = new ArrayList();
		for (int i = 0; i < names.length; i++)
			fields.add(new Field(names[i]));
		RowSet rows = new RowSet(fields);
		for (int i = 0; i < data.length; i++) {
			Row row = rows.add();
			// Every cell is set as the string from the split, so amounts are summed from text.
			String[] v = data[i].split(",");
			for (int j = 0; j < v.length; j++)
				row.set(j, v[j]);
		}
		HashMap p = new HashMap();
		p.put("pRowSet", rows);
		// Years become the columns, the y expression sets the row groups, and each cell holds
		// sum(amount).
		p.put("xExpStr", "yr");
		p.put("yExpStr", yExpStr);
		p.put("valExpStr", "sum(amount)");
		RowSet out = (RowSet) new FuncCross().calculate(p);
		String[] lines = new String[out.size()];
		for (int i = 0; i < out.size(); i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < out.fieldSize(); j++)
				sb.append(out.getCellValue(i, j)).append('|');
			lines[i] = sb.toString();
		}
		return lines;
	}

	@Test
	public void crossTableClosesEachGroupWithItsTotal() throws Exception {
		String[] data = { "S,c,2020,4", "N,a,2020,1", "N,b,2020,2", "N,a,2021,3" };
		// Trace: N/a has 1 in 2020 and 3 in 2021, total 4; N/b has 2 and 0, total 2; the N
		// subtotal is 3|3|6; S/c is 4|0|4 and is also the S subtotal; the grand total is 7|3|10.
		// Empty cells show 0, and N comes before S although S was read first.
		String[] expected = { "||2020|2021||", "region|city|sum(amount)|sum(amount)|sum(amount)|", "N|a|1|3|4|",
				"N|b|2|0|2|", "N||3|3|6|", "S|c|4|0|4|", "S||4|0|4|", "||7|3|10|" };
		assertArrayEquals(expected, cross(data, "region, city"));
		// no rows: only the grand total
		assertArrayEquals(new String[] { "||", "region|sum(amount)|", "|0|" }, cross(new String[0], "region"));
	}
}
