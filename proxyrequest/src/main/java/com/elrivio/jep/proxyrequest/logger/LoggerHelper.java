/*
 * Routes every log call through one private method. That method prefixes the request id and HTTP
 * request number when a context is present, writes to the shared logger, and appends the same line
 * plus any stack trace to the context's debug buffer. Separate helpers read the debug flag from
 * the request and write text to a file in a given encoding.
 */
package com.elrivio.jep.proxyrequest.logger;

import com.elrivio.jep.proxyrequest.ProxyRequest;
import com.elrivio.jep.proxyrequest.ProxyRequestContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * Logs through ProxyRequest.logger, each line prefixed with the request's ids, and collects the lines
 * in the context's debugMessages. The context is null when the request path could not be parsed.
 */
public class LoggerHelper {
  /**
   * The request parameter whose value turns on debug mode.
   */
  private static final String DEBUG_REQUEST_PARAMETER_NAME = "debug";

  public static void infoLog(ProxyRequestContext context, String message) {
    log(context, Level.INFO, message, null);
  }

  public static void debugLog(ProxyRequestContext context, String message) {
    log(context, Level.DEBUG, message, null);
  }

  public static void errorLog(ProxyRequestContext context, String message) {
    log(context, Level.ERROR, message, null);
  }

  public static void errorLog(ProxyRequestContext context, Throwable throwable) {
    log(context, Level.ERROR, String.valueOf(throwable), throwable);
  }

  public static void errorLog(ProxyRequestContext context, String message, Throwable throwable) {
    log(context, Level.ERROR, message, throwable);
  }

  private static void log(ProxyRequestContext context, Level level, String message, Throwable throwable) {
    // Example: request id r7, number 2 and message x give "requestId = r7, httpRequestNumber = 2:
    // x".
    String line = context == null ? message
        : "requestId = " + context.getRequestId() + ", httpRequestNumber = " + context.getHttpRequestNumber() + ": " + message;
    ProxyRequest.logger.log(level, line, throwable);
    if (context != null) {
      // Lines are collected only when there is a context to hold them; otherwise they go to the
      // logger alone.
      context.debugMessages.append(line).append("\n");
      if (throwable != null) {
        StringWriter stackTrace = new StringWriter();
        // The stack trace follows its line directly, and printStackTrace ends each frame with a
        // line break.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        context.debugMessages.append(stackTrace);
      }
    }
  }

  public static boolean isDebugMode(HttpServletRequest request) {
    // Only the exact lowercase value true enables debug; a missing parameter gives null and so
    // false.
    return "true".equals(request.getParameter(DEBUG_REQUEST_PARAMETER_NAME));
  }

  public static void saveToFile(String fileName, String data, String encoding) throws IOException {
    // FileOutputStream creates or truncates the file, and the writer is closed even when the write
    // fails.
    Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), encoding);
    try {
      writer.write(data);
    }
    finally {
      writer.close();
    }
  }
}
