// Stand-in for Facebook's Graph API servers, which can't be reached here: an https URL handler that a
// test installs, answering the requests the SDK sends to graph.facebook.com from memory, and refusing
// every other host. A test adds users and friendships and issues tokens; it answers GET me,
// GET me/friends and POST me/feed for a known token, and an OAuth error for any other.
package graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphApi extends URLStreamHandler {
  private Map<String, String> names_ = new HashMap<String, String>();
  private Map<String, List<String>> friends_ = new HashMap<String, List<String>>();
  private Map<String, List<String>> feeds_ = new HashMap<String, List<String>>();
  private Map<String, String> tokens_ = new HashMap<String, String>();
  private int posts_;

  public synchronized void addUser(String id, String name) {
    names_.put(id, name);
    friends_.put(id, new ArrayList<String>());
    feeds_.put(id, new ArrayList<String>());
  }

  public synchronized void addFriends(String id, String otherId) {
    friends_.get(id).add(otherId);
    friends_.get(otherId).add(id);
  }

  public synchronized String issueToken(String id) {
    String token = "token." + id + "." + (tokens_.size() + 1);
    tokens_.put(token, id);
    return token;
  }

  public synchronized List<String> feed(String id) {
    return new ArrayList<String>(feeds_.get(id));
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    if (!"graph.facebook.com".equals(url.getHost())) {
      throw new IOException("No network here: " + url);
    }
    return new Connection(url);
  }

  // Answers a request with its JSON: an error's is sent with HTTP status 400.
  private synchronized JSONObject answer(String method, String path, Map<String, String> params) throws JSONException {
    String id = tokens_.get(params.get("access_token"));
    if (id == null) {
      return error("Invalid OAuth access token.", "OAuthException", 190);
    }
    if (method.equals("GET") && path.equals("me")) {
      return user(id);
    } else if (method.equals("GET") && path.equals("me/friends")) {
      JSONArray data = new JSONArray();
      for (String friend : friends_.get(id)) {
        data.put(user(friend));
      }
      return new JSONObject().put("data", data);
    } else if (method.equals("POST") && path.equals("me/feed") && params.containsKey("message")) {
      feeds_.get(id).add(params.get("message"));
      return new JSONObject().put("id", id + "_" + (++posts_));
    }
    return error("Unsupported " + method + " request: " + path, "GraphMethodException", 100);
  }

  private JSONObject user(String id) throws JSONException {
    return new JSONObject().put("id", id).put("name", names_.get(id));
  }

  private static JSONObject error(String message, String type, int code) throws JSONException {
    return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
  }

  // Reads the query's parameters: the SDK sends each one there, for a POST as well as in its body.
  private static Map<String, String> params(String query) throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    for (String pair : (query == null ? "" : query).split("&")) {
      String[] parts = pair.split("=", 2);
      params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
    }
    return params;
  }

  private final class Connection extends HttpURLConnection {
    private ByteArrayOutputStream body_ = new ByteArrayOutputStream();
    private byte[] answer_;

    Connection(URL url) {
      super(url);
    }

    private void answer() throws IOException {
      if (answer_ == null) {
        String path = url.getPath().replaceFirst("^/(v[0-9.]+/)?", "");
        try {
          JSONObject answer = GraphApi.this.answer(getRequestMethod(), path, params(url.getQuery()));
          responseCode = answer.has("error") ? 400 : 200;
          answer_ = answer.toString().getBytes("UTF-8");
        } catch (JSONException ex) {
          throw new IOException(ex);
        }
      }
    }

    /**
     * Marks the connection open without any network, whereas the JDK's connection reaches the host
     * here.
     */
    @Override
    public void connect() {
      connected = true;
    }

    /**
     * Nothing to release here, since no socket is ever opened; the JDK's connection closes its
     * socket in this method.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
      return false;
    }

    /**
     * The body is buffered but never read, and it is returned even without doOutput set, where the
     * JDK's connection throws a ProtocolException; answers rest on the query alone.
     */
    @Override
    public OutputStream getOutputStream() {
      return body_;
    }

    @Override
    public int getResponseCode() throws IOException {
      answer();
      return responseCode;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      answer();
      if (responseCode >= 400) {
        throw new IOException("HTTP " + responseCode);
      }
      return new ByteArrayInputStream(answer_);
    }

    @Override
    public InputStream getErrorStream() {
      return (answer_ != null && responseCode >= 400) ? new ByteArrayInputStream(answer_) : null;
    }
  }
}
