// Stand-in for Firebase Auth's sign-in result (sign-in service not available here).
package com.google.firebase.auth;

public class AuthResult {
}
