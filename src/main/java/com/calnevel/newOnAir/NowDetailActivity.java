package com.calnevel.newOnAir;

import android.app.Activity;

public class NowDetailActivity extends Activity {
}
