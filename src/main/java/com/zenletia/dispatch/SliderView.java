/*
 * Builds one slider segment from two stacked ImageViews that hold ClipDrawables of the same size.
 * The fill image is clipped from the start and the back image from the end. setProgress, setFull
 * and setEmpty give them complementary levels on the 0–10000 ClipDrawable scale, so together they
 * cover the width. The segment's index is stored as its tag, which
 * SliderUtils.progressFromPosition reads back as an int.
 */
package com.zenletia.dispatch;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SliderView extends RelativeLayout {

  public int width = 0;
  public int height = 0;

  public ImageView fillImage;
  public ImageView backImage;

  /**
   * position becomes the tag that SliderUtils.progressFromPosition casts back to int, and a width
   * or height of 0 lays the images out as WRAP_CONTENT.
   */
  public SliderView(Context context, int position, int width, int height, int padding) {
    super(context);
    this.width = width;
    this.height = height;
    setTag(position);
    setPadding(padding, padding, padding, padding);
    initViews();
  }

  private void initViews() {
    int widthBlock = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
    int heightBlock = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;

    // Both images get this same params object, so a later change to one applies to both.
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthBlock, heightBlock);

    fillImage = new ImageView(getContext());
    fillImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(fillImage, params);

    backImage = new ImageView(getContext());
    backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // Added after fillImage, so backImage draws on top of it.
    addView(backImage, params);

    // Starts with no fill: fill level 0 and back level 10000.
    setEmpty();
  }

  public void setWidth(int w) {
    width = w;

    // Both images share this LayoutParams instance, so editing fillImage's value resizes backImage
    // too, and setLayoutParams makes the change take effect.
    ViewGroup.LayoutParams params = fillImage.getLayoutParams();
    params.width = width;
    fillImage.setLayoutParams(params);
    backImage.setLayoutParams(params);
  }

  public void setHeight(int h) {
    height = h;

    ViewGroup.LayoutParams params = fillImage.getLayoutParams();
    params.height = height;
    fillImage.setLayoutParams(params);
    backImage.setLayoutParams(params);
  }

  public void setFillDrawable(Drawable drawable) {
    // Without a ConstantState no copy can be made, so the call is ignored and the old image stays.
    if (drawable.getConstantState() == null) return;

    // A new drawable built from the constant state carries its own level, so clipping it leaves
    // the caller's drawable unchanged.
    Drawable clipFullyFilled = new ClipDrawable(
        drawable.getConstantState().newDrawable(),
        Gravity.START,
        ClipDrawable.HORIZONTAL
    );
    fillImage.setImageDrawable(clipFullyFilled);
  }

  public void setBackDrawable(Drawable drawable) {
    if (drawable.getConstantState() == null) return;
    Drawable clip = new ClipDrawable(
        drawable.getConstantState().newDrawable(),
        Gravity.END,
        ClipDrawable.HORIZONTAL
    );
    backImage.setImageDrawable(clip);
  }

  public void setFull() {
    fillImage.setImageLevel(10000);
    backImage.setImageLevel(0);
  }

  public void setProgress(float value) {
    // Only the fractional part is used: 2.25 gives level 2500, showing the left quarter of the
    // fill and the right three quarters of the back.
    int progress = (int) ((value % 1) * 10000);
    // A whole value such as 3.0 is drawn as a full segment, not an empty one.
    if (progress == 0) progress = 10000;
    fillImage.setImageLevel(progress);
    backImage.setImageLevel(10000 - progress);
  }

  public void setEmpty() {
    fillImage.setImageLevel(0);
    backImage.setImageLevel(10000);
  }

}
