/*
 * Source of text that TextChangeChecker reads to detect changes.
 */
package com.elrivio.jep.jepria.auto.util;

public interface HasText {
 
  public String getText();  
}
