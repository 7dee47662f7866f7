/*
 * Holds a slider's float progress as saved view state. The Parcel constructor reads the superclass
 * state and then the float, in the same order writeToParcel writes them, and CREATOR lets the
 * framework rebuild the object from a Parcel.
 */
package com.zenletia.dispatch;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class SliderState extends View.BaseSavedState {

  /**
   * Stays 0 when built from a superState until setProgress is called.
   */
  public float progress;

  public SliderState(Parcel source) {
    super(source);
    progress = source.readFloat();
  }

  public SliderState(Parcelable superState) {
    super(superState);
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeFloat(progress);
  }

  public static final Creator<SliderState> CREATOR = new Creator<SliderState>() {

    @Override
    public SliderState createFromParcel(Parcel source) {
      return new SliderState(source);
    }

    @Override
    public SliderState[] newArray(int size) {
      return new SliderState[size];
    }

  };

}
