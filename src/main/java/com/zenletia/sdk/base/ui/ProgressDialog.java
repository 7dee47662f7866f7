/*
 * The constructor builds the whole view: a title-less window holding one indeterminate ProgressBar
 * padded by 16 dp converted to pixels (32 px at density 2.0). The window feature is requested
 * before setContentView, as Dialog requires. Touches outside do not dismiss it.
 */
package com.zenletia.sdk.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small dialog with a spinning ProgressBar, shown while a request runs.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        setContentView(bar);
        setCanceledOnTouchOutside(false);
    }
}
