// Stand-in for Firebase Auth's signed-in user (sign-in service not available here).
package com.google.firebase.auth;

public class FirebaseUser {
}
