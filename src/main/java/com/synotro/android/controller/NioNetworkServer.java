/*
 * Other threads reach a client only through write() and close(), which queue data or set a flag
 * and then wake the selector. The selector thread applies these before each select, so the input
 * buffers, the clients list and the keys stay on that one thread. A client ends through drop(),
 * which calls disconnected() exactly once; shutdown() instead closes everything without callbacks.
 */
package com.synotro.android.controller;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * TCP gateway of NetworkService: one selector thread accepts up to maxConnections
 * clients, hands each client's received bytes to the NetworkHandler and sends the
 * data queued by NetworkClient.write(). All handler callbacks run on that thread.
 */
public class NioNetworkServer implements Runnable
{
  private static final String TAG = "NioNetworkServer";
  /**
   * Size of each client's input buffer; a frame larger than this, or unconsumed bytes that fill
   * the buffer, ends the connection.
   */
  private static final int BUFFER_SIZE = 16384;

  public interface NetworkHandler
  {
  void connected(NetworkClient c);
  void disconnected(NetworkClient c);
  void connectionError(NetworkClient c);
  /* buffer is not flipped: holds position() bytes from index 0; keep leftovers compacted at its start */
  void parse(NetworkClient c, ByteBuffer buffer);
  void send(ByteBuffer data);
  void closeActive();
  }

  /**
   * One connected client. write() and close() may be called from any thread.
   */
  public class NetworkClient
  {
  private final SocketChannel channel;
  private final ByteBuffer input = ByteBuffer.allocate(BUFFER_SIZE);
  /**
   * A concurrent queue, because write() adds from any thread while the selector thread drains it.
   */
  private final ConcurrentLinkedQueue<ByteBuffer> output = new ConcurrentLinkedQueue<ByteBuffer>();
  private volatile boolean closing;
  private SelectionKey key;

  NetworkClient(SocketChannel channel)
    {
    this.channel = channel;
    }

  /* queues a copy of the remaining bytes of data for the selector thread to send */
  public void write(ByteBuffer data)
    {
    // Data written after close() is dropped silently.
    if (closing)
      return;
    // The copy lets the caller reuse its buffer at once, and the position of data moves to its
    // limit.
    ByteBuffer copy = ByteBuffer.allocate(data.remaining());
    copy.put(data);
    copy.flip();
    output.add(copy);
    // Wakes the blocked select so the loop can add OP_WRITE for the new data.
    selector.wakeup();
    }

  /* closes the connection after sending what is queued; disconnected() follows */
  public void close()
    {
    closing = true;
    selector.wakeup();
    }
  }

  private final int port;
  private final int maxConnections;
  private final NetworkHandler handler;
  private final InetAddress bind;
  private final List<NetworkClient> clients = new ArrayList<NetworkClient>();
  private volatile Selector selector;
  private ServerSocketChannel server;
  private volatile boolean stopped;

  public NioNetworkServer(int port, int maxConnections, NetworkHandler handler, InetAddress bind)
    {
    this.port = port;
    this.maxConnections = maxConnections;
    this.handler = handler;
    this.bind = bind;
    }

  /* binds and serves on a thread of its own; a bind failure is logged */
  public void start()
    {
    Thread t = new Thread(this, TAG + " " + port);
    t.setDaemon(true);
    t.start();
    }

  /* closes the listener and all clients, without callbacks */
  public void shutdown()
    {
    // Shares the lock with the opening step in run(): either run sees stopped and returns before
    // opening, or the selector already exists and is woken here.
    synchronized (this)
      {
      stopped = true;
      if (selector != null)
        selector.wakeup();
      }
    }

  public void run()
    {
    try
      {
      synchronized (this)
        {
        if (stopped)
          return;
        selector = Selector.open();
        }
      server = ServerSocketChannel.open();
      server.socket().setReuseAddress(true);
      server.socket().bind(new InetSocketAddress(bind, port));
      server.configureBlocking(false);
      server.register(selector, SelectionKey.OP_ACCEPT);
      while (!stopped)
        {
        // Runs backwards because drop() removes from the list. OP_WRITE is asked for only while
        // data is queued, since otherwise a writable socket would make select return at once every
        // time.
        for (int i = clients.size() - 1; i >= 0; i--)
          {
          NetworkClient c = clients.get(i);
          if (c.closing)
            drop(c);
          else
            c.key.interestOps(SelectionKey.OP_READ | (c.output.isEmpty() ? 0 : SelectionKey.OP_WRITE));
          }
        selector.select();
        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
        while (keys.hasNext())
          {
          SelectionKey key = keys.next();
          // The selector does not clear its selected set itself, so each key is removed by hand.
          keys.remove();
          // Skips a key cancelled by a drop earlier in the same round.
          if (!key.isValid())
            continue;
          if (key.isAcceptable())
            accept();
          else
            serve((NetworkClient)key.attachment(), key);
          }
        }
      }
    catch (Exception ex)
      {
      if (!stopped)
        Log.v(TAG, "Network server on port " + port + " stopped: " + ex.getMessage(), ex);
      }
    finally
      {
      // Clients are closed here without disconnected().
      for (NetworkClient c : clients)
        {
        c.closing = true;
        try {c.channel.close();} catch (IOException ex) { }
        }
      clients.clear();
      if (server != null)
        {
        try {server.close();} catch (IOException ex) { }
        }
      if (selector != null)
        {
        try {selector.close();} catch (IOException ex) { }
        }
      }
    }

  private void accept() throws IOException
    {
    SocketChannel sc = server.accept();
    // A non-blocking accept gives null when no connection is pending.
    if (sc == null)
      return;
    NetworkClient c = new NetworkClient(sc);
    try
      {
      // Over the limit, the socket is closed at once and the handler never hears of it.
      if (clients.size() >= maxConnections)
        throw new IOException("connection limit reached");
      sc.configureBlocking(false);
      sc.socket().setTcpNoDelay(true);
      // The client is attached to its key so serve() gets it back from the selection.
      c.key = sc.register(selector, SelectionKey.OP_READ, c);
      }
    catch (IOException ex)
      {
      sc.close();
      return;
      }
    clients.add(c);
    handler.connected(c);
    }

  private void serve(NetworkClient c, SelectionKey key)
    {
    try
      {
      if (key.isReadable())
        {
        ByteBuffer buffer = c.input;
        // Resets any limit the handler moved while keeping the position, so new bytes follow
        // whatever parse left over.
        buffer.limit(buffer.capacity());
        // A full buffer means the handler kept 16384 bytes without a complete frame.
        if (!buffer.hasRemaining())
          throw new IOException("incoming frame larger than " + BUFFER_SIZE + " bytes");
        int n = c.channel.read(buffer);
        // A read of -1 is end of stream, and the client is dropped without connectionError.
        if (n < 0)
          {
          drop(c);
          return;
          }
        if (n > 0)
          handler.parse(c, buffer);
        }
      // Validity is checked first because isWritable throws on a cancelled key.
      if (key.isValid() && key.isWritable())
        flush(c);
      }
    catch (Exception ex)
      {
      Log.v(TAG, "Network client error: " + ex.getMessage(), ex);
      // An error gives connectionError() first, then disconnected() through drop().
      handler.connectionError(c);
      drop(c);
      }
    }

  private void flush(NetworkClient c) throws IOException
    {
    ByteBuffer data;
    while ((data = c.output.peek()) != null)
      {
      c.channel.write(data);
      // A partial write leaves the rest at the head of the queue for the next OP_WRITE round; a
      // buffer leaves the queue only once it is fully sent.
      if (data.hasRemaining())
        return;
      c.output.poll();
      }
    }

  /* closes a client once, sending what it has queued if the socket takes it at once */
  private void drop(NetworkClient c)
    {
    // Returns early if the client was already dropped, so disconnected() is called once per
    // client.
    if (!clients.remove(c))
      return;
    c.closing = true;
    // Makes a single attempt to send the queued data; whatever the socket won't take at once is
    // lost.
    try {flush(c);} catch (IOException ex) { }
    try {c.channel.close();} catch (IOException ex) { }
    handler.disconnected(c);
    }
}
