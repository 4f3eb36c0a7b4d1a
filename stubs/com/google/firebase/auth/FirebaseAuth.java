// Stand-in for Firebase Auth (sign-in service not available here): accounts come from the JSON file named by system property firebase.auth.accounts.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Completes at once against the accounts file. Firebase Auth checks with its server and
     * completes later, and a wrong pair fails there with a FirebaseAuthException subclass rather
     * than a plain Exception.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        for (JsonElement element : accounts()) {
            JsonObject account = element.getAsJsonObject();
            if (email.equals(account.get("email").getAsString())
                    && password.equals(account.get("password").getAsString())) {
                currentUser = new FirebaseUser();
                source.setResult(new AuthResult());
                return source.getTask();
            }
        }
        source.setException(new Exception("The email or password is wrong."));
        return source.getTask();
    }

    private static JsonArray accounts() {
        try (Reader reader = new FileReader(System.getProperty("firebase.auth.accounts", ""))) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            // No accounts file: every sign-in fails
            return new JsonArray();
        }
    }
}
