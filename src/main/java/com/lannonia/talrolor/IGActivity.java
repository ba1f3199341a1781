/*
 * An empty FragmentActivity subclass with no behaviour of its own.
 */
package com.lannonia.talrolor;

import android.support.v4.app.FragmentActivity;

public class IGActivity extends FragmentActivity {
}
