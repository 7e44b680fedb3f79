// Stand-in for Firebase Auth's sign-in result (a sign-in service, not rebuilt); see FirebaseAuth.
package com.google.firebase.auth;

public class AuthResult {
}
