/*
 * Makes sure the app holds both read and write external-storage permissions, and closes the
 * Activity when they are refused. requestBasicPermission does nothing below Android M or when both
 * are already granted. Otherwise it either shows a rationale dialog first or goes straight to the
 * system request. onRequestPermissionsResult checks the answer for this request code and, on any
 * denial, shows a non-cancelable error dialog that finishes the Activity. Both dialogs live in
 * static fields and are rebuilt whenever their owner Activity differs from the caller.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.mellelia.eng.alwayshome.client.view.HintDialog;
import com.mellelia.eng.alwayshome.client.view.PermissionTipsDialog;

public class AppBasicPermissionUtils {
    /**
     * This request code links the system callback to this request; results with any other code are
     * ignored by onRequestPermissionsResult.
     */
    static final int PERMISSION_BASIC_REQUEST = 177;

    /**
     * Must equal the length of the array passed in actuallyRequestBasicPermissions, or every
     * result counts as a failure.
     */
    static final int NUM_BASIC_PERMISSIONS = 2;
    /**
     * These static fields are shared across calls and are set to null when their button closes
     * them, so the next call builds a new one.
     */
    static HintDialog mErrTipsDialog;
    static PermissionTipsDialog mTipsDialog;

    /**
     * Returns true only when both permissions are granted; one grant alone is not enough.
     */
    public static boolean haveEnoughBasicPermissions(Activity context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static void requestBasicPermission(final Activity context) {
        // Below Android M permissions are granted at install time, so there is nothing to ask for
        // at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!haveEnoughBasicPermissions(context)){
            // Android reports a rationale as needed after an earlier denial, so the explanation
            // appears before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A dialog left from an Activity that has since gone is not reused.
                if(mTipsDialog == null || mTipsDialog.getOwnerActivity() != context){
                    mTipsDialog = new PermissionTipsDialog(context);
                    mTipsDialog.setOwnerActivity(context);
                }
                mTipsDialog.setTitle("Permission");
                mTipsDialog.setContentString(ToolUtils.getProductName()+" needs a few your phone permissions." +
                        "When prompted, please agree to grant the permission\n");
                mTipsDialog.setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTipsDialog.dismiss();
                        mTipsDialog = null;
                        // The field is cleared before the system prompt, so a later call builds a
                        // new tips dialog.
                        actuallyRequestBasicPermissions(context);
                    }
                });
                mTipsDialog.setNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTipsDialog.dismiss();
                        mTipsDialog = null;
                        // A declined rationale shows the same non-cancelable closing error as a
                        // denied request.
                        if(mErrTipsDialog == null || mErrTipsDialog.getOwnerActivity() != context) {
                            mErrTipsDialog = new HintDialog(context);
                            mErrTipsDialog.setOwnerActivity(context);
                        }
                        mErrTipsDialog.setTitle("ERROR");
                        mErrTipsDialog.setContent(ToolUtils.getProductName()+" does not have enough phone permissions " +
                                "to work properly. Will close.");
                        mErrTipsDialog.setCancelable(false);
                        mErrTipsDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mErrTipsDialog.dismiss();
                                mErrTipsDialog = null;
                                context.finish();
                            }
                        });
                        // The dismiss listener finishes the Activity too, so any other way this
                        // dialog closes still ends it.
                        mErrTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                context.finish();
                            }
                        });
                        mErrTipsDialog.show();
                    }
                });
                mTipsDialog.setCancelable(false);
                mTipsDialog.show();
            } else {
                actuallyRequestBasicPermissions(context);
            }
        }

    }

    public static void actuallyRequestBasicPermissions(Activity context) {
        ActivityCompat.requestPermissions(context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, PERMISSION_BASIC_REQUEST);

    }

    /**
     * For request codes other than this one it returns true, so callers don't treat someone else's
     * result as a denial.
     */
    public static boolean onRequestPermissionsResult(final Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_BASIC_REQUEST) {
            return true;
        }

        boolean didAllPermissionsPass = true;

        // A cancelled request can come back with empty arrays; a length of 0 fails here and leads
        // to the error dialog.
        if (permissions.length != NUM_BASIC_PERMISSIONS ||
                grantResults.length != NUM_BASIC_PERMISSIONS) {
            didAllPermissionsPass = false;
        }

        // Stops at the first denial; for [GRANTED, DENIED] the loop sets false at index 1 and the
        // method returns false.
        for (int i = 0; i < grantResults.length && didAllPermissionsPass; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                didAllPermissionsPass = false;
            }
        }

        if (!didAllPermissionsPass) {
            // On API levels below Honeycomb no dialog appears, but false is still returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if(mErrTipsDialog == null || mErrTipsDialog.getOwnerActivity() != context) {
                    mErrTipsDialog = new HintDialog(context);
                    mErrTipsDialog.setOwnerActivity(context);
                }
                mErrTipsDialog.setTitle("ERROR");
                mErrTipsDialog.setContent(ToolUtils.getProductName()+" does not have enough phone permissions " +
                        "to work properly. Will close.");
                mErrTipsDialog.setCancelable(false);
                mErrTipsDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mErrTipsDialog.dismiss();
                        mErrTipsDialog = null;
                        context.finish();
                    }
                });
                mErrTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        context.finish();
                    }
                });
                mErrTipsDialog.show();
            }
        }

        return didAllPermissionsPass;
    }
}
