/*
 * Device stand-in: a MotionEvent keeps the display id that it is routed to.
 */
package com.evvedex.syl.device;

import android.view.MotionEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMotionEvent;

@Implements(MotionEvent.class)
public class ShadowDeviceMotionEvent extends ShadowMotionEvent {
  private static final Map<Long, Integer> displays = new ConcurrentHashMap<>();

  @Implementation protected static void nativeSetDisplayId(long pointer, int displayId) {
    displays.put(pointer, displayId);
  }

  @Implementation protected static int nativeGetDisplayId(long pointer) {
    return displays.getOrDefault(pointer, 0);
  }
}
