package com.ralvadex.nevkart.akillikent;

import android.app.Activity;

// The launcher and default activity given to the HCE library.
public class MainActivity extends Activity {
}
