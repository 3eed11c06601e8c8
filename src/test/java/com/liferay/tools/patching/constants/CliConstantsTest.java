/*
 * Fixes the code-to-symbol mapping: 0 gives I, codes 3 and 5 share x, and an unknown code such as
 * 8 gives a question mark.
 */
package com.liferay.tools.patching.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CliConstantsTest {

	@Test
	public void statusSymbolSharesXAndMarksUnknownCodes() {
		assertEquals("I", CliConstants.getStatusSymbol(0));
		assertEquals("x", CliConstants.getStatusSymbol(3));
		assertEquals("x", CliConstants.getStatusSymbol(5));
		assertEquals("?", CliConstants.getStatusSymbol(8));
	}

}
