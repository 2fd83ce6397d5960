/*
 * Keeps the signed-in state as a token and token type in Prefs and runs signup, password login,
 * social login and logout through GardetraRestClient. Each login-style method wraps the caller's
 * handler in a result handler that forwards start, finish and failure callbacks, stores the token
 * pair only when a non-empty token arrives, and otherwise clears both values without calling
 * success. initInstance must run before getInstance returns anything but null.
 * handleEncryptionHandOver moves a token kept under the plain "token" entry into secured storage
 * once, recording the move with a flag.
 */
package com.gardetra.api;

import android.content.Context;

import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraRestClient.BooleanResponseHandler;
import com.gardetra.api.GardetraRestClient.DefaultResponseHandler;
import com.gardetra.api.GardetraRestClient.FbLoginResultHandler;
import com.gardetra.api.GardetraRestClient.LoginResultHandler;
import com.gardetra.api.error.RequestError;
import com.sromku.simple.fb.SimpleFacebook;

public class GardetraUserSessionManager {
    public static final String TAG = GardetraUserSessionManager.class.getSimpleName();

    private static GardetraUserSessionManager sInstance;

    /**
     * Creates the singleton only once; later calls keep the first instance, and the context is not
     * used.
     */
    public static void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GardetraUserSessionManager();
        }
    }

    public static GardetraUserSessionManager getInstance() {
        return sInstance;
    }

    private GardetraUserSessionManager() {
    }

    public void signupGardetra(Context context, final String token, final String tokenType, final String refCode, final DefaultResponseHandler handler) {
        LoginResultHandler loginResultHandler = new LoginResultHandler() {
            @Override
            public void handleStart() {
                handler.handleStart();
            }

            @Override
            public void handleFinish() {
                handler.handleFinish();
            }

            @Override
            public void handleFailure(String error) {
                handler.handleFailure(error);
            }

            @Override
            public void handleSuccess(String token, String tokenType) {
                // The type is stored before the token; an empty or null token clears stored data,
                // and the caller's handler then gets neither success nor failure.
                if (token != null && token.length() > 0) {
                    // If logged in, store the token info
                    setTokenType(tokenType);
                    setToken(token);
                    handler.handleSuccess();
                }
                else {
                    cleanUserData();
                }
            }
        };

        // An exception thrown while issuing the request is only printed; in that case this method
        // makes no handler callback.
        try {
            GardetraRestClient.signupGardetra(context, loginResultHandler, token, tokenType, refCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local token data and the SimpleFacebook session are cleared after the server call even when
     * that call throws, so the user is signed out locally either way.
     */
    public void logoutGardetra(Context context) {
        try {
            GardetraRestClient.logoutGardetra(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cleanUserData();
        cleanFbToken();
    }

    public void cleanFbToken() {
        SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance();
        // The null check skips clean when SimpleFacebook returns no instance.
        if (mSimpleFacebook != null) {
            mSimpleFacebook.clean();
        }
    }

    public void loginGardetra(Context context, final String identity, final String password, final DefaultResponseHandler handler) {
        LoginResultHandler loginResultHandler = new LoginResultHandler() {
            @Override
            public void handleStart() {
                handler.handleStart();
            }

            @Override
            public void handleFinish() {
                handler.handleFinish();
            }

            @Override
            public void handleFailure(String error) {
                handler.handleFailure(error);
            }

            // Password login also forwards failures carrying a RequestError; the signup and social
            // handlers do not override this overload.
            @Override
            public void handleFailure(RequestError error) {
                handler.handleFailure(error);
            }

            @Override
            public void handleSuccess(String token, String tokenType) {
                if (token != null && token.length() > 0) {
                    // If logged in, store the token info
                    setTokenType(tokenType);
                    setToken(token);
                    handler.handleSuccess();
                }
                else {
                    cleanUserData();
                }
            }
        };

        try {
            GardetraRestClient.signinGardetra(context, loginResultHandler, identity, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginFb(Context context, final String fbToken, final String refCode, final BooleanResponseHandler handler) {
        FbLoginResultHandler loginResultHandler = new FbLoginResultHandler() {
            @Override
            public void handleStart() {
                handler.handleStart();
            }

            @Override
            public void handleFinish() {
                handler.handleFinish();
            }

            @Override
            public void handleFailure(String error) {
                handler.handleFailure(error);
            }

            @Override
            public void handleSuccess(String token, String tokenType, boolean isNewUser) {
                // isNewUser reaches the caller only after a non-empty token has been stored.
                if (token != null && token.length() > 0) {
                    // If logged in, store the token info
                    setTokenType(tokenType);
                    setToken(token);
                    handler.handleSuccess(isNewUser);
                }
                else {
                    cleanUserData();
                }
            }
        };

        try {
            GardetraRestClient.connectFacebook(context, loginResultHandler, fbToken, refCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes empty strings rather than removing the entries, and isLoginGardetra treats an empty
     * value as signed out.
     */
    private void cleanUserData() {
        setTokenType("");
        setToken("");
    }

    public boolean isLoginGardetra() {
        // Both values must be non-empty; the empty-string defaults mean a fresh install reads as
        // signed out.
        return (this.getToken().length() > 0 && this.getTokenType().length() > 0);
    }

    public String getTokenType() {
        return Prefs.getString("token_type", "");
    }

    public void setTokenType(String tokenType) {
        Prefs.putString("token_type", tokenType);
    }

    public String getToken() {
        // Read through the secured accessor, while the token type uses plain getString.
        return Prefs.getSecuredString("token", "");
    }

    /**
     * Every token write, including the empty string from cleanUserData, sets the handover flag, so
     * after any login or logout handleEncryptionHandOver no longer migrates.
     */
    public void setToken(String token) {
        Prefs.putSecuredString("token", token);

        // Mark that the encryption hand over is complete.
        boolean isHandOver = Prefs.getBoolean("KEY_IS_ENCRYPTION_HANDOVER_DONE", false);
        if (!isHandOver) {
            Prefs.putBoolean("KEY_IS_ENCRYPTION_HANDOVER_DONE", true);
        }
    }

    /**
     * Migrates only when the flag is unset and the plain "token" entry is non-empty; it should run
     * before getToken is relied on, since the secured entry is empty until then.
     */
    public void handleEncryptionHandOver() {
        boolean isHandOver = Prefs.getBoolean("KEY_IS_ENCRYPTION_HANDOVER_DONE", false);
        String unencryptedToken = Prefs.getString("token", "");
        if (!isHandOver && unencryptedToken != null && unencryptedToken.length() > 0) {
            // Save the plain text token in encrypted form
            setToken(unencryptedToken);
            // Mark that the encryption hand over is complete.
            Prefs.putBoolean("KEY_IS_ENCRYPTION_HANDOVER_DONE", true);
        }
    }
}
