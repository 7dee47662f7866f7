/*
 * Static helpers for slider input. progressFromPosition turns a touch x coordinate into a progress
 * value, using the SliderView's tag as its index and rounding through a shared two-decimal
 * formatter. clampToStep first bounds a value to 0..highestProgress, and isTap classifies a
 * gesture as a tap.
 */
package com.zenletia.dispatch;

import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SliderUtils {

  /**
   * Created lazily by getDecimalFormat and then shared by every caller.
   */
  public static DecimalFormat decimalFormat;

  public static float clampToStep(float number, int highestProgress, float step) {
    if (number < 0) number = 0;
    if (number > highestProgress) number = highestProgress;
    // A value on the step, within float error, is kept.
    return Math.abs(number / step - Math.round(number / step)) < 1e-4f ? number : step;
  }

  public static float progressFromPosition(SliderView view, float step, float position) {
    // Fraction of the view's width: with view left 0 and width 200, position 50 gives 0.25, so
    // position must be in the same coordinates as getLeft.
    float barPosition = (position - view.getLeft()) / view.getWidth();
    DecimalFormat decimalFormat = getDecimalFormat();
    float roundedPosition = Float.parseFloat(decimalFormat.format(barPosition));
    // Snaps to the nearest multiple of step: with step 0.5, 0.25 rounds to 0.5.
    float nextStep = Math.round(roundedPosition / step) * step;
    // The tag is the int position set by SliderView: tag 3 and nextStep 0.5 give 2.5, and a full
    // bar gives exactly the tag.
    float returnValue = (int) view.getTag() - (1 - nextStep);
    return Float.parseFloat(decimalFormat.format(returnValue));
  }

  public static DecimalFormat getDecimalFormat() {
    if (decimalFormat == null) {
      DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
      dfs.setDecimalSeparator('.');
      // English symbols with '.' keep the output parseable by Float.parseFloat in any locale, and
      // "#.##" keeps at most two decimals.
      decimalFormat = new DecimalFormat("#.##", dfs);
    }
    return decimalFormat;
  }

  public static boolean isTap(float downX, float downY, MotionEvent event) {
    // A tap lasts at most 200 ms and moves no more than 5 px on either axis.
    if ((event.getEventTime() - event.getDownTime()) > 200) return false;
    float xDiff = Math.abs(downX - event.getX());
    float yDiff = Math.abs(downY - event.getY());
    return !(xDiff > 5) && !(yDiff > 5);
  }

}
