package com.elrivio.jep.proxyrequest.exception;

import javax.servlet.ServletException;

/**
 * Thrown when the remote service answers with a status other than 200.
 */
public class WrongResponseException extends ServletException {

  private static final long serialVersionUID = 1L;

  /**
   * The message already carries code, message and body; no cause is attached.
   */
  public WrongResponseException(String message) {
    super(message);
  }
}
