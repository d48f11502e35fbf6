/*
 * Proxies an HTTP GET or POST to a remote service and writes the service's answer back as
 * text/xml. doRequest splits the path after the context into company, bureau and an optional test
 * flag, and builds a ProxyRequestContext from them. It then builds the service URL from
 * configuration and calls doAttempt up to maxAttemptNumber times until one succeeds. Each attempt
 * reads the input, opens a connection and hands it to the subclass's doProxyRequest, whose string
 * becomes the response body. Result, service URL and raw POST body sit in ThreadLocals so one
 * servlet instance can serve several threads at once, and the finally block of doRequest calls
 * sendResponse on success and on failure.
 */
package com.elrivio.jep.proxyrequest;

import com.elrivio.jep.proxyrequest.configuration.ConfigurationManager;
import com.elrivio.jep.proxyrequest.exception.WrongResponseException;
import com.elrivio.jep.proxyrequest.logger.LoggerHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base servlet that proxies a client request to a remote service. Subclasses supply the outgoing
 * call by implementing doProxyRequest; per-request state (result, service URL, post body) is held
 * per thread, so concurrent requests on one servlet instance keep their own.
 */
public abstract class ProxyRequest extends HttpServlet {
 
  private static final long serialVersionUID = 1L;

  /**
   * Instance-wide, not per thread: when true, doPost reads the whole raw body into postBody before
   * processing. It is false by default, and then doPost never fills postBody.
   */
  private boolean fullRequestBodyNeeded = false;
  
  /**
   * Request attribute under which the SSL socket factory is cached, so every attempt of one
   * request reuses the same factory.
   */
  private static final String SSL_SOCKET_FACTORY_ATTRIBUTE_NAME = "socketFactory";
  /**
   * Request parameter read by the default getProxyRequestInput; it is public so subclasses and
   * callers can use the same name.
   */
  public static final String XML_REQUEST_PARAMETER_NAME = "xml";
  /**
   * Optional parameter; a missing value becomes an empty string before it goes into the context.
   */
  private static final String CONFIG_SUFFIX_REQUEST_PARAMETER_NAME = "configSuffix";
  /**
   * Both this and httpRequestNumber are logged, stored in the context and joined into log file
   * names by getLogFileName.
   */
  private static final String REQUEST_ID_REQUEST_PARAMETER_NAME = "requestID";
  private static final String HTTP_REQUEST_NUMBER_PARAMETER_NAME = "httpRequestNumber";

  /**
   * Upper bound on doAttempt calls per request; the attempt whose number equals it rethrows its
   * error instead of returning false. A value below 1 runs no attempt at all.
   */
  private int maxAttemptNumber;
  /**
   * Charset for text coming from the remote service; here it decodes the error body in
   * checkResponseCode.
   */
  protected String serviceEncoding;
  /**
   * Charset for the client side: request parameters are decoded with it, log files are written
   * with it, and it is declared in the response content type.
   */
  protected String servletEncoding;
  

  /**
   * Every configuration getter below reads through this manager, passing the request context.
   */
  protected ConfigurationManager configurationManager;

  /**
   * Default (no-args) constructor. Initialize max attempt number by default value.(20)
   */
  public ProxyRequest() {
    // Defaults are 20 attempts and windows-1251 for both the service and the servlet encodings.
    this(ProxyRequestConstant.DEFAULT_MAX_ATTEMPT_NUMBER, ProxyRequestConstant.WINDOWS_1251_ENCODING_NAME,
        ProxyRequestConstant.WINDOWS_1251_ENCODING_NAME);
  }

  /**
   * Constructor for custom max attempt number.
   * 
   * @param maxAttemptNumber
   *          maximum attempt of http-request.
   */
  public ProxyRequest(int maxAttemptNumber) {
    this(maxAttemptNumber, ProxyRequestConstant.WINDOWS_1251_ENCODING_NAME,
        ProxyRequestConstant.WINDOWS_1251_ENCODING_NAME);
  }

  /**
   * Without max attempt number constructor.
   * 
   * @param serviceEncoding
   *          encoding for service
   * @param servletEncoding
   *          encoding for servlet
   */
  public ProxyRequest(String serviceEncoding, String servletEncoding) {
    this(ProxyRequestConstant.DEFAULT_MAX_ATTEMPT_NUMBER, serviceEncoding, servletEncoding);
  }

  /**
   * Constructor with custom attempt number and encoding's.
   * 
   * @param maxAttemptNumber
   *          max attempt number
   * @param serviceEncoding
   *          encoding for service
   * @param servletEncoding
   *          encoding for servlet
   */
  public ProxyRequest(int maxAttemptNumber, String serviceEncoding, String servletEncoding) {
    this.maxAttemptNumber = maxAttemptNumber;
    this.serviceEncoding = serviceEncoding;
    this.servletEncoding = servletEncoding;
    // getClass() is the concrete subclass, so a subclass FooProxy creates a manager with the name
    // "FooProxy".
    configurationManager = new ConfigurationManager(getClass().getSimpleName());
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    logger.info(getClass() + ".init()");
    super.init(config);
  }

  @Override
  public void destroy() {
    logger.info("destroy");
    super.destroy();
  }

  public static final Logger logger = Logger.getLogger(ProxyRequest.class.getName());

  /**
   * Result text of the current thread's request: doAttempt stores the service answer, the catch
   * branch of doRequest stores the error message, and the finally block sends it.
   */
  private final ThreadLocal<String> result = new ThreadLocal<>();

  protected String getRequestResult() {
    return result.get();
  }

  protected void setRequestResult(String result) {
    this.result.set(result);
  }

  /**
   * Set once per request by doRequest and read by openConnection on each attempt.
   */
  private final ThreadLocal<String> serviceUrl = new ThreadLocal<>();
  /**
   * Raw POST body bytes, filled by doPost only when fullRequestBodyNeeded is true.
   */
  private final ThreadLocal<byte[]> postBody = new ThreadLocal<>();

  protected String getServiceUrl() {
    return serviceUrl.get();
  }

  protected void setServiceUrl(String serviceUrl) {
    this.serviceUrl.set(serviceUrl);
  }

  /**
   * Retrieve xml parameter.
   * 
   * @param request
   * @return string value of specified parameter name.
   */
  protected String getProxyRequestInput(HttpServletRequest request) throws IOException {

    // Subclasses may override this to take input from elsewhere, such as getPostBody; a null
    // return fails the attempt in doAttempt.
    return request.getParameter(XML_REQUEST_PARAMETER_NAME);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doRequest(request, response);
  }

  protected byte[] getPostBody() {
    return postBody.get();
  }
  
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The body stream is read here, before doRequest reads parameters from the same request.
    if(isFullRequestBodyNeeded()){
      postBody.set(ProxyRequestHelper.getContentByte(request.getInputStream()));      
    }
    doRequest(request, response);
  }

  protected void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    // Must come before the first getParameter call, since the container ignores it once parameters
    // have been decoded.
    request.setCharacterEncoding(servletEncoding);
    String requestId = request.getParameter(REQUEST_ID_REQUEST_PARAMETER_NAME);
    String httpRequestNumber = request.getParameter(HTTP_REQUEST_NUMBER_PARAMETER_NAME);
    logger.info("requestId = " + requestId);
    logger.info("httpRequestNumber = " + httpRequestNumber);
    String configSuffix = request.getParameter(CONFIG_SUFFIX_REQUEST_PARAMETER_NAME);
    configSuffix = configSuffix == null ? "" : configSuffix;
    logger.debug("configSuffix = " + configSuffix);
    String companyId = null;
    String bureauId = null;
    String requestURI = request.getRequestURI();
    String contextPath = request.getContextPath();
    // Everything after the context path, including any servlet path: URI /ctx/acme/b1/test with
    // context /ctx gives /acme/b1/test.
    String pathInfo = requestURI.substring(contextPath.length());
    logger.debug("pathInfo = " + pathInfo);
    
    // Declared outside the try so the finally block can log it; it ends as the number of the
    // attempt that succeeded or, after a rethrow from the last attempt, maxAttemptNumber.
    int attemptNumber = 1;
    ProxyRequestContext context = null;
    try {
      // Tokens are consumed in order: /acme/b1/test yields company acme, bureau b1 and test mode
      // true. A missing company or bureau throws ServletException, which reaches the 500 branch
      // before any attempt runs.
      StringTokenizer pathTokenizer = new StringTokenizer(pathInfo, "/");
      companyId = setCompany(pathTokenizer);
      bureauId = setBureau(pathTokenizer);
      boolean isTestMode = setTestMode(pathTokenizer);
      context = new ProxyRequestContext(request, isTestMode, requestId, companyId, bureauId
          , configSuffix
          ,httpRequestNumber);
      LoggerHelper.infoLog(context, "Begin request " + getRequestParam(request));

      String serviceUrl = buildUrl(context);
      LoggerHelper.debugLog(context, "serviceUrl = " + serviceUrl);
      // Stored per thread so openConnection and subclasses can read it without the context.
      setServiceUrl(serviceUrl);
        for(attemptNumber = 1; attemptNumber <= maxAttemptNumber; attemptNumber++){
          // Only the last attempt lets its exception escape, while earlier ones log and return
          // false. With maxAttemptNumber 3, attempts 1 and 2 may fail quietly, and a failure in
          // attempt 3 reaches the catch below.
          boolean isLastAttempt = attemptNumber == maxAttemptNumber;
          if (doAttempt(context, isLastAttempt)){
            break;
          }
          else{
            LoggerHelper.errorLog(context, attemptNumber + "-th attempt failed");
          }
        }
    }
    catch (Exception e) {
      String message = pathInfo + ": " + e;
      // context is still null when path parsing fails, so its debug buffer is only read once it
      // exists.
      if(LoggerHelper.isDebugMode(request) && context != null){
        message += "\n\nDEBUG INFO:\n" + context.debugMessages.toString();
      }
      LoggerHelper.errorLog(context, e);
      LoggerHelper.errorLog(context, "response.sendError(500, " + message + ")");
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      setRequestResult(message);
    }
    finally {
      // In debug mode the body is wrapped as "result =" plus the result, followed by the context's
      // debug buffer.
      String result = getRequestResult();
      if(LoggerHelper.isDebugMode(request)){
        result = "result =" + result + "\n";
        result += "debug =" + (context != null ? context.debugMessages.toString() : "");
      }
      sendResponse(response, result);
      LoggerHelper.infoLog(context, "End request. AttemptNumber = " + attemptNumber);
    }
  }

  /**
   * Helper for subclasses: any status other than 200 throws WrongResponseException carrying the
   * status, the message and the body decoded with serviceEncoding. Thrown inside doProxyRequest,
   * it fails the attempt like any other error.
   */
  protected void checkResponseCode(HttpURLConnection connection) throws ServletException, IOException {
    int responseCode = connection.getResponseCode();
    final String lineEnd = ". " + System.getProperty("line.separator");
    if (responseCode != HttpURLConnection.HTTP_OK) {
     throw new WrongResponseException("Internal service response code: " + responseCode + lineEnd
          + "Response message: " + connection.getResponseMessage() + lineEnd
          + "Response body: " + ProxyRequestHelper.getContent(connection, serviceEncoding));
    }
  }

  /**
   * Parse request, and return "is test mode" value.
   * 
   * @param pathTokenizer
   *          tokenize input request
   * @return value of is test mode parameter.
   */
  protected boolean setTestMode(StringTokenizer pathTokenizer) {
    // Reads the third path token and compares it case-insensitively with "test"; a missing token
    // or any other value gives false.
    boolean isTestMode = false;
    if (pathTokenizer.hasMoreTokens()) {
      isTestMode = "test".equalsIgnoreCase(pathTokenizer.nextToken());
    }
    else {
      isTestMode = false;
    }
    return isTestMode;
  }

  /**
   * 
   * @param pathTokenizer
   * @return value of the company
   * @throws ServletException
   */
  protected String setCompany(StringTokenizer pathTokenizer) throws ServletException {
    // Consumes the first path token.
    if (pathTokenizer.hasMoreTokens()) {
      return pathTokenizer.nextToken();
    }
    else {
      throw new ServletException("Wrong path: company should be specified in URL path");
    }
  }

  /**
   * 
   * @param pathTokenizer
   * @return value of the bureau
   * @throws ServletException
   */
  protected String setBureau(StringTokenizer pathTokenizer) throws ServletException {
    // Consumes the second path token.
    if (pathTokenizer.hasMoreTokens()) {
      return pathTokenizer.nextToken();
    }
    else {
      throw new ServletException("Wrong path: bureau should be specified in URL path");
    }
  }

  /**
   * 
   * @param response
   * @param data
   *          data for the response message
   * @throws IOException
   */
  protected void sendResponse(HttpServletResponse response, String data) throws IOException {
    // Set before getWriter so the writer encodes with servletEncoding.
    response.setContentType("text/xml; charset=" + servletEncoding);
    PrintWriter out = response.getWriter();
    out.println(data);
    out.close();
  }

  private static String getRequestParam(HttpServletRequest request) {
    // Full URL plus query string, used only for the begin-request log line.
    return request.getRequestURL() + "?" + request.getQueryString();
  }

  /**
   * Override this method in servlet implementation to send the request to the service.
   * 
   * @param httpConnection
   * @param context
   * @param inputData
   * @return result of the request
   * @throws Exception
   */
  protected abstract String doProxyRequest(HttpURLConnection httpConnection, ProxyRequestContext context, String inputData) throws Exception;

  /**
   * Checks Xml request from client. If all is OK, sends request and stores the response as request result.
   * 
   * @param context
   * @param isLastAttempt
   * @return whether the attempt succeeded
   * @throws Exception
   */
  protected boolean doAttempt(ProxyRequestContext context, boolean isLastAttempt) throws Exception {
    // Starts true and turns false only when an attempt that is not the last catches an exception.
    boolean isSuccess = true;
    HttpURLConnection connection = null;
    try {

      // The input is read again on every attempt through the overridable getProxyRequestInput.
      String inputData = getProxyRequestInput(context.getRequest());
      if (inputData == null) {
        throw new ServletException(
            "inputData is null. Maybe 'xml' parameter should be specified in HTTP-request.");
      }
      // An empty directory setting, as judged by ProxyRequestHelper.isEmpty, turns off the file
      // copies of request and response.
      String pathToLogDirectory = getPathToLogDirectory(context);
      if(!ProxyRequestHelper.isEmpty(pathToLogDirectory)){
        LoggerHelper.saveToFile(pathToLogDirectory + getLogFileName("servletRequest", context), inputData, servletEncoding);        
      }


        // Logs both the character count and the byte count in servletEncoding; they differ for
        // multibyte characters.
        int xmlLength = inputData.getBytes(servletEncoding).length;
        LoggerHelper.debugLog(context,"inputData (xml) length = " + inputData.length());
        LoggerHelper.debugLog(context,"inputData (xml) bytes Length = " + xmlLength);
        // Hook called just before openConnection, so an override can still change the service URL
        // through setServiceUrl for this attempt.
        buildGetParameters(context, inputData);
        connection = openConnection(context);
      // The subclass performs the actual exchange, and the string it returns becomes the response
      // body.
      String result = doProxyRequest(connection, context, inputData);
      if(!ProxyRequestHelper.isEmpty(pathToLogDirectory)){
        LoggerHelper.saveToFile(pathToLogDirectory + getLogFileName("servletReponse_", context), result, servletEncoding);        
      }
      setRequestResult(result);
      
    }
    catch (Exception ex) {
      // The last attempt rethrows so that doRequest's catch turns it into a 500; earlier ones are
      // logged and reported as false so the loop tries again.
      if(isLastAttempt){
        throw ex;
      }
      else{
        LoggerHelper.errorLog(context, "doAttempt error: ", ex);
        isSuccess = false;
      }
    }
    finally {
      // Runs on success and on failure, so each attempt's connection is disconnected before the
      // next one opens.
      closeConnection(connection);
    }
    return isSuccess;
  }

  private static String getLogFileName(String prefix, ProxyRequestContext context) throws ServletException {
    // Prefix servletRequest, requestID 42 and httpRequestNumber 3 give servletRequest42_3.xml; a
    // missing parameter appears as "null" in the name.
    String fileName = prefix + context.getRequestId() + "_" + context.getHttpRequestNumber() + ".xml";
    // Rejecting slashes, backslashes and NUL keeps the name a plain file name inside the
    // configured directory; the exception fails the attempt like any other error.
    if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
      throw new ServletException("Wrong requestID or httpRequestNumber: path separators are not allowed");
    }
    return fileName;
  }

  protected void closeConnection(HttpURLConnection connection) {
    if(connection != null){
      connection.disconnect();
    }
  }

  /**
   * The connection is returned unconnected, so doProxyRequest can still set the method and
   * headers; only HTTPS connections get the per-request socket factory.
   */
  protected HttpURLConnection openConnection(ProxyRequestContext context) throws IOException, ServletException {
    URL url = new URL(getServiceUrl());
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    if(connection instanceof HttpsURLConnection){
      ((HttpsURLConnection)connection).setSSLSocketFactory(getSSLSocketFactory(context));
    }
    return connection;
  }

  /**
   * Empty by default; called once per attempt, after the input check and before the connection
   * opens.
   */
  protected void buildGetParameters(ProxyRequestContext context, String inputData){
    
  }
  
  protected String buildUrl(ProxyRequestContext context) throws ServletException {
    String remoteHostUrl = getRemoteHostUrl(context);
    String remoteHostProtocol = getRemoteHostProtocol(context);
    int remoteHostPort = getRemoteHostPort(context);
    String remoteHostPath = getRemoteHostPath(context);
    if(ProxyRequestHelper.isEmpty(remoteHostProtocol)){
      remoteHostProtocol = "http" + (remoteHostPort == 443 ? "s" : "");
    }    
    return remoteHostProtocol + "://" + remoteHostUrl + ":" + remoteHostPort + remoteHostPath;
  }

  protected String getRemoteHostPath(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "REMOTE_HOST_PATH");
  }

  protected String getRemoteHostProtocol(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "REMOTE_HOST_PROTOCOL");
  }

  /**
   * Read as an int; the value also picks the default protocol in buildUrl.
   */
  protected int getRemoteHostPort(ProxyRequestContext context) throws ServletException{
    return configurationManager.getConfigurationInt(context, "REMOTE_HOST_PORT");
  }

  protected String getPathToLogDirectory(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "PATH_TO_LOG_DIRECTORY");
  }

  protected String getRemoteHostUrl(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "REMOTE_HOST_URL");
  }  

  /**
   * Configuration readers for subclasses, each looking up one key for the request's context.
   */
  protected String getKeyStorePassword(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "KEYSTORE_PASSWORD");
  }  

  protected String getRequestSignKeyName(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "REQUEST_SIGN_KEY_NAME");
  }
  
  protected String getResponseCertificateStoreName(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "RESPONSE_CERTIFICATE_STORE_NAME");
  }
  
  protected String getCertificateName(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfiguration(context, "CERTIFICATE_NAME");
  }

  protected boolean isDecodingRequired(ProxyRequestContext context) throws ServletException {
    return configurationManager.getConfigurationBoolean(context, "DECODING_REQUIRED");
  }
  
  /**
   * Created once per request and cached as a request attribute, so later attempts of the same
   * request skip creation. Any creation error is logged and rethrown as ServletException.
   */
  private SSLSocketFactory getSSLSocketFactory(ProxyRequestContext context) throws ServletException {
    SSLSocketFactory sslSocketFactory = (SSLSocketFactory) context.getRequest().getAttribute(SSL_SOCKET_FACTORY_ATTRIBUTE_NAME);
    if(sslSocketFactory == null){
      try {
        sslSocketFactory = createSSLSocketFactory();
        context.getRequest().setAttribute(SSL_SOCKET_FACTORY_ATTRIBUTE_NAME, sslSocketFactory);
      }
      catch (Exception ex) {
        LoggerHelper.errorLog(context, ex);
        throw new ServletException("SSLSocketFactory creation error: " + ex.getLocalizedMessage());
      }
    }
    return sslSocketFactory;
  }
  
  /**
   * Overridable; the default is the JVM's default SSL socket factory.
   */
  protected SSLSocketFactory createSSLSocketFactory() throws Exception {
    return (SSLSocketFactory) SSLSocketFactory.getDefault();
  }

  @Deprecated
  public boolean isSslNeeded(ProxyRequestContext context) throws ServletException {
    // Uses the same port-443 rule that buildUrl applies to the default protocol.
    return getRemoteHostPort(context) == 443;
  }

  public boolean isFullRequestBodyNeeded() {
    return fullRequestBodyNeeded;
  }

  public void setFullRequestBodyNeeded(boolean fullRequestBodyNeeded) {
    this.fullRequestBodyNeeded = fullRequestBodyNeeded;
  }

  

}
