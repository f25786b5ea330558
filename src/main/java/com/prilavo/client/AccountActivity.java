/*
 * Collects the game account's user name and password, saves them where PreloadActivity reads them,
 * and hands control back to PreloadActivity. PreloadActivity opens this screen when no user is
 * saved. Submitting with either field empty leaves the user on this screen with a message.
 * Otherwise the saved credentials let PreloadActivity start the data update on its next creation.
 */
package com.prilavo.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks for the game account that the data server checks. */
public final class AccountActivity extends Activity {
    private EditText userField;
    private EditText passwordField;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        userField = new EditText(this);
        userField.setHint("Usuario");
        layout.addView(userField);
        passwordField = new EditText(this);
        passwordField.setHint("Contrasena");
        // The password variation masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordField);
        Button submit = new Button(this);
        submit.setText("Entrar");
        submit.setOnClickListener(new ActivityClickListener(this, 0));
        layout.addView(submit);
        messageView = new TextView(this);
        layout.addView(messageView);
        setContentView(layout);
    }

    public static void handleSubmitClick(AccountActivity activity, View view) {
        // Only the user name is trimmed, so a name of only spaces counts as empty, while spaces in
        // a password are kept as typed.
        String user = activity.userField.getText().toString().trim();
        String password = activity.passwordField.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            activity.messageView.setText("Escribe el usuario y la contrasena");
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // PreloadActivity.onCreate already sees a non-empty user and does not send the user back
        // here.
        PreloadActivity.preferences(activity).edit()
                .putString(PreloadActivity.KEY_USER, user)
                .putString(PreloadActivity.KEY_PASSWORD, password)
                .apply();
        activity.startActivity(new Intent(activity, PreloadActivity.class));
        // Finishing removes this screen from the back stack, so Back from the preload screen does
        // not return to the form.
        activity.finish();
    }
}
