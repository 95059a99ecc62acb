/*
 * End-to-end tests of a helper session over its socket, driven through the connect, hello, write,
 * read and request methods inherited from HelperClient. Each test starts the helper, performs the
 * handshake or sends requests, and checks the frames it gets back. It then checks the watcher's
 * final code and result. A session that breaks a protocol rule ends with code 1 and syl=failed,
 * and a clean close ends with code 0 and syl=closed.
 */
package com.evvedex.syl.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import com.evvedex.syl.device.DeviceLauncher;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;

/** Start, handshake, request rules, cancel, close and diagnostics. */
public class SessionTest extends HelperClient {
  /**
   * The helper must close the stream, so read gives null, and then finish within 10 seconds as a
   * failure.
   */
  private void assertFailed() throws Exception {
    assertNull(read());
    assertTrue(session.awaitFinished(10));
    assertEquals(1, session.code);
    assertEquals("failed", session.result.getString("syl"));
  }

  @Test public void handshakeThenClose() throws Exception {
    connect("allowRoot", "true");
    JSONObject hello = hello();
    assertEquals("hello", hello.getString("type"));
    assertEquals(3, hello.getInt("protocol"));
    assertEquals("4", hello.getString("helperVersion"));
    // The nonce takes 43 base64url characters, the length of 32 random bytes.
    assertTrue(hello.getString("nonce").matches("[A-Za-z0-9_-]{43}"));
    // The ack must echo both the protocol number and the nonce from hello.
    write(new JSONObject().put("type", "helloAck").put("protocol", 3).put("nonce", nonce));
    JSONObject closed = result("close", new JSONObject());
    assertTrue(closed.getBoolean("closed"));
    assertTrue(closed.getBoolean("inputStateClean"));
    assertTrue(session.awaitFinished(10));
    assertEquals(0, session.code);
    assertEquals("closed", session.result.getString("syl"));
  }

  @Test public void wrongNonceFails() throws Exception {
    connect("allowRoot", "true");
    hello();
    // One extra character in the echoed nonce is enough to end the session.
    write(new JSONObject().put("type", "helloAck").put("protocol", 3).put("nonce", nonce + "x"));
    assertFailed();
  }

  /**
   * Without allowRoot no hello arrives. The session still ends with code 1, within 40 seconds
   * rather than the 10 used elsewhere.
   */
  @Test public void rootPeerWithoutAllowRootIsClosedUntilTheWaitExpires() throws Exception {
    connect();
    assertNull(read());
    assertTrue(session.awaitFinished(40));
    assertEquals(1, session.code);
  }

  @Test public void invalidSocketNameFailsAtOnce() throws Exception {
    Bundle arguments = new Bundle();
    arguments.putString("socket", "syl-short");
    session = DeviceLauncher.start(arguments);
    assertTrue(session.awaitFinished(10));
    assertEquals(1, session.code);
    // The socket name is refused before any status is reported, so no ready status is ever sent.
    assertTrue(session.statuses.isEmpty());
  }

  @Test public void requestRules() throws Exception {
    authenticate();
    // An unknown method gets an error response and the session goes on.
    assertEquals("unsupported_operation", error("nothing", new JSONObject()));
    write(new JSONObject().put("type", "request").put("protocol", 3).put("nonce", nonce)
        .put("id", ++lastId).put("method", "displayTopology").put("timeoutMs", 30_001));
    // timeoutMs 30_001 is refused with its own error code, again without ending the session.
    assertEquals("invalid_timeout", response(lastId).getJSONObject("error").getString("code"));
    // lastId is not incremented, so this request reuses an id, and that ends the session.
    write(new JSONObject().put("type", "request").put("protocol", 3).put("nonce", nonce)
        .put("id", lastId).put("method", "displayTopology"));
    assertFailed();
  }

  @Test public void busyThenCancel() throws Exception {
    authenticate();
    JSONObject snapshot = snapshot();
    // The 4000 ms swipe is still running after the 500 ms sleep, so a second request finds the
    // helper busy.
    long swipe = send("action", observation(snapshot).put("kind", "swipe").put("args",
        new JSONObject().put("fromX", 10).put("fromY", 400).put("toX", 10).put("toY", 200)
            .put("durationMs", 4000)));
    Thread.sleep(500);
    assertEquals("busy", error("displayTopology", new JSONObject()));
    JSONObject cancel = result("cancel", new JSONObject().put("requestId", swipe));
    assertTrue(cancel.getBoolean("cancelled"));
    JSONObject cancelled = response(swipe).getJSONObject("error");
    assertEquals("cancelled", cancelled.getString("code"));
    // The cancelled swipe's own response reports state indeterminate, since part of the gesture
    // may already have been performed.
    assertEquals("indeterminate", cancelled.getString("state"));
  }

  @Test public void diagnosticsReportTheRequest() throws Exception {
    authenticate();
    JSONObject diagnostics =
        result("snapshot", new JSONObject().put("diagnostics", true)).getJSONObject("diagnostics");
    // The counters are only checked against loose lower bounds, because their exact values depend
    // on the fixture screen and the run.
    assertTrue(diagnostics.getLong("visitedNodes") > 10);
    assertTrue(diagnostics.getLong("encodedBytes") > 1000);
    assertTrue(diagnostics.getLong("walkNs") > 0);
    assertTrue(diagnostics.has("javaHeapUsedBytes"));
  }

  @Test public void frameOverTheLimitEndsTheSession() throws Exception {
    authenticate();
    // 4 MiB of 'x' with no newline can never form a frame within the limit.
    byte[] frame = new byte[4_194_304];
    Arrays.fill(frame, (byte) 'x');
    try {
      channel.write(ByteBuffer.wrap(frame));
    } catch (IOException closedEarly) {
      // The helper may close before the whole frame is written.
    }
    assertFailed();
  }
}
