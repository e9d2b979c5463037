/*
 * Plain Activity that only runs the base onCreate, with no layout or state.
 */
package com.valtavo.center;

import android.app.Activity;
import android.os.Bundle;

public class FragActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
