package com.calnovan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

public class DialogUtil {

    /**
     * Confirm dialog that closes when a button is pressed; an empty cancel text means no cancel
     * button.
     */
    public static AlertDialog dlgConfirmText(Activity activity, String title, String message, String sure,
                                             String cancel, View.OnClickListener sureListener) {
        return dlgConfirmText(activity, title, message, sure, cancel, true, true, sureListener, null);
    }

    /**
     * cancelable: whether the back key and a touch outside close it. dismissOnClick: whether a
     * button press closes it before its listener runs. An empty cancel text means no cancel
     * button.
     */
    public static AlertDialog dlgConfirmText(Activity activity, String title, String message, String sure,
                                             String cancel, boolean cancelable, boolean dismissOnClick,
                                             View.OnClickListener sureListener, View.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(sure, null);
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, null);
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (dismissOnClick) {
                dialog.dismiss();
            }
            if (sureListener != null) {
                sureListener.onClick(view);
            }
        });
        if (!TextUtils.isEmpty(cancel)) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                if (dismissOnClick) {
                    dialog.dismiss();
                }
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
            });
        }
        return dialog;
    }
}
