/*
 * Device stand-in for the accessibility manager service: each window that registers gets a window
 * id, and the events that views send reach the listener of the stand-in UiAutomation on a thread
 * of their own, sealed and with the window's connection, so that getSource() works.
 */
package com.evvedex.syl.device;

import android.app.UiAutomation;
import android.os.IBinder;
import android.view.IWindow;
import android.view.ViewRootImpl;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.IAccessibilityInteractionConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityManager;

@Implements(AccessibilityManager.class)
public class ShadowDeviceAccessibilityManager extends ShadowAccessibilityManager {
  static volatile long lastEvent;
  private static final AtomicInteger windowIds = new AtomicInteger();
  private static final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "accessibility-events");
    thread.setDaemon(true);
    return thread;
  });

  @Implementation protected int addAccessibilityInteractionConnection(IWindow window,
      IBinder leashToken, String packageName, IAccessibilityInteractionConnection connection) {
    return windowIds.incrementAndGet();
  }

  @Implementation @Override protected void sendAccessibilityEvent(AccessibilityEvent event) {
    lastEvent = System.nanoTime();
    UiAutomation.OnAccessibilityEventListener listener = ShadowDeviceUiAutomation.listener;
    ViewRootImpl root = ShadowDeviceUiAutomation.root(event.getWindowId());
    if (listener == null || root == null) return;
    event.setConnectionId(root.getDirectAccessibilityConnectionId());
    event.setSealed(true);
    events.execute(() -> listener.onAccessibilityEvent(event));
  }
}
