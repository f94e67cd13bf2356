/*
 * Builds and shows a dialog asking the user to finish the phone's basic setup before taking
 * orders. Both buttons write havesetphone=true to the keloopcustomer preferences, and the positive
 * button also opens PhoneSetUpActivity. showDialog does not read that flag, so callers decide
 * whether to show the dialog.
 */
package com.velvefen.customer.jpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.velvefen.customer.activities.PhoneSetUpActivity;

public class PushHelper {
    private Context mContext;

    public PushHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void showDialog(){
        // A null context returns before any dialog is built.
        if(mContext == null){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("!重要提示");
        builder.setMessage("为帮助您正常接单，请完成手机基本设置");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, PhoneSetUpActivity.class);
                mContext.startActivity(intent);
                // The flag is set after the setup screen is launched, so it becomes true once the
                // user opens the setup, whether or not setup is finished; apply writes it
                // asynchronously.
                mContext.getSharedPreferences("keloopcustomer", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
            }
        });
        builder.setNegativeButton("已设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContext.getSharedPreferences("keloopcustomer", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
            }
        });
        if (mContext == null) {
            return;
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
