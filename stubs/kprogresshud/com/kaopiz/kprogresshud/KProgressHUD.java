// Stand-in for KProgressHUD (a library that no Maven registry serves): a dialog with a spinner,
// with only the members this project calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class KProgressHUD {
  public enum Style {
    SPIN_INDETERMINATE
  }

  private final Dialog mDialog;

  private KProgressHUD(Context context) {
    mDialog = new Dialog(context);
  }

  public static KProgressHUD create(Context context) {
    return new KProgressHUD(context);
  }

  public KProgressHUD setCancellable(boolean isCancellable) {
    mDialog.setCancelable(isCancellable);
    return this;
  }

  public KProgressHUD setDimAmount(float dimAmount) {
    mDialog.getWindow().setDimAmount(dimAmount);
    return this;
  }

  public KProgressHUD setStyle(Style style) {
    ProgressBar spinner = new ProgressBar(mDialog.getContext());
    spinner.setIndeterminate(true);
    mDialog.setContentView(spinner);
    return this;
  }

  public KProgressHUD show() {
    mDialog.show();
    return this;
  }

  public boolean isShowing() {
    return mDialog.isShowing();
  }

  public void dismiss() {
    mDialog.dismiss();
  }
}
