/*
 * Device stand-in for android.net.LocalServerSocket: a JDK Unix-domain server socket whose file
 * is named after the socket in java.io.tmpdir. close, or Os.shutdown on its descriptor, wakes a
 * blocked accept.
 */
package com.evvedex.syl.device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
  private final FileDescriptor descriptor = new FileDescriptor();
  private ServerSocketChannel channel;
  private Path path;

  /** Where a client finds the socket named name. */
  public static Path socketPath(String name) {
    return Paths.get(System.getProperty("java.io.tmpdir"), name);
  }

  @Implementation protected void __constructor__(String name) throws IOException {
    path = socketPath(name);
    Files.deleteIfExists(path);
    channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    channel.bind(UnixDomainSocketAddress.of(path));
    ShadowDeviceLinux.sockets.put(descriptor, this::close);
  }

  @Implementation protected LocalSocket accept() throws IOException {
    LocalSocket socket = new LocalSocket();
    ((ShadowLocalSocket) Shadow.extract(socket)).attach(channel.accept());
    return socket;
  }

  @Implementation protected FileDescriptor getFileDescriptor() {
    return descriptor;
  }

  @Implementation protected void close() throws IOException {
    channel.close();
    Files.deleteIfExists(path);
  }
}
