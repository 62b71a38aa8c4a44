/*
 * Email and password sign-in through Firebase Auth, with a dialog that sends a password reset
 * email and a link that swaps this screen for registration. The sign-in button checks the email,
 * then the password, and marks the first empty field with an error. Otherwise it shows a progress
 * bar until Firebase answers. Success closes the activity; failure shows Firebase's own localized
 * message.
 */
package com.rensario.imajournalist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Sign-in screen. A successful sign-in closes it, returning to the screen that opened it.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Read on each tap of the sign-in button; the email field also fills the reset dialog.
     */
    private EditText email, pass;
    private ProgressBar login_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        email = findViewById(R.id.login_email);
        pass = findViewById(R.id.login_password);
        login_progress = findViewById(R.id.login_progress);

        Button loginBtn = findViewById(R.id.login_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed but the password is not, so spaces in a password are kept.
                String em = email.getText().toString().trim();
                String pas = pass.getText().toString();

                // Only one error is shown per tap: with both fields empty, just the email gets
                // one.
                if (em.isEmpty()) {
                    email.setError(getString(R.string.check_email));
                } else if (pas.isEmpty()) {
                    pass.setError(getString(R.string.check_password));
                } else {
                    // The bar stays up until the completion listener runs.
                    login_progress.setVisibility(View.VISIBLE);
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(em, pas).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // The bar is hidden on both outcomes, before the result is checked.
                            login_progress.setVisibility(View.GONE);
                            if (task.isSuccessful()) {
                                // Finishing is enough because Firebase keeps the signed-in user,
                                // which other screens read through getCurrentUser.
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        TextView forgot = findViewById(R.id.login_forgot);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same reset dialog as RegisterActivity's, on its forgot_pass layout.
                AlertDialog.Builder forgotPasswordBuilder = new AlertDialog.Builder(LoginActivity.this);
                forgotPasswordBuilder.setTitle(R.string.forgot_password);
                View view1 = getLayoutInflater().inflate(R.layout.forgot_pass, null);
                forgotPasswordBuilder.setView(view1);
                final EditText forgotEmail = view1.findViewById(R.id.forgot_pass_email);
                // The dialog starts with whatever was typed in the sign-in email field, trimmed.
                forgotEmail.setText(email.getText().toString().trim());

                forgotPasswordBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A blank address gets a toast instead of a request; the trimmed text is
                        // read again for the request itself.
                        if (!forgotEmail.getText().toString().trim().isEmpty()) {
                            FirebaseAuth.getInstance().sendPasswordResetEmail(forgotEmail.getText().toString().trim()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The toast appears only once Firebase reports the email as
                                    // sent.
                                    Toast.makeText(LoginActivity.this, R.string.email_sent, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.check_email, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        TextView register = findViewById(R.id.login_register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                // Finishing here replaces sign-in with registration, so going back from
                // registration skips this screen.
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back and leaves without signing in.
        onBackPressed();
        return true;
    }
}
