package com.renriro.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renriro.app.ZmActivity;
import com.zlifecare.R;

/**
 * A message shown as a dialog over whatever is on screen: the title comes from the extra
 * {@link #EXTRA_NAME}, the text from {@link #EXTRA_DESCRIPTION}. OK closes it.
 */
public class ZmDialogActivity extends ZmActivity {

    /**
     * Extra with the title of the message.
     */
    public static final String EXTRA_NAME = "com.renriro.ui.dialogs.ZmDialogActivity.EXTRA_NAME";

    /**
     * Extra with the text of the message.
     */
    public static final String EXTRA_DESCRIPTION = "com.renriro.ui.dialogs.ZmDialogActivity.EXTRA_DESCRIPTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.customAlertDialogStyle);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zm_dialog);

        TextView tvDialogName = findViewById(R.id.tvDialogName);
        TextView tvDialogDescription = findViewById(R.id.tvDialogDescription);
        Button btnDialogOk = findViewById(R.id.btnDialogOk);

        tvDialogName.setText(getIntent().getStringExtra(EXTRA_NAME));
        tvDialogDescription.setText(getIntent().getStringExtra(EXTRA_DESCRIPTION));

        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
