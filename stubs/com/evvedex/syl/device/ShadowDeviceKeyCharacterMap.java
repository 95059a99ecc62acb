/*
 * Device stand-in for the key character map: text with a character that no key types gives no
 * events (null), as a device's map does, where Robolectric's gives KEYCODE_UNKNOWN events.
 */
package com.evvedex.syl.device;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

@Implements(KeyCharacterMap.class)
public class ShadowDeviceKeyCharacterMap extends ShadowKeyCharacterMap {
  @Implementation protected static KeyEvent[] nativeGetEvents(long pointer, char[] chars) {
    KeyEvent[] events = ShadowKeyCharacterMap.nativeGetEvents(pointer, chars);
    for (KeyEvent event : events) if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) return null;
    return events;
  }
}
