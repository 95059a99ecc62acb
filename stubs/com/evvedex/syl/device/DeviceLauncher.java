/*
 * Device stand-in for am instrument: shows the home screen and the fixture app, reads the
 * <instrumentation> of src/main/AndroidManifest.xml, creates that class, hands it the application
 * context and a watcher as ActivityThread does, and starts it with the arguments. The watcher
 * prints what am instrument -r prints. Until the instrumentation finishes, the clock moves with
 * real time and the windows are drawn once a frame, as a device's renderer does.
 * Run by the README's start command (the run method, arguments from system properties) and by the
 * tests (start).
 */
package com.evvedex.syl.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.IInstrumentationWatcher;
import android.app.Instrumentation;
import android.app.IUiAutomationConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceLauncher {
  private static final List<ActivityController<? extends Activity>> SHOWN =
      new CopyOnWriteArrayList<>();

  /** The start command: socket, allowRoot and labInput come from system properties. */
  @Test public void run() throws Exception {
    Bundle arguments = new Bundle();
    for (String name : new String[] {"socket", "allowRoot", "labInput"})
      if (System.getProperty(name) != null) arguments.putString(name, System.getProperty(name));
    start(arguments).finished.await();
  }

  /**
   * Shows the home screen and the fixture app (and the lab display for labInput=fixture-only),
   * then starts.
   */
  public static Session start(Bundle arguments) throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    Session session = new Session();
    SHOWN.clear();
    ShadowDeviceSystemClock.realTime = true;
    // The thread that moves time hands work to the main looper and never waits for it.
    Handler main = new Handler(Looper.getMainLooper());
    AtomicBoolean drawing = new AtomicBoolean();
    Thread device = new Thread(() -> {
      long last = System.nanoTime(), frame = last;
      try {
        while (!session.finished.await(5, TimeUnit.MILLISECONDS)) {
          long now = System.nanoTime();
          ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
          last = now;
          // The device starts the activities that the app asks for, here on display 0.
          Intent started = shadowOf(application).getNextStartedActivity();
          if (started != null) main.post(() -> build(started, 0));
          // The device ends the activities that finish, which removes their windows.
          for (ActivityController<? extends Activity> shown : SHOWN)
            if (shown.get().isFinishing() && SHOWN.remove(shown))
              main.post(() -> shown.pause().stop().destroy());
          // A frame every 16 ms, once the last one is drawn.
          if (now - frame >= 16_000_000 && drawing.compareAndSet(false, true)) {
            frame = now;
            main.post(() -> {
              ShadowDeviceUiAutomation.drawFrame();
              drawing.set(false);
            });
          }
        }
      } catch (InterruptedException stopped) {
        // The device stops with its clock.
      }
      ShadowDeviceSystemClock.realTime = false;
    }, "device-clock");
    device.setDaemon(true);
    device.start();
    shadowOf(application.getSystemService(AccessibilityManager.class)).setEnabled(true);
    ComponentName home =
        new ComponentName(application.getPackageName(), HomeActivity.class.getName());
    show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(home), 0);
    ComponentName fixture =
        new ComponentName(application.getPackageName(), FixtureActivity.class.getName());
    show(new Intent(Intent.ACTION_MAIN).setComponent(fixture), 0);
    if ("fixture-only".equals(arguments.getString("labInput")))
      show(new Intent(Intent.ACTION_MAIN).setComponent(fixture),
          ShadowDisplayManager.addDisplay("w320dp-h470dp"));
    // The device settles before the helper starts: no accessibility event for 200 ms.
    while (System.nanoTime() - ShadowDeviceAccessibilityManager.lastEvent < 200_000_000L)
      Thread.sleep(10);
    Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
    String packageName = manifest.getAttribute("package");
    String name = ((Element) manifest.getElementsByTagName("instrumentation").item(0))
        .getAttribute("android:name");
    if (name.startsWith(".")) name = packageName + name;
    Instrumentation instrumentation =
        (Instrumentation) Class.forName(name).getDeclaredConstructor().newInstance();
    ComponentName component = new ComponentName(packageName, name);
    ShadowDeviceUiAutomation.onMain(() -> {
      Method init = Instrumentation.class.getDeclaredMethod("init",
          Class.forName("android.app.ActivityThread"), Context.class, Context.class,
          ComponentName.class, IInstrumentationWatcher.class, IUiAutomationConnection.class);
      init.setAccessible(true);
      init.invoke(instrumentation, RuntimeEnvironment.getActivityThread(), application,
          application, component, session, null);
      return null;
    });
    instrumentation.onCreate(arguments);
    return session;
  }

  static void show(Intent intent, int displayId) throws InterruptedException {
    View decor = ShadowDeviceUiAutomation.onMain(() -> build(intent, displayId));
    while (!ShadowDeviceUiAutomation.onMain(decor::isAttachedToWindow)) Thread.sleep(5);
  }

  /** On the main looper: starts the intent's activity on the display and gives its window. */
  private static View build(Intent intent, int displayId) {
    Bundle options = displayId == 0 ? null
        : ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle();
    Class<? extends Activity> type = ReflectionHelpers.loadClass(
        DeviceLauncher.class.getClassLoader(), intent.getComponent().getClassName())
        .asSubclass(Activity.class);
    ActivityController<? extends Activity> shown =
        Robolectric.buildActivity(type, intent, options).setup();
    SHOWN.add(shown);
    View window = shown.get().getWindow().getDecorView();
    // Robolectric leaves new windows hidden from accessibility until they are shown.
    for (ViewRootImpl root : ReflectionHelpers.<List<ViewRootImpl>>getField(
        WindowManagerGlobal.getInstance(), "mRoots"))
      if (root.getView() == window) root.dispatchAppVisibility(true);
    return window;
  }

  /** The window policy's HOME key: the home screen comes to the top. */
  static void goHome() {
    for (ActivityController<? extends Activity> shown : SHOWN)
      if (shown.get() instanceof HomeActivity)
        ShadowDeviceUiAutomation.raise(shown.get().getWindow().getDecorView());
  }

  /** am force-stop: ends the app's shown activities; the home screen is the launcher's. */
  static void forceStop(String packageName) {
    for (ActivityController<? extends Activity> shown : SHOWN)
      if (!(shown.get() instanceof HomeActivity)
          && packageName.equals(shown.get().getPackageName()) && SHOWN.remove(shown))
        ShadowDeviceUiAutomation.onMain(() -> shown.pause().stop().destroy());
  }

  /** The watcher: it prints and keeps each status and the final result. */
  public static final class Session extends IInstrumentationWatcher.Stub {
    public final List<Bundle> statuses = new CopyOnWriteArrayList<>();
    public final CountDownLatch finished = new CountDownLatch(1);
    public volatile Bundle result;
    public volatile int code = -1;

    @Override public void instrumentationStatus(ComponentName name, int resultCode,
        Bundle results) {
      for (String key : results.keySet())
        System.out.println("INSTRUMENTATION_STATUS: " + key + "=" + results.get(key));
      System.out.println("INSTRUMENTATION_STATUS_CODE: " + resultCode);
      statuses.add(results);
    }

    @Override public void instrumentationFinished(ComponentName name, int resultCode,
        Bundle results) {
      for (String key : results.keySet())
        System.out.println("INSTRUMENTATION_RESULT: " + key + "=" + results.get(key));
      System.out.println("INSTRUMENTATION_CODE: " + resultCode);
      result = results;
      code = resultCode;
      finished.countDown();
    }

    /** Waits until the helper reports that its socket listens. */
    public boolean awaitReady(long seconds) throws InterruptedException {
      for (long until = System.currentTimeMillis() + seconds * 1000;
          System.currentTimeMillis() < until; Thread.sleep(10))
        for (Bundle status : statuses) if ("1".equals(status.getString("sylReady"))) return true;
      return false;
    }

    public boolean awaitFinished(long seconds) throws InterruptedException {
      return finished.await(seconds, TimeUnit.SECONDS);
    }
  }
}
