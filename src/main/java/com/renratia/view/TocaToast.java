/*
 * Shows a custom toast with an optional OK or FAIL icon and a message in a bundled font. All work
 * is posted through runOnUiThread, so the method can be called from any thread. The layout is
 * inflated into the toca_toast_container view when the activity has one; in that case inflate
 * returns the container itself, and the container becomes the toast's view. When there is no such
 * container, the new layout root is used.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.R;

import static com.renratia.Logging.log;

public class TocaToast {
  private static final String TAG = TocaToast.class.getSimpleName();

  public static void toastMessage(final Activity context, final String message, final ToastIcon toastIcon, final int toastDuration) {
    context.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        log(TAG, "Now on UI thread, will post toast message: " + message);

        LayoutInflater inflater = context.getLayoutInflater();
        ViewGroup container = (ViewGroup) context.findViewById(R.id.toca_toast_container);
        View layout = inflater.inflate(R.layout.toca_toast, container);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.toca_toast_icon);
        TextView messageText = (TextView) layout.findViewById(R.id.toca_toast_message);

        Toast toast = new Toast(context.getApplicationContext());
        // NONE hides the icon view entirely; OK and FAIL share one branch that only picks the
        // drawable.
        switch (toastIcon) {
          case NONE:
            iconImage.setVisibility(View.GONE);
            break;
          case OK:
          case FAIL:
            int resId = toastIcon == ToastIcon.OK ? R.drawable.toast_ok : R.drawable.toast_fail;
            // Context.getDrawable exists only from API 21 (Lollipop), so older devices fall back
            // to Resources.getDrawable.
            Drawable iconDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    context.getApplicationContext().getDrawable(resId) :
                    context.getResources().getDrawable(resId);
            iconImage.setImageDrawable(iconDrawable);
            break;
        }

        // The typeface is created from assets again on every toast.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf");
        messageText.setTypeface(typeface);
        messageText.setText(message);

        // Anchors the toast to the bottom, stretched to the full width, offset by 10 px on each
        // axis.
        toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 10, 10);
        // Passed straight to Toast.setDuration, which takes Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.setDuration(toastDuration);
        toast.setView(layout);

        log(TAG, "Showing toast message...");
        toast.show();
      }
    });
  }


  /**
   * Selects the icon drawn beside the toast text.
   */
  public enum ToastIcon {
    OK, FAIL, NONE
  }
}
