/*
 * Carries one request's values from ProxyRequest.doRequest to the attempts, configuration lookups
 * and subclasses. Every setter is private, so only the constructor sets these values, and
 * debugMessages is the one public mutable field.
 */
package com.elrivio.jep.proxyrequest;

import javax.servlet.http.HttpServletRequest;

public class ProxyRequestContext {
  private HttpServletRequest request;

  /**
   * companyId and bureauId are the first two path tokens. requestId and httpRequestNumber are null
   * when their parameters are absent, while ProxyRequest never passes a null configSuffix.
   */
  public ProxyRequestContext(HttpServletRequest request, boolean isTestMode, String requestId, String companyId, String bureauId
      , String configSuffix, String httpRequestNumber) {
    setRequest(request);
    setTestMode(isTestMode);
    setRequestId(requestId);
    setCompanyId(companyId);
    setBureauId(bureauId);
    setConfigSuffix(configSuffix);
    setHttpRequestNumber(httpRequestNumber);
  }
  
  public HttpServletRequest getRequest() {
    return request;
  }
  private void setRequest(HttpServletRequest request) {
    this.request = request;
  }
  
  /**
   * The default false is always overwritten by the constructor.
   */
  private boolean isTestMode = false;
  public String getBureauId() {
    return bureauId;
  }

  private void setBureauId(String bureauId) {
    this.bureauId = bureauId;
  }

  public String getCompanyId() {
    return companyId;
  }

  private void setCompanyId(String companyId) {
    this.companyId = companyId;
  }

  private String requestId;
  private String companyId;
  private String bureauId;
  private String configSuffix;
  public String getRequestId() {
    return requestId;
  }

  private void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  /**
   * Any code holding the context may append here; in debug mode ProxyRequest adds the contents to
   * the response and to the error message.
   */
  public StringBuffer debugMessages = new StringBuffer();

  public String getConfigSuffix() {
    return configSuffix;
  }

  private void setConfigSuffix(String configSuffix) {
    this.configSuffix = configSuffix;
  }
  
  public boolean isTestMode() {
    return isTestMode;
  }

  private void setTestMode(boolean isTestMode) {
    this.isTestMode = isTestMode;
  }

  private String httpRequestNumber;

  public String getHttpRequestNumber() {
    return httpRequestNumber;
  }

  private void setHttpRequestNumber(String httpRequestNumber) {
    this.httpRequestNumber = httpRequestNumber;
  }

}
