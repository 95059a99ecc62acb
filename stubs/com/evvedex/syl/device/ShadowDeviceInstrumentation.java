/*
 * Device stand-in for the system's end of an instrumentation: finish hands the component, code
 * and results to the watcher, as the system does for am instrument.
 */
package com.evvedex.syl.device;

import android.app.IInstrumentationWatcher;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@Implements(Instrumentation.class)
public class ShadowDeviceInstrumentation extends ShadowInstrumentation {
  @Implementation protected void finish(int resultCode, Bundle results) throws RemoteException {
    IInstrumentationWatcher watcher = ReflectionHelpers.getField(realObject, "mWatcher");
    ComponentName component = ReflectionHelpers.getField(realObject, "mComponent");
    if (watcher != null) watcher.instrumentationFinished(component, resultCode, results);
  }
}
