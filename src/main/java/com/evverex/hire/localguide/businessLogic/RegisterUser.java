/*
 * Shows the registration and sign-in dialogs, both inflated from the register_user layout; sign-in
 * hides the nickname, retype and terms views. Each dialog checks its fields when the positive
 * button is tapped and passes email and password to a RegiterUserResult callback on the UI thread.
 * Registration calls the server on a worker thread behind a modal progress dialog and branches on
 * the status it returns. Sign-in checks the fields locally and hands the values straight to the
 * callback. Both store the email in shared preferences and clear the stored password before
 * calling back.
 */
package com.evverex.hire.localguide.businessLogic;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.TermsAndConditions;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

public class RegisterUser {
    /**
     * The callback runs only when the server answers with status 0; every other outcome leaves it
     * uncalled.
     */
    public static void registerUser(final BaseActivity baseActivity, final RegiterUserResult onSuccessfullRegistered)
    {
        LayoutInflater li = LayoutInflater.from(baseActivity);
        View promptView = li.inflate(R.layout.register_user, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
        alertDialogBuilder.setTitle("Register new user");
        alertDialogBuilder.setView(promptView);

        final EditText emailET = promptView.findViewById(R.id.email);
        emailET.requestFocus();
        emailET.setHint("Email");
        emailET.setTextColor(Color.BLACK);

        final EditText nicknameET = promptView.findViewById(R.id.nickName);
        nicknameET.setHint("Nick name");
        nicknameET.setTextColor(Color.BLACK);


        final EditText passwordET = promptView.findViewById(R.id.password);
        passwordET.setHint("Password");
        passwordET.setTextColor(Color.BLACK);

        final EditText retypePasswordET = promptView.findViewById(R.id.retypePassword);
        retypePasswordET.setHint("Retype Password");
        retypePasswordET.setTextColor(Color.BLACK);

        final CheckBox showPassword = promptView.findViewById(R.id.showPassword);
        // One-way switch: checking it reveals both password fields and disables the box, so the
        // text cannot be hidden again in this dialog.
        showPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPassword.setEnabled(false);
                }
            }
        });



        // setup a dialog window


        alertDialogBuilder.setPositiveButton(baseActivity.getString(R.string.register), null);
        // The buttons are registered with null listeners here and wired in onShow below.
        alertDialogBuilder.setNeutralButton(baseActivity.getString(R.string.eula), null);
        alertDialogBuilder.setNegativeButton(baseActivity.getString(R.string.cancel).toUpperCase(), null);

        // create an alert dialog
        final AlertDialog alert = alertDialogBuilder.create();

        // Each button gets its real listener only after the dialog is shown. Replacing the click
        // listener on the button itself stops AlertDialog from dismissing on every tap, so a
        // failed check keeps the form open with the field error visible.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final String email = emailET.getText().toString();
                        final String password = passwordET.getText().toString();
                        final String retypePassword = retypePasswordET.getText().toString();
                        final String nickname = nicknameET.getText().toString();


                        // Checks stop at the first failure, and only that field shows an error.
                        // For example, a valid email with nickname "ab" gets the nickname error,
                        // and the passwords are not checked.
                        if (!Library.isValidEmail(email))
                        {
                            emailET.setError("Email required");
                        }
                        else if (nickname.length() < 3)
                        {
                            nicknameET.setError("A valid nickname is required (minimum 3 characters)");
                        }
                        else if (password.length() < 6)
                        {
                            passwordET.setError("A valid password is required (minimum 6 characters)");
                        }
                        else if (!retypePassword.equals(password))
                        {
                            retypePasswordET.setError("You have to digit the same password");
                        }
                        else
                        {
                            // Indeterminate and not cancelable, so the user waits until one of the
                            // two branches below dismisses it.
                            final ProgressDialog progressDialog = ProgressDialog.show(baseActivity, "Registering", "Registering the user", true, false);
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // The network call runs off the UI thread, and every UI change
                                    // after it is posted back with runOnUiThread.
                                    final JsonNode resp = Rapi.registerUser(email, password, nickname);
                                    if (resp != null)
                                    {
                                        baseActivity.runOnUiThread(new Runnable(){
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                alert.dismiss();
                                                // Both dismissals happen before the status is read,
                                                // so on an error the user must reopen the form to
                                                // try again.
                                                int status = resp.get("status").asInt();
                                                String message = resp.get("message").asText();
                                                // Status 0 means success; any other status shows the
                                                // server's message under the errorRegistering title.
                                                if (status != 0)
                                                {
                                                    Library.securedAlert(baseActivity, message, baseActivity.getString(R.string.close), baseActivity.getString(R.string.errorRegistering), false, null);
                                                }
                                                else
                                                {
                                                    // Only the email is kept in preferences. The stored
                                                    // password is cleared, and the plain password goes
                                                    // to the callback instead.
                                                    SharePreferencesManager.getMe().setGenericString("email", email);
                                                    SharePreferencesManager.getMe().setGenericString("password", null);
                                                    onSuccessfullRegistered.success(email, password);
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // A null response dismisses only the progress dialog, so
                                        // the form stays open with its values for a retry.
                                        baseActivity.runOnUiThread(new Runnable(){

                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                Library.securedAlert(baseActivity, "Errore nella registrazione", baseActivity.getString(R.string.close), "Errore generico", false, null);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }




                    }
                });

                // Cancel closes the dialog without calling back.
                Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });

                Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutral.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The form is dismissed before the terms screen opens, so the entered
                        // values are not kept for the user's return.
                        alert.dismiss();
                        Intent i = new Intent(baseActivity, TermsAndConditions.class);
                        baseActivity.startActivityForResult(i, 123);
                    }
                });




            }
        });
        alert.show();
    }

    /**
     * Sign-in checks the fields locally only, and the callback receives the entered email and
     * password as typed.
     */
    public static void signinUser(final BaseActivity baseActivity, final RegiterUserResult onSuccessfullRegistered)
    {
        LayoutInflater li = LayoutInflater.from(baseActivity);
        View promptView = li.inflate(R.layout.register_user, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
        alertDialogBuilder.setTitle(baseActivity.getString(R.string.Signin));
        alertDialogBuilder.setView(promptView);

        // The hidden views stay in the layout but take no space. The checkbox listener below still
        // changes the retype field's input type, with no visible effect.
        View termsView = promptView.findViewById(R.id.termsAndCondition);
        termsView.setVisibility(View.GONE);

        final EditText emailET = promptView.findViewById(R.id.email);
        emailET.requestFocus();
        emailET.setHint("Email");
        emailET.setTextColor(Color.BLACK);

        final EditText nicknameET = promptView.findViewById(R.id.nickName);
        nicknameET.setVisibility(View.GONE);

        final EditText passwordET = promptView.findViewById(R.id.password);
        passwordET.setHint("Password");
        passwordET.setTextColor(Color.BLACK);

        final EditText retypePasswordET = promptView.findViewById(R.id.retypePassword);
        retypePasswordET.setVisibility(View.GONE);

        final CheckBox showPassword = promptView.findViewById(R.id.showPassword);
        showPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPassword.setEnabled(false);
                }
            }
        });



        // setup a dialog window


        alertDialogBuilder.setPositiveButton(baseActivity.getString(R.string.Signin), null);
        // Unlike registration, the cancel label is a fixed string and there is no terms button.
        alertDialogBuilder.setNegativeButton("CANCEL", null);

        // create an alert dialog
        final AlertDialog alert = alertDialogBuilder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final String email = emailET.getText().toString();
                        final String password = passwordET.getText().toString();


                    // Only the email format and a password of at least 6 characters are checked;
                    // for example, a 5-character password keeps the dialog open with that error.
                    if (!Library.isValidEmail(email))
                    {
                        emailET.setError("Email is not valid");
                    }
                    else if (password.length() < 6)
                    {
                        passwordET.setError("A valid password is required (minimum 6 characters)");
                    }
                    else
                    {
                        // The worker thread posts straight back to the UI thread, so dismissal,
                        // storage and the callback all happen there.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                baseActivity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                        SharePreferencesManager.getMe().setGenericString("email", email);
                                        SharePreferencesManager.getMe().setGenericString("password", null);
                                        onSuccessfullRegistered.success(email, password);
                                     }
                                });
                            }
                        }).start();
                    }




                    }
                });

                Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });




            }
        });
        alert.show();
    }


    /**
     * Success callback shared by both dialogs, called on the UI thread with the entered email and
     * the plain password.
     */
    public interface RegiterUserResult
    {
        void success(String email, String password);
    }
}
