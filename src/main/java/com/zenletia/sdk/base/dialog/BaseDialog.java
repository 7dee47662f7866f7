/*
 * Content goes into a private FrameLayout subclass: setContentView inflates the layout into it and
 * installs it as the window content. The padding and size setters act on that container directly.
 * Its onMeasure narrows the incoming width and height specs to the stored maxima before
 * FrameLayout measures the children.
 */
package com.zenletia.sdk.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A Dialog whose content sits in a container that applies the content padding and keeps the
 * content within a max width and a min/max height. The bounds may be set before setContentView.
 */
public class BaseDialog extends Dialog {
    private final Container container;
    private View dialogView;

    public BaseDialog(Context context) {
        super(context);
        container = new Container(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first means a repeated setContentView replaces the old layout instead of
        // stacking the new one on top of it.
        container.removeAllViews();
        // Inflating with the container as parent but attachToRoot false gives the root view
        // FrameLayout layout params from its XML attributes; addView then attaches it.
        dialogView = LayoutInflater.from(getContext()).inflate(layoutResID, container, false);
        container.addView(dialogView);
        super.setContentView(container);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        container.setPadding(left, top, right, bottom);
    }

    public void setMaxWidth(int maxWidth) {
        // onMeasure reads this field, so requestLayout is needed for a new limit to apply to an
        // already shown dialog.
        container.maxWidth = maxWidth;
        container.requestLayout();
    }

    public void setMinHeight(int minHeight) {
        // No field is needed here because FrameLayout's own measuring honours the view's minimum
        // height.
        container.setMinimumHeight(minHeight);
    }

    public void setMaxHeight(int maxHeight) {
        container.maxHeight = maxHeight;
        container.requestLayout();
    }

    /**
     * The view inflated by setContentView(int).
     */
    public View getDialogView() {
        return dialogView;
    }

    private static class Container extends FrameLayout {
        int maxWidth;
        int maxHeight;

        Container(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(clamp(widthMeasureSpec, maxWidth), clamp(heightMeasureSpec, maxHeight));
        }

        /**
         * Limits the spec to max; 0 means no limit.
         */
        private static int clamp(int spec, int max) {
            int mode = MeasureSpec.getMode(spec);
            // Example with max 600: EXACTLY 800 becomes AT_MOST 600, UNSPECIFIED becomes AT_MOST
            // 600, and AT_MOST 400 or EXACTLY 500 is returned unchanged.
            if (max > 0 && (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(spec) > max)) {
                return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
            }
            return spec;
        }
    }
}
