/*
 * Static helpers that show long, short or centered toasts, and show or hide a ProgressDialog with
 * a fixed "Please Wait" message. showProgressMail also restores immersive fullscreen on the given
 * decor view whenever that dialog is dismissed.
 */
package com.torrilix.app.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ToastUtils
{
  public static void showToast(Activity activity, String string)
  {
    Toast toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
    toast.setText(string);
    toast.show();
  }
  
  public static void showToast(Context context, String string)
  {
    Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
    toast.setText(string);
    toast.show();
  }
  public static void showToastShort(Context context, String string)
  {
    Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    toast.setText(string);
    toast.show();
  }
  public static void showToastCenter(Context context, String string)
  {
    Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
    toast.setText(string);
    // CENTER with zero offsets places the toast in the middle of the screen instead of its default
    // position.
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }
  
  public static void showProgress(ProgressDialog progress, boolean cancelOnTouchOutside)
  {
    // The isShowing guard makes repeated calls harmless: a dialog already on screen keeps its
    // message and settings.
    if (!progress.isShowing())
    {
      progress.setMessage("Please Wait");
      progress.setCanceledOnTouchOutside(cancelOnTouchOutside);
      progress.show();
    }
  }
  
  public static void hideProgress(ProgressDialog progress)
  {
    // Dismissing only a dialog that is showing lets this be called when the progress may already
    // be hidden.
    if (progress.isShowing())
    {
      progress.dismiss();
    }
  }
  public static void showProgressMail(ProgressDialog progress, boolean cancelOnTouchOutside, final View decorView)
  {
    if (!progress.isShowing())
    {
      progress.setMessage("Please Wait");
      progress.setCanceledOnTouchOutside(cancelOnTouchOutside);
      progress.show();
      // The listener is set on each call that shows the dialog. Any dismissal, through
      // hideProgress or by the user, hides the navigation and status bars again, and the listener
      // stays attached to the dialog afterwards.
      progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          // immersive sticky fullscreen with hidden navigation bar
          decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      });
    }
  }
  public static void showToastCenterShort(Context context, String string)
  {
    // Short-length variant of showToastCenter.
    Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    toast.setText(string);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }
}
