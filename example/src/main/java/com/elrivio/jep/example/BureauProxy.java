/*
 * Sends the client's input to the remote service as an XML POST body and returns the service's
 * answer as text. Both are encoded with the inherited serviceEncoding.
 */
package com.elrivio.jep.example;

import com.elrivio.jep.proxyrequest.ProxyRequest;
import com.elrivio.jep.proxyrequest.ProxyRequestContext;
import com.elrivio.jep.proxyrequest.ProxyRequestHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Forwards the client's xml to the bureau service set in BureauProxy.properties and returns its answer.
 */
public class BureauProxy extends ProxyRequest {
  private static final long serialVersionUID = 1L;

  @Override
  protected String doProxyRequest(HttpURLConnection connection, ProxyRequestContext context, String inputData) throws Exception {
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "text/xml; charset=" + serviceEncoding);
    OutputStream out = connection.getOutputStream();
    // The body is written and closed before the status is checked, because reading the response
    // code sends the request.
    out.write(inputData.getBytes(serviceEncoding));
    out.close();
    // If the status is accepted, getContent reads the answer body.
    checkResponseCode(connection);
    return ProxyRequestHelper.getContent(connection, serviceEncoding);
  }
}
