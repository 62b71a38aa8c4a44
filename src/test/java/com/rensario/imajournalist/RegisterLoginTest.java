/*
 * Exercises RegisterActivity and LoginActivity under Robolectric against Firebase Auth and the
 * app's server. setUp signs out first, so every test starts with no user. Register tests fill the
 * form through type and filledForm, press register, then check the created FirebaseUser, the
 * server's user record read through Api and the next started activity. Login tests check sign-in,
 * field errors and the password reset dialog. press clicks and then idles, so dialog button
 * handlers run before the next step reads the latest dialog through latestAlert.
 */
package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest {

    private Api api;

    @Before
    public void setUp() {
        Helpers.idleFor(0);
        // Each test must start signed out, because the register and login flows below expect no
        // current user.
        FirebaseAuth.getInstance().signOut();
        api = ServiceCreator.CreateService(Api.class);
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the whole form validly (birth picked through the date picker) with the given e-mail. */
    private static RegisterActivity filledForm(String username, String email) {
        // A fresh activity each time; the password is secret1 in both fields, and the tests reuse
        // it to sign in.
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.username_register, username);
        type(a, R.id.email_register, email);
        type(a, R.id.password_register, "secret1");
        type(a, R.id.password_register_2, "secret1");
        a.findViewById(R.id.register_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1990, 2, 5) is 5 March 1990, stored as 1990-03-05.
        picker.updateDate(1990, 2, 5);
        press(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        ((CheckBox) a.findViewById(R.id.license)).setChecked(true);
        return a;
    }

    private static void press(View button) {
        button.performClick();
        // Idle after the click so the dialog's handler, and anything it posts, runs before the
        // caller looks at dialogs.
        Helpers.idleFor(0);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A valid form creates the account, names it, records the user on the server and opens the own profile. */
    @Test
    public void registerCreatesAccountAndServerRecord() throws Exception {
        String name = Helpers.unique("Reg");
        String email = name.toLowerCase() + "@example.com";
        RegisterActivity a = filledForm(name, email);
        // The country written before register is what the server record shows as location.
        a.getSharedPreferences("first", Context.MODE_PRIVATE).edit().putString("Country", "Freedonia").commit();
        a.findViewById(R.id.register).performClick();
        // The activity finishes, having started AccountActivity, once the account and its record
        // exist.
        Helpers.waitUntil("account screen", () -> a.isFinishing());

        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals(name, user.getDisplayName());
        UserModel record = api.getUserInfo("user", user.getUid()).execute().body().get(0);
        // All four fields are compared in one string, so a failure shows every value at once.
        assertEquals(name + " " + email + " 1990-03-05 Freedonia",
                record.getUsername() + " " + record.getEmail() + " " + record.getBirth() + " " + record.getLocation());
        assertEquals(View.GONE, a.findViewById(R.id.register_progress).getVisibility());
    }

    /** Each validation rule stops the form with its own message, in order. */
    @Test
    public void registerValidationMessages() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText email = a.findViewById(R.id.email_register);
        EditText pass = a.findViewById(R.id.password_register);
        EditText pass2 = a.findViewById(R.id.password_register_2);
        View register = a.findViewById(R.id.register);

        // With nothing filled, the username field gets the check_username hint; each later step
        // fixes one field and checks the next rule's message.
        register.performClick();
        assertEquals(a.getString(R.string.check_username), ((EditText) a.findViewById(R.id.username_register)).getHint().toString());
        type(a, R.id.username_register, Helpers.unique("Val"));
        email.setText("no-at-sign");
        register.performClick();
        assertEquals(a.getString(R.string.check_email), email.getHint().toString());
        email.setText(Helpers.unique("val") + "@example.com");
        pass.setText("12345");
        pass2.setText("12345");
        register.performClick();
        // A five-character password empties both fields and puts the min_6_simvol hint on the
        // first.
        assertEquals("", pass.getText().toString() + pass2.getText());
        assertEquals(a.getString(R.string.min_6_simvol), pass.getHint().toString());
        pass.setText("secret1");
        pass2.setText("secret2");
        register.performClick();
        assertEquals(a.getString(R.string.pass_not_equal), ShadowToast.getTextOfLatestToast());
        pass2.setText("secret1");
        register.performClick();
        assertEquals(a.getString(R.string.check_birth), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.register_birth).performClick();
        // Pressing OK without changing the date is enough to set a birth date.
        press(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        register.performClick();
        assertEquals(a.getString(R.string.pls_agree_license), ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.license)).setChecked(true);
        // bad@format passes the first e-mail check, as it has an at sign; the later refusal comes
        // back as a check_email toast after some idle time, with progress hidden and no user
        // signed in.
        email.setText("bad@format");
        register.performClick();
        Helpers.idleFor(300);
        assertEquals(a.getString(R.string.check_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.register_progress).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** When the server refuses the record (its uid is already there), the new account is deleted. */
    @Test
    public void registerRollsBackWhenServerRefuses() throws Exception {
        String email = Helpers.unique("refused") + "@example.com";
        RegisterActivity a = filledForm(Helpers.unique("Refused"), email);
        // The click creates the Firebase user at once; the test then inserts a server record with
        // the same uid, so the app's own insert is refused.
        a.findViewById(R.id.register).performClick();
        UserModel existing = new UserModel();
        existing.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
        existing.setUsername(Helpers.unique("Holder"));
        // "Success" confirms that the test's record took the uid before the app's.
        assertEquals("Success", api.insertNewUser(existing).execute().body().string());

        Helpers.waitUntil("refusal", () -> a.getString(R.string.oh_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the oh_error toast there is no current user, and no activity is started.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Signing in with the same credentials must fail, which shows the account was deleted and
        // not just signed out.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        Helpers.idleFor(100);
        assertNull("the refused account is gone", FirebaseAuth.getInstance().getCurrentUser());
    }

    /** An e-mail already in use offers a password reset that sends the e-mail. */
    @Test
    public void registerEmailInUseLeadsToPasswordReset() throws Exception {
        // Helpers.signIn creates an account whose e-mail is then reused in the form.
        String email = Helpers.signIn(Helpers.unique("Owner"), "Nowhere").getEmail();
        RegisterActivity a = filledForm(Helpers.unique("Second"), email);
        a.findViewById(R.id.register).performClick();
        Helpers.waitUntil("in-use dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(a.getString(R.string.email_in_use), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        // OK on the in-use dialog opens the reset dialog; the e-mail typed with spaces around it
        // must still lead to the sent message.
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        ((EditText) latestAlert().findViewById(R.id.forgot_pass_email)).setText(" " + email + " ");
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        Helpers.waitUntil("reset sent", () -> a.getString(R.string.email_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A known account signs in and the screen closes; the register link opens RegisterActivity. */
    @Test
    public void loginSignsInAndFinishes() throws Exception {
        FirebaseUser user = Helpers.signIn(Helpers.unique("Login"), "Nowhere");
        FirebaseAuth.getInstance().signOut();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Spaces around the e-mail are expected to be trimmed before signing in.
        type(a, R.id.login_email, " " + user.getEmail() + " ");
        type(a, R.id.login_password, "secret1");
        a.findViewById(R.id.login_button).performClick();
        Helpers.waitUntil("signed in", () -> a.isFinishing());
        // The same uid shows it signed into the existing account.
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());

        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        b.findViewById(R.id.login_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    /** Empty fields are flagged, a refused sign-in shows the reason, and the reset dialog takes the typed e-mail. */
    @Test
    public void loginEmptyFieldsRefusalAndReset() throws Exception {
        FirebaseUser user = Helpers.signIn(Helpers.unique("Wrong"), "Nowhere");
        FirebaseAuth.getInstance().signOut();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = a.findViewById(R.id.login_email);
        EditText pass = a.findViewById(R.id.login_password);
        View login = a.findViewById(R.id.login_button);
        email.setText("   ");
        login.performClick();
        // An e-mail of only spaces counts as empty and sets an error on the field.
        assertEquals(a.getString(R.string.check_email), email.getError().toString());
        email.setText(user.getEmail() + " ");
        login.performClick();
        assertEquals(a.getString(R.string.check_password), pass.getError().toString());
        pass.setText("wrong-password");
        login.performClick();
        // The toast carries Firebase Auth's error text; the screen stays open, with progress
        // hidden and no user.
        Helpers.waitUntil("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The password is invalid"));
        assertFalse(a.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());

        a.findViewById(R.id.login_forgot).performClick();
        // The reset dialog is prefilled with the typed e-mail, its trailing space removed.
        assertEquals(user.getEmail(), ((EditText) latestAlert().findViewById(R.id.forgot_pass_email)).getText().toString());
        press(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        Helpers.waitUntil("reset sent", () -> a.getString(R.string.email_sent).equals(ShadowToast.getTextOfLatestToast()));
    }
}
