/*
 * Enumerates six work states; UtilTest checks which transitions between them are refused.
 */
package com.elrivio.jep.jepria.client.ui;

public enum WorkstateEnum {
	CREATE,
	EDIT,
	SEARCH,
	VIEW_LIST,
	SELECTED,
	VIEW_DETAILS
}
