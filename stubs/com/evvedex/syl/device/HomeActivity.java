/*
 * Device stand-in: the launcher's home screen that display 0 always has, one text, "Home". Back
 * leaves it where it is, as a launcher does.
 */
package com.evvedex.syl.device;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HomeActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    TextView home = new TextView(this);
    home.setText("Home");
    setContentView(home);
  }

  @SuppressWarnings("deprecation")
  @Override public void onBackPressed() {
  }
}
