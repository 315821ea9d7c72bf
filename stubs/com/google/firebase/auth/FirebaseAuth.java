// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served): accounts kept in
// memory for this process. Anonymous and e-mail/password sign-in and sign-up, password reset and
// sign-out work; sign-in through other providers answers that it is not available. Results are
// com.google.android.gms.tasks.Task objects, failures FirebaseAuthExceptions with Firebase's codes.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Accounts live only in this process's memory, unlike Firebase Auth, which keeps them on its
 * servers and restores the signed-in user after a restart. Every Task returned here is already
 * complete when the method returns, whereas the library's tasks complete later.
 */
public class FirebaseAuth {

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth instance;

    /** E-mail accounts by e-mail address. */
    private final Map<String, Account> accounts = new HashMap<>();

    private FirebaseUser currentUser;

    private static final class Account {
        final FirebaseUser user;
        String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            currentUser = new FirebaseUser(newUid(), null, "anonymous");
        }
        return signedIn(currentUser);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isValidEmail(email)) {
            return failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return failure("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return failure("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        Account account = new Account(new FirebaseUser(newUid(), email, "password"), password);
        accounts.put(key, account);
        currentUser = account.user;
        return signedIn(currentUser);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isValidEmail(email)) {
            return failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            return failure("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!account.password.equals(password)) {
            return failure("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        currentUser = account.user;
        return signedIn(currentUser);
    }

    /**
     * No mail leaves this process: the request is logged for the account.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isValidEmail(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        Log.i("FirebaseAuth", "Password reset mail for " + account.user.getUid());
        return Tasks.forResult(null);
    }

    /**
     * This always fails with ERROR_OPERATION_NOT_ALLOWED and never uses the activity, whereas the
     * library opens the provider's sign-in flow.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, FederatedAuthProvider provider) {
        return failure("ERROR_OPERATION_NOT_ALLOWED",
                "Sign-in with " + provider.getProviderId() + " is not available.");
    }

    private static Task<AuthResult> signedIn(FirebaseUser user) {
        user.onSignIn();
        return Tasks.forResult(() -> user);
    }

    private static Task<AuthResult> failure(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    private static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static String newUid() {
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return sb.toString();
    }
}
