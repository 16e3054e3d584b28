/*
 * Runs a two-step sign-in. The button disables itself and launches the Google screen, and the
 * result comes back through the registered launcher. The account's ID token, email, name and photo
 * address then go to AuthRepository. Its callback either navigates to Home or, like a cancelled
 * Google step, goes through showError, the only place the button is re-enabled.
 */
package com.branetor.kbsintranett;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in, then the WordPress login with the account's ID token. On success the app goes
 * to Home; on failure the message shows under the button, which works again.
 */
public class LoginFragment extends Fragment {

    private Button signInButton;
    private TextView statusText;
    private GoogleSignInClient googleSignInClient;

    /**
     * Registered as a field, so it exists before the fragment starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleSignInResult(result.getData()));

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        signInButton = view.findViewById(R.id.sign_in_button);
        statusText = view.findViewById(R.id.status_text);

        googleSignInClient = GoogleSignIn.getClient(requireActivity(), ProfileFragment.signInOptions());

        signInButton.setOnClickListener(v -> {
            // Disabled until a result arrives, so a second tap cannot launch a second sign-in
            // screen.
            signInButton.setEnabled(false);
            statusText.setText("Logger inn...");
            signInLauncher.launch(googleSignInClient.getSignInIntent());
        });
        return view;
    }

    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A cancelled or failed Google step ends here and never reaches the WordPress login.
        if (!task.isSuccessful()) {
            showError("Google-innlogging ble avbrutt.");
            return;
        }
        GoogleSignInAccount account = task.getResult();
        // An account without a photo passes null rather than a string.
        String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;

        AuthRepository.loginToWordPress(account.getIdToken(), account.getEmail(), account.getDisplayName(), photoUrl,
                new AuthRepository.AuthCallback() {
                    @Override
                    public void onSuccess(String role) {
                        // The login answer can come after the user has left; this check keeps
                        // requireView from running on a detached fragment.
                        if (!isAdded()) return;
                        // On success the button stays disabled, since the screen is left.
                        Navigation.findNavController(requireView()).navigate(R.id.action_login_to_home);
                    }

                    @Override
                    public void onError(String message) {
                        if (!isAdded()) return;
                        showError(message);
                    }
                });
    }

    private void showError(String message) {
        statusText.setText(message);
        signInButton.setEnabled(true);
    }
}
