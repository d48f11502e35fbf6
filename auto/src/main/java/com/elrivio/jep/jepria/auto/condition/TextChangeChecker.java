/*
 * Reports whether a text source has changed since construction, by comparing its current text with
 * a snapshot taken in the constructor.
 */
package com.elrivio.jep.jepria.auto.condition;

import com.elrivio.jep.jepria.auto.util.HasText;

public class TextChangeChecker implements ConditionChecker{

	private String oldText ;
	
	private HasText hasText ;
	
	public TextChangeChecker (HasText hasText) {
		this.hasText = hasText;
		this.oldText = hasText.getText();
	}
	
	public boolean isSatisfied() {
		return !oldText.equals(hasText.getText());
	}

}
