/*
 * Runs EchoProxy in an embedded Jetty server on a free port, in front of a local HttpServer on
 * port 18081. That server echoes the path and body in windows-1251, fails on /fail, and fails the
 * first /flaky call. Each test posts to the proxy and checks the status, body or content type.
 * Together they cover routing by company and bureau path, test mode and config suffix, error
 * reporting, retry, debug output, log files, raw request bodies, and isolation between concurrent
 * requests.
 */
package com.elrivio.jep.proxyrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyRequestTest {

  /**
   * The subclass a caller writes: it POSTs the input (or the raw client body) and returns the answer.
   */
  public static class EchoProxy extends ProxyRequest {
    private static final long serialVersionUID = 1L;

    public EchoProxy() {
      super(2);
    }

    @Override
    protected String doProxyRequest(HttpURLConnection connection, ProxyRequestContext context, String inputData) throws Exception {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      OutputStream out = connection.getOutputStream();
      // With the full-body flag set, the raw client POST body is forwarded instead of the
      // extracted input.
      out.write(isFullRequestBodyNeeded() ? getPostBody() : inputData.getBytes(serviceEncoding));
      out.close();
      checkResponseCode(connection);
      return ProxyRequestHelper.getContent(connection, serviceEncoding);
    }

    @Override
    protected void buildGetParameters(ProxyRequestContext context, String inputData) {
      // Waiting here and again in closeConnection holds each request of a pair until the other
      // arrives, so the two overlap inside the proxy.
      pair();
    }

    @Override
    protected void closeConnection(HttpURLConnection connection) {
      pair();
      super.closeConnection(connection);
    }
  }

  /** When a test sets it, each request waits here until the other request of the pair comes too. */
  private static volatile CyclicBarrier pairing;

  /**
   * Does nothing when pairing is null. A timeout after 10 seconds or an interrupt becomes an
   * unchecked exception that fails that request. The field is volatile so the server threads see
   * the test thread's assignment.
   */
  private static void pair() {
    if (pairing != null) {
      try {
        pairing.await(10, TimeUnit.SECONDS);
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * One servlet instance is shared with the running server, so setFullRequestBodyNeeded in a test
   * changes what the server does.
   */
  private static final EchoProxy proxy = new EchoProxy();
  /**
   * Counts /flaky calls across the class; only the call that reads 0 fails.
   */
  private static final AtomicInteger flakyCalls = new AtomicInteger();
  private static HttpServer service;
  private static Server jetty;
  private static String proxyUrl;

  /**
   * These hold the results of this instance's last post, so the concurrent test uses separate
   * instances to give each thread its own.
   */
  private int status;
  private String body;
  private String contentType;

  @BeforeClass
  public static void start() throws Exception {
    // Fixed port 18081, which the proxy's service URLs name, as the debug test's serviceUrl shows.
    service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18081), 0);
    service.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String received = new String(ProxyRequestHelper.getContentByte(exchange.getRequestBody()), "windows-1251");
      // Example: the first /flaky call reads 0 and answers 500 "down"; the second reads 1 and
      // echoes.
      boolean fails = path.equals("/fail") || (path.equals("/flaky") && flakyCalls.getAndIncrement() == 0);
      byte[] answer = (fails ? "down" : "<echo path=\"" + path + "\">" + received + "</echo>").getBytes("windows-1251");
      exchange.sendResponseHeaders(fails ? 500 : 200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    service.start();
    // Port 0 lets Jetty choose a free port, which is read back from its connector once the server
    // has started.
    jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(new ServletHolder(proxy), "/*");
    jetty.setHandler(handler);
    jetty.start();
    proxyUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
    service.stop(0);
  }

  private void post(String pathAndQuery, String contentType, String data) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(proxyUrl + pathAndQuery).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", contentType);
    OutputStream out = connection.getOutputStream();
    out.write(data.getBytes("windows-1251"));
    out.close();
    status = connection.getResponseCode();
    this.contentType = connection.getContentType();
    // For any status other than 200 the error stream is read, since getInputStream throws on an
    // error status.
    InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
    body = new String(ProxyRequestHelper.getContentByte(in), "windows-1251");
  }

  private void postXml(String pathAndQuery, String xml) throws Exception {
    // The xml form field is URL-encoded in windows-1251, the same encoding post uses for the
    // bytes.
    post(pathAndQuery, "application/x-www-form-urlencoded", "xml=" + URLEncoder.encode(xml, "windows-1251"));
  }

  @Test
  public void requestReachesTheConfiguredServiceAndItsAnswerComesBack() throws Exception {
    postXml("/acme/b1", "<a>1</a>");
    assertEquals(200, status);
    assertTrue(contentType, contentType.startsWith("text/xml"));
    // Posting to /acme/b1 reached the service on /service, and the proxy answered with an XML
    // content type.
    assertEquals("<echo path=\"/service\"><a>1</a></echo>", body.trim());
  }

  @Test
  public void testPathAndConfigSuffixPickTheirOwnSettings() throws Exception {
    postXml("/acme/b1/test", "<a/>");
    assertEquals("<echo path=\"/test-service\"><a/></echo>", body.trim());
    // A configSuffix query parameter selects a different setting, here /alt-service.
    postXml("/acme/b1?configSuffix=_alt", "<a/>");
    assertEquals("<echo path=\"/alt-service\"><a/></echo>", body.trim());
  }

  @Test
  public void errorsEndIn500WithTheirMessage() throws Exception {
    // Each of these ends in a 500 whose body carries the message: a path without a bureau, a form
    // without an xml field, and a bureau whose service answers 500.
    postXml("/acme", "<a/>");
    assertEquals(500, status);
    assertTrue(body, body.contains("bureau should be specified"));
    post("/acme/b1", "application/x-www-form-urlencoded", "other=1");
    assertEquals(500, status);
    assertTrue(body, body.contains("inputData is null"));
    postXml("/acme/broken", "<a/>");
    assertEquals(500, status);
    assertTrue(body, body.contains("Internal service response code: 500") && body.contains("Response body: down"));
  }

  @Test
  public void failedFirstAttemptIsRetried() throws Exception {
    postXml("/acme/flaky", "<a/>");
    assertEquals(200, status);
    // Two service calls were made: the failed first one and the successful retry.
    assertEquals(2, flakyCalls.get());
    assertEquals("<echo path=\"/flaky\"><a/></echo>", body.trim());
  }

  @Test
  public void debugModeAddsTheDebugMessages() throws Exception {
    // requestID sets the id shown in each debug line, and the body then holds the result followed
    // by the collected debug messages.
    postXml("/acme/b1?debug=true&requestID=r7", "<a/>");
    assertTrue(body, body.startsWith("result =<echo path=\"/service\">"));
    assertTrue(body, body.contains("debug =requestId = r7") && body.contains("serviceUrl = http://localhost:18081/service"));
  }

  @Test
  public void logDirectoryReceivesTheRequestAndResponse() throws Exception {
    File directory = new File("target/proxy-logs");
    // The directory must exist before the post. The file names combine requestID r1 and
    // httpRequestNumber 2.
    directory.mkdirs();
    postXml("/acme/logged?requestID=r1&httpRequestNumber=2", "<a/>");
    assertEquals("<a/>", new String(Files.readAllBytes(new File(directory, "servletRequestr1_2.xml").toPath()), "windows-1251"));
    assertEquals("<echo path=\"/service\"><a/></echo>",
        new String(Files.readAllBytes(new File(directory, "servletReponse_r1_2.xml").toPath()), "windows-1251"));
  }

  @Test
  public void fullRequestBodyReachesTheSubclass() throws Exception {
    // The flag is reset in finally because it lives on the shared servlet and would otherwise
    // affect later tests.
    proxy.setFullRequestBodyNeeded(true);
    try {
      // xml=x supplies input so the request is not refused, while the bytes forwarded are the raw
      // text/plain body.
      post("/acme/b1?xml=x", "text/plain", "<raw>body</raw>");
    }
    finally {
      proxy.setFullRequestBodyNeeded(false);
    }
    assertEquals("<echo path=\"/service\"><raw>body</raw></echo>", body.trim());
  }

  @Test
  public void concurrentRequestsKeepTheirOwnServiceUrlBodyAndResult() throws Exception {
    ProxyRequestTest first = new ProxyRequestTest();
    ProxyRequestTest second = new ProxyRequestTest();
    // The first post runs on another thread while this thread sends the second, and the barrier
    // makes the two overlap.
    FutureTask<Void> firstRequest = new FutureTask<>(() -> {
      first.post("/acme/b1?xml=x", "text/plain", "<first/>");
      return null;
    });
    proxy.setFullRequestBodyNeeded(true);
    pairing = new CyclicBarrier(2);
    try {
      new Thread(firstRequest).start();
      second.post("/acme/b1/test?xml=x", "text/plain", "<second/>");
      firstRequest.get();
    }
    finally {
      pairing = null;
      proxy.setFullRequestBodyNeeded(false);
    }
    // Each request gets back its own service path and its own body, so concurrent requests share
    // no per-request state.
    assertEquals("<echo path=\"/service\"><first/></echo>", first.body.trim());
    assertEquals("<echo path=\"/test-service\"><second/></echo>", second.body.trim());
  }
}
