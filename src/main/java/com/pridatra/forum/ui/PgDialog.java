/*
 * Dialog in the progress theme that shows the caller's text in the layout's content view.
 */
package com.pridatra.forum.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.pridatra.forum.yys5.R;

public class PgDialog extends Dialog {

    public PgDialog(Context context, String txt) {
        super(context, R.style.Theme_ProgressDialog);
        setContentView(R.layout.pg_layout);
        TextView content = (TextView) findViewById(R.id.txtContent);
        content.setText(txt);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
