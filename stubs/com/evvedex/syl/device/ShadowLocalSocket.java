/*
 * Device stand-in for android.net.LocalSocket: an accepted JDK Unix-domain channel. The peer's
 * numeric uid comes from SO_PEERCRED, reads honour setSoTimeout, and close wakes a blocked read.
 */
package com.evvedex.syl.device;

import android.net.Credentials;
import android.net.LocalSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import jdk.net.ExtendedSocketOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
  private SocketChannel channel;
  private Selector readable, writable;
  private volatile int timeout;

  void attach(SocketChannel accepted) throws IOException {
    channel = accepted;
    channel.configureBlocking(false);
    readable = Selector.open();
    writable = Selector.open();
    channel.register(readable, SelectionKey.OP_READ);
    channel.register(writable, SelectionKey.OP_WRITE);
  }

  @Implementation protected Credentials getPeerCredentials() throws IOException {
    String user = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
    int uid = -1;
    if (user.matches("[0-9]+")) uid = Integer.parseInt(user);
    else for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
      String[] fields = line.split(":");
      if (fields.length > 2 && fields[0].equals(user)) uid = Integer.parseInt(fields[2]);
    }
    // The pid and gid are always 0 in this stub, unlike Android, which reports the peer's real pid
    // and gid; a user name not found in /etc/passwd leaves the uid at -1.
    return new Credentials(0, uid, 0);
  }

  @Implementation protected void setSoTimeout(int milliseconds) {
    timeout = milliseconds;
  }

  @Implementation protected void close() throws IOException {
    channel.close();
    readable.wakeup();
    writable.wakeup();
  }

  @Implementation protected InputStream getInputStream() {
    return new InputStream() {
      @Override public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      @Override public int read(byte[] bytes, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        long until = timeout == 0 ? 0 : System.currentTimeMillis() + timeout;
        while (true) {
          if (!channel.isOpen()) throw new SocketException("Socket closed");
          int count = channel.read(buffer);
          if (count != 0) return count;
          long wait = until == 0 ? 0 : until - System.currentTimeMillis();
          if (until != 0 && wait <= 0) throw new SocketTimeoutException("Read timed out");
          readable.select(wait);
          readable.selectedKeys().clear();
        }
      }
    };
  }

  @Implementation protected OutputStream getOutputStream() {
    return new OutputStream() {
      @Override public void write(int value) throws IOException {
        write(new byte[] {(byte) value}, 0, 1);
      }

      @Override public void write(byte[] bytes, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        while (buffer.hasRemaining()) {
          if (channel.write(buffer) > 0) continue;
          // Writes wait with no limit in this stub, while on Android setSoTimeout bounds sends as
          // well as reads.
          writable.select();
          writable.selectedKeys().clear();
          if (!channel.isOpen()) throw new SocketException("Socket closed");
        }
      }
    };
  }
}
