/*
 * Device stand-in for the accessibility service's window lookup: node.getWindow() answers from
 * the same window listing as UiAutomation.getWindowsOnAllDisplays.
 */
package com.evvedex.syl.device;

import android.view.accessibility.AccessibilityWindowInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.accessibilityservice.IAccessibilityServiceConnection$Default",
    isInAndroidSdk = false)
public class ShadowAccessibilityServiceConnection {
  @Implementation protected AccessibilityWindowInfo getWindow(int windowId) {
    return ShadowDeviceUiAutomation.window(windowId);
  }
}
