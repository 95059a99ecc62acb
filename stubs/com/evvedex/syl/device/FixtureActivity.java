/*
 * Device stand-in: the fixture app (com.evvedex.syl.fixture) that the device shows, one screen
 * of plain views built in code: a title, an edit box, a password box, a check box, a button whose
 * click changes a text, and a scrolling list longer than the screen.
 */
package com.evvedex.syl.device;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FixtureActivity extends Activity {
  private int presses;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText("Fixture");
    page.addView(title);
    EditText name = new EditText(this);
    name.setHint("Name");
    page.addView(name);
    EditText secret = new EditText(this);
    secret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    page.addView(secret);
    CheckBox remember = new CheckBox(this);
    remember.setText("Remember");
    page.addView(remember);
    TextView status = new TextView(this);
    status.setText("Not pressed");
    Button press = new Button(this);
    press.setText("Press");
    press.setOnClickListener(view -> status.setText("Pressed " + ++presses));
    page.addView(press);
    page.addView(status);
    ScrollView scroll = new ScrollView(this);
    LinearLayout items = new LinearLayout(this);
    items.setOrientation(LinearLayout.VERTICAL);
    for (int item = 1; item <= 40; item++) {
      TextView row = new TextView(this);
      row.setText("Item " + item);
      items.addView(row);
    }
    scroll.addView(items);
    page.addView(scroll,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(page);
    name.requestFocus();
  }
}
