/*
 * Exercises the form screens. This covers a refund form whose attachments are sent as separate
 * nested entries, the history of a user's entries and its details dialog, prefilling the employee
 * form from the user's last entry, and URL extraction. Entries go to the stub server, and tests
 * read them back through its entries list. Several tests first seed entries with submitAs, so the
 * history and the prefill have data to show. The helpers below drive the child-form and details
 * dialogs and wait on the main looper until each dialog's content is ready.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FormHistoryTest extends FormTestSupport {

    @Test
    public void refundWithTwoAttachmentsSumsThemAndSendsTheirIds() throws Exception {
        LinearLayout form = openForm("Refusjon av utlegg");
        // The date field is prefilled with today in dd.MM.yyyy format and cannot be edited.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), edit(form, "Dato").getText().toString());
        assertFalse(edit(form, "Dato").isEnabled());

        AlertDialog child = openChildForm(form);
        // Without a file nothing is sent and the dialog stays.
        child.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(child.isShowing());
        // No entry reached the server.
        assertTrue(stub.entries().isEmpty());
        // Each attachment becomes its own entry before the parent is sent; its id is returned for
        // the parent's field.
        String taxi = addAttachment(form, child, "Taxi", "Kr 1 234,50");
        String parking = addAttachment(form, openChildForm(form), "Parkering", "250");

        // The total reads local amounts: "Kr 1 234,50" gives 1234.50, and adding 250 gives
        // 1484.50, shown with a dot.
        assertTrue(shownTexts(form).containsAll(Arrays.asList("Taxi (Kr 1 234,50)", "Parkering (250)", "Totalt: Kr 1484.50")));
        send(form);
        JsonObject refund = lastEntry();
        assertEquals("Kari Nordmann", refund.get("1").getAsString());
        // Field 25 holds the child entry ids, joined by commas in the order they were added.
        assertEquals(taxi + "," + parking, refund.get("25").getAsString());

        // The history shows the new entry; its details fetch both child entries.
        String details = openLatestDetails();
        assertTrue(details, details.contains("Vedlegg 1:\nTaxi (Kr 1 234,50)\nÅpne fil"));
        assertTrue(details, details.contains("Vedlegg 2:\nParkering (250)"));
        // After sending, the form shows a zero total again.
        assertTrue(shownTexts(form).contains("Kr 0,00"));
    }

    @Test
    public void historyListsOnlyTheUsersEntriesAndDetailsCanBeShared() throws Exception {
        // Seeds a child entry on form 18 whose file URL is stored as an escaped JSON list. It then
        // seeds a parent on form 16 pointing at that child, and a parent for the other user.
        String receipt = submitAs("kari.nordmann@intranet.example", 18,
                inputs("input_1", "[\"https:\\/\\/intranet.example\\/kvittering.pdf\"]", "input_3", "Hotell", "input_4", "1200"));
        submitAs("kari.nordmann@intranet.example", 16, inputs("input_1", "Kari Nordmann", "input_25", "[\"" + receipt + "\"]"));
        submitAs("ola.hansen@intranet.example", 16, inputs("input_1", "Ola Hansen"));

        LinearLayout form = openForm("Refusjon av utlegg");
        LinearLayout history = activity.findViewById(R.id.historyContainer);
        waitFor(() -> history.getChildCount() > 0);
        // One row and its divider: Ola's entry is not listed.
        assertEquals(2, history.getChildCount());

        String details = openLatestDetails();
        assertTrue(details, details.contains("Navn:\nKari Nordmann"));
        // The file link line shows that the seeded child entry's attachment was fetched.
        assertTrue(details, details.contains("Vedlegg 1:\nHotell (1200)\nÅpne fil 1"));
        assertFalse(details.contains("Ola"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button shares the details.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text carries the attachment line followed by the unescaped URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Hotell (1200)\nhttps://intranet.example/kvittering.pdf"));
    }

    @Test
    public void employeeFormIsPrefilledFromTheLastEntry() throws Exception {
        // Dotted keys are sub-inputs of compound fields: name parts under field 1, address parts
        // under field 5, and 8.1 ticks the confirmation box.
        submitAs("kari.nordmann@intranet.example", 1, inputs("input_1.3", "Kari", "input_1.6", "Nordmann",
                "input_2", "kari.nordmann@intranet.example", "input_3", "+47 911 22 333",
                "input_5.1", "Storgata 1", "input_5.5", "0155", "input_5.3", "Oslo", "input_8.1", "1"));

        LinearLayout form = openForm("Ansatteopplysninger");
        TextView status = activity.findViewById(R.id.txt_status);
        // Waiting for this status text means the prefill has finished before the fields are read.
        waitFor(() -> "Skjemaet er forhåndsutfylt fra din siste innsending.".equals(status.getText().toString()));

        assertEquals("+47 911 22 333", edit(form, "Mobil *").getText().toString());
        assertEquals("0155", edit(form, "Postnummer *").getText().toString());
        assertEquals("Oslo", edit(form, "Poststed *").getText().toString());
        assertTrue(((CheckBox) findText(form, "Jeg bekrefter at opplysningene er riktige")).isChecked());
        // Address parts in their usual order, whatever order the form gives them.
        List<String> texts = shownTexts(form);
        assertTrue(texts.indexOf("Adresselinje 1 *") < texts.indexOf("Adresselinje 2")
                && texts.indexOf("Adresselinje 2") < texts.indexOf("Postnummer *")
                && texts.indexOf("Postnummer *") < texts.indexOf("Poststed *"));
        assertFalse(texts.contains("Land *"));
    }

    @Test
    public void extractUrlFlattensAJsonList() throws Exception {
        FormsFragment forms = new FormsFragment();
        // An escaped JSON list with one URL becomes the bare URL.
        assertEquals("https://intranet.example/a.pdf", call(forms, "extractUrl", "[\"https:\\/\\/intranet.example\\/a.pdf\"]"));
        // The cast passes null as a single argument instead of a null varargs array.
        assertEquals("", call(forms, "extractUrl", (Object) null));
    }

    private AlertDialog openChildForm(LinearLayout form) {
        clickText(form, "Legg til vedlegg");
        // The latest dialog can still be an earlier one. Waiting until its positive button carries
        // the child form's label ensures the new dialog is up.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && "Legg til vedlegg".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the child form in its dialog, sends it and returns the child entry's id. */
    private String addAttachment(LinearLayout form, AlertDialog child, String description, String price) throws Exception {
        File receipt = File.createTempFile("kvittering", ".pdf");
        chooseFile(child.getWindow().getDecorView(), "Velg fil / Ta bilde", receipt);
        edit(child.getWindow().getDecorView(), "Beskrivelse *").setText(description);
        edit(child.getWindow().getDecorView(), "Beløp *").setText(price);
        // Counting before the send lets the check below prove that exactly one entry was created.
        int before = stub.entries().size();
        child.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the child entry has been sent.
        waitFor(() -> !child.isShowing());
        assertEquals(before + 1, stub.entries().size());
        JsonObject entry = lastEntry();
        assertEquals("18", entry.get("form_id").getAsString());
        // The child entry names its form, 18, and the parent field, 25, it belongs to.
        assertEquals("25", entry.get("gpnf_entry_nested_form_field").getAsString());
        // Field 1 of the child holds the uploaded file's reference, which ends in the temp file's
        // name.
        assertTrue(entry.get("1").getAsString().endsWith(receipt.getName()));
        return entry.get("id").getAsString();
    }

    /** Taps the newest history row and returns the details' text once they are complete. */
    private String openLatestDetails() {
        LinearLayout history = activity.findViewById(R.id.historyContainer);
        waitFor(() -> history.getChildCount() > 0);
        // Row 0 is the newest entry.
        history.getChildAt(0).performClick();
        // Waits until the latest dialog shows the Detaljer text before collecting what it
        // displays.
        waitFor(() -> findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Detaljer") != null);
        return String.join("\n", shownTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
    }

    private static JsonObject inputs(String... keysAndValues) {
        JsonObject inputs = new JsonObject();
        // Reads key and value pairs two at a time; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) inputs.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return inputs;
    }
}
