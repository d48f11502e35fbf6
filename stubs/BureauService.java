// Stand-in for the remote bureau service, which can't be had here. Run it with the JDK as it is:
// java stubs/BureauService.java 8081
// It answers every request with text/xml that carries the path it was called on and the body it received.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BureauService {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String received = new String(exchange.getRequestBody().readAllBytes(), "windows-1251");
      String answer = "<answer path=\"" + exchange.getRequestURI().getPath() + "\">" + received + "</answer>";
      byte[] bytes = answer.getBytes("windows-1251");
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=windows-1251");
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    });
    server.start();
    System.out.println("BureauService (stand-in) listening on port " + port);
  }
}
