/*
 * start() runs run() on a daemon thread that binds the socket and accepts connections until an
 * accept fails or shutdown() closes the socket. Each accepted socket goes to answer() on its own
 * daemon thread. answer() parses the request line, headers, query and any body into the uri,
 * header and parms the Handler receives. It then sends the Handler's Response, or a plain-text
 * 400, 404 or 500. The stopped flag and the server socket are shared by run() and shutdown() and
 * are read and written only while holding the instance lock.
 */
package com.synotro.android.controller;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Small embedded HTTP/1.0-1.1 server: the HTTP gateway of NetworkService and the
 * local resource server of the HTML5 controller. One thread accepts, each request
 * is answered on its own thread, and every connection is closed after its response.
 */
public class ServeHttp implements Runnable
{
  private static final String TAG = "ServeHttp";
  /**
   * Longest request or header line accepted, in bytes; MAX_BODY caps Content-Length, and
   * READ_TIMEOUT is the per-connection read wait in milliseconds.
   */
  private static final int MAX_LINE = 8192;
  private static final int MAX_BODY = 65536;
  private static final int READ_TIMEOUT = 10000;

  public interface Handler
  {
  /**
   * Receives the decoded path, the method as sent, the headers with their names as received, and
   * the query and form parameters merged; returning null yields 404 and throwing a
   * RuntimeException yields 500.
   */
  Response serve(String uri, String method, Properties header, Properties parms);
  }

  private final int port;
  private final Handler handler;
  private final InetAddress bind;
  /**
   * The constructors set exactly one of bind and bindHost. bindHost is resolved only when run
   * binds, so a failed lookup ends the server thread instead of the constructor. A null bind
   * address binds all local addresses.
   */
  private final String bindHost;
  private ServerSocket server;
  private boolean stopped;

  public ServeHttp(int port, Handler handler, InetAddress bind)
    {
    this.port = port;
    this.handler = handler;
    this.bind = bind;
    this.bindHost = null;
    }

  public ServeHttp(int port, Handler handler, String bindHost)
    {
    this.port = port;
    this.handler = handler;
    this.bind = null;
    this.bindHost = bindHost;
    }

  /* binds and accepts on a thread of its own; a bind failure is logged */
  public void start()
    {
    Thread t = new Thread(this, TAG + " " + port);
    t.setDaemon(true);
    t.start();
    }

  public void shutdown()
    {
    synchronized (this)
      {
      stopped = true;
      if (server != null)
        {
        try {server.close();} catch (IOException ex) { }
        }
      }
    }

  public void run()
    {
    ServerSocket ss = null;
    try
      {
      synchronized (this)
        {
        // Because stopped is checked under the lock, a shutdown() that came before this thread ran
        // makes it exit without binding. A shutdown() that comes later finds server set and closes
        // it.
        if (stopped)
          return;
        ss = server = new ServerSocket();
        }
      // Lets a restarted server bind the port again while old connections linger in TIME_WAIT.
      ss.setReuseAddress(true);
      ss.bind(new InetSocketAddress(bindHost != null ? InetAddress.getByName(bindHost) : bind, port));
      while (true)
        {
        // Blocks until a client connects; when shutdown() closes the socket, this throws and the
        // loop ends.
        final Socket s = ss.accept();
        Thread t = new Thread(new Runnable()
          {
          public void run()
            {
            answer(s);
            }
          }, TAG + " request");
        t.setDaemon(true);
        t.start();
        }
      }
    catch (IOException ex)
      {
      synchronized (this)
        {
        // Failures after shutdown() are expected and are not logged.
        if (!stopped)
          Log.v(TAG, "HTTP server on port " + port + " stopped: " + ex.getMessage(), ex);
        }
      }
    finally
      {
      if (ss != null)
        {
        try {ss.close();} catch (IOException ex) { }
        }
      }
    }

  /* reads one request, lets the handler serve it and closes the connection */
  void answer(Socket s)
    {
    try
      {
      // A client that sends nothing for this long gets a timeout IOException, and its connection
      // is closed without an answer.
      s.setSoTimeout(READ_TIMEOUT);
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      Response res;
      // Starts as GET so that a 400 for an unreadable request line still sends its body.
      String method = "GET";
      try
        {
        // "GET /a?x=1 HTTP/1.1" splits into method, target and version; a line with no space is
        // answered with 400.
        String[] request = readLine(in).split(" ");
        if (request.length < 2)
          throw new IllegalArgumentException("bad request line");
        method = request[0];
        Properties header = new Properties();
        String line;
        while ((line = readLine(in)).length() > 0)
          {
          int colon = line.indexOf(':');
          // Lines without a colon, or starting with one, are skipped; a repeated header name keeps
          // its last value.
          if (colon > 0)
            header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
          }

        Properties parms = new Properties();
        String target = request[1];
        int query = target.indexOf('?');
        if (query >= 0)
          {
          decodeParms(target.substring(query + 1), parms);
          target = target.substring(0, query);
          }
        // Escaping the plus sign first keeps it literal in the path, so "/a+b%20c" decodes to
        // "/a+b c", while in parameters URLDecoder turns a plus into a space. A malformed escape
        // such as "%zz" throws IllegalArgumentException and becomes 400.
        String uri = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8");

        /* read any body, so that closing the socket does not reset the connection */
        String length = headerValue(header, "Content-Length");
        if (length != null)
          {
          // A value that is not a number throws NumberFormatException, which is an
          // IllegalArgumentException, so it also becomes 400.
          int size = Integer.parseInt(length.trim());
          if (size < 0 || size > MAX_BODY)
            throw new IllegalArgumentException("bad content length");
          byte[] body = new byte[size];
          // read may return fewer bytes than asked for, so this loops until size bytes have
          // arrived.
          for (int got = 0, n; got < size; got += n)
            {
            if ((n = in.read(body, got, size - got)) < 0)
              throw new IOException("body truncated");
            }
          String type = headerValue(header, "Content-Type");
          if ("POST".equals(method) && type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
            decodeParms(new String(body, "ISO-8859-1"), parms);
          }

        try
          {
          res = handler.serve(uri, method, header, parms);
          if (res == null)
            res = text("404 Not Found");
          }
        catch (RuntimeException ex)
          {
          Log.v(TAG, "Exception serving " + uri + ": " + ex.getMessage(), ex);
          res = text("500 Internal Server Error");
          }
        }
      catch (IllegalArgumentException ex)
        {
        res = text("400 Bad Request");
        }
      // A HEAD request gets the same headers, including Content-Length, but no body.
      res.send(out, !"HEAD".equals(method));
      }
    catch (IOException ex)
      {
      // client went away or timed out
      }
    finally
      {
      // Runs on every path, including a parse failure that sent nothing.
      try {s.close();} catch (IOException ex) { }
      }
    }

  private Response text(String status)
    {
    // The status text doubles as the plain-text body, e.g. "404 Not Found".
    byte[] msg = status.getBytes();
    return new Response(status, "text/plain", msg, msg.length);
    }

  private static String headerValue(Properties header, String name)
    {
    // Properties keys compare case-sensitively, so this scans every name and matches it ignoring
    // case.
    for (String key : header.stringPropertyNames())
      {
      if (key.equalsIgnoreCase(name))
        return header.getProperty(key);
      }
    return null;
    }

  private static void decodeParms(String query, Properties parms) throws IOException
    {
    for (String pair : query.split("&"))
      {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
      // "a=1&b&&c=%20" gives a = "1", b = "" and c = " "; the empty piece between the two
      // ampersands is skipped, and a repeated name keeps its last value.
      parms.put(name, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "");
      }
    }

  /* one header line without its CR LF; an empty string ends the header */
  private static String readLine(InputStream in) throws IOException
    {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    // Reads byte by byte up to LF and drops every CR, so lines ending in a bare LF are accepted
    // too. If the stream ends before an LF, an IOException closes the connection with no response.
    while ((c = in.read()) != '\n')
      {
      if (c < 0)
        throw new IOException("connection closed");
      // A line longer than MAX_LINE bytes gets a 400 answer.
      if (line.size() >= MAX_LINE)
        throw new IllegalArgumentException("line too long");
      if (c != '\r')
        line.write(c);
      }
    return line.toString("ISO-8859-1");
    }

  /**
   * Answer to a request: status, content type, body (bytes or stream) and extra headers.
   */
  public class Response
  {
  private final String status;
  private final String mime;
  private final byte[] body;
  private final InputStream data;
  /**
   * -1 means the length is unknown: no Content-Length is sent and the stream is copied until it
   * ends.
   */
  private final int length;
  /**
   * Insertion order is kept, so headers go out in the order they were added.
   */
  private final Map<String, String> headers = new LinkedHashMap<String, String>();

  public Response(String status, String mime, byte[] body, int length)
    {
    this.status = status;
    this.mime = mime;
    this.body = body;
    this.data = null;
    // A null body forces the length to 0.
    this.length = body == null ? 0 : length;
    }

  /* stream of unknown length: sent without Content-Length, the close ends it */
  public Response(String status, String mime, InputStream data)
    {
    this(status, mime, data, -1);
    }

  public Response(String status, String mime, InputStream data, int length)
    {
    this.status = status;
    this.mime = mime;
    this.body = null;
    this.data = data;
    this.length = data == null ? 0 : length;
    }

  /* replaces any earlier value of the same header */
  public void addHeader(String name, String value)
    {
    headers.put(name, value);
    }

  public void allowCrossOrigin()
    {
    addHeader("Access-Control-Allow-Origin", "*");
    addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
    addHeader("Access-Control-Allow-Headers", "Origin, Content-Type, Accept, X-Requested-With");
    }

  public void noCache()
    {
    addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    addHeader("Pragma", "no-cache");
    addHeader("Expires", "0");
    }

  void send(OutputStream out, boolean withBody) throws IOException
    {
    try
      {
      StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
      if (mime != null)
        head.append("Content-Type: ").append(mime).append("\r\n");
      if (length >= 0)
        head.append("Content-Length: ").append(length).append("\r\n");
      for (Map.Entry<String, String> h : headers.entrySet())
        head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
      // Always written last. It tells the client that the socket ends with this response, which is
      // what marks the end of a stream sent without Content-Length.
      head.append("Connection: close\r\n\r\n");
      out.write(head.toString().getBytes("ISO-8859-1"));
      if (withBody && body != null)
        out.write(body, 0, length);
      if (withBody && data != null)
        {
        byte[] buf = new byte[8192];
        int n;
        // left caps each read, so at most length bytes are sent; with a length of 10000 the copy
        // reads 8192 bytes and then 1808.
        for (long left = length < 0 ? Long.MAX_VALUE : length; left > 0 && (n = data.read(buf, 0, (int)Math.min(buf.length, left))) >= 0; left -= n)
          out.write(buf, 0, n);
        }
      out.flush();
      }
    finally
      {
      // The stream is closed even for HEAD or when a write fails, so the Response owns the stream
      // once it is constructed.
      if (data != null)
        {
        try {data.close();} catch (IOException ex) { }
        }
      }
    }
  }
}
