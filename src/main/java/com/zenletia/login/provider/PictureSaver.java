/*
 * Writes one bitmap as a JPEG into the public DCIM folder and asks the media scanner to index it.
 * savePicture takes the top activity from ActivityRegistry and checks WRITE_EXTERNAL_STORAGE, then
 * either saves at once or requests the permission and polls for it. The write runs on a new
 * thread, and the scan broadcast is posted back to the main thread with the application context.
 * recycleBitmap is synchronized because both the worker thread and savePicture's or the timer's
 * thread call it.
 */
package com.zenletia.login.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;

import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.lifecycle.ComponentStore;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.base.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves one bitmap as a JPEG under DCIM/zenletia. Every path ends in recycleBitmap, so the caller
 * must not use the bitmap after savePicture.
 */
public class PictureSaver {

  public Logger logger = new Logger("SaveTask");

  /**
   * Set to null by recycleBitmap, after which further recycle calls do nothing.
   */
  public Bitmap bitmap;

  public PictureSaver(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /**
   * Takes the application context, so the broadcast posted later does not keep the activity alive.
   */
  private void saveToGallery(final Context context) {
    new Thread() {
      @Override
      public void run() {
        File externalDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM);

        File file = new File(externalDirectory, "zenletia");
        // If the folder is missing and cannot be created, nothing is written and the bitmap is
        // freed.
        if (!file.exists() && !file.mkdirs()) {
          logger.error("Can't create dir: " + file.getAbsolutePath(), null);
          recycleBitmap();
          return;
        }

        // Names have millisecond resolution, so two saves in the same second get their own files.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmssSSS");
        final File imageFile = new File(file, sdf.format(new Date()) + ".jpg");
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(imageFile);
          // Quality 100 is the highest JPEG setting; the finally block closes the stream whether
          // or not the write succeeds.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.flush();
          logger.info("Save picture success: " + imageFile.getAbsolutePath());
        } catch (Exception e) {
          logger.info("Save picture failed: " + imageFile.getAbsolutePath(), e);
        } finally {
          StreamUtils.closeQuietly(fos);
        }

        // recycle bitmap
        recycleBitmap();

        // refresh gallery
        MainHandler.get().post(new Runnable() {
          @Override
          public void run() {
            // Asks the media scanner to add the file, so gallery apps list it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(imageFile));
            context.sendBroadcast(intent);
          }
        });
      }
    }.start();
  }

  private boolean hasWritePermission(Activity activity) {
    // Before runtime permissions arrived in M, storage permission is granted at install, so it
    // counts as held.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void recycleBitmap() {
    // Locking makes the null check, recycle and clearing one step when two threads reach it.
    synchronized (this) {
      if (bitmap != null) {
        if (!bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
      }
    }
  }

  public void savePicture() {
    // Without a top activity there is nowhere to check or request the permission, so the save is
    // dropped.
    ComponentStore holder = ActivityRegistry.getInstance().getTopActivity();
    if (holder == null) {
      logger.error("Save picture failed, top activity not found.", null);
      recycleBitmap();
      return;
    }

    final Activity activity = holder.getActivity();
    // The application context, not the activity, goes to the background save.
    final Context appContext = activity.getApplicationContext();
    if (hasWritePermission(activity)) {
      saveToGallery(appContext);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Request code 0; the permission result is not handled here, because the timer below detects
      // the grant instead.
      activity.requestPermissions(new String[]{
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, 0);

      // Poll for the permission until it is granted or the timer runs out.
      CountDownTimer timer = new CountDownTimer(120000, 7000) {

        boolean permissionGranted = false;

        @Override
        public void onTick(long millisUntilFinished) {
          if (hasWritePermission(activity)) {
            permissionGranted = true;
            cancel();
            saveToGallery(appContext);
          }
        }

        @Override
        public void onFinish() {
          // Frees the bitmap only when no tick found the permission.
          if (!permissionGranted) {
            logger.error("Not permission: " + Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
            recycleBitmap();
          }
        }

      };
      timer.start();
    } else {
      logger.error("Not permission: " + Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
      recycleBitmap();
    }
  }

}
