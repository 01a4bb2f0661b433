package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hg.sql.SqlExpression;
import com.hg.util.HgException;

import java.sql.Types;

import org.junit.Test;

/** The rules of the data expressions. */
public class DataExpressionTest {

	private static String eval(String text) throws HgException {
		SqlExpression e = new SqlExpression(null, text);
		e.evaluate(null);
		return e.getText();
	}

	@Test
	public void operatorsAndFunctions() throws Exception {
		assertEquals("7", eval("1+2*3"));
		assertEquals("3.5", eval("7/2"));
		assertEquals("a1", eval("'a'+1"));
		assertEquals("true", eval("2>1 and not 1=2"));
		assertEquals("true", eval("'10'=10.0"));
		assertEquals("#fff", eval("decode(mod(3,2),1,'#fff','#000')"));
		assertEquals("none", eval("decode('x','y',1,'none')"));
		assertEquals("", eval("decode('x','y',1)"));
		assertEquals("13", eval("to_int('12.7')+1"));
		assertEquals("9", eval("max(3,9,2)"));
		SqlExpression e = new SqlExpression(null, "'it''s'");
		e.evaluate(null);
		assertEquals("it's", e.value);
		assertEquals(Types.VARCHAR, e.resultType);
	}

	@Test
	public void badExpressionsFail() {
		String[] bad = { "1/0", "1+", "f(1,2)", "(1" };
		for (int i = 0; i < bad.length; i++) {
			try {
				eval(bad[i]);
				fail(bad[i]);
			} catch (HgException expected) {
			}
		}
	}
}
