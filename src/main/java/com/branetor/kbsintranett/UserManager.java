/*
 * Holds the signed-in user's session for the whole process: Google profile data, the WordPress
 * cookie, role and id, plus extra profile fields. Login code fills it through the setters. Screens
 * read it through getters, most of which return "" instead of null, and logout resets every field.
 * Nothing here persists the data, so a new process starts with an empty session.
 */
package com.branetor.kbsintranett;

public class UserManager {

    /**
     * Created lazily on the first getInstance call.
     */
    private static UserManager instance;
    
    // Grunnleggende bruker-info fra Google
    private String userDisplayName;
    private String userEmail;
    private String googleIdToken;
    private String photoUrl;
    
    // Autentisering opp mot WordPress
    private String currentCookie; 
    private String userRole;
    private int userId;

    // Utvidet informasjon
    private String firstName;
    private String lastName;
    private String stilling;
    private String mobiltelefon;

    private UserManager() {}

    /**
     * Synchronized so that two first calls made at once still create only one instance.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Overwrites all four fields, including with null.
     */
    public void setUserData(String name, String email, String idToken, String photoUrl) {
        this.userDisplayName = name;
        this.userEmail = email;
        this.googleIdToken = idToken;
        this.photoUrl = photoUrl;
    }

    public void setExtendedUserInfo(String firstName, String lastName, String stilling, String mobil) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.stilling = stilling;
        this.mobiltelefon = mobil;
    }

    public void setCookie(String cookie) {
        this.currentCookie = cookie;
    }

    public void setUserRole(String role) {
        this.userRole = role;
    }

    public void setUserId(int id) {
        this.userId = id;
    }

    // --- GETTERS ---

    public String getUserDisplayName() { return userDisplayName != null ? userDisplayName : ""; }
    public String getUserEmail() { return userEmail != null ? userEmail : ""; }
    /**
     * These three return null when unset, unlike the string getters above, so callers must check;
     * ProfileFragment does this for the photo.
     */
    public String getGoogleIdToken() { return googleIdToken; }
    public String getPhotoUrl() { return photoUrl; }
    public String getCookie() { return currentCookie; }
    /**
     * Any unset role reads as "subscriber".
     */
    public String getUserRole() { return userRole != null ? userRole : "subscriber"; }
    /**
     * The id is 0 when unset and after logout.
     */
    public int getUserId() { return userId; }
    
    // Utvidede getters
    public String getFirstName() { return firstName != null ? firstName : ""; }
    public String getLastName() { return lastName != null ? lastName : ""; }
    public String getStilling() { return stilling != null ? stilling : ""; }
    public String getMobiltelefon() { return mobiltelefon != null ? mobiltelefon : ""; }

    /**
     * Login status depends only on the email: setUserData with an email of "" still counts as
     * logged out.
     */
    public boolean isLoggedIn() {
        return userEmail != null && !userEmail.isEmpty();
    }

    /**
     * Case-insensitive. A null role gives false, because the call is made on the constant.
     */
    public boolean isAdmin() {
        return "administrator".equalsIgnoreCase(userRole);
    }

    /**
     * The explicit null check keeps the two calls below from throwing.
     */
    public boolean isEditorOrAbove() {
        if (userRole == null) return false;
        return userRole.equalsIgnoreCase("administrator") || userRole.equalsIgnoreCase("editor");
    }

    /**
     * Resets every field, including the extended ones; userId goes back to 0.
     */
    public void logout() {
        this.userDisplayName = null;
        this.userEmail = null;
        this.googleIdToken = null;
        this.photoUrl = null;
        this.userRole = null;
        this.currentCookie = null;
        this.userId = 0;
        this.firstName = null;
        this.lastName = null;
        this.stilling = null;
        this.mobiltelefon = null;
    }
}
