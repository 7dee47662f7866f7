/*
 * Logs a user in with Facebook and passes the Facebook profile and token to
 * LoginHelper.loginWithPlatform. init must run first, because it creates callbackManager,
 * registers the Facebook result callback and installs a lifecycle watcher. startLogin stores the
 * activity and callback, then either reuses a current access token or opens the Facebook login.
 * That login's result arrives through onActivityResult and the registered callback, and both
 * routes end in fetchUserProfile. Once a callback is stored, each outcome is reported to it and
 * reset then clears the fields, so any later handler finds loginCallback null and does nothing.
 */
package com.zenletia.login.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.lifecycle.ActivityLifecycleCallback;
import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.lifecycle.ComponentStore;
import com.zenletia.sdk.base.util.ErrorReporter;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The Facebook third-party login.
 */
public class FacebookLogin extends LoginProvider {

  /**
   * The activity whose login is in progress, or null when idle; the lifecycle watcher compares
   * paused and resumed activities against it.
   */
  public Activity activity;
  /**
   * Non-null only while a login is pending; every handler checks it, so a result arriving after
   * reset is dropped.
   */
  public LoginCallback loginCallback;

  /**
   * Created in init, and onActivityResult forwards to it, so init must run before any activity
   * result arrives.
   */
  public CallbackManager callbackManager;
  /**
   * Set when the login activity resumes and cleared when it pauses; the delayed check 2200 ms
   * after a pause reads it.
   */
  public boolean resumed;

  public FacebookLogin() {
    super(3);
  }

  private void reset() {
    this.loginCallback = null;
    this.activity = null;
    this.resumed = false;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    super.onActivityResult(activity, requestCode, resultCode, data);
    // Lets the Facebook SDK deliver the login result to the callback registered in init.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Start login via Facebook.
   */
  @Override
  public void startLogin(Activity activity, LoginCallback callback) {
    // Reports code 0 and then calls onStart without storing the callback, so there is no state for
    // reset to clear.
    if (!FacebookSdk.isInitialized()) {
      ErrorInfo errorInfo = new ErrorInfo();
      errorInfo.setCode(0);
      errorInfo.setMsg("Facebook sdk is not initial.");
      callback.onError(errorInfo);
      callback.onStart();
      return;
    }

    this.activity = activity;
    this.loginCallback = callback;

    // A current token skips the Facebook login screen and goes straight to the profile request.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null) {
      // The result comes back through onActivityResult to the callback registered in init.
      LoginManager.getInstance()
          .logInWithReadPermissions(activity, Arrays.asList("email", "user_friends", "public_profile"));
    } else {
      fetchUserProfile(accessToken);
    }
  }

  private void fetchUserProfile(final AccessToken accessToken) {
    GraphRequest request = GraphRequest.newMeRequest(
        accessToken,
        new GraphRequest.GraphJSONObjectCallback() {
          @Override
          public void onCompleted(JSONObject jsonObject, GraphResponse response) {
            // A null callback means the login has already ended and reset has run, so the response
            // is dropped.
            if (loginCallback != null) {
              ErrorInfo errorInfo;

              if (response.getError() == null) {
                try {
                  String nick = jsonObject.optString("name");
                  String platformId = jsonObject.optString("id");
                  String email = jsonObject.optString("email");

                  String icon = null;
                  // The picture is optional: if picture or data is missing, the null dereference
                  // is caught and icon stays null.
                  try {
                    JSONObject picObject = jsonObject.optJSONObject("picture");
                    JSONObject dataObject = picObject.optJSONObject("data");
                    icon = dataObject.optString("url");
                  } catch (Exception ignore) {
                    // ignore.
                  }
                  // The token and profile fields are passed on, and this adapter's callbacks
                  // report the final result, which is why the method returns right after.
                  LoginHelper.loginWithPlatform(type, nick, accessToken.getToken(),
                      platformId, email, icon, new LoginCallbackAdapter() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                          if (loginCallback != null) {
                            loginCallback.onSuccess(userInfo);
                            reset();
                          }
                        }

                        @Override
                        public void onError(ErrorInfo error) {
                          if (loginCallback != null) {
                            loginCallback.onError(error);
                            loginCallback.onStart();
                            reset();
                          }
                        }
                      });
                  return;
                } catch (Exception e) {
                  errorInfo = new ErrorInfo();
                  errorInfo.setMsg("Invalid facebook user info.");
                  errorInfo.setCode(2);
                  errorInfo.setThrowable(e);
                }
              } else {
                // Graph errors are reported as code 0, with Facebook's message and exception.
                FacebookRequestError error = response.getError();
                errorInfo = new ErrorInfo();
                errorInfo.setThrowable(error.getException());
                errorInfo.setCode(0);
                errorInfo.setMsg(error.getErrorMessage());
              }

              loginCallback.onError(errorInfo);
              loginCallback.onStart();
              reset();
            }
          }
        });
    // Limits the me request to the four fields that onCompleted reads.
    Bundle parameters = new Bundle();
    parameters.putString("fields", "id,name,email,picture");
    request.setParameters(parameters);
    request.executeAsync();
  }

  public static boolean isFacebookSdkAvailable() {
    try {
      // Succeeds only if the Facebook login library can be loaded; an exception while loading
      // means false.
      FacebookLogin.class.getClassLoader().loadClass("com.facebook.login.LoginManager");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Facebook login initialization.
   */
  @Override
  public void init(Context context) {
    callbackManager = CallbackManager.Factory.create();
    // The Facebook result callback is registered only if the SDK is already initialized when init
    // runs.
    if (FacebookSdk.isInitialized()) {
      LoginManager.getInstance().registerCallback(callbackManager,
          new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
              fetchUserProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
              // A user cancel reports no error, only onStart, and then clears the state.
              if (loginCallback != null) {
                loginCallback.onStart();
                reset();
              }
            }

            @Override
            public void onError(FacebookException e) {
              // Reported before the callback check, so the exception is recorded even when no
              // login is pending.
              ErrorReporter.getInstance().report(501,
                  406,
                  "sdk_exception", e);
              if (loginCallback != null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setMsg(e.getMessage());
                errorInfo.setCode(0);
                errorInfo.setThrowable(e);
                loginCallback.onError(errorInfo);
                loginCallback.onStart();
                reset();
              }
            }
          });
    }

    // Finish the login if the login activity is paused and not resumed within the delay.
    ActivityRegistry.getInstance().addCallback(new ActivityLifecycleCallback() {
      @Override
      public void onActivityResumed(ComponentStore holder) {
        // activity is null when no login is pending, so unrelated activities do not match.
        if (holder.getActivity() == activity) {
          resumed = true;
        }
      }

      @Override
      public void onActivityPaused(ComponentStore holder) {
        if (holder.getActivity() == activity) {
          resumed = false;
          // The check runs 2200 ms later on the main handler; a resume in between sets resumed and
          // makes it do nothing.
          MainHandler.get().postDelayed(new Runnable() {
            @Override
            public void run() {
              // If the activity is still paused and a login is pending, the login is treated as
              // abandoned: onStart is called without onError, then reset runs.
              if (!resumed && activity != null) {
                if (loginCallback != null) {
                  loginCallback.onStart();
                  reset();
                }
              }
            }
          }, 2200);
        }
      }
    });
  }

  @Override
  public boolean isLoggedIn() {
    // Reflects only whether the Facebook SDK holds a current access token.
    return AccessToken.getCurrentAccessToken() != null;
  }

  @Override
  public void signOut() {
    // Ends the Facebook session, so the next startLogin opens the Facebook login screen instead of
    // reusing a token.
    LoginManager.getInstance().logOut();
  }

}
