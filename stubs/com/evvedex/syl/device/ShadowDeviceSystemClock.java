/*
 * Device stand-in: while the device clock runs with real time, SystemClock.sleep waits for it as
 * a device's does, instead of moving the clock at once.
 */
package com.evvedex.syl.device;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowDeviceSystemClock extends ShadowPausedSystemClock {
  static volatile boolean realTime;

  @Implementation protected static void sleep(long millis) {
    if (!realTime) {
      ShadowPausedSystemClock.sleep(millis);
      return;
    }
    boolean interrupted = false;
    for (long until = uptimeMillis() + millis; uptimeMillis() < until; ) {
      try {
        Thread.sleep(1);
      } catch (InterruptedException interruption) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
  }
}
