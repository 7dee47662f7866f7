/*
 * Shows the reset-password form. The OK button validates the typed email and, if it passes, posts
 * an EmailChangePwd request with it while a progress dialog is shown. A failure re-enables the
 * button and shows the error through LoginHelper. A success shows the server's message and closes
 * this dialog.
 */
package com.zenletia.login.provider;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.base.ui.ProgressDialog;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;

/**
 * A dialog to reset password.
 */
public class ForgetPasswordDialog extends BaseLoginDialog {

  public ForgetPasswordDialog(Context context) {
    super(context);
  }

  /**
   * Set in onCreate; sendResetEmail disables it for the request, and only a failure enables it
   * again.
   */
  public Button okButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after the base sizing. The layout must contain zenletia_email and zenletia_ok, or
    // findViewById returns null and the calls below throw.
    setContentView(R.layout.zenletia_login_dialog_forget_password);

    final EditText emailInput = findViewById(
        R.id.zenletia_email);

    okButton = findViewById(R.id.zenletia_ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Surrounding spaces are trimmed before the address is validated and sent.
        String email = emailInput.getText().toString().trim();
        // An invalid address only shows a toast; no request is sent.
        if (!LoginHelper.isValidEmail(email)) {
          Toast.makeText(getContext(), R.string.zenletia_login_toast_invalidEmail,
              Toast.LENGTH_SHORT).show();
        } else {
          sendResetEmail(email);
        }
      }
    });
  }

  private void sendResetEmail(String email) {
    // Disabled first, so repeated taps cannot send a second request while one is running.
    okButton.setEnabled(false);

    // Stays visible until one of the two callbacks dismisses it.
    final ProgressDialog progress = new ProgressDialog(getContext());
    progress.show();

    // send reset call
    HttpClient.getInstance().newRequest()
        .url(SdkConstants.TIT_API_URL)
        .post()
        .addParam("plat_type", 1L)
        .addParam("func", "EmailChangePwd")
        .addParam("email", email)
        .callback(new HttpCallback() {
          @Override
          public void onFailure(HttpRequest request, HttpError error) {
            progress.dismiss();
            // Re-enabled so the user can retry after an error.
            okButton.setEnabled(true);

            // The HTTP error is converted to ErrorInfo so LoginHelper can show it the same way as
            // login errors.
            ErrorInfo info = LoginHelper.toErrorInfo(error);
            LoginHelper.showError(ForgetPasswordDialog.this.getContext(), info);
          }

          @Override
          public void onSuccess(HttpRequest request, HttpResponse response) {
            progress.dismiss();
            // The server's message text is shown as it was received.
            Toast.makeText(ForgetPasswordDialog.this.getContext(), response.message,
                Toast.LENGTH_SHORT).show();
            // Closing the dialog ends the flow, so the button is left disabled.
            ForgetPasswordDialog.this.dismiss();
          }
        }).execute();
  }

}
