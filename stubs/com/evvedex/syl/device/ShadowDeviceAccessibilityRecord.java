/*
 * Device stand-in: an accessibility event keeps its real source ids, so that getSource() queries
 * the live tree of the window that sent it.
 */
package com.evvedex.syl.device;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityRecord;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(AccessibilityRecord.class)
public class ShadowDeviceAccessibilityRecord extends ShadowAccessibilityRecord {
  @RealObject private AccessibilityRecord record;

  @Implementation @Override protected void setSource(View root, int virtualDescendantId) {
    super.setSource(root, virtualDescendantId);
    Reflector.reflector(RecordReflector.class, record).setSource(root, virtualDescendantId);
  }

  @Implementation @Override protected AccessibilityNodeInfo getSource() {
    return Reflector.reflector(RecordReflector.class, record).getSource();
  }

  @ForType(AccessibilityRecord.class)
  interface RecordReflector {
    @Direct void setSource(View root, int virtualDescendantId);

    @Direct AccessibilityNodeInfo getSource();
  }
}
