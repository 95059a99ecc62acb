/*
 * Device stand-in for the system calls that Robolectric leaves empty: Os.shutdown reaches the
 * stand-in local server sockets, and Os.poll answers for the shell output descriptors that the
 * stand-in UiAutomation hands back (their output is complete, so they are readable at once).
 */
package com.evvedex.syl.device;

import android.system.OsConstants;
import android.system.StructPollfd;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
  static final Map<FileDescriptor, Closeable> sockets =
      Collections.synchronizedMap(new WeakHashMap<>());
  static final Set<FileDescriptor> readable =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  @Implementation public int poll(StructPollfd[] descriptors, int timeoutMs) {
    int ready = 0;
    for (StructPollfd descriptor : descriptors) {
      descriptor.revents = readable.contains(descriptor.fd) ? (short) OsConstants.POLLIN : 0;
      if (descriptor.revents != 0) ready++;
    }
    return ready;
  }

  @Implementation public void shutdown(FileDescriptor descriptor, int how) throws IOException {
    Closeable socket = sockets.get(descriptor);
    if (socket != null) socket.close();
  }
}
