package com.branetor.kbsintranett;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The steps of the forms tests: open the list and a form, find a field by its label, fill in,
 * choose a file, send, and read what the WordPress stand-in stored.
 */
public abstract class FormTestSupport extends AppTestSupport {

    protected LinearLayout openFormsList() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        selectTab(R.id.navigation_forms);
        LinearLayout list = activity.findViewById(R.id.forms_container);
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0) instanceof Button);
        return list;
    }

    protected LinearLayout openForm(String title) {
        clickText(openFormsList(), title);
        assertEquals(R.id.navigation_forms_detail, destination());
        LinearLayout form = activity.findViewById(R.id.form_container);
        waitFor(() -> findText(form, "Send inn skjema") != null);
        return form;
    }

    protected void selectTab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        idle();
    }


    protected void send(LinearLayout form) {
        int before = stub.entries().size();
        clickText(form, "Send inn skjema");
        TextView status = activity.findViewById(R.id.txt_status);
        waitFor(() -> "OK".equals(status.getText().toString()));
        assertEquals(before + 1, stub.entries().size());
    }

    /** Answers the file picker with the given file, as the system's picker would. */
    protected void chooseFile(View root, String button, File file) {
        clickText(root, button);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(source).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    protected JsonObject lastEntry() {
        List<JsonObject> entries = stub.entries();
        return entries.get(entries.size() - 1);
    }

    /** The block of the field whose label reads so. */
    protected static ViewGroup field(View root, String label) {
        TextView labelView = findText(root, label);
        if (labelView == null) throw new AssertionError("No field " + label + " in " + shownTexts(root));
        return (ViewGroup) labelView.getParent();
    }

    protected static View input(View root, String label) {
        ViewGroup field = field(root, label);
        for (int i = 0; i < field.getChildCount(); i++) {
            View child = field.getChildAt(i);
            if (child instanceof EditText || child instanceof Spinner || child instanceof RadioGroup) return child;
        }
        throw new AssertionError("No input for " + label);
    }

    protected static EditText edit(View root, String label) {
        return (EditText) input(root, label);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected void clickRadio(View root, String label, String choice) {
        clickText(input(root, label), choice);
    }
}
