/*
 * Lets callers ask, with no arguments, whether some condition currently holds.
 */
package com.elrivio.jep.jepria.auto.condition;

public interface ConditionChecker {

	public boolean isSatisfied();
}
