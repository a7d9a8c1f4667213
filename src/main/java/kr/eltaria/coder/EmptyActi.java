/*
 * Activity that only displays the empty layout and has no further behavior.
 */
package kr.eltaria.coder;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActi extends Activity
{
	@Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.empty);
  }
}
