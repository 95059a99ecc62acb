/*
 * Unit tests that check the helper's small rule-holding classes one at a time. They cover frame
 * splitting in WireReader, the one-time decision of StartupGate, value separation in TreeHash, and
 * the differences, digests and cache checks of SnapshotTree. They also cover scope matching,
 * window references, gesture timing, number parsing and token shape. Inputs are built directly,
 * with no session or socket; the counting stream and the node and tree builders are the only
 * shared helpers.
 */
package com.evvedex.syl.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The rules that the helper's jobs rest on, in the classes that hold them. */
public class RulesTest {
  /**
   * Wraps the text in a stream that adds one to reads for each call of read(byte[], int, int), so
   * a test can check how often the reader went back to the stream.
   */
  private static InputStream counted(String text, AtomicInteger reads) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
      @Override public synchronized int read(byte[] bytes, int offset, int length) {
        reads.incrementAndGet();
        return super.read(bytes, offset, length);
      }
    };
  }

  @Test public void wireReaderSplitsBufferedFramesWithinTheLimit() throws Exception {
    AtomicInteger reads = new AtomicInteger();
    // The 14 bytes hold three complete frames and then a fourth that does not fit a limit of five
    // bytes.
    WireReader reader = new WireReader(counted("a\nbcde\n\nbcdef\n", reads), 5);
    assertArrayEquals(new byte[] {'a'}, reader.readFrame());
    assertArrayEquals(new byte[] {'b', 'c', 'd', 'e'}, reader.readFrame());
    // Two newlines in a row give an empty frame, not null.
    assertArrayEquals(new byte[0], reader.readFrame());
    // Five bytes and the newline are over a limit of five.
    assertThrows(IOException.class, reader::readFrame);
    // All four frames, the failing one included, came from one read of the stream, so the reader
    // must split frames out of its own buffer.
    assertEquals(1, reads.get());
    // A stream that ends inside a frame ("ab" with no newline) is an error, while a stream that
    // ends between frames gives null.
    assertThrows(IOException.class, new WireReader(counted("ab", reads), 5)::readFrame);
    assertNull(new WireReader(counted("", reads), 5).readFrame());
  }

  /**
   * Once claim wins, expire never calls the closer. If expire comes first, claim fails.
   */
  @Test public void startupGateDecidesOnce() {
    AtomicInteger closes = new AtomicInteger();
    StartupGate claimed = new StartupGate();
    assertTrue(claimed.claim());
    claimed.expire(() -> closes.incrementAndGet() > 0);
    assertEquals(0, closes.get());
    StartupGate expired = new StartupGate();
    expired.expire(() -> closes.incrementAndGet() > 0);
    assertFalse(expired.claim());
    // The counter reaches 1 and then 2. With a closer that reports success, the expire and close
    // pair closes exactly once. After a closer that returned false, close still runs its own.
    expired.close(() -> closes.incrementAndGet() > 0);
    assertEquals(1, closes.get());
    StartupGate failed = new StartupGate();
    failed.expire(() -> false);
    failed.close(() -> closes.incrementAndGet() > 0);
    assertEquals(2, closes.get());
  }

  @Test public void treeHashSeparatesValues() {
    // "ab","c" and "a","bc" must hash apart, so values are delimited rather than concatenated. The
    // int 1 and true must also differ, so the type takes part in the hash.
    assertFalse(Arrays.equals(new TreeHash().add("ab").add("c").finish(),
        new TreeHash().add("a").add("bc").finish()));
    assertFalse(Arrays.equals(new TreeHash().add(1).finish(), new TreeHash().add(true).finish()));
    assertArrayEquals(new TreeHash().add("x").add(2).finish(),
        new TreeHash().add("x").add(2).finish());
  }

  /**
   * Every field is null except the id in slot 0, the text in slot 7 and a fixed four-number list
   * in slot 9.
   */
  private static SnapshotTree.Node node(String id, String text) {
    Object[] values = new Object[SnapshotTree.Node.FIELDS.length];
    values[0] = id;
    values[7] = text;
    values[9] = Arrays.asList(0, 0, 10, 10);
    return new SnapshotTree.Node(values);
  }

  /**
   * The id list follows the node order. The other constructor arguments stay fixed, so only the
   * revision and the nodes vary.
   */
  private static SnapshotTree tree(long revision, SnapshotTree.Node... nodes) {
    List<String> ids = new ArrayList<>();
    for (SnapshotTree.Node node : nodes) ids.add((String) node.value(0));
    return new SnapshotTree("i", 1, 1, revision, "display:", "[]", ids, Arrays.asList(nodes));
  }

  @Test public void snapshotTreeDifferences() {
    SnapshotTree base = tree(5, node("a", "1"), node("b", "2"), node("c", "3"), node("d", "4"));
    SnapshotTree next =
        tree(6, node("a", "1"), node("c", "changed"), node("e", "5"), node("d", "4"));
    // With base a,b,c,d and next a,c*,e,d, b is removed at base index 1 and e is added at next
    // index 2. The changed c is reported at next index 1, not at its base index 2.
    SnapshotTree.Difference difference = next.difference(base);
    assertEquals(Arrays.asList(1), difference.removed);
    assertEquals(Arrays.asList(2), difference.added);
    assertEquals(Arrays.asList(1), difference.changed);
    assertFalse(difference.unchanged());
    // The delta is preferred when 5, the base's revision, is given, and not when 6 is given.
    assertTrue(next.preferDelta(difference, 5));
    assertFalse(next.preferDelta(difference, 6));
    // The revision stays out of the digest, so a copy that differs only in revision is unchanged.
    assertTrue(base.withRevision(9).difference(base).unchanged());
    assertArrayEquals(base.digest, base.withRevision(9).digest);
    // Order counts: the same four nodes with a and b swapped are not unchanged.
    assertFalse(tree(5, node("b", "2"), node("a", "1"), node("c", "3"), node("d", "4"))
        .difference(base).unchanged());
    SnapshotTree all = tree(6, node("x", "1"), node("y", "2"));
    // When every node is replaced, a delta is not preferred even against revision 5.
    assertFalse(all.preferDelta(all.difference(base), 5));
    assertTrue(base.matches("i", 1, 1, 5, "display:"));
    assertFalse(base.matches("i", 1, 1, 5, "package:a"));
    assertTrue(base.cacheable(1000));
    assertFalse(base.cacheable(100));
  }

  @Test public void scopesAndWindowReferences() {
    ObservationScope display = new ObservationScope("display", "");
    ObservationScope app = new ObservationScope("package", "a.b");
    ObservationScope window = new ObservationScope("window", "ref");
    // The key is the kind, a colon and the value, which gives "display:" when the value is empty.
    assertEquals("display:", display.key());
    assertFalse(display.requiresWindow());
    assertTrue(app.requiresWindow());
    assertTrue(display.includes("x.y", "other"));
    assertTrue(app.includes("a.b", "other"));
    // A package scope matches on the package name only; a matching window ref does not help.
    assertFalse(app.includes("x.y", "ref"));
    assertTrue(window.includes("x.y", "ref"));
    WindowReferences references = new WindowReferences();
    String first = references.observe(3, false);
    assertTrue(first.matches("[A-Za-z0-9_-]+"));
    // With true, the reference already issued for window 3 is returned. With false, a new one is
    // issued in its place.
    assertEquals(first, references.observe(3, true));
    assertFalse(first.equals(references.observe(3, false)));
    String kept = references.observe(4, true);
    // retain keeps the reference of window 4, and invalidate(-1) replaces it.
    references.retain(Set.of(4));
    assertEquals(kept, references.observe(4, true));
    references.invalidate(-1);
    assertFalse(kept.equals(references.observe(4, true)));
  }

  @Test public void timingAndStatistics() {
    // Step 12 gives 100 + 250 = 350. Step 6 gives 100 + 125, half of 250.
    assertEquals(350, GestureTiming.stepAt(100, 250, 12));
    assertEquals(225, GestureTiming.stepAt(100, 250, 6));
    assertEquals(Long.valueOf(12), NumericDiagnostics.nonnegative("12"));
    assertNull(NumericDiagnostics.nonnegative("-1"));
    // Only plain digits parse: a sign, a unit suffix or null gives null.
    assertNull(NumericDiagnostics.nonnegative("12ms"));
    assertNull(NumericDiagnostics.nonnegative(null));
    // 32 random bytes in unpadded base64url take 43 characters.
    assertTrue(OpaqueTokens.token(32).matches("[A-Za-z0-9_-]{43}"));
  }
}
