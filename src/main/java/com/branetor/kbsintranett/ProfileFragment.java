/*
 * Profile screen that fills its views from the UserManager singleton once, in onCreateView. It
 * offers three actions: close, update info and log out. Logging out signs out of Google with the
 * shared options, clears UserManager and the Retrofit client, and then goes to the login screen.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ImageView btnClose = view.findViewById(R.id.btn_close_profile);
        ImageView profileImage = view.findViewById(R.id.profile_image);
        TextView profileName = view.findViewById(R.id.profile_name);
        TextView profileEmail = view.findViewById(R.id.profile_email);
        TextView profileRole = view.findViewById(R.id.profile_role);
        Button btnLogout = view.findViewById(R.id.btn_logout);
        Button btnUpdateInfo = view.findViewById(R.id.btn_update_info);

        UserManager userManager = UserManager.getInstance();

        profileName.setText(userManager.getUserDisplayName());
        profileEmail.setText(userManager.getUserEmail());
        // getUserRole falls back to "subscriber", so a user with no role shows "Rolle:
        // subscriber".
        profileRole.setText("Rolle: " + userManager.getUserRole());

        // An image is loaded only when a URL is set; otherwise the layout's own image stays.
        if (userManager.getPhotoUrl() != null) {
            Glide.with(this)
                    .load(userManager.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(profileImage);
        }

        btnClose.setOnClickListener(v -> Navigation.findNavController(view).navigateUp());
        
        // Naviger til skjema-fragment med ID 1
        btnUpdateInfo.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("formId", 1);
            // The form screen reads the form id under the key "formId".
            Navigation.findNavController(view).navigate(R.id.action_profile_to_form, bundle);
        });

        btnLogout.setOnClickListener(v -> performLogout());

        return view;
    }

    /** The Google sign-in options, shared by sign-in (LoginFragment) and sign-out. */
    static GoogleSignInOptions signInOptions() {
        // Sign-out has to build its client from these same options. They request an ID token and
        // the email address.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
    }

    private void performLogout() {
        // requireActivity() throws if the fragment is detached; here it runs on a button tap while
        // the fragment is attached.
        GoogleSignInClient gsc = GoogleSignIn.getClient(requireActivity(), signInOptions());
        gsc.signOut().addOnCompleteListener(task -> {
            // A complete listener runs whether sign-out succeeded or failed, so the local session
            // is cleared either way.
            UserManager.getInstance().logout();
            RetrofitClient.clearClient();
            // A fragment that has left its activity before the task completes (after a rotation,
            // say) has no screen to leave.
            if (!isAdded()) return;
            // The controller is looked up through the activity's nav host. This does not depend on
            // the fragment's own view.
            NavController nav = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            nav.navigate(R.id.action_profile_to_login);
            Toast.makeText(getContext(), "Du er nå logget ut", Toast.LENGTH_SHORT).show();
        });
    }
}
