/*
 * Checks that a TextChangeChecker built on a text supplier reports satisfied only while the
 * current text differs from the first text it saw.
 */
package com.elrivio.jep.jepria.auto.condition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextChangeCheckerTest {

	/**
	 * The lambda reads this field, so reassigning it changes the text the checker sees.
	 */
	private String text = "first";

	@Test
	public void satisfiedOnlyWhileTheTextDiffersFromTheFirst() {
		TextChangeChecker checker = new TextChangeChecker(() -> text);
		assertFalse(checker.isSatisfied());
		text = "second";
		assertTrue(checker.isSatisfied());
		text = "first";
		assertFalse(checker.isSatisfied());
	}
}
