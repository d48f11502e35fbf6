/*
 * Tests Util's transition rule over every pair of work states, and its resource lookup, including
 * the exception for an absent key.
 */
package com.elrivio.jep.jepria.auto.util;

import static com.elrivio.jep.jepria.client.ui.WorkstateEnum.*;
import static org.junit.Assert.assertEquals;

import com.elrivio.jep.jepria.client.ui.WorkstateEnum;

import java.util.EnumSet;
import java.util.MissingResourceException;

import org.junit.Test;

public class UtilTest {

	@Test
	public void eachFromStateRefusesOnlyItsForbiddenTargets() {
		for (WorkstateEnum from : WorkstateEnum.values()) {
			EnumSet<WorkstateEnum> refused = EnumSet.noneOf(WorkstateEnum.class);
			// Only CREATE, SEARCH and VIEW_LIST refuse targets; for example SEARCH -> SELECTED
			// must be false while SEARCH -> VIEW_LIST is true. Every other source state accepts
			// all six targets, itself included.
			switch (from) {
				case CREATE: refused = EnumSet.of(EDIT); break;
				case SEARCH: refused = EnumSet.of(EDIT, VIEW_DETAILS, SELECTED); break;
				case VIEW_LIST: refused = EnumSet.of(EDIT, VIEW_DETAILS); break;
				default: break;
			}
			for (WorkstateEnum to : WorkstateEnum.values()) {
				assertEquals(from + " -> " + to, !refused.contains(to), Util.isWorkstateTransitionAcceptable(from, to));
			}
		}
	}

	@Test
	public void resourceStringIsTheRussianTextOfItsKey() {
		// The expected text is written as Unicode escapes, so it does not depend on the source
		// file's encoding.
		assertEquals("\u041f\u043e\u0438\u0441\u043a", Util.getResourceString("workstate.SEARCH"));
	}

	@Test(expected = MissingResourceException.class)
	public void missingKeyThrows() {
		Util.getResourceString("workstate.UNKNOWN");
	}
}
