package com.raldavo.serformance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.raldavo.serformance.R;

/**
 * Shown instead of the main screen when the app cannot start. The "message" extra is the string
 * resource to show; closing the message closes the app.
 */
public class LoadErrorActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int message = getIntent().getIntExtra("message", R.string.device_not_supported);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.close_app, this);
        builder.setOnCancelListener(this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
