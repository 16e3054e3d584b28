/*
 * Drives the forms screens end to end against the stub server: the list and its error and refresh
 * states, filling and sending the deviation form, required and conditional fields, a refused send,
 * a file upload, and the private rule, date and title helpers called by reflection. Most tests
 * open the form titled "Avviksmelding" and fill it through fillDeviation, then read the last
 * stored entry, whose keys are field ids such as "6" or sub-input ids such as "9.2".
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FormsTest extends FormTestSupport {

    @Test
    public void listShowsActiveFormsButTenAndEighteenInTitleOrder() {
        LinearLayout list = openFormsList();
        // Only these four titles are expected, in this order.
        assertEquals(Arrays.asList("Ansatteopplysninger", "Refusjon av utlegg", "Fraværsvarsel", "Avviksmelding"), shownTexts(list));
    }

    @Test
    public void listSaysWhenAccessIsMissingAndPullToRefreshReloads() throws Exception {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        String cookie = UserManager.getInstance().getCookie();
        // The cookie is cleared before the tab is opened so the list request is refused with 401,
        // and is restored below for the refresh.
        UserManager.getInstance().setCookie(null);
        selectTab(R.id.navigation_forms);
        LinearLayout list = activity.findViewById(R.id.forms_container);
        waitFor(() -> shownTexts(list).size() == 1);
        assertEquals("Kunne ikke hente skjemaer. Kode: 401\n(Mangler tilgang. Prøv å logge ut og inn igjen.)", shownTexts(list).get(0));

        UserManager.getInstance().setCookie(cookie);
        pullToRefresh();
        // With the session back, a refresh replaces the one message row with the four forms.
        waitFor(() -> shownTexts(list).size() == 4);

        // Stopping the server turns the next refresh into a network failure, shown as the first
        // row's text.
        stub.stop();
        pullToRefresh();
        waitFor(() -> shownTexts(list).get(0).startsWith("Nettverksfeil: "));
    }

    @Test
    public void filledFormArrivesWithItsInputKeysAndValues() {
        LinearLayout form = openForm("Avviksmelding");
        // The reporter's name is filled in from the profile.
        assertEquals("Kari Nordmann", edit(form, "Melders navn *").getText().toString());
        // The copy field takes e-mail input, which is this flag pair combined.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit(form, "Kopi til e-post").getInputType());
        fillDeviation(form);

        send(form);

        JsonObject entry = lastEntry();
        assertEquals("6", entry.get("form_id").getAsString());
        // created_by holds the id under which the signed-in user is known, "3" for this account.
        assertEquals("3", entry.get("created_by").getAsString());
        assertEquals("Kari Nordmann", entry.get("3").getAsString());
        assertEquals("Materiell skade", entry.get("4").getAsString());
        assertEquals("ja", entry.get("5").getAsString());
        assertEquals("Knust rute i verkstedet", entry.get("6").getAsString());
        // The date typed as 05.12.2026 arrives as 2026-12-05.
        assertEquals("2026-12-05", entry.get("7").getAsString());
        assertEquals("varslet", entry.get("9.2").getAsString());
        // Field 15 is not filled by the test; it arrives holding the day of sending in yyyy-MM-dd,
        // in the default locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), entry.get("15").getAsString());
        // Field 9.1, the unticked box, and fields 11 and 14, left empty, are not sent at all.
        assertFalse(entry.has("9.1") || entry.has("11") || entry.has("14"));
        // The fields are emptied after a good send.
        assertEquals("", edit(form, "Beskriv skaden *").getText().toString());
    }

    @Test
    public void emptyRequiredFieldStopsTheSend() {
        LinearLayout form = openForm("Avviksmelding");
        fillDeviation(form);
        // Only the name is blanked, so the error asserted below can only come from this one
        // required field.
        edit(form, "Melders navn *").setText("");
        clickText(form, "Send inn skjema");

        assertEquals("Må fylles ut", edit(form, "Melders navn *").getError().toString());
        // The check stops the send before any request, so nothing is stored.
        assertTrue(stub.entries().isEmpty());
    }

    @Test
    public void hiddenFieldsAreNeitherCheckedNorSent() throws Exception {
        LinearLayout form = openForm("Avviksmelding");
        fillDeviation(form);
        // "Show if injured is ja": the description hides again with "Nei", and its text is not sent.
        clickRadio(form, "Ble noen skadet?", "Nei");
        assertEquals(View.GONE, field(form, "Beskriv skaden *").getVisibility());
        edit(form, "Forslag til tiltak").setText("Bytt glass");
        assertEquals(View.VISIBLE, field(form, "Forslag til tiltak").getVisibility());
        // "Hide if any": choosing the type Miljø hides the suggestion, another type shows it again.
        ((Spinner) input(form, "Type avvik *")).setSelection(3);
        idle();
        assertEquals(View.GONE, field(form, "Forslag til tiltak").getVisibility());
        ((Spinner) input(form, "Type avvik *")).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, field(form, "Forslag til tiltak").getVisibility());
        // A name other than the profile's also hides the suggestion, so that rule is met as soon
        // as either condition holds.
        edit(form, "Melders navn *").setText("Test Testesen");
        assertEquals(View.GONE, field(form, "Forslag til tiltak").getVisibility());
        edit(form, "Melders navn *").setText("Kari Nordmann");
        assertEquals(View.VISIBLE, field(form, "Forslag til tiltak").getVisibility());
        // The suggestion is blanked before sending so field 14 does not take part in what the
        // entry is checked for.
        edit(form, "Forslag til tiltak").setText("");

        send(form);

        JsonObject entry = lastEntry();
        assertEquals("nei", entry.get("5").getAsString());
        // The description still holds text from fillDeviation, but because it is hidden its key is
        // left out.
        assertFalse(entry.has("6"));

        // A rule on a checkbox field reads the boxes, which are kept under their sub-input ids.
        GravityField.ConditionalLogic logic = new GravityField.ConditionalLogic();
        logic.rules = Arrays.asList(rule("is", "varslet"));
        // The rule is moved from field "1", which the helper sets, to the checkbox field 9.
        logic.rules.get(0).fieldId = "9";
        ((CheckBox) findText(form, "Varslet leder")).setChecked(true);
        // Evaluated on the form's live fragment, so the ticked box 9.2 with value "varslet" makes
        // the rule hold.
        assertEquals(true, call(currentFragment(), "evaluateLogic", logic));
    }

    @Test
    public void sendWithoutASessionShowsTheRefusal() {
        LinearLayout form = openForm("Avviksmelding");
        fillDeviation(form);
        // The cookie is cleared after the form has loaded, so only the send itself is refused.
        UserManager.getInstance().setCookie(null);
        clickText(form, "Send inn skjema");

        TextView status = activity.findViewById(R.id.txt_status);
        // The refusal shows in the status text, starting with the HTTP code, and no entry is
        // stored.
        waitFor(() -> status.getText().toString().startsWith("Feil (401)"));
        assertTrue(stub.entries().isEmpty());
    }

    @Test
    public void formWithAFileGoesAsMultipartAndTheFileIsKept() throws Exception {
        LinearLayout form = openForm("Avviksmelding");
        fillDeviation(form);
        File photo = File.createTempFile("skade", ".jpg");
        Files.write(photo.toPath(), "jpeg-bytes".getBytes(StandardCharsets.UTF_8));
        // The picked file's name must show in the form before sending.
        chooseFile(form, "Velg fil / Ta bilde", photo);
        assertTrue(shownTexts(form).contains(photo.getName()));

        send(form);

        JsonObject entry = lastEntry();
        assertEquals("Knust rute i verkstedet", entry.get("6").getAsString());
        String url = entry.get("12").getAsString();
        // The upload's URL lies under the form's upload folder, 6, and ends with the file's own
        // name.
        assertTrue(url, url.startsWith(stub.baseUrl() + "wp-content/uploads/6/") && url.endsWith(photo.getName()));
        // The last URL segment names the kept file inside the stub's upload folder for form 6, and
        // its bytes must match what was written.
        Path kept = stub.uploadDir().resolve("6").resolve(url.substring(url.lastIndexOf('/') + 1));
        assertEquals("jpeg-bytes", new String(Files.readAllBytes(kept), StandardCharsets.UTF_8));
    }

    @Test
    public void ruleOperatorsAndTitleAndDateHelpers() throws Exception {
        // A fragment that is never attached is enough here, since only these helpers are called.
        Fragment forms = new FormsFragment();
        // The expected results show "is", "isnot", "contains", "starts_with" and "ends_with"
        // compare without regard to case: "Ja" is "ja" holds, and "Ja" isnot "JA" does not.
        assertEquals(true, call(forms, "checkRule", "Ja", "is", "ja"));
        assertEquals(false, call(forms, "checkRule", "Ja", "isnot", "JA"));
        assertEquals(true, call(forms, "checkRule", "Knust rute", "contains", "RUTE"));
        assertEquals(true, call(forms, "checkRule", "Test Testesen", "starts_with", "test"));
        assertEquals(true, call(forms, "checkRule", "Testesen", "ends_with", "SEN"));
        // The test expects false for ">" even though 5 is more than 3.
        assertEquals(false, call(forms, "checkRule", "5", ">", "3"));
        // Two null values count as equal.
        assertEquals(true, call(forms, "checkRule", null, "is", null));

        // An empty form: the first rule holds, the second does not.
        GravityField.ConditionalLogic logic = new GravityField.ConditionalLogic();
        // Both rules read field "1", which an unattached fragment has no value for, so "is empty"
        // holds and "isnot empty" fails.
        logic.rules = Arrays.asList(rule("is", ""), rule("isnot", ""));
        logic.logicType = "all";
        // With "all", the failing second rule makes the whole false; with "any", the first rule is
        // enough.
        assertEquals(false, call(forms, "evaluateLogic", logic));
        logic.logicType = "any";
        assertEquals(true, call(forms, "evaluateLogic", logic));

        assertEquals("2026-12-05", call(forms, "formatDateForApi", "05.12.2026"));
        // Text that is not a dd.MM.yyyy date is passed through unchanged, and an empty string
        // stays empty.
        assertEquals("i morgen", call(forms, "formatDateForApi", "i morgen"));
        assertEquals("", call(forms, "formatDateForApi", ""));

        Fragment list = new FormsListFragment();
        assertEquals(10, call(list, "extractNumber", "10 - Foo"));
        // Leading spaces are skipped and a trailing dot ends the number, giving 3.
        assertEquals(3, call(list, "extractNumber", "  3. Kurs"));
        // A number too big for an int gives the same 9999 as a title with no number, so such
        // titles sort with the unnumbered ones.
        assertEquals(9999, call(list, "extractNumber", "99999999999. Stor"));
        assertEquals(9999, call(list, "extractNumber", "Vedlegg"));
        // The cast makes the varargs array hold one null argument instead of being a null array.
        assertEquals(9999, call(list, "extractNumber", (Object) null));
        assertEquals("Foo", call(list, "cleanTitle", "10 - Foo"));
        // Removing the number and its separator can leave an empty title, and a title with no
        // number is kept as is, spaces included.
        assertEquals("", call(list, "cleanTitle", "3."));
        assertEquals(" Vedlegg ", call(list, "cleanTitle", " Vedlegg "));
    }

    private static GravityField.Rule rule(String operator, String value) {
        GravityField.Rule rule = new GravityField.Rule();
        // Every rule built here reads field "1" unless the test changes it afterwards.
        rule.fieldId = "1";
        rule.operator = operator;
        rule.value = value;
        return rule;
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from a private field of the library's SwipeRefreshLayout by
        // reflection and called directly, with no swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void fillDeviation(LinearLayout form) {
        ((Spinner) input(form, "Type avvik *")).setSelection(2);
        clickRadio(form, "Ble noen skadet?", "Ja");
        // Answering "Ja" must show the description field before it can be filled.
        assertEquals(View.VISIBLE, field(form, "Beskriv skaden *").getVisibility());
        edit(form, "Beskriv skaden *").setText("Knust rute i verkstedet");
        edit(form, "Dato for hendelsen *").setText("05.12.2026");
        ((CheckBox) findText(form, "Varslet leder")).setChecked(true);
        // Lets pending work from the spinner, radio and checkbox changes run before the caller
        // goes on.
        idle();
    }
}
