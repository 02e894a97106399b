package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;

/**
 * Signs in with another account: hands its e-mail and password back to the login screen, which
 * fills them in ("username", "psw").
 */
public class AnotherLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_login);
        final EditText username = (EditText) findViewById(R.id.username);
        final EditText password = (EditText) findViewById(R.id.password);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed; the password is passed exactly as typed, spaces
                // included.
                String name = username.getText().toString().trim();
                String psw = password.getText().toString();
                // Both fields must be filled; otherwise the screen stays open and sets no result.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(psw)) {
                    Toast.makeText(AnotherLoginActivity.this, R.string.no_psw, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("username", name);
                data.putExtra("psw", psw);
                // The caller reads "username" and "psw"; leaving with back instead gives
                // RESULT_CANCELED and no data.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
