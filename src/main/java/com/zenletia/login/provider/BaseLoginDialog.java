package com.zenletia.login.provider;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.base.dialog.BaseDialog;
import com.zenletia.sdk.base.util.ManifestReader;
import com.zenletia.sdk.login.LoginManager2;

/**
 * Base dialog.
 */
public class BaseLoginDialog extends BaseDialog {

  public BaseLoginDialog(Context context) {
    super(context);
  }

  /**
   * A cancel reports a canceled login. LoginManager2's instance must be a LoginHelper, or the cast
   * throws.
   */
  public void bindCancelListener() {
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        ((LoginHelper) LoginManager2.getInstance()).onLoginCanceled();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Outside touches don't close the dialog, so closing goes through cancel or dismiss.
    setCanceledOnTouchOutside(false);

    // set dialog padding
    int padding = (int) ManifestReader.dpToPx(getContext(), 50f);
    // 50 dp side padding, at most 320 dp wide and 380 dp tall. dpToPx results are truncated to
    // whole pixels.
    setContentPadding(padding, 0, padding, 0);

    // set max width
    int maxWidth = (int) ManifestReader.dpToPx(getContext(), 320);
    setMaxWidth(maxWidth);

    // set height bounds
    setMinHeight(0);
    int height = (int) ManifestReader.dpToPx(getContext(), 380);
    setMaxHeight(height);
  }

}
