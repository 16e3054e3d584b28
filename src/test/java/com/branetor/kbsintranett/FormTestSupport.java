/*
 * Gives the forms tests their shared steps: signing in and opening the forms list or one form,
 * finding a field's input through its label, choosing a file through the picker dialog, sending
 * and checking that exactly one entry was stored, and calling private methods by reflection. The
 * lookups work on the view tree, where a field is the label's parent group and its input is the
 * label's next sibling. The steps depend on each other: openForm calls openFormsList, and send and
 * lastEntry both read stub.entries(), so an entry can only be checked after send has seen it
 * arrive.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The steps of the forms tests: open the list and a form, find a field by its label, fill in,
 * choose a file, send, and read what the WordPress stand-in stored.
 */
public abstract class FormTestSupport extends AppTestSupport {

    /**
     * Every test that starts here runs as the same signed-in user, so the profile name that forms
     * fill in is always this one.
     */
    protected LinearLayout openFormsList() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        selectTab(R.id.navigation_forms);
        LinearLayout list = activity.findViewById(R.id.forms_container);
        // The list can first hold a text row, such as a load error, so the wait is for the first
        // child to be a Button and not just for any child.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0) instanceof Button);
        return list;
    }

    protected LinearLayout openForm(String title) {
        clickText(openFormsList(), title);
        // Tapping the title must leave the app on the form detail destination; otherwise the form
        // container looked up next would not be there.
        assertEquals(R.id.navigation_forms_detail, destination());
        LinearLayout form = activity.findViewById(R.id.form_container);
        // Fields are built after the form loads, so the send button's label showing up is taken as
        // the sign that the form is complete.
        waitFor(() -> findText(form, "Send inn skjema") != null);
        return form;
    }

    protected void selectTab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        // The tab change has to be processed before the caller looks up views of the new screen.
        idle();
    }


    protected void send(LinearLayout form) {
        // The count is taken before the tap, so the check below fails on no new entry and also on
        // more than one.
        int before = stub.entries().size();
        clickText(form, "Send inn skjema");
        TextView status = activity.findViewById(R.id.txt_status);
        // The status text reads "OK" only after a good answer; an error status keeps this wait
        // going.
        waitFor(() -> "OK".equals(status.getText().toString()));
        assertEquals(before + 1, stub.entries().size());
    }

    /** Answers the file picker with the given file, as the system's picker would. */
    protected void chooseFile(View root, String button, File file) {
        clickText(root, button);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the dialog that the button opens is the choice that must start the
        // ACTION_GET_CONTENT picker checked below.
        shadowOf(source).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    protected JsonObject lastEntry() {
        List<JsonObject> entries = stub.entries();
        // On an empty list this asks for index -1, so the get throws instead of returning an
        // entry.
        return entries.get(entries.size() - 1);
    }

    /** The block of the field whose label reads so. */
    protected static ViewGroup field(View root, String label) {
        TextView labelView = findText(root, label);
        if (labelView == null) throw new AssertionError("No field " + label + " in " + shownTexts(root));
        // The label's parent is the field's block; the caller relies on the label and its input
        // sharing that parent.
        return (ViewGroup) labelView.getParent();
    }

    /** The input that follows the label (a field's, or a sub-input's in a name or an address). */
    protected static View input(View root, String label) {
        ViewGroup field = field(root, label);
        // The input is the child right after the label, found by the label's index within the
        // block; for a label at index 2 the input is child 3.
        return field.getChildAt(field.indexOfChild(findText(root, label)) + 1);
    }

    protected static EditText edit(View root, String label) {
        return (EditText) input(root, label);
    }

    /**
     * Looks only at methods declared on the target's own class, not inherited ones, and takes the
     * first one with that name and number of arguments, so among same-arity overloads the pick
     * follows reflection order; primitive results come back boxed.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        // Reached when no declared method matches both the name and the argument count.
        throw new NoSuchMethodException(name);
    }

    protected void clickRadio(View root, String label, String choice) {
        // The choice is looked up inside the radio group that follows the label, so a choice with
        // the same text in another field is not hit.
        clickText(input(root, label), choice);
    }

    /**
     * Sends a JSON submission to the WordPress stand-in as the given user, as another device of
     * theirs would, and returns the new entry's id.
     */
    protected String submitAs(String email, int formId, JsonObject inputs) throws IOException {
        OkHttpClient http = new OkHttpClient();
        // The token is three parts joined by dots, with the middle part the URL-safe Base64 of a
        // JSON object holding the e-mail, without padding, and an empty last part.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
        MediaType json = MediaType.get("application/json");
        // The login call goes first because its "full_cookie" value is what authorises the
        // submission below.
        Request login = new Request.Builder().url(stub.baseUrl() + "wp-json/kbs/v1/login")
                .post(RequestBody.create("{\"token\":\"" + token + "\"}", json)).build();
        String cookie;
        try (Response response = http.newCall(login).execute()) {
            cookie = JsonParser.parseString(response.body().string()).getAsJsonObject().get("full_cookie").getAsString();
        }
        // The inputs object is sent as the JSON body and the session cookie as the Cookie header;
        // the answer's "entry_id" is returned as a string.
        Request submit = new Request.Builder().url(stub.baseUrl() + "wp-json/gf/v2/forms/" + formId + "/submissions")
                .header("Cookie", cookie).post(RequestBody.create(inputs.toString(), json)).build();
        try (Response response = http.newCall(submit).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("entry_id").getAsString();
        }
    }
}
