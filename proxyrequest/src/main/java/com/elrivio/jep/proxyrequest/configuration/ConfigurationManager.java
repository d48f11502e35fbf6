/*
 * Loads one properties resource lazily on the first lookup and answers typed settings for a
 * request context. Each lookup builds a key from the context's company, bureau, test flag and
 * suffix, then reads that key from the cached Properties. The int and boolean variants wrap the
 * string lookup.
 */
package com.elrivio.jep.proxyrequest.configuration;

import com.elrivio.jep.proxyrequest.ProxyRequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * Settings of one servlet class, read once from the classpath resource "/<name>.properties". The key
 * of a parameter is "<companyId>.<bureauId>.[test.]<parameterName><configSuffix>".
 */
public class ConfigurationManager {
  private String fileName;
  private Properties properties;

  public ConfigurationManager(String name) {
    fileName = "/" + name + ".properties";
  }

  /**
   * Synchronized so that concurrent first lookups load the file once. A missing or unreadable
   * resource throws on every call, since properties stays null.
   */
  private synchronized Properties getProperties() throws ServletException {
    if (properties == null) {
      InputStream in = ConfigurationManager.class.getResourceAsStream(fileName);
      if (in == null) {
        throw new ServletException("Configuration file " + fileName + " is not found");
      }
      try {
        Properties loaded = new Properties();
        loaded.load(in);
        // Assigned only after load succeeds, so a partly read file is never cached.
        properties = loaded;
      }
      catch (IOException e) {
        throw new ServletException("Configuration file " + fileName + " is not read: " + e, e);
      }
      finally {
        try {
          in.close();
        }
        catch (IOException e) {
          // The settings are read already; a failed close loses nothing.
        }
      }
    }
    return properties;
  }

  private static String getKey(ProxyRequestContext context, String parameterName) {
    // Example: company acme, bureau b1, test mode on, suffix _alt and name serviceUrl give
    // acme.b1.test.serviceUrl_alt.
    return context.getCompanyId() + "." + context.getBureauId() + "." + (context.isTestMode() ? "test." : "")
        + parameterName + context.getConfigSuffix();
  }

  public String getConfiguration(ProxyRequestContext context, String parameterName) throws ServletException {
    // Properties returns null when the key is absent.
    return getProperties().getProperty(getKey(context, parameterName));
  }

  public int getConfigurationInt(ProxyRequestContext context, String parameterName) throws ServletException {
    String value = getConfiguration(context, parameterName);
    try {
      // An absent key gives null, and parseInt rejects null with NumberFormatException, so it is
      // reported the same way as a non-number.
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      throw new ServletException("Configuration " + getKey(context, parameterName) + " is not a number: " + value);
    }
  }

  public boolean getConfigurationBoolean(ProxyRequestContext context, String parameterName) throws ServletException {
    // An absent key, or any value other than true in any letter case, reads as false.
    return "true".equalsIgnoreCase(getConfiguration(context, parameterName));
  }
}
