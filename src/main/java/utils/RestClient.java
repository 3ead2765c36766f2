package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP with basic auth for both access managers. A status of 400 or more ends the call with an
 * exception, except where the caller asks for the status itself.
 */
public class RestClient {

  private final String baseUrl;
  private final String authorization;

  public RestClient(String baseUrl, String user, String pwd) {
    this.baseUrl = baseUrl;
    this.authorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
  }

  public String url(String path) {
    return baseUrl + path;
  }

  public static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * The body of a GET; null for a null link or a 404.
   */
  public String get(String url) {
    if (url == null) {
      return null;
    }
    Response response = send("GET", url, null, null);
    return response.status == 404 ? null : check("GET", url, response);
  }

  /**
   * The body that a POST of body answers.
   */
  public String post(String url, String contentType, String body) {
    return check("POST", url, send("POST", url, contentType, body));
  }

  public int delete(String url) {
    return send("DELETE", url, null, null).status;
  }

  public Response send(String method, String url, String contentType, String body) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("Authorization", authorization);
      connection.setRequestProperty("Accept", "application/json");
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return new Response(status, text);
    } catch (IOException e) {
      throw new UncheckedIOException(method + " " + url + " failed", e);
    }
  }

  private static String check(String method, String url, Response response) {
    if (response.status >= 400) {
      throw new IllegalStateException(method + " " + url + " refused: " + response.status + " "
          + response.body);
    }
    return response.body;
  }

  public static class Response {
    public final int status;
    public final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }
}
