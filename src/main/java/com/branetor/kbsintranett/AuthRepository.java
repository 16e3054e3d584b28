/*
 * Signs the user in to the intranet's WordPress backend with a Google ID token and fills the
 * shared UserManager singleton along the way. The Google profile data is stored first. The login
 * request then runs asynchronously through Retrofit, and the server's answer decides whether the
 * cookie, role, user ID and extended profile are stored. Only then is the caller told the outcome
 * through AuthCallback: onSuccess with the role, or onError with a Norwegian message.
 */
package com.branetor.kbsintranett;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthRepository {
    private static final String TAG = "AuthRepository";

    public interface AuthCallback {
        void onSuccess(String role);
        void onError(String message);
    }

    /**
     * setUserData runs before the request is sent, so the name, email, token and photo stay stored
     * even when the login is then refused or the network fails.
     */
    public static void loginToWordPress(String googleIdToken, String email, String name, String photoUrl, AuthCallback callback) {
        
        // Lagrer brukerdata før innloggingen mot WordPress
        UserManager.getInstance().setUserData(name, email, googleIdToken, photoUrl);
        
        LoginRequest request = new LoginRequest(googleIdToken);
        RetrofitClient.getApiService().googleLogin(request).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // A 200 reply whose body has success set to false also ends in onError, and the
                // message then carries code 200.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    String fullCookie = response.body().fullCookie;
                    String role = response.body().role;
                    int userId = response.body().userId;
                    
                    String firstName = response.body().firstName;
                    String lastName = response.body().lastName;
                    String stilling = response.body().stilling;
                    String mobil = response.body().mobiltelefon;

                    Log.d(TAG, "WordPress Login suksess! Rolle: " + role + ", UserID: " + userId);
                    
                    // The cookie, role and ID are stored before onSuccess fires, so code reacting
                    // to the role can already read them from UserManager.
                    UserManager.getInstance().setCookie(fullCookie);
                    UserManager.getInstance().setUserRole(role);
                    UserManager.getInstance().setUserId(userId);
                    
                    UserManager.getInstance().setExtendedUserInfo(firstName, lastName, stilling, mobil);

                    callback.onSuccess(role);
                } else {
                    Log.e(TAG, "WordPress Login nektet. Kode: " + response.code());
                    callback.onError("Kunne ikke logge inn på Intranettet (Kode: " + response.code() + ")");
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e(TAG, "Nettverksfeil mot WP", t);
                callback.onError("Nettverksfeil: " + t.getMessage());
            }
        });
    }
}
