/*
 * Registers a new user: each tap on the register button checks the form fields in a fixed order,
 * and only when every check passes is an account created through three chained asynchronous steps.
 * Firebase Authentication first creates the email and password account, then the display name is
 * set to the typed username, and then a UserModel with birth date, email, stored country and
 * Firebase uid is posted to the app's server through Api. A body of exactly Success opens
 * AccountActivity and closes this screen; a failure after the Firebase account exists deletes that
 * account again. The birth field and its date picker share one Calendar.
 */
package com.rensario.imajournalist;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.UserModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    private EditText username, email, pass, pass2;
    private ProgressBar register_progress;
    /**
     * Holds the last picked birth date; it starts at the current date and seeds the picker each
     * time it opens, so reopening shows the previous choice.
     */
    private Calendar mCalender;
    private TextView birth;
    private AppCompatCheckBox license;

    /**
     * Built once when the activity is constructed and used only for the final server insert, after
     * both Firebase steps have succeeded.
     */
    private Api api = ServiceCreator.CreateService(Api.class);
    /**
     * Set from FirebaseAuth after account creation succeeds, then read inside the profile-update
     * callback to fill in the uid.
     */
    private FirebaseUser user;
    /**
     * Created in onCreate before the birth field's click listener is attached, so the picker
     * always has it to call back.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.register_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCalender = Calendar.getInstance();

        // Calendar.MONTH and DatePicker both count months from zero, so the month is stored
        // unchanged. Example: picking 7 May 1990 gives year 1990, month 4, day 7, and the field
        // shows 1990-05-07.
        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                mCalender.set(Calendar.YEAR, year);
                mCalender.set(Calendar.MONTH, month);
                mCalender.set(Calendar.DAY_OF_MONTH, day);
                String myFormat = "yyyy-MM-dd";
                // Locale.US keeps the digits and separators the same whatever the device locale,
                // so the text later sent as the birth date stays in yyyy-MM-dd form.
                SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
                birth.setText(dateFormat.format(mCalender.getTime()));
            }
        };

        birth = findViewById(R.id.register_birth);
        birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the date held in mCalender: today before any choice, the last picked
                // date afterwards.
                DatePickerDialog datePickerDialog = new DatePickerDialog(RegisterActivity.this,
                        onDateSetListener,
                        mCalender.get(Calendar.YEAR),
                        mCalender.get(Calendar.MONTH),
                        mCalender.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        register_progress = findViewById(R.id.register_progress);
        username = findViewById(R.id.username_register);
        email = findViewById(R.id.email_register);
        pass = findViewById(R.id.password_register);
        pass2 = findViewById(R.id.password_register_2);
        license = findViewById(R.id.license);
        // Lets links inside the license text respond to taps instead of only toggling the box.
        license.setMovementMethod(LinkMovementMethod.getInstance());

        Button registerBtn = findViewById(R.id.register);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is shown first and each failing check below hides it again; only the
                // first failing check is reported per tap.
                register_progress.setVisibility(View.VISIBLE);
                String em = email.getText().toString();
                String pas = pass.getText().toString();
                String pas2 = pass2.getText().toString();

                // Blank or whitespace-only usernames fail here, though the username itself is
                // later sent untrimmed.
                if(username.getText().toString().trim().isEmpty()) {
                    register_progress.setVisibility(View.GONE);
                    username.setHint(R.string.check_username);
                    username.setHintTextColor(Color.RED);
                } else if(!em.contains("@") || em.trim().isEmpty()) {
                    register_progress.setVisibility(View.GONE);
                    email.setHint(R.string.check_email);
                    email.setHintTextColor(Color.RED);
                } else if(pas.toCharArray().length < 6) {
                    pass.setText("");
                    pass2.setText("");
                    pass.setHint(R.string.min_6_simvol);
                    pass.setHintTextColor(Color.RED);
                    register_progress.setVisibility(View.GONE);
                } else if(!pas.equals(pas2) || pas.isEmpty()) {
                    register_progress.setVisibility(View.GONE);
                    pass.setHint(R.string.check_password);
                    pass.setHintTextColor(Color.RED);
                    pass2.setHint(R.string.check_password);
                    pass2.setHintTextColor(Color.RED);
                    Toast.makeText(RegisterActivity.this, R.string.pass_not_equal, Toast.LENGTH_SHORT).show();
                } else if (birth.getText().toString().equals("Birth")) {
                    register_progress.setVisibility(View.GONE);
                    Toast.makeText(RegisterActivity.this, R.string.check_birth, Toast.LENGTH_SHORT).show();
                } else if (!license.isChecked()) {
                    register_progress.setVisibility(View.GONE);
                    license.setTextColor(Color.RED);
                    Toast.makeText(RegisterActivity.this, R.string.pls_agree_license, Toast.LENGTH_SHORT).show();
                } else {
                    final FirebaseAuth auth = FirebaseAuth.getInstance();
                    // On success Firebase signs the new account in, which is why getCurrentUser
                    // below returns it.
                    auth.createUserWithEmailAndPassword(em, pas).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if(task.isSuccessful()) {
                                user = FirebaseAuth.getInstance().getCurrentUser();

                                UserProfileChangeRequest profileChangeRequest = new UserProfileChangeRequest.Builder()
                                        .setDisplayName(username.getText().toString()).build();

                                // The server record is written only after the display name update
                                // succeeds. If it fails, the new account is deleted as below.
                                user.updateProfile(profileChangeRequest).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Country comes from the private preferences file first;
                                        // if it was never stored, none is sent as the location.
                                        SharedPreferences preferences = getSharedPreferences("first", Context.MODE_PRIVATE);
                                        UserModel userModel = new UserModel();
                                        userModel.setBirth(birth.getText().toString());
                                        userModel.setEmail(em);
                                        userModel.setLocation(preferences.getString("Country", "none"));
                                        userModel.setUsername(username.getText().toString());
                                        userModel.setUid(user.getUid());

                                        // Retrofit delivers this callback on the main thread, so
                                        // it can touch views and start the next activity directly.
                                        api.insertNewUser(userModel).enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                try {
                                                    // string() consumes the body stream, so it is read
                                                    // once. A non-2xx reply has a null body here and
                                                    // falls to the else branch along with any text other
                                                    // than Success.
                                                    if(response.body() != null && response.body().string().equals("Success")) {
                                                        register_progress.setVisibility(View.GONE);

                                                        // finish removes the registration screen so going
                                                        // back from AccountActivity does not return to it.
                                                        startActivity(new Intent(RegisterActivity.this, AccountActivity.class));
                                                        finish();
                                                    } else {
                                                        register_progress.setVisibility(View.GONE);
                                                        Toast.makeText(RegisterActivity.this, R.string.oh_error, Toast.LENGTH_SHORT).show();
                                                        // Deleting the just-created Firebase account keeps
                                                        // authentication and the server's users in step and
                                                        // lets the same email be registered again.
                                                        auth.getCurrentUser().delete();
                                                    }
                                                } catch (IOException e) {
                                                    // Don't Care
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                // A network failure gets its own message, distinct
                                                // from a server refusal, but both roll back the
                                                // Firebase account.
                                                register_progress.setVisibility(View.GONE);
                                                Toast.makeText(RegisterActivity.this, R.string.no_connect_text, Toast.LENGTH_SHORT).show();
                                                auth.getCurrentUser().delete();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // The display name could not be set, so nothing was sent
                                        // to the server; only the Firebase account needs removing.
                                        register_progress.setVisibility(View.GONE);
                                        Toast.makeText(RegisterActivity.this, R.string.oh_error, Toast.LENGTH_SHORT).show();
                                        auth.getCurrentUser().delete();
                                    }
                                });
                            } else {
                                // Error cases are told apart by the exception's localized message
                                // text. Only these two exact messages get dedicated handling; any
                                // other is shown as it is.
                                if(task.getException().getLocalizedMessage().equals("The email address is already in use by another account.")) {
                                    register_progress.setVisibility(View.GONE);

                                    // Offers a password reset for the existing account instead of
                                    // registering it again.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                    builder.setTitle(R.string.email_in_use_title);
                                    builder.setMessage(R.string.email_in_use);
                                    builder.setPositiveButton(R.string.restore_pass, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AlertDialog.Builder forgotPasswordBuilder = new AlertDialog.Builder(RegisterActivity.this);
                                            forgotPasswordBuilder.setTitle(R.string.forgot_password);
                                            View view1 = getLayoutInflater().inflate(R.layout.forgot_pass, null);
                                            forgotPasswordBuilder.setView(view1);
                                            // Read later by the OK button's handler, once the user
                                            // has typed an address.
                                            final EditText forgotEmail = view1.findViewById(R.id.forgot_pass_email);

                                            forgotPasswordBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // A blank entry shows check_email and sends nothing;
                                                    // otherwise the trimmed address is passed to
                                                    // Firebase, and a toast confirms once the reset mail
                                                    // is sent.
                                                    if(!forgotEmail.getText().toString().trim().isEmpty()) {
                                                        FirebaseAuth.getInstance().sendPasswordResetEmail(forgotEmail.getText().toString().trim()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Toast.makeText(RegisterActivity.this, R.string.email_sent, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    } else {
                                                        Toast.makeText(RegisterActivity.this, R.string.check_email, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).show();
                                        }
                                    }).show();
                                } else if(task.getException().getLocalizedMessage().equals("The email address is badly formatted.")) {
                                    // Firebase's own format check caught an address that the @
                                    // test above let through.
                                    register_progress.setVisibility(View.GONE);
                                    Toast.makeText(RegisterActivity.this, R.string.check_email, Toast.LENGTH_SHORT).show();
                                } else {
                                    register_progress.setVisibility(View.GONE);
                                    // Any other Firebase error text is shown to the user
                                    // unchanged.
                                    Toast.makeText(RegisterActivity.this, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The toolbar's up arrow behaves like the back button, returning to the previous screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
