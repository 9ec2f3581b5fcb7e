/*
 * Small working replacement of FirebaseUI Auth (phone sign-in) for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. It is a plain
 * stand-in with no real authentication: the sign-in screen asks for a phone number and returns it.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The stand-in sign-in screen: the user types a phone number and taps Continue. The number
 * becomes the signed-in user of FirebaseAuth and the screen returns RESULT_OK with it; Back
 * returns RESULT_CANCELED.
 */
public class PhoneSignInActivity extends Activity {
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        int pad = dp(24f);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            try {
                logoView.setImageResource(logo);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(96f), dp(96f));
                params.bottomMargin = pad;
                root.addView(logoView, params);
            } catch (RuntimeException ignored) {
                // no such resource: no logo
            }
        }

        TextView prompt = new TextView(this);
        prompt.setText("Enter your phone number");
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        root.addView(prompt, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        phoneInput = new EditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint("+1 555 123 4567");
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setSingleLine(true);
        root.addView(phoneInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });

        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16f);
        root.addView(continueButton, buttonParams);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        setContentView(root);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Keeps a leading + and the digits (spaces, dashes, dots and brackets are dropped); a number
     * must have 6 to 15 digits.
     */
    static String normalize(String typed) {
        if (typed == null) {
            return null;
        }
        String text = typed.trim();
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                number.append(c);
            } else if (c == '+' && number.length() == 0 && i == 0) {
                number.append(c);
            } else if (" -.()".indexOf(c) < 0) {
                return null;
            }
        }
        int digits = number.length() - (number.length() > 0 && number.charAt(0) == '+' ? 1 : 0);
        return digits >= 6 && digits <= 15 ? number.toString() : null;
    }

    private void submit() {
        String number = normalize(phoneInput.getText().toString());
        if (number == null) {
            phoneInput.setError("Enter a valid phone number");
            return;
        }
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(number));
        setResult(RESULT_OK, IdpResponse.phoneResult(number));
        finish();
    }
}
