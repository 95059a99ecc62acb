/*
 * Runs as an Android instrumentation that serves one authenticated local-socket client, exposing
 * accessibility snapshots, display topology, screenshots and input actions over JSON messages.
 * onStart accepts a single permitted peer and exchanges nonces with it. It then reads requests on
 * its own thread, handling cancel and close inline and passing everything else to a single worker
 * thread through execute. Per-display DisplayState records node bindings, revisions and the last
 * observation; snapshot fills them, and action requires the caller to echo that observation, which
 * it consumes so each observation drives at most one action. Accessibility and display callbacks
 * raise revisions and merge uiChanged events, which a scheduled task flushes every 20 ms.
 */
package com.evvedex.syl.helper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityOptions;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelperInstrumentation extends Instrumentation {
  /**
   * MAX_NODES and MAX_DEPTH bound both the snapshot walk and the subtree re-check before an
   * action. MAX_TEXT caps every captured string in UTF-8 bytes through bounded. MAX_WIRE limits
   * both incoming frames and outgoing messages.
   */
  private static final int MAX_NODES = 5000, MAX_DEPTH = 64, MAX_TEXT = 8192, MAX_WIRE = 4_194_304;
  /**
   * Set by close, session teardown, the startup watchdog, failed event encoding and stopTransport;
   * check() reads it, so a running request aborts with "cancelled" at its next checkpoint.
   */
  private final AtomicBoolean stopped = new AtomicBoolean();
  /**
   * Global counter from which every new revision is drawn. Per-display revisions are only ever
   * raised to values taken from here, so revisions are comparable across displays and never
   * repeat.
   */
  private final AtomicLong revision = new AtomicLong(1);
  /**
   * Id of the request the worker is running, or 0 when idle; the reader claims it with
   * compareAndSet(0, id), which allows at most one running request.
   */
  private final AtomicLong active = new AtomicLong();
  /**
   * Id that the cancel method marked; check() fails the request whose id equals it. Because
   * request ids strictly increase, a leftover value can never match a later request.
   */
  private final AtomicLong cancelled = new AtomicLong();
  /**
   * Serializes socket writes from the reader, the worker and the event flusher, and guards
   * lastEventSent.
   */
  private final Object outputLock = new Object();
  /**
   * Concurrent map because the accessibility callback and input routing read it without
   * topologyLock; entries are added and removed under topologyLock.
   */
  private final Map<Integer, DisplayState> displays = new ConcurrentHashMap<>();
  /**
   * Raised on every display add, remove or change; snapshots record it and actions must present
   * the same value.
   */
  private final AtomicLong topologyEpoch = new AtomicLong(1);
  /**
   * Source of per-display generations. A display gets a new value when first seen and when it is
   * removed, so an id that disappears and returns never reuses its old generation.
   */
  private final AtomicLong displayGeneration = new AtomicLong();
  private final Object topologyLock = new Object();
  /**
   * One thread runs every request handler in turn, so handlers never overlap; topologyChanged also
   * hands per-display cleanup to this thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Runs the 20 ms event flusher that drains pendingEvent.
   */
  private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
  /**
   * Holds at most one merged uiChanged event; queueChanged folds new changes into it, and the
   * flusher removes it with getAndSet(null).
   */
  private final AtomicReference<JSONObject> pendingEvent = new AtomicReference<>();
  private String instance;
  private Bundle options;
  private UiAutomation automation;
  private DisplayManager displayManager;
  private DisplayManager.DisplayListener displayListener;
  /**
   * Volatile because stopTransport on the flusher thread and the teardown code read it outside the
   * reader thread.
   */
  private volatile LocalSocket client;
  private OutputStream output;
  /**
   * lastRequest enforces strictly rising request ids; lastEventSent, guarded by outputLock, lets
   * send drop events older than one already written.
   */
  private long lastRequest, lastEventSent;
  /**
   * Becomes TRUE once input has been handed to the system during the current request, so later
   * failures report dispatched=true and the state "indeterminate"; execute resets it for each
   * request.
   */
  private final ThreadLocal<Boolean> dispatched = ThreadLocal.withInitial(() -> Boolean.FALSE);
  /**
   * Per-request metrics collector, present only when the request sets diagnostics to true.
   */
  private final ThreadLocal<Diagnostics> diagnostics = new ThreadLocal<>();
  /**
   * Every node refresh goes through this method so diagnostics can count refreshes; it returns
   * node.refresh()'s result, and false means the node is gone or changed.
   */
  private boolean refreshNode(AccessibilityNodeInfo node) {
    Diagnostics slot = diagnostics.get();
    if (slot != null) slot.refreshes++;
    return node.refresh();
  }
  /**
   * Key codes whose DOWN was injected without a confirmed UP, each mapped to where its release
   * must be routed (display -1 means unrouted). inputStateClean is true only when this map is
   * empty and no pointer is held.
   */
  private final Map<Integer, InputDestination> ownedKeys = new HashMap<>();
  /**
   * Pointer state for a swipe in progress, kept so releaseOwnedInput can send a CANCEL with the
   * original down time, at the last coordinates and to the same routed display.
   */
  private boolean ownedPointer;
  private int pointerDisplay;
  private long pointerGeneration;
  private float pointerX, pointerY;
  private long pointerDownTime;

  /**
   * Null arguments become an empty Bundle so onStart's option lookups work. start() then runs
   * onStart on a new instrumentation thread.
   */
  @Override public void onCreate(Bundle arguments) {
    options = arguments == null ? new Bundle() : arguments;
    start();
  }
  /**
   * Whole session lifecycle: setup, accept, handshake, request loop, then teardown in finally. Any
   * exception ends it with a "failed" status.
   */
  @Override public void onStart() {
    LocalServerSocket server = null;
    Thread startupWatchdog = null;
    // Decides between the accept loop claiming a client and the watchdog expiring the wait. When
    // claim() returns false, the connecting peer is refused with startup_timeout; expire and close
    // each receive a closer for the server socket.
    StartupGate startupGate = new StartupGate();
    boolean closed = false;
    try {
      String socketName = options.getString("socket", "");
      // The name must be "syl-" followed by 16 to 80 letters, digits, underscores or hyphens,
      // otherwise the session fails before any socket is opened.
      if (!socketName.matches("syl-[a-zA-Z0-9_-]{16,80}"))
        throw new Failure("invalid_socket_name", false);
      boolean allowRoot = "true".equals(options.getString("allowRoot"));
      instance = randomToken();
      // FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES keeps other accessibility services running while
      // this automation connection is active.
      automation = getUiAutomation(UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES);
      AccessibilityServiceInfo info = automation.getServiceInfo();
      // View id reporting fills resource names in captured nodes, and interactive-window retrieval
      // is what lets getWindowsOnAllDisplays return windows.
      info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
          | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
      // Every event type is delivered, and a zero timeout delivers events without throttling.
      info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
      info.notificationTimeout = 0;
      automation.setServiceInfo(info);
      displayManager = getTargetContext().getSystemService(DisplayManager.class);
      displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) { topologyChanged(id, true); }
        @Override public void onDisplayRemoved(int id) { topologyChanged(id, true); }
        @Override public void onDisplayChanged(int id) { topologyChanged(id, false); }
      };
      // Display callbacks run on the main looper and take topologyLock, so they are serialized
      // with displayState and consumeObservation.
      displayManager.registerDisplayListener(
          displayListener, new Handler(Looper.getMainLooper()));
      LocalServerSocket acceptedServer = new LocalServerSocket(socketName);
      server = acceptedServer;
      // If no client is claimed within 30 s, expire stops the session and shuts and closes the
      // server socket, which makes the blocked accept() throw. The interrupt from the finally
      // block makes the sleep return early, so a finished session never triggers this.
      startupWatchdog = new Thread(() -> {
        try { Thread.sleep(30_000); } catch (InterruptedException ignored) { return; }
        startupGate.expire(() -> {
          stopped.set(true);
          try { Os.shutdown(acceptedServer.getFileDescriptor(), OsConstants.SHUT_RDWR); }
          catch (Exception ignored) { }
          try { acceptedServer.close(); return true; }
          catch (Exception failed) { return false; }
        });
      }, "syl-startup-watch");
      startupWatchdog.setDaemon(true);
      startupWatchdog.start();
      Bundle ready = new Bundle(); ready.putString("sylReady", "1");
      // The sylReady status tells whoever launched the instrumentation that the socket is
      // listening.
      sendStatus(1, ready);
      while (!stopped.get()) {
        LocalSocket candidate = server.accept();
        boolean claimed = false;
        try {
          // Only peers with uid 2000, or uid 0 when allowRoot is "true", are considered; any other
          // peer is closed by the finally block and the loop waits for the next connection.
          int peer = candidate.getPeerCredentials().getUid();
          if (peer != 2000 && !(allowRoot && peer == 0)) continue;
          if (!startupGate.claim()) throw new Failure("startup_timeout", false);
          client = candidate;
          claimed = true;
          break;
        } finally {
          // Closes every connection that was not claimed, including peers rejected by the uid
          // check through the continue.
          if (!claimed) candidate.close();
        }
      }
      // The loop can also end without a client when the watchdog has set stopped.
      if (client == null) throw new Failure("startup_timeout", false);
      // The 15 s read timeout covers only the handshake; it is cleared to 0, meaning no timeout,
      // once authentication succeeds.
      client.setSoTimeout(15_000);
      output = client.getOutputStream();
      // A fresh nonce for each session. The hello acknowledgement and every request must echo it,
      // and MessageDigest.isEqual compares it without an early exit.
      String hostNonce = randomToken();
      send(new JSONObject().put("type", "hello").put("protocol", 3).put("instanceId", instance)
          .put("nonce", hostNonce).put("pid", android.os.Process.myPid())
          .put("sdk", Build.VERSION.SDK_INT).put("helperVersion", "4")
          .put("capabilities", new JSONArray().put("semantic").put("events").put("fill")
              .put("multiDisplay").put("displayGenerations").put("snapshotDelta")
              .put("observationScope").put("diagnostics").put("screenshot")));
      // The reader is given MAX_WIRE as its frame limit, matching the cap that send applies to
      // outgoing messages.
      WireReader input = new WireReader(client.getInputStream(), MAX_WIRE);
      JSONObject hello = read(input);
      // A null message means the stream ended before the acknowledgement arrived.
      if (hello == null || !"helloAck".equals(hello.optString("type"))
          || hello.optInt("protocol") != 3 || !MessageDigest.isEqual(
              hostNonce.getBytes(StandardCharsets.UTF_8),
              hello.optString("nonce").getBytes(StandardCharsets.UTF_8)))
        throw new Failure("authentication_failed", false);
      client.setSoTimeout(0);
      // The event listener is installed only after authentication, so no uiChanged events are
      // produced before a verified client exists.
      automation.setOnAccessibilityEventListener(this::accessibilityChanged);
      // The flusher runs 20 ms after each previous run finishes and sends the latest merged event.
      // If a send fails, stopTransport closes the socket, and the reader loop then ends.
      events.scheduleWithFixedDelay(() -> {
        JSONObject event = pendingEvent.getAndSet(null);
        if (event == null || stopped.get()) return;
        try { send(event); } catch (Exception error) { stopTransport(); }
      }, 20, 20, TimeUnit.MILLISECONDS);
      // Runs on this thread for the whole session; cancel and close are answered here so they work
      // even while the worker is busy.
      while (!stopped.get()) {
        JSONObject request = read(input);
        if (request == null) break;
        if (request.optInt("protocol") != 3 || !"request".equals(request.optString("type"))
            || !MessageDigest.isEqual(hostNonce.getBytes(StandardCharsets.UTF_8),
                request.optString("nonce").getBytes(StandardCharsets.UTF_8)))
          throw new Failure("authentication_failed", false);
        long id = request.optLong("id", -1);
        // A missing id becomes -1 and is refused. After id 7, another 7 or a 5 ends the session,
        // while 8 is accepted.
        if (id <= lastRequest) throw new Failure("invalid_request_id", false);
        lastRequest = id;
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (params == null) params = new JSONObject();
        // The target is cancelled only if it is the request currently running. For example, with
        // request 9 active, a cancel for 9 sets cancelled=9 and the worker's next check throws
        // "cancelled"; a cancel for an idle or finished id returns false.
        if ("cancel".equals(method)) {
          long target = params.optLong("requestId", -1);
          boolean match = target > 0 && active.get() == target;
          if (match) cancelled.set(target);
          result(id, new JSONObject().put("cancelled", match));
          continue;
        }
        // Close interrupts the worker and waits up to 2 s. Held input is released only after the
        // worker has terminated, so ownedKeys is never changed by two threads at once; if
        // termination or release is not confirmed, the Failure reaches the outer catch and the
        // session ends as failed without a response.
        if ("close".equals(method)) {
          stopped.set(true);
          revision.incrementAndGet();
          worker.shutdownNow();
          if (!worker.awaitTermination(2, TimeUnit.SECONDS))
            throw new Failure("close_worker_unconfirmed", true);
          releaseOwnedInput();
          if (!inputStateClean()) throw new Failure("close_input_unconfirmed", true);
          result(id, new JSONObject().put("closed", true).put("inputStateClean", true));
          break;
        }
        // Any request that arrives while another is running is answered "busy" at once; active
        // remains set until execute finishes.
        if (!active.compareAndSet(0, id)) {
          error(id, new Failure("busy", false)); continue;
        }
        // The default is 5000 ms and the allowed range is 1 to 30000 ms. active is reset here
        // because no worker task will run to clear it.
        int timeoutMs = request.optInt("timeoutMs", 5000);
        if (timeoutMs < 1 || timeoutMs > 30_000) {
          active.set(0); error(id, new Failure("invalid_timeout", false)); continue;
        }
        // The deadline uses elapsedRealtime, which keeps counting through deep sleep and is what
        // check() compares against.
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        boolean wantDiagnostics = Boolean.TRUE.equals(params.opt("diagnostics"));
        // The receive time is recorded here so Diagnostics can report how long the request waited
        // for the worker.
        long queuedAt = wantDiagnostics ? System.nanoTime() : 0;
        JSONObject requestParams = params;
        worker.submit(() -> execute(id, method, requestParams, deadline, queuedAt));
      }
      // Reached when the loop ends normally: after close, at end of stream, or when stopped was
      // set elsewhere.
      closed = true;
    } catch (Exception ignored) {
      // Any exception ends the session as failed.
    } finally {
      // Teardown order: stop and bump the revision so in-flight work and pending observations go
      // stale, detach callbacks, then stop the worker. Input is released here only if the worker
      // actually terminated within 2 s, so this thread never races it.
      stopped.set(true);
      if (startupWatchdog != null) startupWatchdog.interrupt();
      revision.incrementAndGet();
      if (automation != null) automation.setOnAccessibilityEventListener(null);
      if (displayManager != null && displayListener != null)
        displayManager.unregisterDisplayListener(displayListener);
      worker.shutdownNow();
      try { if (worker.awaitTermination(2, TimeUnit.SECONDS)) releaseOwnedInput(); }
      catch (InterruptedException ignored) { }
      events.shutdownNow();
      try { if (client != null) client.close(); } catch (Exception ignored) { }
      LocalServerSocket finalServer = server;
      // Hands the gate a closer for the server socket; the same closer shape is used by the
      // watchdog's expire call.
      startupGate.close(() -> {
        if (finalServer != null) { try { finalServer.close(); return true; }
          catch (Exception failed) { return false; } }
        return true;
      });
      // The final status is "closed" with result code 0, or "failed" with 1.
      Bundle status = new Bundle(); status.putString("syl", closed ? "closed" : "failed");
      finish(closed ? 0 : 1, status);
    }
  }

  /**
   * Worker-thread entry point for every request except cancel and close. It resets per-request
   * thread state, runs the handler chosen by method name, and always clears active; unknown
   * methods produce unsupported_operation.
   */
  private void execute(long id, String method, JSONObject p, long deadline, long queuedAt) {
    dispatched.set(Boolean.FALSE);
    boolean wantDiagnostics = Boolean.TRUE.equals(p.opt("diagnostics"));
    Diagnostics local = wantDiagnostics ? new Diagnostics(queuedAt) : null;
    diagnostics.set(local);
    try {
      check(id, deadline, false);
      JSONObject value = "snapshot".equals(method) ? snapshot(id, p, deadline)
          : "displayTopology".equals(method) ? displayTopology(id, deadline)
          : "screenshot".equals(method) ? screenshot(id, p, deadline)
          : "action".equals(method) || "fill".equals(method) || "labInput".equals(method)
          ? action(id, method, p, deadline)
          : "resetInput".equals(method) ? resetInput(id, deadline)
          : null;
      if (value == null) throw new Failure("unsupported_operation", false);
      // Diagnostics are attached before sending; send then overwrites the placeholder encodeNs and
      // encodedBytes values.
      if (local != null) value.put("diagnostics", local.finish());
      // active is cleared before the response is written, so a client that sends its next request
      // as soon as it reads this response is not refused as busy.
      active.compareAndSet(id, 0);
      result(id, value);
    } catch (Failure failure) {
      active.compareAndSet(id, 0);
      error(id, failure);
    } catch (Exception failure) {
      active.compareAndSet(id, 0);
      // Unexpected exceptions become helper_failure; the flag reports dispatched=true if input had
      // already been handed to the system.
      error(id, new Failure("helper_failure", dispatched.get()));
    } finally {
      diagnostics.remove();
      active.compareAndSet(id, 0);
    }
  }

  /**
   * Checked at every stage. Stop, cancellation and interruption are tested before the deadline, so
   * a cancelled request reports "cancelled" even after its time has run out. The dispatch argument
   * marks failures that happen after input was sent as indeterminate.
   */
  private void check(long id, long deadline, boolean dispatch) throws Failure {
    if (stopped.get() || cancelled.get() == id || Thread.currentThread().isInterrupted())
      throw new Failure("cancelled", dispatch);
    if (SystemClock.elapsedRealtime() >= deadline)
      throw new Failure("deadline_exceeded", dispatch);
  }

  /**
   * Holds topologyLock so the display list, the generations it creates and the epoch it reports
   * come from one consistent moment relative to display callbacks. The call fails when there are
   * no displays or more than 64.
   */
  private JSONObject displayTopology(long id, long deadline) throws Exception {
    synchronized (topologyLock) {
      check(id, deadline, false);
      Display[] all = displayManager.getDisplays();
      if (all.length == 0 || all.length > 64) throw new Failure("display_capacity", false);
      JSONArray listed = new JSONArray();
      for (Display display : all) {
        DisplayState state = displayState(display.getDisplayId());
        listed.put(new JSONObject().put("displayId", state.id)
            .put("displayGeneration", state.generation));
      }
      check(id, deadline, false);
      return new JSONObject().put("instanceId", instance)
          .put("topologyEpoch", topologyEpoch.get())
          .put("displays", listed);
    }
  }

  /**
   * Captures the accessibility tree of one display, assigns stable node ids, and records bindings
   * that later actions validate against. It returns a full, delta or unchanged snapshot depending
   * on the client's base. Any concurrent change found at the checkpoints discards the bindings and
   * fails with snapshot_changed.
   */
  private JSONObject snapshot(long id, JSONObject p, long deadline) throws Exception {
    ObservationScope scope = observationScope(p.optJSONObject("scope"));
    // Scope must be a JSON object if present, and top-level windowId and package parameters are
    // refused outright rather than ignored.
    if (p.has("scope") && !(p.opt("scope") instanceof JSONObject)
        || p.has("windowId") || p.has("package"))
      throw new Failure("invalid_observation_scope", false);
    int displayId = p.optInt("displayId", 0);
    Display display = displayManager.getDisplay(displayId);
    if (display == null) throw new Failure("display_missing", false);
    DisplayState state = displayState(displayId);
    // The epoch and generation read here are compared again after the walk and after encoding, to
    // detect a topology change in between.
    long topology = topologyEpoch.get();
    long displayTopologyGeneration = state.generation;
    Diagnostics local = diagnostics.get();
    long stage = local == null ? 0 : System.nanoTime();
    if (local != null) local.beginStage("cacheNs", stage);
    // From API 34, clearing the cache makes later reads fetch fresh nodes, and a failed clear
    // counts as a change. Older releases instead refresh each node during the walk.
    if (Build.VERSION.SDK_INT >= 34 && !automation.clearCache())
      throw new Failure("snapshot_changed", false);
    if (local != null) { stage = local.stage("cacheNs", stage); local.beginStage("windowsNs", stage); }
    // The previous snapshot's bindings and focus are dropped and snapshotRevision becomes 0, so no
    // action can use the old observation while this one is being built.
    clearBindings(state);
    // After a generation change, known node ids, the digest and the delta base are all discarded,
    // so ids and deltas never carry over across generations.
    if (state.snapshotGeneration != displayTopologyGeneration) {
      for (AccessibilityNodeInfo node : state.knownNodeIds.keySet()) node.recycle();
      state.knownNodeIds.clear(); state.snapshotDigest = null;
      state.previousTree = null;
      clearWindowBindings(state);
    }
    // Copies left by an earlier snapshot that failed partway are recycled before the new walk
    // starts.
    for (AccessibilityNodeInfo node : state.buildingNodeIds.keySet()) node.recycle();
    state.buildingNodeIds.clear();
    // Any accessibility event during the walk raises the display revision past this value, which
    // the checks after the walk detect.
    long startRevision = state.revision.get();
    JSONArray windows = new JSONArray();
    List<SnapshotTree.Node> tree = new ArrayList<>();
    List<AccessibilityWindowInfo> all =
        automation.getWindowsOnAllDisplays().get(displayId);
    // More than 256 windows on one display fails the snapshot instead of truncating it.
    if (all != null && all.size() > 256) throw new Failure("window_capacity", false);
    if (local != null) { stage = local.stage("windowsNs", stage); local.beginStage("walkNs", stage); }
    boolean[] truncated = {false};
    Set<Integer> liveWindows = new HashSet<>();
    // Display scope always counts as matched; package and window scopes must walk at least one
    // window, otherwise the snapshot fails with observation_scope_lost.
    boolean scopeMatched = !scope.requiresWindow();
    if (all != null) for (AccessibilityWindowInfo window : all) {
      check(id, deadline, false);
      // A window id listed twice in one pass means the window list changed while it was being
      // read.
      if (!liveWindows.add(window.getId())) throw new Failure("snapshot_changed", false);
      AccessibilityNodeInfo windowRoot = window.getRoot();
      try {
        if (windowRoot != null && Build.VERSION.SDK_INT < 34 && !refreshNode(windowRoot))
          throw new Failure("snapshot_changed", false);
        String windowPackage = windowRoot == null ? "" : string(windowRoot.getPackageName());
        WindowBinding previous = state.windowBindings.get(window.getId());
        // A window is stable when its previous binding has an equal root node, the same package
        // and the same type. The stability result is passed to windowReferences.observe, which
        // returns the windowRef reported for this window.
        boolean windowStable = previous != null
            && previous.matches(windowRoot, windowPackage, window.getType());
        String windowRef = state.windowReferences.observe(window.getId(), windowStable);
        if (!windowStable) {
          if (previous != null) previous.close();
          state.windowBindings.put(window.getId(), new WindowBinding(
              windowRoot, windowPackage, window.getType()));
        }
        // The focused window, and its input-focused node, are recorded so physical actions can
        // confirm focus has not moved since this snapshot.
        if (window.isFocused()) state.snapshotFocus = new FocusBinding(window);
        windows.put(new JSONObject().put("id", window.getId()).put("displayId", displayId)
            .put("packageName", windowPackage).put("windowRef", windowRef)
            .put("title", bounded(window.getTitle()))
            .put("focused", window.isFocused()).put("active", window.isActive())
            .put("type", window.getType()));
        // Every window is listed, but only windows selected by the scope are walked and contribute
        // nodes.
        boolean walked = scope.includes(windowPackage, windowRef);
        if (walked) {
          // A scoped window with no root cannot be captured, so the snapshot is reported as
          // incomplete rather than empty.
          if (windowRoot == null && scope.requiresWindow()) throw new Failure("snapshot_incomplete", false);
          if (windowRoot != null) walk(state, windowRoot, null, window, displayId, 0, tree,
              truncated, new HashSet<>(), id, deadline, false);
          scopeMatched = true;
        }
      } finally {
        // The root is recycled after the walk; the bindings and id maps keep their own obtained
        // copies.
        if (windowRoot != null) windowRoot.recycle();
      }
    }
    // Iterates over a copy of the keys so that bindings for windows no longer listed can be
    // removed and closed inside the loop.
    for (Integer retained : new HashSet<>(state.windowBindings.keySet())) {
      if (!liveWindows.contains(retained)) state.windowBindings.remove(retained).close();
    }
    state.windowReferences.retain(liveWindows);
    if (!scopeMatched) throw new Failure("observation_scope_lost", false);
    if (local != null) { stage = local.stage("walkNs", stage); local.beginStage("treeNs", stage); }
    check(id, deadline, false);
    // A raised display revision, epoch or generation means the capture mixed old and new state, so
    // the bindings are dropped and the client must retry.
    if (state.revision.get() != startRevision || topologyEpoch.get() != topology
        || state.generation != displayTopologyGeneration) {
      clearBindings(state);
      throw new Failure("snapshot_changed", false);
    }
    // Field 0 of each node is its id, kept in walk order for SnapshotTree.
    List<String> nodeIds = new ArrayList<>(tree.size());
    for (SnapshotTree.Node node : tree) nodeIds.add((String) node.value(0));
    SnapshotTree next = new SnapshotTree(instance, displayTopologyGeneration, topology,
        startRevision, scope.key(), windows.toString(), nodeIds, tree);
    long emittedRevision = startRevision;
    // A new global revision is issued only when the content digest differs from the previous
    // snapshot. Identical snapshots keep the same revision, and the first snapshot after a reset
    // keeps startRevision because there is no digest yet.
    if (state.snapshotDigest != null && !MessageDigest.isEqual(state.snapshotDigest, next.digest)) {
      emittedRevision = revision.incrementAndGet();
      // The compare-and-set fails if an event raised the display revision since the walk began,
      // and that is treated as a change.
      if (!state.revision.compareAndSet(startRevision, emittedRevision)) {
        clearBindings(state); throw new Failure("snapshot_changed", false);
      }
      next = next.withRevision(emittedRevision);
      // Clients learn of the new revision through a uiChanged event for this display.
      queueChanged(state, emittedRevision, -1);
    }
    Point size = new Point(); display.getRealSize(size);
    JSONObject value = new JSONObject()
        .put("instanceId", instance).put("revision", emittedRevision)
        .put("displayId", displayId).put("displayGeneration", displayTopologyGeneration)
        .put("topologyEpoch", topology)
        .put("width", size.x).put("height", size.y)
        .put("rotation", display.getRotation()).put("scope", scopeJson(scope))
        .put("windows", windows).put("truncated", truncated[0])
        .put("inputStateClean", inputStateClean());
    // base is the client's claim about which snapshot it holds. A delta or unchanged reply is sent
    // only when the cached tree has the same generation, epoch and scope and matches that claim;
    // otherwise the full node list is sent.
    JSONObject base = p.optJSONObject("base");
    SnapshotTree priorTree = state.previousTree;
    boolean baseMatches = priorTree != null
        && priorTree.generation == displayTopologyGeneration
        && priorTree.topology == topology && priorTree.scope.equals(scope.key())
        && matchesBase(priorTree, base);
    if (!baseMatches) {
      value.put("snapshotKind", "full").put("nodes", nodesJson(tree));
    } else {
      SnapshotTree.Difference diff = next.difference(priorTree);
      if (diff.unchanged()) {
        value.put("snapshotKind", "unchanged")
            .put("baseRevision", priorTree.revision);
      } else if (next.preferDelta(diff, priorTree.revision)) {
        JSONArray removed = new JSONArray();
        JSONArray added = new JSONArray();
        JSONArray changed = new JSONArray();
        for (int index : diff.removed) removed.put(index);
        for (int index : diff.added) added.put(nodeJson(tree.get(index)));
        for (int index : diff.changed) changed.put(nodeJson(tree.get(index)));
        value.put("snapshotKind", "delta").put("baseRevision", priorTree.revision)
            .put("delta", new JSONObject().put("removed", removed)
                .put("added", added).put("changed", changed)
                .put("nodeOrder", new JSONArray(next.order)));
      } else value.put("snapshotKind", "full").put("nodes", nodesJson(tree));
    }
    check(id, deadline, false);
    // Checked again after the JSON is built: the display revision must still equal the emitted
    // revision, so an event during encoding fails the snapshot instead of storing stale state.
    if (state.revision.get() != emittedRevision || topologyEpoch.get() != topology
        || state.generation != displayTopologyGeneration) {
      clearBindings(state); throw new Failure("snapshot_changed", false);
    }
    state.snapshotDigest = next.digest;
    // The tree is cached as the next delta base only if SnapshotTree reports it cacheable within
    // MAX_WIRE; otherwise the next snapshot starts from a full list.
    state.previousTree = !next.cacheable(MAX_WIRE) ? null : next;
    // These fields form the observation that validateObservation requires actions to echo.
    state.snapshotRevision = emittedRevision;
    state.snapshotEpoch = topology;
    state.snapshotGeneration = displayTopologyGeneration;
    state.snapshotScope = scope.key();
    // This walk's ids become the known ids, so the next walk gives equal nodes the same id; the
    // previous copies are recycled first.
    for (AccessibilityNodeInfo node : state.knownNodeIds.keySet()) node.recycle();
    state.knownNodeIds.clear(); state.knownNodeIds.putAll(state.buildingNodeIds);
    state.buildingNodeIds.clear();
    if (local != null) local.stage("treeNs", stage);
    return value;
  }

  /**
   * The base must hold exactly instanceId (a string), displayGeneration, topologyEpoch and
   * revision (integers), plus scope when present, giving 4 or 5 keys. Any extra key, wrong type or
   * invalid scope returns false, so the client gets a full snapshot instead of an error.
   */
  private static boolean matchesBase(SnapshotTree tree, JSONObject base) {
    if (base == null || base.length() != (base.has("scope") ? 5 : 4)
        || !(base.opt("instanceId") instanceof String)) return false;
    for (String field : new String[] {
        "displayGeneration", "topologyEpoch", "revision"}) {
      Object value = base.opt(field);
      if (!(value instanceof Long) && !(value instanceof Integer)) return false;
    }
    try {
      if (base.has("scope") && !(base.opt("scope") instanceof JSONObject)) return false;
      return tree.matches(base.optString("instanceId"),
          base.optLong("displayGeneration"), base.optLong("topologyEpoch"),
          base.optLong("revision"), observationScope(base.optJSONObject("scope")).key());
    } catch (Failure invalid) { return false; }
  }

  /**
   * Missing scope means the whole display. Kind "display" must be the only key; kind "package"
   * needs a string packageName; any other kind needs a string windowRef, with exactly two keys.
   * For example {"kind":"package","packageName":"a.b"} yields ObservationScope("package","a.b").
   */
  private static ObservationScope observationScope(JSONObject raw) throws Failure {
    if (raw == null) return new ObservationScope("display", "");
    String kind = raw.optString("kind", "");
    String key = "package".equals(kind) ? "packageName" : "windowRef";
    if (!(raw.opt("kind") instanceof String)
        || raw.length() != ("display".equals(kind) ? 1 : 2)
        || !"display".equals(kind) && !(raw.opt(key) instanceof String))
      throw new Failure("invalid_observation_scope", false);
    try {
      return new ObservationScope(kind, "display".equals(kind) ? "" : raw.getString(key));
    } catch (Exception invalid) {
      throw new Failure("invalid_observation_scope", false);
    }
  }

  /**
   * Reverses observationScope so the response echoes the scope in the same shape the client sends.
   */
  private static JSONObject scopeJson(ObservationScope scope) throws Exception {
    JSONObject value = new JSONObject().put("kind", scope.kind);
    if (!"display".equals(scope.kind))
      value.put("package".equals(scope.kind) ? "packageName" : "windowRef", scope.value);
    return value;
  }

  /**
   * Depth-first preorder walk that appends nodes, records bindings and returns the SHA-256 of the
   * node's fingerprint followed by its children's digests. It returns null when the subtree is
   * truncated, cut off by a cycle or missing a child.
   */
  private byte[] walk(DisplayState state,
      AccessibilityNodeInfo node, String parentId, AccessibilityWindowInfo window,
      int displayId, int depth, List<SnapshotTree.Node> nodes,
      boolean[] truncated, Set<AccessibilityNodeInfo> path, long requestId,
      long deadline, boolean insideSensitive) throws Exception {
    check(requestId, deadline, false);
    // Hitting a limit marks the snapshot truncated and returns null, so every ancestor gets a null
    // subtree fingerprint and actions on them fail with subtree_incomplete.
    if (nodes.size() >= MAX_NODES || depth >= MAX_DEPTH) { truncated[0] = true; return null; }
    Diagnostics local = diagnostics.get();
    if (local != null) local.visitedNodes++;
    // Below API 34 each node is refreshed here because clearCache is not used; a failed refresh
    // aborts the snapshot.
    if (Build.VERSION.SDK_INT < 34 && !refreshNode(node))
      throw new Failure("snapshot_changed", false);
    // The path set is shared across the walk of one window, so a node reached a second time is
    // skipped and its parent's subtree counts as incomplete. It holds the obtained copy that the id
    // map keeps, because each child is recycled after its walk.
    AccessibilityNodeInfo held = AccessibilityNodeInfo.obtain(node);
    if (!path.add(held)) { held.recycle(); return null; }
    int windowId = window.getId();
    String id = state.knownNodeIds.get(node);
    // Known nodes keep their previous id; new ones get the instance token plus a fresh random
    // suffix.
    if (id == null) id = instance + ":" + OpaqueTokens.token(8);
    // The map stores its own obtained copy because the caller recycles the node it passed in.
    state.buildingNodeIds.put(held, id);
    CapturedNode captured = new CapturedNode(node);
    // Sensitivity is inherited, so every descendant of a password or data-sensitive node is marked
    // sensitive and has its resource, text and description blanked.
    boolean sensitive = insideSensitive || captured.password || captured.dataSensitive;
    nodes.add(captured.snapshot(id, parentId, windowId, displayId, sensitive));
    Binding bound = new Binding(AccessibilityNodeInfo.obtain(node), windowId, displayId, window,
        sensitive, captured);
    state.bindings.put(id, bound);
    MessageDigest subtree = MessageDigest.getInstance("SHA-256");
    // The subtree digest starts with this node's own fingerprint; child digests are added in child
    // order, so reordering children changes it.
    subtree.update(bound.fingerprint); boolean complete = true;
    for (int index = 0; index < captured.childCount; index++) {
      AccessibilityNodeInfo child = node.getChild(index);
      if (child == null) complete = false; else try {
        byte[] childDigest = walk(state, child, id, window, displayId,
            depth + 1, nodes, truncated, path, requestId, deadline, sensitive);
        if (childDigest == null) complete = false; else subtree.update(childDigest);
      } finally { child.recycle(); }
    }
    bound.subtreeFingerprint = complete ? subtree.digest() : null;
    return bound.subtreeFingerprint;
  }

  /**
   * Runs one semantic or physical action against the latest observation. Every binding,
   * fingerprint, subtree, window and advertised-action check happens before the observation is
   * consumed and the action dispatched, so a refused action leaves the observation usable.
   */
  private JSONObject action(long id, String method, JSONObject p, long deadline) throws Exception {
    Diagnostics local = diagnostics.get();
    long stage = local == null ? 0 : System.nanoTime();
    if (local != null) local.beginStage("validationNs", stage);
    // New input is refused while a key or pointer from an earlier request is still held.
    if (!inputStateClean()) throw new Failure("input_state_unclean", false);
    // With no displayId the lookup uses -1, which finds no state, so validateObservation fails
    // with stale_observation.
    int displayId = p.optInt("displayId", -1);
    long sourceRevision = p.optLong("revision", -1);
    DisplayState state = displays.get(displayId);
    validateObservation(state, p, sourceRevision);
    String kind = "fill".equals(method) ? "setText" : p.optString("kind");
    // System keys, swipes, typing, launch and stop go to physicalAction; labInput is accepted only
    // for those kinds.
    if ("back".equals(kind) || "home".equals(kind) || "key".equals(kind)
        || "swipe".equals(kind) || "typeText".equals(kind) || "launch".equals(kind)
        || "stop".equals(kind))
      return physicalAction(state, id, method, kind, p, sourceRevision, deadline);
    if ("labInput".equals(method)) throw new Failure("unsupported_lab_input", false);
    // The node id must come from the current snapshot, and the request's window and display must
    // match where the node was captured.
    Binding bound = state.bindings.get(p.optString("nodeId"));
    if (bound == null || bound.display != displayId
        || bound.window != p.optInt("windowId", -1))
      throw new Failure("node_missing", false);
    AccessibilityNodeInfo node = bound.node;
    if (!refreshNode(node) || !node.isEnabled() || !node.isVisibleToUser()
        || !bound.packageName.equals(string(node.getPackageName())))
      throw new Failure("node_changed", false);
    // The node's current properties must hash to the fingerprint taken during the snapshot; any
    // change in text, bounds, flags or actions makes it stale.
    byte[] current = fingerprint(node);
    if (!MessageDigest.isEqual(bound.fingerprint, current))
      throw new Failure("stale_node", false);
    if (bound.subtreeFingerprint == null) throw new Failure("subtree_incomplete", false);
    // The whole subtree is walked again and must hash to its snapshot digest. The fresh root
    // fingerprint is passed in so the root is not fingerprinted twice.
    if (!MessageDigest.isEqual(bound.subtreeFingerprint,
        refreshSubtree(node, 0, new int[] {0}, id, deadline, current)))
      throw new Failure("stale_subtree", false);
    AccessibilityWindowInfo window = node.getWindow();
    if (window == null || window.getDisplayId() != displayId || window.getId() != bound.window)
      throw new Failure("window_changed", false);
    // Focus and active flags on the window must match the snapshot, so an action does not land
    // after another window took over.
    if (window.isFocused() != bound.windowFocused || window.isActive() != bound.windowActive)
      throw new Failure("stale_window", false);
    // The node must still advertise the action the request maps to.
    int actionId = actionId(kind); boolean supported = false;
    for (AccessibilityNodeInfo.AccessibilityAction supportedAction : node.getActionList())
      if (supportedAction.getId() == actionId) supported = true;
    if (!supported) throw new Failure("unsupported_action", false);
    JSONObject args = p.optJSONObject("args");
    // Scroll actions support only one step; any other amount is refused.
    if (("scrollForward".equals(kind) || "scrollBackward".equals(kind))
        && args != null && args.optInt("amount", 1) != 1)
      throw new Failure("unsupported_scroll_amount", false);
    Bundle actionArguments = new Bundle();
    String exactText = null;
    if (actionId == AccessibilityNodeInfo.ACTION_SET_TEXT) {
      // Text is set only on editable nodes with no password or data-sensitive flag on the node or
      // any ancestor.
      if (!node.isEditable() || bound.sensitive || sensitiveAncestry(node))
        throw new Failure("sensitive_input_refused", false);
      exactText = p.optString("text", null);
      // Text must be present, at most 65536 UTF-8 bytes and contain no NUL character.
      if (exactText == null || exactText.getBytes(StandardCharsets.UTF_8).length > 65536
          || exactText.indexOf(0) >= 0)
        throw new Failure("invalid_text", false);
      actionArguments.putCharSequence(
          AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, exactText);
    }
    check(id, deadline, false);
    // Consumed only after every check passes, which bumps the display revision so this observation
    // cannot drive a second action.
    consumeObservation(state, p, sourceRevision);
    if (local != null) {
      stage = local.stage("validationNs", stage);
      local.beginStage("dispatchNs", stage);
    }
    boolean accepted;
    boolean verified;
    try {
      // Set before performAction, so any later failure reports that the action may already have
      // happened.
      dispatched.set(Boolean.TRUE);
      accepted = node.performAction(actionId, actionArguments);
      // verified is set only for setText, and only when the node, refreshed after the action,
      // shows exactly the requested text.
      verified = exactText != null && accepted && refreshNode(node)
          && exactText.equals(string(node.getText()));
      // A cancellation or deadline noticed after dispatch is reported as indeterminate.
      check(id, deadline, true);
    } catch (Failure known) {
      throw known;
    } catch (Exception thrown) {
      throw new Failure("action_indeterminate", true);
    }
    if (local != null) local.stage("dispatchNs", stage);
    // "confirmed" means the node accepted the action; the revision reported is the one allocated
    // when the observation was consumed.
    return new JSONObject().put("state", accepted ? "confirmed" : "failed")
        .put("dispatched", true).put("accepted", accepted).put("verified", verified)
        .put("revision", state.revision.get()).put("displayId", state.id)
        .put("displayGeneration", state.generation)
        .put("topologyEpoch", topologyEpoch.get());
  }

  /**
   * Captures only display 0, encoded as a full-quality PNG and returned as base64. Oversized
   * images are refused before encoding.
   */
  private JSONObject screenshot(long id, JSONObject p, long deadline) throws Exception {
    if (p.optInt("displayId", 0) != 0) throw new Failure("unsupported_screenshot", false);
    check(id, deadline, false);
    Bitmap bitmap = automation.takeScreenshot();
    if (bitmap == null) throw new Failure("screenshot_unavailable", false);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes))
        throw new Failure("screenshot_unavailable", false);
      if (bytes.size() > 3_142_656) throw new Failure("image_too_large", false);
      check(id, deadline, false);
      return new JSONObject().put("mimeType", "image/png")
          .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
          .put("width", bitmap.getWidth()).put("height", bitmap.getHeight());
    } finally {
      // The bitmap is recycled on every path, including failures.
      bitmap.recycle();
    }
  }

  /**
   * Injects keys, text, swipes, app launches or force-stops. It requires a display-scoped snapshot
   * and an unchanged focused window. Normal requests target display 0 only, while labInput targets
   * a non-zero display, routes each event there and refuses unless the launch options enable it.
   */
  private JSONObject physicalAction(DisplayState state, long requestId, String method,
      String kind, JSONObject p, long sourceRevision, long deadline) throws Exception {
    if (!"display:".equals(state.snapshotScope))
      throw new Failure("scope_requires_semantic_action", false);
    boolean lab = "labInput".equals(method);
    long displayGeneration = state.generation;
    if (lab) {
      if (!"fixture-only".equals(options.getString("labInput"))
          || state.id <= 0
          || !("key".equals(kind) || "swipe".equals(kind) || "typeText".equals(kind)))
        throw new Failure("lab_input_refused", false);
      // Probes reflective display routing on a throwaway event, so a device without it fails
      // before anything is validated or consumed.
      ensureDisplayRouting();
    } else if (state.id != 0) throw new Failure("unscoped_input_refused", false);
    JSONObject args = p.optJSONObject("args"); if (args == null) args = new JSONObject();
    // back and home use fixed key codes; key takes keyCode from args, and the range check below
    // rejects a missing (-1) or out-of-range code.
    int keyCode = "back".equals(kind) ? KeyEvent.KEYCODE_BACK
        : "home".equals(kind) ? KeyEvent.KEYCODE_HOME : args.optInt("keyCode", -1);
    if (("back".equals(kind) || "home".equals(kind) || "key".equals(kind))
        && (keyCode < 0 || keyCode > KeyEvent.getMaxKeyCode()))
      throw new Failure("invalid_key", false);
    KeyEvent[] textEvents = null;
    if ("typeText".equals(kind)) {
      String text = args.optString("text", "");
      if (text.isEmpty() || text.getBytes(StandardCharsets.UTF_8).length > 65536
          || text.indexOf(0) >= 0) throw new Failure("invalid_text", false);
      // The virtual keyboard map returns null when any character cannot be produced by key
      // presses; such text must be sent with fill instead.
      textEvents = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
          .getEvents(text.toCharArray());
      if (textEvents == null) throw new Failure("unrepresentable_text_use_fill", false);
    }
    Intent launchIntent = null; String packageName = null;
    if ("launch".equals(kind) || "stop".equals(kind)) {
      packageName = args.optString("packageName", "");
      // The package needs at least two dot-separated segments, each starting with a letter and
      // containing only letters, digits and underscores: "com.example" passes, "example" or "a..b"
      // does not.
      if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))
        throw new Failure("invalid_package", false);
      if ("launch".equals(kind)) {
        launchIntent = getTargetContext().getPackageManager()
            .getLaunchIntentForPackage(packageName);
        if (launchIntent == null) throw new Failure("package_not_launchable", false);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
    }
    int fromX = args.optInt("fromX", -1), fromY = args.optInt("fromY", -1);
    int toX = args.optInt("toX", -1), toY = args.optInt("toY", -1);
    int duration = args.optInt("durationMs", 250);
    if ("swipe".equals(kind)) {
      Display display = displayManager.getDisplay(state.id);
      if (display == null) throw new Failure("display_missing", false);
      Point size = new Point(); display.getRealSize(size);
      // All four coordinates must lie inside the display's real size, and the duration must be 1
      // to 5000 ms.
      if (fromX < 0 || fromY < 0 || toX < 0 || toY < 0 || fromX >= size.x
          || toX >= size.x || fromY >= size.y || toY >= size.y || duration < 1
          || duration > 5000) throw new Failure("invalid_gesture", false);
    }
    validatePhysicalFocus(state, kind, lab);
    // Do not consume the observation when its focused destination has changed.
    check(requestId, deadline, false);
    consumeObservation(state, p, sourceRevision);
    Diagnostics local = diagnostics.get();
    // Closes the validation stage that action opened and starts timing dispatch from the same
    // instant.
    if (local != null) local.beginStage("dispatchNs", local.stage("validationNs", local.stageStarted));
    dispatched.set(Boolean.TRUE);
    long start = SystemClock.uptimeMillis();
    Integer stopExitCode = null;
    if ("launch".equals(kind)) {
      ActivityOptions launchOptions = ActivityOptions.makeBasic();
      // Launched activities always go to display 0.
      launchOptions.setLaunchDisplayId(0);
      getTargetContext().startActivity(launchIntent, launchOptions.toBundle());
    } else if ("stop".equals(kind)) {
      stopExitCode = stopPackage(requestId, packageName, deadline);
    } else if ("typeText".equals(kind)) {
      try {
        for (KeyEvent event : textEvents) {
          check(requestId, deadline, true);
          injectKey(event, state.id, displayGeneration, lab);
        }
      } finally {
        releaseOwnedInput();
      }
    } else if ("swipe".equals(kind)) {
      // Pointer ownership is recorded before the first touch, so a failure at any point still lets
      // releaseOwnedInput cancel the gesture. Display -1 means non-lab events are not routed.
      pointerDisplay = lab ? state.id : -1; pointerGeneration = displayGeneration;
      pointerDownTime = start; pointerX = fromX; pointerY = fromY; ownedPointer = true;
      try {
        if (!touch(start, start, MotionEvent.ACTION_DOWN, fromX, fromY))
          throw new Failure("input_dispatch_unconfirmed", true);
        // Twelve moves, each sent once GestureTiming.stepAt's time for that step is reached. Waits
        // sleep in slices of at most 25 ms and never past the deadline (at least 1 ms), checking
        // for cancellation between slices.
        for (int step = 1; step <= 12; step++) {
          check(requestId, deadline, true);
          long desired = GestureTiming.stepAt(start, duration, step);
          while (true) {
            long remaining = desired - SystemClock.uptimeMillis();
            if (remaining <= 0) break;
            check(requestId, deadline, true);
            SystemClock.sleep(Math.min(remaining,
                Math.min(25, Math.max(1, deadline - SystemClock.elapsedRealtime()))));
          }
          check(requestId, deadline, true);
          // Linear interpolation: a swipe from x=100 to x=700 sends x=400 at step 6, since 100 +
          // 600 × 6 / 12 = 400.
          pointerX = fromX + (toX - fromX) * step / 12f;
          pointerY = fromY + (toY - fromY) * step / 12f;
          if (!touch(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
              pointerX, pointerY))
            throw new Failure("input_dispatch_unconfirmed", true);
        }
        if (!touch(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY))
          throw new Failure("input_release_unconfirmed", true);
        // Ownership is cleared only after the UP is confirmed; otherwise the finally block sends a
        // CANCEL.
        ownedPointer = false;
      } finally {
        releaseOwnedInput();
      }
    } else {
      try {
        // A down/up pair with matching downTime. If the UP injection fails, ownedKeys still holds
        // the key and the finally block sends another UP.
        injectKey(new KeyEvent(start, start, KeyEvent.ACTION_DOWN, keyCode, 0),
            state.id, displayGeneration, lab);
        injectKey(new KeyEvent(start, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0),
            state.id, displayGeneration, lab);
      } finally {
        releaseOwnedInput();
      }
    }
    // Any key or pointer still held after the release attempt means the input state may be stuck,
    // reported as indeterminate.
    if (!inputStateClean()) throw new Failure("input_release_unconfirmed", true);
    check(requestId, deadline, true);
    // Physical input cannot be read back, so verified is always false here.
    JSONObject value = new JSONObject().put("state", "confirmed")
        .put("dispatched", true).put("accepted", true).put("verified", false)
        .put("revision", state.revision.get()).put("displayId", state.id)
        .put("displayGeneration", state.generation)
        .put("topologyEpoch", topologyEpoch.get());
    if (stopExitCode != null) value.put("exitCode", stopExitCode);
    if (local != null) local.stage("dispatchNs", local.stageStarted);
    return value;
  }

  /**
   * Confirms that focus is where the snapshot saw it. Exactly one focused window may exist on the
   * target display, with the same id and window fingerprint. Lab input ignores focused windows on
   * other displays and requires the fixture package, while normal input fails if focus sits on any
   * other display.
   */
  private void validatePhysicalFocus(DisplayState state, String kind, boolean lab)
      throws Exception {
    if (state.snapshotFocus == null) throw new Failure("focus_not_observed", false);
    // The cache is cleared on API 34+ so the window list below reflects current focus rather than
    // cached data.
    if (Build.VERSION.SDK_INT >= 34 && !automation.clearCache())
      throw new Failure("stale_window", false);
    SparseArray<List<AccessibilityWindowInfo>> allWindows = automation.getWindowsOnAllDisplays();
    AccessibilityWindowInfo focused = null;
    for (int index = 0; index < allWindows.size(); index++)
      for (AccessibilityWindowInfo candidate : allWindows.valueAt(index))
        if (candidate.isFocused()) {
          if (allWindows.keyAt(index) != state.id) {
            if (lab) continue;
            throw new Failure("display_focus_changed", false);
          }
          if (focused != null) throw new Failure("display_focus_ambiguous", false);
          focused = candidate;
        }
    // The window fingerprint covers id, display, type, focus, active state, title and bounds, so a
    // moved or retitled window counts as stale.
    if (focused == null || focused.getId() != state.snapshotFocus.window
        || !MessageDigest.isEqual(state.snapshotFocus.windowFingerprint,
            windowFingerprint(focused)))
      throw new Failure("stale_window", false);
    if (lab) {
      AccessibilityNodeInfo root = focused.getRoot();
      try {
        if (root == null || !"com.evvedex.syl.fixture".equals(string(root.getPackageName())))
          throw new Failure("lab_destination_refused", false);
      } finally {
        if (root != null) root.recycle();
      }
    }
    // launch, home and stop do not depend on which node has input focus, so the node check is
    // skipped for them.
    if ("launch".equals(kind) || "home".equals(kind) || "stop".equals(kind)) return;
    AccessibilityNodeInfo root = focused.getRoot();
    AccessibilityNodeInfo currentFocus = null;
    try {
      currentFocus = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
      // Whether an input-focused node exists must match the snapshot. When one exists it must
      // equal the captured node and have the same fingerprint.
      if ((currentFocus == null) != (state.snapshotFocus.node == null))
        throw new Failure("stale_focus", false);
      if (currentFocus != null) {
        if (!refreshNode(currentFocus) || !currentFocus.equals(state.snapshotFocus.node)
            || !MessageDigest.isEqual(state.snapshotFocus.nodeFingerprint,
                fingerprint(currentFocus)))
          throw new Failure("stale_focus", false);
        // Typed text is refused when the focused field or any ancestor is a password or
        // data-sensitive field.
        if ("typeText".equals(kind) && sensitiveAncestry(currentFocus))
          throw new Failure("sensitive_input_refused", false);
      } else if ("typeText".equals(kind)) {
        throw new Failure("focus_missing", false);
      }
    } finally {
      if (currentFocus != null) currentFocus.recycle();
      if (root != null) root.recycle();
    }
  }

  /**
   * Force-stops a package through the shell and confirms success from the exit status alone. The
   * command has no spaces after "sh -c", so it reaches sh as one argument, and ${IFS} supplies the
   * separators inside. The package name was already limited to letters, digits, underscores and
   * dots.
   */
  private int stopPackage(long requestId, String packageName, long deadline) throws Exception {
    // A random marker makes the status line distinguishable from anything am itself prints.
    String marker = "SYL_STATUS_" + randomToken();
    String command = "sh -c (am${IFS}force-stop${IFS}" + packageName + ")2>&1;"
        + "syl_status=$?;printf${IFS}'\\n" + marker + ":%s\\n'${IFS}\"$syl_status\"";
    ParcelFileDescriptor descriptor = automation.executeShellCommand(command);
    ByteArrayOutputStream combined = new ByteArrayOutputStream();
    try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
      StructPollfd poll = new StructPollfd();
      poll.fd = descriptor.getFileDescriptor();
      poll.events = (short) (OsConstants.POLLIN | OsConstants.POLLHUP);
      byte[] chunk = new byte[512];
      while (true) {
        check(requestId, deadline, true);
        // Polling in 100 ms slices keeps check() running, so cancellation and the deadline are
        // honoured while the command runs; reading stops at end of stream.
        if (Os.poll(new StructPollfd[] {poll}, 100) == 0) continue;
        int count = stream.read(chunk);
        if (count < 0) break;
        combined.write(chunk, 0, count);
        // More than 4096 bytes of output is treated as an unconfirmed outcome.
        if (combined.size() > 4096) throw new Failure("stop_output_exceeded", true);
      }
    }
    // The whole output must be any text, a newline, then marker:status and a final newline. For
    // example "\nSYL_STATUS_…:0\n" gives an empty group 1 and exit code 0.
    Matcher status = Pattern.compile("(?s)^(.*?)\n" + marker + ":([0-9]{1,3})\n$")
        .matcher(combined.toString("UTF-8"));
    if (!status.matches()) throw new Failure("stop_status_unconfirmed", true);
    int exitCode = Integer.parseInt(status.group(2));
    // Every failure from here on is indeterminate because the command already ran; any output from
    // am besides the status also counts as unconfirmed.
    if (exitCode != 0) throw new Failure("stop_exit_" + exitCode, true);
    if (!status.group(1).trim().isEmpty())
      throw new Failure("stop_diagnostic_unconfirmed", true);
    return exitCode;
  }

  private boolean inputStateClean() {
    return ownedKeys.isEmpty() && !ownedPointer;
  }

  /**
   * A DOWN is recorded as owned before it is injected, so a failed or interrupted injection is
   * still released later. The key is removed only after its UP injection succeeds. Lab events are
   * routed to the display generation captured at dispatch.
   */
  private void injectKey(KeyEvent event, int displayId, long displayGeneration,
      boolean laboratory) throws Failure {
    if (laboratory) routeEvent(event, displayId, displayGeneration);
    if (event.getAction() == KeyEvent.ACTION_DOWN)
      ownedKeys.put(event.getKeyCode(), new InputDestination(
          laboratory ? displayId : -1, displayGeneration));
    if (!automation.injectInputEvent(event, true))
      throw new Failure("input_dispatch_unconfirmed", true);
    if (event.getAction() == KeyEvent.ACTION_UP) ownedKeys.remove(event.getKeyCode());
  }

  /**
   * Best-effort release of everything still held: an UP for each owned key, routed as recorded,
   * and a CANCEL for a held pointer at its last coordinates. Entries are cleared only when
   * injection succeeds, so remaining state keeps inputStateClean false.
   */
  private void releaseOwnedInput() {
    // Iterates over a copy because successful releases remove entries from the map.
    for (Map.Entry<Integer, InputDestination> key : new ArrayList<>(ownedKeys.entrySet())) {
      try {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, key.getKey());
        if (key.getValue().display >= 0)
          routeEvent(up, key.getValue().display, key.getValue().generation);
        if (automation.injectInputEvent(up, true))
          ownedKeys.remove(key.getKey());
      } catch (Exception ignored) { }
    }
    if (ownedPointer) {
      try {
        if (touch(pointerDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL,
            pointerX, pointerY)) ownedPointer = false;
      } catch (Exception ignored) { }
    }
  }

  /**
   * Does nothing when no input is held. Otherwise it invalidates every display's revision, making
   * outstanding observations stale, releases what is held and confirms the result.
   */
  private JSONObject resetInput(long requestId, long deadline) throws Exception {
    check(requestId, deadline, false);
    if (!inputStateClean()) {
      dispatched.set(Boolean.TRUE);
      invalidateAll(-1);
      releaseOwnedInput();
      if (!inputStateClean()) throw new Failure("input_reset_unconfirmed", true);
      check(requestId, deadline, true);
    }
    return new JSONObject().put("inputStateClean", true)
        .put("revision", revision.get());
  }

  /**
   * Builds a single-pointer touchscreen event, routes it when pointerDisplay is set, injects it
   * and waits for injection, and always recycles the event.
   */
  private boolean touch(long downTime, long eventTime, int action, float x, float y)
      throws Failure {
    MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    try {
      if (pointerDisplay >= 0)
        routeEvent(event, pointerDisplay, pointerGeneration);
      return automation.injectInputEvent(event, true);
    } finally {
      event.recycle();
    }
  }

  /**
   * Recycles every node binding and the focus node, then sets snapshotRevision to 0. Display
   * revisions start at 1 and only grow, so no request can match 0 and actions stay stale until the
   * next snapshot.
   */
  private void clearBindings(DisplayState state) {
    for (Binding binding : state.bindings.values()) binding.node.recycle();
    state.bindings.clear();
    if (state.snapshotFocus != null && state.snapshotFocus.node != null)
      state.snapshotFocus.node.recycle();
    state.snapshotFocus = null;
    state.snapshotRevision = 0;
  }

  /**
   * Closes every window binding and invalidates all window references (-1), so windowRef tokens
   * are not carried across.
   */
  private void clearWindowBindings(DisplayState state) {
    for (WindowBinding binding : state.windowBindings.values()) binding.close();
    state.windowBindings.clear();
    state.windowReferences.invalidate(-1);
  }

  /**
   * Creates display state on first use, under topologyLock, with a new generation. Its revision
   * starts at the current global revision so it fits the same ordering. More than 64 tracked
   * displays is refused.
   */
  private DisplayState displayState(int display) throws Failure {
    synchronized (topologyLock) {
      DisplayState state = displays.get(display);
      if (state != null) return state;
      if (displays.size() >= 64) throw new Failure("display_capacity", false);
      state = new DisplayState(display, displayGeneration.incrementAndGet());
      state.revision.set(revision.get());
      displays.put(display, state);
      return state;
    }
  }

  /**
   * Runs on the main looper for display callbacks. Every callback raises the epoch. Added or
   * removed displays drop their state and get a new generation, so an in-flight snapshot or routed
   * input for them fails. Node cleanup is queued on the worker, which owns those maps, and is
   * skipped once the worker has shut down.
   */
  private void topologyChanged(int display, boolean structural) {
    synchronized (topologyLock) {
      topologyEpoch.incrementAndGet();
      DisplayState state = structural ? displays.remove(display) : displays.get(display);
      if (state != null && structural) {
        state.generation = displayGeneration.incrementAndGet();
        try { worker.execute(() -> {
          clearBindings(state);
          for (AccessibilityNodeInfo node : state.knownNodeIds.keySet()) node.recycle();
          for (AccessibilityNodeInfo node : state.buildingNodeIds.keySet()) node.recycle();
          state.knownNodeIds.clear();
          state.buildingNodeIds.clear();
          clearWindowBindings(state);
        }); } catch (RejectedExecutionException ignored) { }
      }
      // Every topology change also makes all displays' revisions stale and queues a global
      // uiChanged event.
      invalidateAll(-1);
    }
  }

  /**
   * An action must echo the current observation exactly. With a snapshot at revision 12, epoch 3
   * and generation 5, the request must carry revision 12, topologyEpoch 3, displayGeneration 5 and
   * the same scope. Any accessibility event that raised the display revision to 13 makes it stale.
   */
  private void validateObservation(DisplayState state, JSONObject p, long sourceRevision)
      throws Failure {
    if (state == null || displayManager.getDisplay(state.id) == null
        || sourceRevision != state.snapshotRevision || sourceRevision != state.revision.get()
        || state.snapshotEpoch != topologyEpoch.get()
        || p.optLong("topologyEpoch", -1) != state.snapshotEpoch
        || p.optLong("displayGeneration", -1) != state.generation
        || p.has("scope") && !(p.opt("scope") instanceof JSONObject)
        || !observationScope(p.optJSONObject("scope")).key()
            .equals(state.snapshotScope))
      throw new Failure("stale_observation", false);
  }

  /**
   * Re-validates under topologyLock and moves the display revision from the source value to a new
   * one. A concurrent change makes the compare-and-set fail, and snapshotRevision 0 stops the same
   * observation from being used twice.
   */
  private void consumeObservation(DisplayState state, JSONObject p, long sourceRevision)
      throws Failure {
    synchronized (topologyLock) {
      validateObservation(state, p, sourceRevision);
      long next = revision.incrementAndGet();
      if (!state.revision.compareAndSet(sourceRevision, next))
        throw new Failure("stale_observation", false);
      state.snapshotRevision = 0;
    }
  }

  /**
   * Window additions and removals invalidate that window's references on every display and all
   * revisions. Other events bump only the display that owns the event's window; if that display
   * cannot be determined, every display is invalidated instead.
   */
  private void accessibilityChanged(AccessibilityEvent event) {
    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED
        && (event.getWindowChanges() & (AccessibilityEvent.WINDOWS_CHANGE_ADDED
            | AccessibilityEvent.WINDOWS_CHANGE_REMOVED)) != 0) {
      synchronized (topologyLock) {
        for (DisplayState state : displays.values()) state.windowReferences.invalidate(event.getWindowId());
        invalidateAll(event.getWindowId());
      }
      return;
    }
    int displayId = -1;
    AccessibilityNodeInfo source = null;
    try {
      source = event.getSource();
      if (source != null) {
        AccessibilityWindowInfo window = source.getWindow();
        try {
          // The display is taken from the source node's window only when that window matches the
          // event's window id.
          if (window != null && window.getId() == event.getWindowId())
            displayId = window.getDisplayId();
        } finally { if (window != null) window.recycle(); }
      }
    } catch (Exception ignored) { }
    finally { if (source != null) source.recycle(); }
    DisplayState state = displays.get(displayId);
    if (state == null) {
      invalidateAll(event.getWindowId());
      return;
    }
    long emittedRevision = revision.incrementAndGet();
    // Raised with max rather than set, so a revision that another path already raised further is
    // never moved back.
    state.revision.accumulateAndGet(emittedRevision, Math::max);
    queueChanged(state, emittedRevision, event.getWindowId());
  }

  /**
   * Draws one new revision, raises every display to it and queues an event for all displays
   * (displayId -1).
   */
  private void invalidateAll(int windowId) {
    long emittedRevision = revision.incrementAndGet();
    for (DisplayState state : displays.values())
      state.revision.accumulateAndGet(emittedRevision, Math::max);
    queueChanged(null, emittedRevision, windowId);
  }

  /**
   * Builds a uiChanged event and merges it into the pending one. Events for different displays
   * collapse to displayId -1 with generation 0, sequence, revision and epoch keep the maximum, and
   * the newest windowId wins. Nothing is queued before the transport exists or after stop.
   */
  private void queueChanged(DisplayState state, long emittedRevision, int windowId) {
    if (output == null || stopped.get()) return;
    try {
      JSONObject event = new JSONObject()
          .put("type", "event").put("event", "uiChanged").put("revision", emittedRevision)
          .put("sequence", emittedRevision)
          .put("displayId", state == null ? -1 : state.id)
          .put("displayGeneration", state == null ? 0 : state.generation)
          .put("topologyEpoch", topologyEpoch.get())
          .put("windowId", windowId);
      pendingEvent.updateAndGet(previous -> {
        if (previous == null) return event;
        try {
          if (previous.optInt("displayId") != event.optInt("displayId"))
            event.put("displayId", -1).put("displayGeneration", 0);
          event.put("sequence", Math.max(previous.optLong("sequence"), emittedRevision));
          event.put("revision", Math.max(previous.optLong("revision"), emittedRevision));
          event.put("topologyEpoch", Math.max(previous.optLong("topologyEpoch"), event.optLong("topologyEpoch")));
          return event;
        } catch (Exception failed) {
          stopped.set(true);
          return event;
        }
      });
    } catch (Exception ignored) { stopped.set(true); }
  }

  /**
   * Sets a display id on a throwaway event just to confirm reflective routing works on this
   * device.
   */
  private void ensureDisplayRouting() throws Failure {
    setEventDisplay(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN), 0);
  }

  /**
   * Lab input goes only to the display generation captured when the action started; a removed or
   * re-added display fails with input_destination_changed.
   */
  private void routeEvent(InputEvent event, int displayId, long expected) throws Failure {
    DisplayState current = displays.get(displayId);
    if (current == null || current.generation != expected
        || displayManager.getDisplay(displayId) == null)
      throw new Failure("input_destination_changed", dispatched.get());
    setEventDisplay(event, displayId);
  }

  /**
   * Sets the event's display id through reflection and reads it back; a missing method or a
   * mismatched read-back raises display_routing_unavailable.
   */
  private void setEventDisplay(InputEvent event, int displayId) throws Failure {
    try {
      InputEvent.class.getMethod("setDisplayId", Integer.TYPE).invoke(event, displayId);
      Object actual = InputEvent.class.getMethod("getDisplayId").invoke(event);
      if (!(actual instanceof Integer) || (Integer) actual != displayId)
        throw new Exception();
    } catch (Exception unavailable) {
      throw new Failure("display_routing_unavailable", dispatched.get());
    }
  }

  /**
   * Closing the socket makes the reader's blocking read end, which in turn ends the session.
   */
  private void stopTransport() {
    stopped.set(true); revision.incrementAndGet();
    try { if (client != null) client.close(); } catch (Exception ignored) { }
  }

  /**
   * Maps the request's action names to accessibility action ids; any other name is refused.
   */
  private static int actionId(String kind) throws Failure {
    if ("click".equals(kind)) return AccessibilityNodeInfo.ACTION_CLICK;
    if ("longClick".equals(kind)) return AccessibilityNodeInfo.ACTION_LONG_CLICK;
    if ("setText".equals(kind)) return AccessibilityNodeInfo.ACTION_SET_TEXT;
    if ("scrollForward".equals(kind)) return AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
    if ("scrollBackward".equals(kind)) return AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
    if ("focus".equals(kind)) return AccessibilityNodeInfo.ACTION_FOCUS;
    throw new Failure("unsupported_action", false);
  }

  /**
   * Inverse of actionId; returns null for all other ids, so snapshots advertise only these six
   * actions.
   */
  private static String actionName(int id) {
    if (id == AccessibilityNodeInfo.ACTION_CLICK) return "click";
    if (id == AccessibilityNodeInfo.ACTION_LONG_CLICK) return "longClick";
    if (id == AccessibilityNodeInfo.ACTION_SET_TEXT) return "setText";
    if (id == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) return "scrollForward";
    if (id == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) return "scrollBackward";
    if (id == AccessibilityNodeInfo.ACTION_FOCUS) return "focus";
    return null;
  }

  /**
   * A null frame means the peer closed the stream.
   */
  private JSONObject read(WireReader input) throws Exception {
    byte[] bytes = input.readFrame();
    if (bytes == null) return null;
    return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
  }

  /**
   * Serializes one newline-terminated JSON message, enforces MAX_WIRE, and writes under
   * outputLock. Events whose revision is below the last one sent are dropped, so clients never see
   * revisions go backwards; responses are always written.
   */
  private void send(JSONObject value) throws Exception {
    JSONObject result = value.optJSONObject("result");
    JSONObject marks = result == null ? value.optJSONObject("diagnostics")
        : result.optJSONObject("diagnostics");
    long encodeStart = marks == null ? 0 : System.nanoTime();
    byte[] bytes = (value.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    if (marks != null) {
      marks.put("encodeNs", System.nanoTime() - encodeStart);
      // Publish metrics before the final serialization, then confirm they are stable.
      for (int attempt = 0; attempt < 4; attempt++) {
        // encodedBytes is stored inside the message itself, so adding it can change the length;
        // the loop re-serializes until the length stops changing, at most four times.
        marks.put("encodedBytes", bytes.length);
        byte[] verified = (value.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        if (verified.length == bytes.length) { bytes = verified; break; }
        bytes = verified;
      }
    }
    if (bytes.length > MAX_WIRE) throw new Failure("response_too_large", false);
    synchronized (outputLock) {
      if ("event".equals(value.optString("type"))) {
        long sequence = value.optLong("revision");
        if (sequence < lastEventSent) return;
        lastEventSent = sequence;
      }
      output.write(bytes);
      output.flush();
    }
  }
  /**
   * Wraps a handler result in a successful response envelope.
   */
  private void result(long id, JSONObject value) throws Exception {
    send(new JSONObject().put("type", "response").put("id", id).put("ok", true)
        .put("result", value));
  }
  /**
   * Classifies failures. Anything dispatched is "indeterminate"; otherwise codes starting with
   * "stale" become "stale", "cancelled" stays, and the rest are "failed". For example, stale_node
   * gives "stale" and a dispatched stop_exit_1 gives "indeterminate". If the response cannot be
   * sent, the session stops.
   */
  private void error(long id, Failure failure) {
    try {
      String state = failure.dispatched ? "indeterminate"
          : failure.code.startsWith("stale") ? "stale"
          : "cancelled".equals(failure.code) ? "cancelled" : "failed";
      JSONObject value = new JSONObject().put("type", "response").put("id", id)
          .put("ok", false).put("error", new JSONObject().put("code", failure.code)
              .put("message", failure.code).put("state", state)
              .put("dispatched", failure.dispatched));
      Diagnostics local = diagnostics.get();
      if (local != null) value.put("diagnostics", local.finish());
      send(value);
    }
    catch (Exception ignored) { stopped.set(true); }
  }

  private static String randomToken() {
    return OpaqueTokens.token(32);
  }

  /**
   * Converts null to an empty string so comparisons and hashing never see null.
   */
  private static String string(CharSequence value) {
    return value == null ? "" : value.toString();
  }

  private static byte[] fingerprint(AccessibilityNodeInfo node) {
    return new CapturedNode(node).fingerprint();
  }

  private static JSONArray nodesJson(List<SnapshotTree.Node> nodes) throws Exception {
    JSONArray array = new JSONArray();
    for (SnapshotTree.Node node : nodes) array.put(nodeJson(node));
    return array;
  }

  /**
   * Names each field from SnapshotTree.Node.FIELDS by position, omits null fields and turns lists
   * into JSON arrays.
   */
  private static JSONObject nodeJson(SnapshotTree.Node node) throws Exception {
    JSONObject value = new JSONObject();
    for (int index = 0; index < SnapshotTree.Node.FIELDS.length; index++) {
      Object field = node.value(index);
      if (field == null) continue;
      value.put(SnapshotTree.Node.FIELDS[index],
          field instanceof List<?> ? new JSONArray((List<?>) field) : field);
    }
    return value;
  }

  /**
   * Re-walks a subtree to confirm nothing changed since the snapshot. Unlike walk, it fails on any
   * missing child or limit breach instead of marking the result incomplete. The shared count array
   * bounds the total number of nodes; the root reuses the caller's fingerprint and skips its
   * refresh, and child copies are recycled.
   */
  private byte[] refreshSubtree(AccessibilityNodeInfo node, int depth, int[] count,
      long requestId, long deadline, byte[] rootFingerprint) throws Exception {
    check(requestId, deadline, false);
    if (depth >= MAX_DEPTH || ++count[0] > MAX_NODES)
      throw new Failure("subtree_limit_exceeded", false);
    Diagnostics local = diagnostics.get();
    if (local != null) local.visitedNodes++;
    if (rootFingerprint == null && !refreshNode(node)) throw new Failure("stale_subtree", false);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(rootFingerprint == null ? fingerprint(node) : rootFingerprint);
    for (int index = 0; index < node.getChildCount(); index++) {
      AccessibilityNodeInfo child = node.getChild(index);
      if (child == null) throw new Failure("stale_subtree", false);
      try { digest.update(refreshSubtree(child, depth + 1, count, requestId, deadline, null)); }
      finally { child.recycle(); }
    }
    return digest.digest();
  }

  /**
   * Hashes the window's identity, display, type, focus and active flags, bounded title and screen
   * bounds.
   */
  private static byte[] windowFingerprint(AccessibilityWindowInfo window) {
    Rect bounds = new Rect(); window.getBoundsInScreen(bounds);
    return new TreeHash().add(window.getId()).add(window.getDisplayId()).add(window.getType())
        .add(window.isFocused()).add(window.isActive()).add(bounded(window.getTitle()))
        .add(bounds.left).add(bounds.top).add(bounds.right).add(bounds.bottom)
        .finish();
  }

  /**
   * Climbs from the node to the root and returns true if any level is a password or data-sensitive
   * field. It works on obtained copies so the caller's node stays usable; a stale level fails, and
   * ancestry deeper than MAX_DEPTH fails instead of returning false.
   */
  private boolean sensitiveAncestry(AccessibilityNodeInfo node) throws Failure {
    AccessibilityNodeInfo current = AccessibilityNodeInfo.obtain(node);
    int depth = 0;
    try {
      while (current != null && depth < MAX_DEPTH) {
        if (!refreshNode(current)) throw new Failure("stale_node", false);
        if (current.isPassword() || (Build.VERSION.SDK_INT >= 34
            && current.isAccessibilityDataSensitive())) {
          return true;
        }
        AccessibilityNodeInfo parent = current.getParent();
        current.recycle();
        current = parent;
        depth++;
      }
      if (current != null) throw new Failure("ancestry_depth_exceeded", false);
      return false;
    } finally {
      if (current != null) current.recycle();
    }
  }

  /**
   * Truncates to at most MAX_TEXT UTF-8 bytes without splitting a code point. For example, 3000
   * three-byte characters (9000 bytes) keep 2730 characters, 8190 bytes, because one more would
   * reach 8193.
   */
  private static String bounded(CharSequence value) {
    String text = string(value);
    if (text.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT) return text;
    int bytes = 0, index = 0;
    while (index < text.length()) {
      int codePoint = text.codePointAt(index);
      int width = codePoint <= 0x7f ? 1 : codePoint <= 0x7ff ? 2
          : codePoint <= 0xffff ? 3 : 4;
      if (bytes + width > MAX_TEXT) break;
      bytes += width; index += Character.charCount(codePoint);
    }
    return text.substring(0, index);
  }

  /**
   * Per-request timing and memory metrics. Stages accumulate nanoseconds under their names, finish
   * closes any stage still open, and encodeNs and encodedBytes start at 0 for send to fill in.
   */
  private static final class Diagnostics {
    final JSONObject values = new JSONObject();
    final long started = System.nanoTime();
    long stageStarted;
    String stage;
    long visitedNodes, refreshes;

    Diagnostics(long queuedAt) {
      try {
        // Time from receipt on the reader thread to the start of work on the worker, clamped at 0.
        values.put("queueNs", Math.max(0, started - queuedAt));
      } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    void beginStage(String name, long nanoTime) { stage = name; stageStarted = nanoTime; }

    /**
     * Adds the elapsed time to any earlier total under the same name and returns now, so the next
     * stage can start from it.
     */
    long stage(String name, long startedAt) throws Exception {
      long now = System.nanoTime();
      values.put(name, values.optLong(name) + now - startedAt);
      stage = null;
      return now;
    }

    JSONObject finish() throws Exception {
      if (stage != null) stage(stage, stageStarted);
      values.put("executionNs", System.nanoTime() - started)
          .put("visitedNodes", visitedNodes).put("refreshes", refreshes)
          .put("encodeNs", 0).put("encodedBytes", 0);
      Runtime runtime = Runtime.getRuntime();
      values.put("javaHeapUsedBytes",
          Math.max(0, runtime.totalMemory() - runtime.freeMemory()));
      values.put("nativeHeapAllocatedBytes", Math.max(0, Debug.getNativeHeapAllocatedSize()));
      runtimeStat("gcCount", "art.gc.gc-count");
      runtimeStat("gcTimeMs", "art.gc.gc-time");
      runtimeStat("gcBytesAllocated", "art.gc.bytes-allocated");
      runtimeStat("gcBytesFreed", "art.gc.bytes-freed");
      runtimeStat("gcBlockingCount", "art.gc.blocking-gc-count");
      runtimeStat("gcBlockingTimeMs", "art.gc.blocking-gc-time");
      return values;
    }

    /**
     * Adds a runtime statistic only when NumericDiagnostics accepts it as non-negative; statistics
     * that are missing or unreadable are left out.
     */
    private void runtimeStat(String field, String key) throws Exception {
      try {
        Long value = NumericDiagnostics.nonnegative(Debug.getRuntimeStat(key));
        if (value != null) values.put(field, value);
      } catch (RuntimeException ignored) { }
    }
  }

  /**
   * Per-display record: generation, revision, snapshot bindings, known node ids, window bindings
   * and the last observation that actions must echo.
   */
  private static final class DisplayState {
    final int id;
    volatile long generation;
    final AtomicLong revision = new AtomicLong(1);
    final Map<String, Binding> bindings = new HashMap<>();
    final Map<AccessibilityNodeInfo, String> knownNodeIds = new HashMap<>();
    final Map<AccessibilityNodeInfo, String> buildingNodeIds = new HashMap<>();
    final Map<Integer, WindowBinding> windowBindings = new HashMap<>();
    final WindowReferences windowReferences = new WindowReferences();
    /**
     * The default display scope is the one physicalAction requires.
     */
    String snapshotScope = "display:";
    byte[] snapshotDigest;
    SnapshotTree previousTree;
    FocusBinding snapshotFocus;
    long snapshotRevision, snapshotEpoch, snapshotGeneration;

    DisplayState(int id, long generation) { this.id = id; this.generation = generation; }
  }

  /**
   * Owns an obtained copy of a window's root, used to decide whether the window is the same one
   * across snapshots.
   */
  private static final class WindowBinding {
    final AccessibilityNodeInfo root;
    final String packageName;
    final int type;

    WindowBinding(AccessibilityNodeInfo root, String packageName, int type) {
      this.root = root == null ? null : AccessibilityNodeInfo.obtain(root);
      this.packageName = packageName;
      this.type = type;
    }

    boolean matches(AccessibilityNodeInfo candidate, String candidatePackage, int candidateType) {
      return (root == null ? candidate == null : candidate != null && root.equals(candidate))
          && packageName.equals(candidatePackage) && type == candidateType;
    }

    void close() { if (root != null) root.recycle(); }
  }

  /**
   * Where a held key's release must be routed; display -1 means the release is not routed.
   */
  private static final class InputDestination {
    final int display;
    final long generation;

    InputDestination(int display, long generation) {
      this.display = display; this.generation = generation;
    }
  }

  /**
   * Captures the focused window's id and fingerprint, plus its input-focused node and that node's
   * fingerprint, at snapshot time. A missing root or no focused node leaves node and
   * nodeFingerprint null.
   */
  private static final class FocusBinding {
    final int window;
    final byte[] windowFingerprint;
    final AccessibilityNodeInfo node;
    final byte[] nodeFingerprint;

    FocusBinding(AccessibilityWindowInfo focusedWindow) throws Exception {
      window = focusedWindow.getId();
      windowFingerprint = windowFingerprint(focusedWindow);
      AccessibilityNodeInfo root = focusedWindow.getRoot();
      try { node = root == null ? null
          : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
      } finally { if (root != null) root.recycle(); }
      nodeFingerprint = node == null ? null : fingerprint(node);
    }
  }

  /**
   * Everything an action needs to confirm that a node is unchanged: its own copy of the node,
   * where it was, the window's focus and active state, sensitivity, and both fingerprints. The
   * subtree fingerprint is null when the walk was incomplete.
   */
  private static final class Binding {
    final AccessibilityNodeInfo node;
    final String packageName;
    final int window, display;
    final boolean windowFocused, windowActive, sensitive;
    final byte[] fingerprint;
    byte[] subtreeFingerprint;

    Binding(AccessibilityNodeInfo node, int window, int display,
        AccessibilityWindowInfo windowInfo, boolean sensitive,
        CapturedNode captured) throws Exception {
      this.node = node; this.window = window; this.display = display;
      packageName = captured.packageName;
      fingerprint = captured.fingerprint();
      windowFocused = windowInfo.isFocused(); windowActive = windowInfo.isActive();
      this.sensitive = sensitive;
    }
  }

  /**
   * A copy of one node's properties taken once, so the snapshot entry and the fingerprint come
   * from the same reading.
   */
  private static final class CapturedNode {
    final String packageName, text, description, resource, className;
    final Rect bounds = new Rect();
    final boolean enabled, visible, editable, clickable, focused;
    final boolean dataSensitive, password, checkable, checked, scrollable;
    final int childCount; final int[] actions;

    CapturedNode(AccessibilityNodeInfo node) {
      packageName = string(node.getPackageName());
      text = bounded(node.getText());
      description = bounded(node.getContentDescription());
      resource = bounded(node.getViewIdResourceName());
      className = bounded(node.getClassName());
      node.getBoundsInScreen(bounds);
      enabled = node.isEnabled(); visible = node.isVisibleToUser();
      editable = node.isEditable(); clickable = node.isClickable();
      focused = node.isFocused();
      dataSensitive = Build.VERSION.SDK_INT >= 34
          && node.isAccessibilityDataSensitive();
      password = node.isPassword();
      checkable = node.isCheckable(); checked = node.isChecked();
      scrollable = node.isScrollable(); childCount = node.getChildCount();
      List<AccessibilityNodeInfo.AccessibilityAction> candidates =
          node.getActionList();
      actions = new int[candidates.size()];
      for (int index = 0; index < actions.length; index++)
        actions[index] = candidates.get(index).getId();
    }

    /**
     * Hashes every captured property except packageName. Action ids are sorted first, so the order
     * in which they are listed does not change the hash.
     */
    byte[] fingerprint() {
      int[] sorted = actions.clone(); Arrays.sort(sorted);
      TreeHash digest = new TreeHash().add(text)
          .add(description).add(resource).add(className).add(bounds.left).add(bounds.top)
          .add(bounds.right).add(bounds.bottom).add(enabled).add(visible)
          .add(editable).add(clickable).add(focused).add(dataSensitive).add(password)
          .add(checkable)
          .add(checked).add(scrollable).add(sorted.length);
      for (int id : sorted) digest.add(id);
      return digest.finish();
    }

    SnapshotTree.Node snapshot(String id, String parent, int window, int display, boolean sensitive) {
      List<String> advertised = new ArrayList<>();
      for (int action : actions) {
        String name = actionName(action);
        if (name != null) advertised.add(name);
      }
      // Precedence is editable, checkable, clickable, scrollable, then "node": an editable and
      // clickable field is reported as "textbox".
      String kind = editable ? "textbox" : checkable ? "checkbox"
          : clickable ? "button" : scrollable ? "scrollable" : "node";
      // The array order must match SnapshotTree.Node.FIELDS. Sensitive nodes have their resource,
      // text and description blanked, and checked is null (omitted) unless the node is checkable.
      return new SnapshotTree.Node(new Object[] {
          id, window, display, bounded(packageName),
          sensitive ? "" : resource, kind, className,
          sensitive ? "" : text, sensitive ? "" : description,
          Arrays.asList(bounds.left, bounds.top, bounds.right, bounds.bottom),
          enabled, visible, clickable, editable,
          focused, password, sensitive, scrollable,
          advertised, parent, checkable ? checked : null});
    }
  }

  /**
   * Carries the error code sent to the client and whether input had already been dispatched, which
   * error() uses to choose the reported state.
   */
  private static final class Failure extends Exception {
    final String code; final boolean dispatched;
    Failure(String code, boolean dispatched) { super(code); this.code = code; this.dispatched = dispatched; }
  }
}
