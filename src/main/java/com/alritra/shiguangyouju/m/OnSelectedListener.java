/*
 * Callback contract that reports a selected View together with an integer view type.
 */
package com.alritra.shiguangyouju.m;

import android.view.View;

public interface OnSelectedListener {
  public void OnSelected(View _view,int viewType);
}
