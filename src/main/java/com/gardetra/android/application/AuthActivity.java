/*
 * Shows a screen with a login form and a signup form, switched from a two-item browsing menu, plus
 * a password-reset dialog and a Facebook login. Login, signup and the password-reset link each
 * first get a reCAPTCHA token through SafetyNet and POST it to the siteverify endpoint, then call
 * the user manager or open the reset dialog. Every successful login path (password, signup or
 * Facebook) runs setupForLoggedInUser and then getUserProfileFromServer, which waits for a
 * "profile_updated" local broadcast before finishAuthActivity ends the screen. The fields
 * mAuthType, mIsFBSignup and mIsFbConnectionCreated are set along the way and decide which result
 * finishAuthActivity returns to the caller.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.Money;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.math.BigInteger;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Uses the base activity's drawer, browsing menu, progress dialog, keyboard and inflate helpers,
 * and its gardetraApp reference.
 */
public class AuthActivity extends GardetraBaseActivity {
    /**
     * Keys for the result Intent extras, which finishAuthActivity fills only when the signup form
     * is the active one.
     */
    public static final String IS_SIGNUP_FLOW = "IS_SIGNUP_FLOW";
    public static final String USER_ENTERED_INVITE_CODE = "USER_ENTERED_INVITE_CODE";
    public static final String IS_FB_SIGN_UP = "IS_FB_SIGN_UP";
    public static final String IS_FB_CREATED = "IS_FB_CREATED";
    private static final String TAG = AuthActivity.class.getSimpleName();
    Handler handler = new Handler();
    ScrollView loginForm;
    EditText etLoginUsername;
    EditText etLoginPassword;
    EditText etSignupUsername;
    EditText etSignupEmail;
    EditText etSignupPassword;
    ScrollView signupForm;
    ProgressDialog mProgressDialog;
    /**
     * Filled by the login or signup click handler and read later, inside asynchronous reCAPTCHA
     * callbacks. Signup reuses these same two fields, so a second click before the callbacks run
     * overwrites the values they will send.
     */
    String loginUsername;
    String loginPassword;
    String email;
    private SimpleFacebook mSimpleFacebook;
    /**
     * Set only by setAuthForm and read by finishAuthActivity. onCreate sets it on every path that
     * does not finish early, so it is non-null by the time a login can succeed.
     */
    private AuthFormType mAuthType;
    private TextView signupBonusTv;
    private EditText mReferCodeEdit;
    private TextView mResetPwTv;
    /**
     * Shared by both menu buttons. It hides the keyboard and then shows the form that matches the
     * tapped item's id.
     */
    View.OnClickListener onClickBrowsingMenuItem = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submenu_signup: {
                    hideKeyboard(v);
                    setAuthForm(AuthFormType.SIGNUP);
                    break;
                }
                case R.id.submenu_login: {
                    hideKeyboard(v);
                    setAuthForm(AuthFormType.LOGIN);
                    break;
                }
            }
        }
    };
    /**
     * Set to true on every Facebook login attempt and never reset. It reaches the caller as
     * IS_FB_SIGN_UP only when the activity finishes in signup mode.
     */
    private boolean mIsFBSignup;
    /**
     * Holds the isCreated flag from the server's Facebook connect reply and is returned as
     * IS_FB_CREATED.
     */
    private boolean mIsFbConnectionCreated;

    /**
     * Saves only the login form's visibility. The active form is rebuilt from that single value,
     * because exactly one of the two forms is visible at a time.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("loginFormVisibility", loginForm.getVisibility());
    }

    /**
     * Runs from onCreate after all views have been looked up, since setAuthForm changes their
     * visibility. For example, a saved value of View.GONE (the signup form was showing) restores
     * SIGNUP. Any value other than View.VISIBLE maps to SIGNUP.
     */
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {

        super.restoreInstanceState(savedInstanceState);

        if (savedInstanceState.getInt("loginFormVisibility")
                == View.VISIBLE) {
            setAuthForm(AuthFormType.LOGIN);
        } else {
            setAuthForm(AuthFormType.SIGNUP);
        }

    }

    /**
     * Inflates the form, binds the views, builds the menu and then picks the first form. That form
     * comes from the saved state if there is one; otherwise it comes from the "auth" Intent extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation fails, the activity finishes before any view field is assigned. Nothing
        // else in onCreate runs.
        View v = inflateSafely(TAG, R.layout.form_auth, null);
        if (v == null) {
            finish();
            return;
        }

        // Places the form as the first child of the base activity's drawer.
        drawer.addView(v, 0);

        loginForm = (ScrollView) findViewById(R.id.login_form);
        signupForm = (ScrollView) findViewById(R.id.signup_form);
        signupBonusTv = (TextView) findViewById(R.id.signup_bonus_text);
        etSignupUsername = (EditText) findViewById(R.id.signup_input_username);
        etSignupEmail = (EditText) findViewById(R.id.signup_input_email);
        etSignupPassword = (EditText) findViewById(R.id.signup_input_password);
        etLoginUsername = (EditText) findViewById(R.id.login_input_username);
        etLoginPassword = (EditText) findViewById(R.id.login_input_password);

        mReferCodeEdit = (EditText) findViewById(R.id.signup_ref_code);
        mResetPwTv = (TextView) findViewById(R.id.reset_pw_text);
        // The reset link opens the dialog when siteverify reports success, when the siteverify
        // request fails, or when SafetyNet itself fails. It only logs when siteverify answers with
        // success false, and does nothing when the token is empty.
        mResetPwTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SafetyNet.getClient(AuthActivity.this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                        .addOnSuccessListener(AuthActivity.this,
                                new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                                    @Override
                                    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                        // Indicates communication with reCAPTCHA service was
                                        // successful.
                                        String userResponseToken = response.getTokenResult();
                                        // With an empty token no request is made and no dialog is
                                        // shown, so the tap has no visible effect.
                                        if (!userResponseToken.isEmpty()) {
                                            // Validate the user response token using the
                                            // reCAPTCHA siteverify API.
                                            AsyncHttpClient client = new AsyncHttpClient();
                                            RequestParams params = new RequestParams();
                                            params.put("secret", "YOUR_RECAPTCHA_SECRET");
                                            params.put("response", response.getTokenResult());
                                            String siteVerify = "https://www.google.com/recaptcha/api/siteverify";
                                            // onStart and onFinish are empty, so no progress
                                            // dialog appears while verification runs. The
                                            // callbacks are bound to this activity as context.
                                            client.post(AuthActivity.this, siteVerify, params, new GardetraRestClient.LTJsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    boolean success = GardetraJSONParser.getBoolean(response, "success");
                                                    if (success) {
                                                        GardetraUtils.logv(TAG, "Captcha response is true");
                                                        showResetPwDialog();
                                                    } else {
                                                        GardetraUtils.logv(TAG, "Captcha response is false");
                                                    }
                                                }

                                                @Override
                                                public void onStart() {
                                                }

                                                @Override
                                                public void onFinish() {
                                                }

                                                @Override
                                                public void onHandleFailure(RequestError requestError) {
                                                    GardetraUtils.logv(TAG, "Error verifying captcha response: " + requestError);
                                                    showResetPwDialog();
                                                }


                                            });
                                        }
                                    }
                                })
                        .addOnFailureListener(AuthActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // The dialog is shown before the error is logged, so a SafetyNet
                                // failure never blocks a password reset.
                                showResetPwDialog();
                                if (e instanceof ApiException) {
                                    // An error occurred when communicating with the
                                    // reCAPTCHA service. Refer to the status code to
                                    // handle the error appropriately.
                                    ApiException apiException = (ApiException) e;
                                    int statusCode = apiException.getStatusCode();
                                    GardetraUtils.logv(TAG, "Error message: " +
                                            CommonStatusCodes
                                                    .getStatusCodeString(statusCode));
                                } else {
                                    // A different, unknown type of error occurred.
                                    GardetraUtils.logv(TAG, "Unknown type of error: " + e.getMessage());
                                }
                            }
                        });
            }
        });

        // Gives both password fields the same typeface as the signup username field.
        Typeface tf = etSignupUsername.getTypeface();
        etSignupPassword.setTypeface(tf);
        etLoginPassword.setTypeface(tf);

        // The login button is created highlighted and listed first. menuItemList must be assigned
        // before buildBrowsingMenu runs, and before setAuthForm calls highlightMenuItem.
        menuItemList = new BrowsingMenuItemHolder[]{
                new BrowsingMenuButtonHolder(R.id.submenu_login, true, getString(R.string.login), onClickBrowsingMenuItem),
                new BrowsingMenuButtonHolder(R.id.submenu_signup, false, getString(R.string.signup), onClickBrowsingMenuItem),
        };

        buildBrowsingMenu();

        // A saved state takes priority over the Intent. Without one, the extra "auth" equal to
        // "signup" chooses SIGNUP, while "login", a missing extra or any other value chooses
        // LOGIN.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            Bundle extras = getIntent().getExtras();
            String authType = (extras != null) ? extras.getString("auth") : "";
            if ("login".equals(authType)) {
                setAuthForm(AuthFormType.LOGIN);
            } else if ("signup".equals(authType)) {
                setAuthForm(AuthFormType.SIGNUP);
            } else {
                setAuthForm(AuthFormType.LOGIN);
            }

            // The opening animation plays only on a fresh start, not when the activity is
            // recreated from saved state.
            overridePendingTransition(R.anim.grow_from_center, R.anim.disappear_slow);
        }

        // The bonus line is rewritten only when the constant exists and its fractional amount is
        // above zero. A zero or missing bonus leaves the layout's own text in place.
        Money signupBonus = GardetraApplication.getInstance().getGardetraMoneyConstant("bonuses.signup");
        if (signupBonus != null && signupBonus.getFractional().compareTo(BigInteger.ZERO) > 0) {
            signupBonusTv.setText(String.format(getString(R.string.start_with_free_number_of_points),
                    GardetraUtils.moneyToNumberWithCurrencyString(signupBonus)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The SimpleFacebook instance is fetched again on each resume. onClickLoginFacebook and
        // makeMeRequest depend on it being non-null, which holds once the first onResume has run.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    public void onBackPressed() {
        // The cancelled result is set before super.onBackPressed finishes the activity, so the
        // caller sees RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        super.onBackPressed();
        overridePendingTransition(R.anim.appear_fast, R.anim.shrink_from_center);
    }

    /**
     * Builds a one-field dialog that asks for the reset clue and sends it to the server through
     * mResetPwHandler.
     */
    private void showResetPwDialog() {
        View promptView = inflateSafely("ResetPasswordDialog", R.layout.dialog_generic_input, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText editor = (EditText) promptView.findViewById(R.id.input_edit);
        promptView.findViewById(R.id.input_description_text).setVisibility(View.GONE);
        editor.setHint(getString(R.string.forget_pw_hint));
        // The keyboard is requested for the editor before the dialog is shown.
        showKeyboard(editor);

        // The positive button gets a null listener here. Its real listener is attached in onShow,
        // because a listener given to the builder would close the dialog even when the input is
        // empty.
        alert.setTitle(getString(R.string.password_reset))
                .setPositiveButton(getString(R.string.submit), null)
                .setNegativeButton(getString(R.string.cancel), null);

        alert.setView(promptView);

        final android.app.AlertDialog dialog = alert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton only returns a button once the dialog is showing, which is why this
                // lookup sits inside onShow.
                Button button = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String resetClue = editor.getText().toString();
                        // Empty input keeps the dialog open and swaps the hint to ask for a valid
                        // clue. Non-empty input starts the reset request, hides the keyboard and
                        // closes the dialog.
                        if (!resetClue.isEmpty()) {
                            GardetraRestClient.resetPassword(mResetPwHandler, resetClue);
                            hideKeyboard(editor);
                            dialog.dismiss();
                        } else {
                            editor.setHint(getString(R.string.enter_valid_clue));
                            editor.setSelection(0);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Shows one form, hides the other and highlights the matching menu item, then records the
     * choice in mAuthType for finishAuthActivity.
     */
    void setAuthForm(AuthFormType authType) {
        if (authType == AuthFormType.LOGIN) {
            highlightMenuItem(R.id.submenu_login);
            loginForm.setVisibility(View.VISIBLE);
            signupForm.setVisibility(View.GONE);
        } else {
            highlightMenuItem(R.id.submenu_signup);
            signupForm.setVisibility(View.VISIBLE);
            loginForm.setVisibility(View.GONE);
        }
        mAuthType = authType;
    }

    /**
     * Handles the login button. It requires a non-empty username and then a non-empty password,
     * showing one error message at a time and stopping at the first one that is missing.
     */
    public void onClickLoginGardetra(View v) {
        hideKeyboard(v);
        loginUsername = etLoginUsername.getText().toString();
        loginPassword = etLoginPassword.getText().toString();

        if (loginUsername == null || loginUsername.equals("")) {
            GardetraUtils.showErrorMessage(this, getString(R.string.please_enter_user));
            return;
        }

        if (loginPassword == null || loginPassword.equals("")) {
            GardetraUtils.showErrorMessage(this, getString(R.string.please_enter_pw));
            return;
        }

        // loginGardetra runs when siteverify reports success, when the siteverify request fails,
        // or when SafetyNet fails. It does not run when siteverify answers success false or the
        // token is empty; in those cases only a log line is written.
        SafetyNet.getClient(this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(this,
                        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                // Indicates communication with reCAPTCHA service was
                                // successful.
                                String userResponseToken = response.getTokenResult();
                                if (!userResponseToken.isEmpty()) {
                                    // Validate the user response token using the
                                    // reCAPTCHA siteverify API.
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    RequestParams params = new RequestParams();
                                    params.put("secret", "YOUR_RECAPTCHA_SECRET");
                                    params.put("response", response.getTokenResult());
                                    String siteVerify = "https://www.google.com/recaptcha/api/siteverify";
                                    client.post(AuthActivity.this, siteVerify, params, new GardetraRestClient.LTJsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            boolean success = GardetraJSONParser.getBoolean(response, "success");
                                            if (success) {
                                                GardetraUtils.logv(TAG, "Captcha response is true");

                                                // The user manager drives loginHandler, whose
                                                // handleSuccess continues the flow toward
                                                // getUserProfileFromServer.
                                                GardetraUserManager.getInstance().loginGardetra(AuthActivity.this, loginUsername, loginPassword, loginHandler);

                                            } else {
                                                GardetraUtils.logv(TAG, "Captcha response is false");
                                            }
                                        }

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onFinish() {
                                        }

                                        @Override
                                        public void onHandleFailure(RequestError requestError) {
                                            GardetraUtils.logv(TAG, "Error verifying captcha response: " + requestError);

                                            GardetraUserManager.getInstance().loginGardetra(AuthActivity.this, loginUsername, loginPassword, loginHandler);

                                        }


                                    });
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The login starts before the SafetyNet error is logged, whatever kind of
                        // exception it is.
                        GardetraUserManager.getInstance().loginGardetra(AuthActivity.this, loginUsername, loginPassword, loginHandler);

                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service. Refer to the status code to
                            // handle the error appropriately.
                            ApiException apiException = (ApiException) e;
                            int statusCode = apiException.getStatusCode();
                            GardetraUtils.logv(TAG, "Error message: " +
                                    CommonStatusCodes
                                            .getStatusCodeString(statusCode));
                        } else {
                            // A different, unknown type of error occurred.
                            GardetraUtils.logv(TAG, "Unknown type of error: " + e.getMessage());
                        }
                    }
                });

    }

    /**
     * Handles the signup button. It checks username, then password, then email, and stops at the
     * first one that is empty. It then follows the same reCAPTCHA path as login, ending in
     * signupGardetra with signupHandler.
     */
    public void onClickSignupGardetra(View v) {
        hideKeyboard(v);
        loginUsername = etSignupUsername.getText().toString();
        loginPassword = etSignupPassword.getText().toString();
        email = etSignupEmail.getText().toString();

        if (loginUsername == null || loginUsername.equals("")) {
            GardetraUtils.showErrorMessage(this, getString(R.string.please_enter_user));
            return;
        }

        if (loginPassword == null || loginPassword.equals("")) {
            GardetraUtils.showErrorMessage(this, getString(R.string.please_enter_pw));
            return;
        }

        if (email == null || email.equals("")) {
            GardetraUtils.showErrorMessage(this, getString(R.string.please_enter_email));
            return;
        }

        // The try only covers exceptions thrown while the SafetyNet task is being set up. The
        // callbacks run later and are outside it.
        try {

            SafetyNet.getClient(this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                    .addOnSuccessListener(this,
                            new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                    // Indicates communication with reCAPTCHA service was
                                    // successful.
                                    String userResponseToken = response.getTokenResult();
                                    if (!userResponseToken.isEmpty()) {
                                        // Validate the user response token using the
                                        // reCAPTCHA siteverify API.
                                        AsyncHttpClient client = new AsyncHttpClient();
                                        RequestParams params = new RequestParams();
                                        params.put("secret", "YOUR_RECAPTCHA_SECRET");
                                        params.put("response", response.getTokenResult());
                                        String siteVerify = "https://www.google.com/recaptcha/api/siteverify";
                                        client.post(AuthActivity.this, siteVerify, params, new GardetraRestClient.LTJsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                boolean success = GardetraJSONParser.getBoolean(response, "success");
                                                if (success) {
                                                    GardetraUtils.logv(TAG, "Captcha response is true");

                                                    // Reads loginUsername, loginPassword and email at
                                                    // callback time, not at click time.
                                                    GardetraUserManager.getInstance().signupGardetra(AuthActivity.this, loginUsername, loginPassword, email, signupHandler);

                                                } else {
                                                    GardetraUtils.logv(TAG, "Captcha response is false");
                                                }
                                            }

                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onFinish() {
                                            }

                                            @Override
                                            public void onHandleFailure(RequestError requestError) {
                                                GardetraUtils.logv(TAG, "Error verifying captcha response: " + requestError);

                                                GardetraUserManager.getInstance().signupGardetra(AuthActivity.this, loginUsername, loginPassword, email, signupHandler);

                                            }


                                        });
                                    }
                                }
                            })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            GardetraUserManager.getInstance().signupGardetra(AuthActivity.this, loginUsername, loginPassword, email, signupHandler);

                            if (e instanceof ApiException) {
                                // An error occurred when communicating with the
                                // reCAPTCHA service. Refer to the status code to
                                // handle the error appropriately.
                                ApiException apiException = (ApiException) e;
                                int statusCode = apiException.getStatusCode();
                                GardetraUtils.logv(TAG, "Error message: " +
                                        CommonStatusCodes
                                                .getStatusCodeString(statusCode));
                            } else {
                                // A different, unknown type of error occurred.
                                GardetraUtils.logv(TAG, "Unknown type of error: " + e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Asks Facebook for the current profile. With a non-null profile, it sends the profile id and
     * the session access token to the server through loginFb. A null profile ends the flow
     * silently.
     */
    private void makeMeRequest() {
        mSimpleFacebook.getProfile(new OnProfileListener() {
            @Override
            public void onComplete(Profile p) {
                if (p != null) {
                    String fb_token = mSimpleFacebook.getAccessToken().getToken();
                    String fb_id = p.getId();
                    GardetraUserManager.getInstance().loginFb(AuthActivity.this, fb_id, fb_token, fbconnectHandler);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                // Both failure callbacks show the same localized prefix, followed by the
                // exception's message or the reason text.
                GardetraUtils.showErrorMessage(AuthActivity.this, getString(R.string.failed_login_fb) + " " + throwable.getLocalizedMessage());
            }

            @Override
            public void onFail(String reason) {
                GardetraUtils.showErrorMessage(AuthActivity.this, getString(R.string.failed_login_fb) + " " + reason);
            }
        });
    }

    /**
     * Starts the Facebook login. A successful login leads to makeMeRequest, while fail, exception
     * and cancel are only logged.
     */
    public void onClickLoginFacebook(View v) {
        hideKeyboard(v);
        // The flag is set before the login outcome is known, so a failed or cancelled attempt
        // still marks the screen as a Facebook signup.
        mIsFBSignup = true;
        OnLoginListener onLoginListener = new OnLoginListener() {
            @Override
            public void onFail(String reason) {
                GardetraUtils.logv(TAG, reason);
            }

            @Override
            public void onException(Throwable throwable) {
                GardetraUtils.logv(TAG, "Exception: " + throwable);
            }

            @Override
            public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
                GardetraUtils.logv(TAG, "Logged in");
                makeMeRequest();
            }

            @Override
            public void onCancel() {
                GardetraUtils.logv(TAG, "Cancel");
            }
        };
        mSimpleFacebook.login(onLoginListener);
    }

    /**
     * Passes activity results to SimpleFacebook so it can complete its login flow. The null check
     * covers a result arriving before onResume has fetched the instance.
     */
    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mSimpleFacebook != null) {
            mSimpleFacebook.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Registers loginReceiver for "profile_updated" and closes the progress dialog. It then
     * schedules a check 30000 ms (30 seconds) later: if the user is logged in but still has no
     * profile, it calls handleDrawerClick with 13. The delayed task is not cancelled if the
     * activity finishes first.
     */
    private void getUserProfileFromServer() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                loginReceiver, new IntentFilter("profile_updated"));

        Handler handler = new Handler();
        dismissProgressDialog();
        Runnable r = new Runnable() {
            public void run() {
                GardetraUserManager liaUserManager = GardetraUserManager.getInstance();
                if (liaUserManager.isLoginGardetra() && liaUserManager.getCurrentUserProfile() == null) {
                    handleDrawerClick(13);
                }
            }
        };

        handler.postDelayed(r, 30000);
    }

    /**
     * Fires when a "profile_updated" broadcast arrives. It closes any progress dialog and finishes
     * the activity with the result chosen by finishAuthActivity.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            dismissProgressDialog();
            finishAuthActivity();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // Balances the registration made in getUserProfileFromServer. This method also runs after
        // a login that never reached that point.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    /**
     * Runs right after any successful login. It clears all WebView cookies, then sends the push
     * registration id with a null argument, resets the offers and refreshes the stale ones.
     */
    void setupForLoggedInUser() {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();

        gardetraApp.sendGCMRegIdToGardetra(null);
        gardetraApp.resetOffers();
        gardetraApp.refreshStaleOffers();
    }

    /**
     * Runs the app's two login hooks on gardetraApp and then picks one of three endings. In signup
     * mode it returns RESULT_OK with the invite code and Facebook flags. When started for a result
     * in login mode it returns a plain RESULT_OK. Otherwise it opens BrowseActivity. For example,
     * a Facebook login while the signup form is showing takes the signup branch, with
     * IS_FB_SIGN_UP set to true.
     */
    void finishAuthActivity() {
        gardetraApp.loginAppsFlyer();
        gardetraApp.loginOneSignal();

        if (mAuthType.equals(AuthFormType.SIGNUP)) {
            // The invite code is read from the signup form as it stands when the activity
            // finishes, and may be empty.
            String refCode = mReferCodeEdit.getText().toString();

            Intent intent = new Intent();
            // Always true here, because this branch is only entered when mAuthType is SIGNUP.
            intent.putExtra(IS_SIGNUP_FLOW, mAuthType.equals(AuthFormType.SIGNUP));
            intent.putExtra(USER_ENTERED_INVITE_CODE, refCode);
            intent.putExtra(IS_FB_SIGN_UP, mIsFBSignup);
            intent.putExtra(IS_FB_CREATED, mIsFbConnectionCreated);
            setResult(Activity.RESULT_OK, intent);
        } else if (getCallingActivity() != null) {
            setResult(Activity.RESULT_OK);
        } else {
            Intent browseIntent = new Intent(this, BrowseActivity.class);
            startActivity(browseIntent);
        }

        finish();
        // The closing animation matches the one used for back presses.
        overridePendingTransition(R.anim.appear_fast, R.anim.shrink_from_center);
    }

    /**
     * Shows a progress dialog for the length of the reset request. Any RequestError shows the same
     * user-or-email-not-found message, whatever the server actually reported.
     */
    GardetraRestClient.ResetPasswordHandler mResetPwHandler = new GardetraRestClient.ResetPasswordHandler() {
        @Override
        public void handleStart() {
            showProgressDialog(null);
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleSuccess(String message) {
            GardetraUtils.showTitledMessage(AuthActivity.this, getString(R.string.password_reset), message);
        }

        @Override
        public void handleFailure(RequestError requestError) {
            GardetraUtils.showTitledMessage(AuthActivity.this, getString(R.string.error), getString(R.string.user_email_not_found));
        }
    };

    /**
     * Failures close the progress dialog and show the error text, or the RequestError title and
     * message. On success the dialog is closed inside getUserProfileFromServer instead.
     */
    GardetraRestClient.DefaultResponseHandler loginHandler = new GardetraRestClient.DefaultResponseHandler() {

        @Override
        public void handleStart() {
            showProgressDialog(getString(R.string.login_in));
        }

        @Override
        public void handleFailure(String msg) {
            dismissProgressDialog();
            GardetraUtils.showErrorMessage(AuthActivity.this, msg);
        }

        @Override
        public void handleFailure(RequestError requestError) {
            dismissProgressDialog();
            GardetraUtils.showTitledMessage(AuthActivity.this, requestError.getTitle(), requestError.getMessage());
        }

        @Override
        public void handleSuccess() {
            setupForLoggedInUser();
            getUserProfileFromServer();
            // getUserProfileFromServer waits for the user's profile to arrive before finishing the activity,
            // with a timed fallback in case it never comes
        }
    };

    /**
     * Unlike loginHandler, this handler overrides only the string form of handleFailure.
     */
    GardetraRestClient.DefaultResponseHandler signupHandler = new GardetraRestClient.DefaultResponseHandler() {

        @Override
        public void handleStart() {
            showProgressDialog(getString(R.string.signing_up));
        }

        @Override
        public void handleFailure(String msg) {
            dismissProgressDialog();
            GardetraUtils.showErrorMessage(AuthActivity.this, msg);
        }

        @Override
        public void handleSuccess() {
            setupForLoggedInUser();
            getUserProfileFromServer();
            // getUserProfileFromServer waits for the user's profile to arrive before finishing the activity,
            // with a timed fallback in case it never comes
        }
    };

    /**
     * Shows a profile-retrieval progress dialog while the server links the Facebook account. Both
     * failure paths log out of Facebook through gardetraApp before showing the error.
     */
    GardetraRestClient.BooleanResponseHandler fbconnectHandler = new GardetraRestClient.BooleanResponseHandler() {

        @Override
        public void handleStart() {
            showProgressDialog(getString(R.string.retrieving_user_profile));
        }

        @Override
        public void handleFailure(String msg) {
            dismissProgressDialog();
            gardetraApp.logoutFacebook();
            GardetraUtils.showErrorMessage(AuthActivity.this, msg);
        }

        @Override
        public void handleSuccess(boolean isCreated) {
            // The flag is stored before finishing, so that finishAuthActivity can copy it into
            // IS_FB_CREATED.
            mIsFbConnectionCreated = isCreated;
            setupForLoggedInUser();
            getUserProfileFromServer();
            // getUserProfileFromServer waits for the user's profile to arrive before finishing the activity,
            // with a timed fallback in case it never comes
        }

        @Override
        public void handleFailure(RequestError requestError) {
            dismissProgressDialog();
            gardetraApp.logoutFacebook();
            GardetraUtils.showTitledMessage(AuthActivity.this, requestError.getTitle(), requestError.getMessage());
        }
    };

    /**
     * Which form is active. onSaveInstanceState keeps it through the login form's visibility, and
     * finishAuthActivity uses it to choose the result.
     */
    public enum AuthFormType {
        LOGIN, SIGNUP
    }

}
