/*
 * Static helpers that look up messages in the JepRiaText resource bundle and decide whether a move
 * between two workstates is allowed.
 */
package com.elrivio.jep.jepria.auto.util;

import com.elrivio.jep.jepria.client.ui.WorkstateEnum;

import java.util.Locale;
import java.util.ResourceBundle;

public class Util {


	public static String getResourceString(String msgname){
		// The locale is fixed to Russian, so the default locale is ignored; getString throws
		// MissingResourceException for an unknown key.
		Locale currentLocale = new Locale("ru", "RU");
		ResourceBundle messages = ResourceBundle.getBundle(
				"com.elrivio.jep.jepria.shared.text.JepRiaText",	currentLocale);
		return messages.getString(msgname);

}
	
	/**
	 * From EDIT, SELECTED or VIEW_DETAILS any target is allowed; CREATE refuses only EDIT, and
	 * SEARCH refuses EDIT, VIEW_DETAILS and SELECTED.
	 */
	public static boolean isWorkstateTransitionAcceptable(WorkstateEnum workstateFrom, WorkstateEnum workstateTo) {
	    switch (workstateFrom) {
	      case CREATE: {
	        switch (workstateTo) {
	        case EDIT: return false;
	            default: return true;
	        }
	      }
	      case EDIT: return true;
	      case SEARCH: {
	        switch (workstateTo) {
	          case EDIT: 
	          case VIEW_DETAILS:
	          case SELECTED: return false;
	          default: return true;
	        }
	      }
	      case VIEW_LIST: {
	        switch (workstateTo) {
	          case EDIT: 
	          case VIEW_DETAILS: return false;
	          case CREATE:
	          case SEARCH:
	          case VIEW_LIST:
	          case SELECTED: return true;
	          // Any target not listed above is refused, unlike CREATE and SEARCH, which allow it.
	          default: return false;
	        }
	      }
	      case SELECTED: return true;
	      case VIEW_DETAILS: return true;
	      default: return false;
	    }
	  }
}
