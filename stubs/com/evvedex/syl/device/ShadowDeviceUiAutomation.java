/*
 * Device stand-in for the accessibility service behind UiAutomation: it keeps the service info,
 * lists the real windows of the shown activities by display (the topmost one focused and active),
 * hands accessibility events to the stored listener, injects input on the main thread (the HOME
 * key is the window policy's: it brings the home screen to the top), draws the windows of display
 * 0 for a screenshot and every window once a frame, and runs shell commands as a device does, with
 * the am stand-in of stubs/bin on the PATH (the packages that it force-stops are stopped).
 */
package com.evvedex.syl.device;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityCache;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityWindowInfo;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

@Implements(UiAutomation.class)
public class ShadowDeviceUiAutomation extends ShadowUiAutomation {
  static volatile UiAutomation.OnAccessibilityEventListener listener;
  private static final Set<View> drawn = Collections.newSetFromMap(new WeakHashMap<>());
  private AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

  @Implementation protected AccessibilityServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  @Implementation protected void setServiceInfo(AccessibilityServiceInfo info) {
    serviceInfo = info;
  }

  @Implementation protected void setOnAccessibilityEventListener(
      UiAutomation.OnAccessibilityEventListener eventListener) {
    listener = eventListener;
  }

  @Implementation protected boolean clearCache() {
    for (ViewRootImpl root : roots()) {
      AccessibilityCache cache =
          AccessibilityInteractionClient.getCache(root.getDirectAccessibilityConnectionId());
      if (cache != null) cache.clear();
    }
    return true;
  }

  @Implementation protected SparseArray<List<AccessibilityWindowInfo>> getWindowsOnAllDisplays() {
    SparseArray<List<AccessibilityWindowInfo>> displays = new SparseArray<>();
    for (AccessibilityWindowInfo window : windows()) {
      if (displays.get(window.getDisplayId()) == null)
        displays.put(window.getDisplayId(), new ArrayList<>());
      displays.get(window.getDisplayId()).add(window);
    }
    return displays;
  }

  @Implementation @Override protected boolean injectInputEvent(InputEvent event, boolean sync) {
    return onMain(() -> {
      if (!(event instanceof KeyEvent) || ((KeyEvent) event).getKeyCode() != KeyEvent.KEYCODE_HOME)
        return ShadowUiAutomation.injectInputEvent(event);
      // The window policy takes HOME before any app: the home screen comes to the top.
      if (((KeyEvent) event).getAction() == KeyEvent.ACTION_UP) DeviceLauncher.goHome();
      return true;
    });
  }

  @Implementation @Override protected Bitmap takeScreenshot() {
    return onMain(() -> {
      Point size = new Point();
      RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(0)
          .getRealSize(size);
      Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.BLACK);
      for (ViewRootImpl root : roots()) {
        if (root.getDisplayId() != 0) continue;
        int[] location = new int[2];
        root.getView().getLocationOnScreen(location);
        canvas.save();
        canvas.translate(location[0], location[1]);
        root.getView().draw(canvas);
        canvas.restore();
      }
      return bitmap;
    });
  }

  @Implementation protected ParcelFileDescriptor executeShellCommand(String command)
      throws Exception {
    ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
    builder.environment().put("PATH",
        new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    File output = File.createTempFile("syl-shell", ".out");
    // The am stand-in names the packages that it force-stops in this file.
    File stopped = File.createTempFile("syl-shell", ".stopped");
    builder.environment().put("AM_STOPPED", stopped.getPath());
    builder.redirectOutput(output).redirectError(Redirect.DISCARD).start().waitFor();
    for (String packageName : Files.readAllLines(stopped.toPath()))
      DeviceLauncher.forceStop(packageName);
    stopped.delete();
    ParcelFileDescriptor descriptor =
        ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY);
    output.delete();
    ShadowDeviceLinux.readable.add(descriptor.getFileDescriptor());
    return descriptor;
  }

  /** Runs call on the main looper, where Robolectric's views expect to be used. */
  static <T> T onMain(Callable<T> call) {
    try {
      if (Looper.myLooper() == Looper.getMainLooper()) return call.call();
      FutureTask<T> task = new FutureTask<>(call);
      new Handler(Looper.getMainLooper()).post(task);
      return task.get();
    } catch (Exception failed) {
      throw new IllegalStateException(failed);
    }
  }

  /** A frame: every new or changed window is drawn, which moves its animations. */
  static void drawFrame() {
    for (ViewRootImpl root : roots()) {
      View view = root.getView();
      if (view.getWidth() == 0 || view.getHeight() == 0 || !drawn.add(view) && !view.isDirty())
        continue;
      Picture frame = new Picture();
      view.draw(frame.beginRecording(view.getWidth(), view.getHeight()));
      frame.endRecording();
    }
  }

  /** Brings a window to the top, the end of the window manager's lists. */
  static void raise(View window) {
    WindowManagerGlobal global = WindowManagerGlobal.getInstance();
    synchronized (ReflectionHelpers.<Object>getField(global, "mLock")) {
      int index = ReflectionHelpers.<List<View>>getField(global, "mViews").indexOf(window);
      for (String name : new String[] {"mViews", "mRoots", "mParams"}) {
        List<Object> windows = ReflectionHelpers.getField(global, name);
        windows.add(windows.remove(index));
      }
    }
  }

  /** The open windows, bottom to top: the last one is on top. */
  static List<ViewRootImpl> roots() {
    WindowManagerGlobal global = WindowManagerGlobal.getInstance();
    synchronized (ReflectionHelpers.<Object>getField(global, "mLock")) {
      List<ViewRootImpl> roots = new ArrayList<>();
      for (ViewRootImpl root : ReflectionHelpers.<List<ViewRootImpl>>getField(global, "mRoots"))
        if (root.getView() != null && root.getView().getAccessibilityWindowId() >= 0)
          roots.add(root);
      return roots;
    }
  }

  static ViewRootImpl root(int windowId) {
    for (ViewRootImpl root : roots())
      if (root.getView().getAccessibilityWindowId() == windowId) return root;
    return null;
  }

  static AccessibilityWindowInfo window(int windowId) {
    for (AccessibilityWindowInfo window : windows()) if (window.getId() == windowId) return window;
    return null;
  }

  private static List<AccessibilityWindowInfo> windows() {
    List<ViewRootImpl> roots = roots();
    List<AccessibilityWindowInfo> windows = new ArrayList<>();
    for (int index = 0; index < roots.size(); index++) {
      ViewRootImpl root = roots.get(index);
      View view = root.getView();
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      AccessibilityWindowInfo window = new AccessibilityWindowInfo();
      window.setId(view.getAccessibilityWindowId());
      window.setConnectionId(root.getDirectAccessibilityConnectionId());
      window.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
      window.setLayer(index);
      window.setTitle(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle());
      window.setDisplayId(root.getDisplayId());
      window.setRegionInScreen(new Region(new Rect(location[0], location[1],
          location[0] + view.getWidth(), location[1] + view.getHeight())));
      window.setFocused(index == roots.size() - 1);
      window.setActive(index == roots.size() - 1);
      windows.add(window);
    }
    return windows;
  }
}
