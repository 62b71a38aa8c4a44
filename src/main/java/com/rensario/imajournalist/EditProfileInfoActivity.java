/*
 * Lets the signed-in user edit their profile fields on the app's server: name, birth date, phone,
 * work and work location. At start it loads the current row with getUserInfo and fills the fields.
 * The okay button sends every field with updateUserInfo, and on a "Success" reply it also sets the
 * Firebase display name to the new username. The model field gates saving, so until a row has
 * loaded, taps on okay do nothing. The birth date is chosen in a DatePickerDialog that writes
 * yyyy-MM-dd text into the date field.
 */
package com.rensario.imajournalist;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.UserModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileInfoActivity extends AppCompatActivity {
    private EditText username,phone,work,work_loc;
    private TextView birth_date;
    /**
     * Read once at creation and used without a null check, so this screen expects a user to be
     * signed in.
     */
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private Api api = ServiceCreator.CreateService(Api.class);
    /**
     * Set only by a successful, non-empty getUserInfo reply; it is only tested for null, because
     * the values sent on save come from the edit fields, not from it.
     */
    private UserModel model;
    private ProgressBar edit_progress;
    /**
     * Holds the last picked date; it starts at today, so the picker opens on the current date even
     * when a birth date was loaded from the server.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_info);

        Toolbar toolbar = findViewById(R.id.edit_user_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        calendar = Calendar.getInstance();
        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker reports a zero-based month, as Calendar.MONTH expects, so no
                // adjustment is needed; picking March gives month 2, and formatting then shows 03.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // Locale.US keeps the digits ASCII whatever the device locale.
                birth_date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()));

            }
        };

        birth_date = findViewById(R.id.birth_date_edit);
        birth_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EditProfileInfoActivity.this, onDateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        edit_progress = findViewById(R.id.edit_progress);
        username = findViewById(R.id.edit_username);
        phone = findViewById(R.id.edit_phone);
        work = findViewById(R.id.edit_work);
        work_loc = findViewById(R.id.edit_work_location);

        Button okay = findViewById(R.id.okay_edit);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model != null) {
                    edit_progress.setVisibility(View.VISIBLE);
                    // Every field's current text is sent, including empty strings for cleared
                    // fields, keyed by the Firebase uid.
                    api.updateUserInfo("update_user", username.getText().toString(), birth_date.getText().toString(),
                            phone.getText().toString(), work.getText().toString(), work_loc.getText().toString(), user.getUid()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // The server reports success with a body of exactly "Success". Any
                                // other text or an error status only hides the progress bar.
                                if (response.body() != null && response.body().string().equals("Success")) {
                                    edit_progress.setVisibility(View.GONE);

                                    UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();
                                    builder.setDisplayName(username.getText().toString());

                                    // The display-name change is started without waiting for its
                                    // result; the toast below depends only on the server update.
                                    user.updateProfile(builder.build());

                                    Toast.makeText(EditProfileInfoActivity.this, R.string.info_updated, Toast.LENGTH_SHORT).show();
                                } else {
                                    edit_progress.setVisibility(View.GONE);
                                }
                            } catch (IOException e) {
                                edit_progress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            edit_progress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        // Runs once the listeners are in place; okay stays inert until this reply sets model.
        api.getUserInfo("user", user.getUid()).enqueue(new Callback<List<UserModel>>() {
            @Override
            public void onResponse(Call<List<UserModel>> call, Response<List<UserModel>> response) {
                if (!response.isSuccessful()) return;

                if (response.body().size() > 0) {
                    model = response.body().get(0);

                    username.setText(model.getUsername());
                    birth_date.setText(model.getBirth());
                    if (model.getPhone()!=null)
                    {
                        // A stored value of the literal text "null" is shown as an empty field;
                        // username and birth date get no such check.
                        phone.setText(model.getPhone().equals("null")?"":model.getPhone());
                    }
                    if (model.getWork()!=null)
                    {
                        work.setText(model.getWork().equals("null")?"":model.getWork());
                    }
                    if (model.getWork_location()!=null)
                    {
                        work_loc.setText(model.getWork_location().equals("null")?"":model.getWork_location());
                    }

                    // The progress bar is hidden when a row arrives or the request fails. On an
                    // error status or an empty result, it stays visible.
                    edit_progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<UserModel>> call, Throwable t) {
                edit_progress.setVisibility(View.GONE);
                Toast.makeText(EditProfileInfoActivity.this, R.string.no_connect_text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
