/*
 * Loads one form definition by numeric id from the server, builds its input views field by field
 * in code, and lets the user fill it in, attach files or photos, and submit it; it also lists the
 * user's own earlier entries for the same form. Each input view is kept in maps under its field or
 * sub-input id, together with the field's wrapper layout and required flag, and these maps serve
 * visibility rules, validation, submission, prefill and clearing. Any input change re-runs the
 * show/hide rules over the whole form. Loading runs in a fixed order: the form definition first,
 * then render, then history, because prefill and entry details both need the rendered inputs and
 * the stored definition. A second, smaller form is shown in a dialog to add child entries, whose
 * ids and prices feed a running total and a hidden parent field.
 */
package com.branetor.kbsintranett;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows one server-defined form; the form id comes from the "formId" argument. State
 * lives in the maps below and is rebuilt each time the form is rendered.
 */
public class FormsFragment extends Fragment {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "FormsFragment";
    /**
     * Matches a leading number followed by dots, spaces or dashes, and keeps the rest in group 2;
     * for "3. Egenmelding" the digits match "3", the separator ". ", and group 2 is "Egenmelding".
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("^(\\d+)[.\\s-]+\\s*(.*)");

    // KJENTE SKJEMA-ID-ER
    private static final int ID_ANSATTEOPPLYSNINGER = 1;
    private static final int ID_EGENMELDING = 11;
    private static final int ID_RUH = 4;
    private static final int ID_HMS_BEKREFTELSE = 10;
    private static final int ID_SIKKERHETSKURS = 9;
    private static final int ID_FRAVARSVARSEL = 15;
    /**
     * Only this id and the default id change behaviour in the shown code: it fixes field "28" to
     * today's date, hides field "25" in entry details and makes details fetch child entries.
     */
    private static final int ID_REFUSJON_UTLEGG = 16;
    private static final int ID_SJA = 14;

    /**
     * Default used when no "formId" argument is given or it is 0.
     */
    private int formId = ID_ANSATTEOPPLYSNINGER;

    /**
     * Holds the rendered form; it is cleared and refilled on every render.
     */
    private LinearLayout formContainer;
    /**
     * Holds history rows built by showHistory.
     */
    private LinearLayout historyContainer;
    private TextView txtStatus;
    /**
     * History heading, hidden when the user has no entries.
     */
    private TextView lblHistory;
    /**
     * Visible while the form definition is loading; hidden on success, error and network failure
     * alike.
     */
    private ProgressBar loadingSpinner;

    // Toggle historikk
    private View historyWrapper;
    /**
     * Arrow that collapses or expands the history area; its icon is set whenever the area changes.
     */
    private ImageView btnToggleHistory;

    // Summering
    private TextView totalAmountView;
    /**
     * Created by renderNestedFormField; refreshNestedList rebuilds its rows from nestedEntries.
     */
    private LinearLayout nestedEntriesContainer;
    /**
     * Child entries added through the dialog in this session; cleared on render and after a
     * successful submit, and the source of the running total.
     */
    private final List<NestedEntry> nestedEntries = new ArrayList<>();

    /**
     * Null until the form definition arrives; rule evaluation, date lookup and entry details all
     * return early or do nothing while it is null.
     */
    private GravityForm currentForm;
    /**
     * Used for the JSON submit and the history fetch, which build their own requests and set the
     * session cookie header by hand, unlike the Retrofit calls.
     */
    private final OkHttpClient client = new OkHttpClient();

    // State Managers for Parent Form
    private Map<String, View> fieldWrappers = new HashMap<>();
    /**
     * Id to the view whose value is read. Keys are top-level ids for single-value fields and
     * sub-input ids such as "9.1" for checkbox, consent and composite fields.
     */
    private Map<String, View> inputViews = new HashMap<>();
    /**
     * Same keys as inputViews; a true value makes submit refuse an empty value for that key.
     */
    private Map<String, Boolean> requiredFieldsMap = new HashMap<>();
    /**
     * Field id to the chosen file URI; one file per field, since a new choice replaces the old
     * one. A non-empty map switches submit to multipart.
     */
    private Map<String, Uri> fileUploads = new HashMap<>();

    // State Managers for Child Form (Dialog)
    private Map<String, View> childInputViews = new HashMap<>();
    private Map<String, Boolean> childRequiredFieldsMap = new HashMap<>();
    /**
     * Files chosen inside the child dialog; submitChildForm sends only when this map is non-empty.
     */
    private Map<String, Uri> childFileUploads = new HashMap<>();

    // Streamlined Launchers
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Takes the URI the camera should write to; the result only says whether a picture was saved.
     */
    private ActivityResultLauncher<Uri> takePictureLauncher;
    /**
     * Used only for the camera permission; a grant goes straight on to openCamera.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Shared state between the click that starts a file choice and the result callback: the target
     * field id and which map set it belongs to. Only one choice can be pending, so the last button
     * tapped decides where the result goes.
     */
    private String pendingFileFieldId = null;
    private boolean isSelectingForChild = false;
    /**
     * URI of the temp file handed to the camera; kept because the TakePicture result does not
     * return it.
     */
    private Uri currentPhotoUri = null;

    /**
     * Registers all three result launchers; AndroidX requires this registration before the
     * fragment is started, which is why it is done here and not when a button is tapped.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Launchers
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or one with no data is ignored, and so is a result when
                    // no field is pending.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri fileUri = result.getData().getData();
                        if (fileUri != null && pendingFileFieldId != null) {
                            handleFileSelection(pendingFileFieldId, fileUri, isSelectingForChild);
                        }
                    }
                }
        );

        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                result -> {
                    // On success the photo is stored like any picked file, using the URI created
                    // in openCamera.
                    if (result && currentPhotoUri != null && pendingFileFieldId != null) {
                        handleFileSelection(pendingFileFieldId, currentPhotoUri, isSelectingForChild);
                    } else if (!result) {
                        // A failed or cancelled capture drops the URI so it is not reused for a
                        // later field.
                        currentPhotoUri = null;
                    }
                }
        );

        // Asked for only when the camera option is picked without the permission already granted.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        openCamera();
                    } else {
                        Toast.makeText(getContext(), "Kameratillatelse er påkrevd for å ta bilde.", Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Binds the layout views, enables layout animations, reads the form id and starts loading; any
     * of the looked-up views may be null, which later code checks.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forms, container, false);
        formContainer = v.findViewById(R.id.form_container);
        historyContainer = v.findViewById(R.id.historyContainer);
        historyWrapper = v.findViewById(R.id.history_wrapper);
        txtStatus = v.findViewById(R.id.txt_status);
        lblHistory = v.findViewById(R.id.lbl_history);
        loadingSpinner = v.findViewById(R.id.loading_spinner);
        btnToggleHistory = v.findViewById(R.id.btn_toggle_history);

        // Only the arrow toggles history; expandFormModule can collapse it but never reopens it.
        if (btnToggleHistory != null) {
            btnToggleHistory.setOnClickListener(view -> toggleHistoryVisibility());
        }

        // Enable change animations on the root layout
        if (v instanceof ViewGroup) {
            // The CHANGING transition animates size changes of the root, so collapsing history
            // slides the form up instead of jumping.
            ViewGroup vg = (ViewGroup) v;
            android.animation.LayoutTransition transition = vg.getLayoutTransition();
            if (transition == null) {
                transition = new android.animation.LayoutTransition();
                vg.setLayoutTransition(transition);
            }
            transition.enableTransitionType(android.animation.LayoutTransition.CHANGING);
        }

        // Fallback if ID missing in layout
        if (formContainer == null) {
            // A detached layout lets the renderers run without null checks, though nothing added
            // to it is shown.
            formContainer = new LinearLayout(getContext());
        }

        // HENT ARGUMENTENE HER:
        if (getArguments() != null) {
            // An argument of 0 or a missing key keeps the default id.
            int id = getArguments().getInt("formId", 0);
            if (id != 0) {
                formId = id;
            }
        }

        // The fetch runs each time the view is recreated, so returning to this fragment reloads
        // the form and history.
        fetchFormStructure();

        return v;
    }

    /**
     * Collapses history the first time the user works with the form; called from most input
     * listeners and safe to repeat since it acts only while history is visible.
     */
    private void expandFormModule() {
        if (historyWrapper != null && historyWrapper.getVisibility() == View.VISIBLE) {
            historyWrapper.setVisibility(View.GONE);
            if (btnToggleHistory != null) {
                btnToggleHistory.setImageResource(android.R.drawable.arrow_down_float);
            }
        }
    }

    /**
     * Flips history between shown and hidden and keeps the arrow icon in step; both views must
     * exist.
     */
    private void toggleHistoryVisibility() {
        if (historyWrapper != null && btnToggleHistory != null) {
            if (historyWrapper.getVisibility() == View.VISIBLE) {
                historyWrapper.setVisibility(View.GONE);
                btnToggleHistory.setImageResource(android.R.drawable.arrow_down_float);
            } else {
                historyWrapper.setVisibility(View.VISIBLE);
                btnToggleHistory.setImageResource(android.R.drawable.arrow_up_float);
            }
        }
    }

    /**
     * Hooks the collapse behaviour to an input by touch, focus and click; these setters replace
     * any listener of the same kind set earlier on the view.
     */
    private void attachInteractionListener(View view) {
        if (view == null) return;

        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                expandFormModule();
            }
            // Returning true would consume the touch and stop the EditText from getting focus and
            // the cursor.
            return false; // Allow event to propagate (e.g. for EditText focus)
        });

        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                expandFormModule();
            }
        });
        
        // A click listener is added only if the view is already clickable, so the call does not
        // make other views clickable.
        if (view.isClickable()) {
            view.setOnClickListener(v -> {
                expandFormModule();
            });
        }
    }

    /**
     * Starts the whole load chain: show spinner, fetch the definition, then on success render and
     * fetch history.
     */
    private void fetchFormStructure() {
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
        updateStatus("Laster skjema...");

        RetrofitClient.getApiService().getForm(formId).enqueue(new Callback<GravityForm>() {
            @Override
            public void onResponse(Call<GravityForm> call, Response<GravityForm> response) {
                // The body is stored before the UI work is posted, so rule evaluation inside the
                // render already sees it.
                if (response.isSuccessful() && response.body() != null) {
                    currentForm = response.body();
                    // If the fragment is detached when the answer arrives, nothing is rendered and
                    // history is not fetched.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if(loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
                            // Rendering comes first because fetchFormEntries may prefill from the
                            // inputs that render creates.
                            renderDynamicForm(currentForm);
                            fetchFormEntries();
                        });
                    }
                } else {
                    // updateStatus posts itself to the UI thread and does nothing when detached.
                    updateStatus("Feil ved lasting av skjema.");
                    if(loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<GravityForm> call, Throwable t) {
                updateStatus("Nettverksfeil (Skjema): " + t.getMessage());
                if(loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rebuilds the parent form from scratch: clears all parent state, adds title and description,
     * then one wrapper per visible field chosen by type, a submit button, and a first rule pass.
     * Child dialog maps are left alone.
     */
    private void renderDynamicForm(GravityForm form) {
        if (formContainer == null) return;
        // Every map is cleared with the views, so ids from a previous render can never point at
        // removed views.
        formContainer.removeAllViews();
        fieldWrappers.clear();
        inputViews.clear();
        requiredFieldsMap.clear();
        fileUploads.clear();
        nestedEntries.clear();

        updateStatus("");
        // History starts expanded on each render; the first interaction collapses it.
        if (historyWrapper != null) {
            historyWrapper.setVisibility(View.VISIBLE);
            if (btnToggleHistory != null) {
                btnToggleHistory.setImageResource(android.R.drawable.arrow_up_float);
            }
        }

        TextView title = new TextView(getContext());
        // Numbered titles lose their number, for example "4. RUH" shows as "RUH".
        title.setText(getCleanTitle(form.title));
        title.setTextSize(24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        title.setPadding(0, 0, 0, 20);
        formContainer.addView(title);

        // Description numbering is stripped by a separate pattern that needs a dot: "2. Fyll ut"
        // becomes "Fyll ut", while "2 - Fyll ut" is kept as is.
        if (form.description != null && !form.description.isEmpty()) {
            TextView desc = new TextView(getContext());
            desc.setText(form.description.replaceFirst("^\\d+\\.\\s*", ""));
            desc.setPadding(0, 0, 0, 40);
            formContainer.addView(desc);
        }

        // Without fields only the title and description appear, with no submit button.
        if (form.fields == null) return;

        for (GravityField field : form.fields) {
            // Hidden fields get no wrapper and no input, so they are never sent and rule passes
            // find nothing to toggle for them.
            boolean isAdminField = "hidden".equals(field.type) || field.isHidden || "hidden".equals(field.visibility);
            if (isAdminField) continue;

            LinearLayout fieldLayout = new LinearLayout(getContext());
            fieldLayout.setOrientation(LinearLayout.VERTICAL);
            fieldLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fieldLayout.setPadding(0, 10, 0, 20);

            // Registered before the type checks so sections and HTML blocks can be shown or hidden
            // by rules too.
            fieldWrappers.put(String.valueOf(field.id), fieldLayout);

            // 1. HANDLE SECTIONS
            if ("section".equals(field.type)) {
                // Sections have no input, only a heading, an optional description and a divider.
                addSectionHeader(fieldLayout, field.label, field.description);
                formContainer.addView(fieldLayout);
                continue;
            }

            // 2. HANDLE HTML BLOCKS
            if ("html".equals(field.type)) {
                // HTML content is rendered as styled text; its links are not made clickable here.
                if (field.content != null && !field.content.isEmpty()) {
                    TextView htmlTv = new TextView(getContext());
                    htmlTv.setText(Html.fromHtml(field.content, Html.FROM_HTML_MODE_COMPACT));
                    fieldLayout.addView(htmlTv);
                }
                formContainer.addView(fieldLayout);
                continue;
            }

            // 3. HANDLE LABELS FOR INPUT FIELDS
            TextView label = new TextView(getContext());
            String lblText = field.label;
            // The asterisk marks required fields only visually; enforcement uses
            // requiredFieldsMap.
            if (field.isRequired) lblText += " *";
            label.setText(lblText);
            label.setTextColor(Color.DKGRAY);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            label.setPadding(0, 10, 0, 5);
            fieldLayout.addView(label);

            // 4. RENDER THE INPUT COMPONENT
            if ("form".equals(field.type)) {
                // Checked in a fixed order: special types first, then any field with sub-inputs,
                // then single-value types by name, with a plain text field as the catch-all.
                renderNestedFormField(fieldLayout, field);
            } else if ("product".equals(field.type) && "calculation".equals(field.inputType)) {
                renderTotalSumField(fieldLayout, field);
            } else if ("time".equals(field.type)) {
                renderTimeField(fieldLayout, field, inputViews, requiredFieldsMap);
            } else if ("fileupload".equals(field.type)) {
                renderFileUploadField(fieldLayout, field, inputViews, requiredFieldsMap, false);
            } else if (field.inputs != null && !field.inputs.isEmpty()) {
                // A consent field with sub-inputs is stored under its first sub-input id; one
                // without sub-inputs falls through to the later consent branch and is stored under
                // its own id.
                if ("consent".equals(field.type)) {
                    renderConsentField(fieldLayout, field, inputViews, requiredFieldsMap);
                } else if ("checkbox".equals(field.type) || "multi_choice".equals(field.type)) {
                    renderCheckboxField(fieldLayout, field, inputViews, requiredFieldsMap);
                } else {
                    renderCompositeField(fieldLayout, field, inputViews, requiredFieldsMap);
                }
            } else if ("radio".equals(field.type)) {
                renderRadioField(fieldLayout, field, inputViews, requiredFieldsMap);
            } else if ("select".equals(field.type)) {
                renderSelectField(fieldLayout, field, inputViews, requiredFieldsMap);
            } else if ("textarea".equals(field.type)) {
                renderTextAreaField(fieldLayout, field, inputViews, requiredFieldsMap);
            } else if ("date".equals(field.type)) {
                renderDateField(fieldLayout, field, inputViews, requiredFieldsMap);
            } else if ("consent".equals(field.type)) {
                renderConsentField(fieldLayout, field, inputViews, requiredFieldsMap);
            } else {
                renderTextField(fieldLayout, field, inputViews, requiredFieldsMap);
            }

            // 5. FIELD DESCRIPTION
            if (field.description != null && !field.description.isEmpty()) {
                // Field help text goes below the input, in small grey text.
                TextView desc = new TextView(getContext());
                desc.setText(Html.fromHtml(field.description, Html.FROM_HTML_MODE_COMPACT));
                desc.setTextSize(12);
                desc.setTextColor(Color.GRAY);
                fieldLayout.addView(desc);
            }

            formContainer.addView(fieldLayout);
        }

        // The only submit trigger in the parent form.
        Button btn = new Button(getContext());
        btn.setText("Send inn skjema");
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundColor(Color.parseColor("#0069B3"));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.setMargins(0, 60, 0, 20);
        btn.setLayoutParams(btnLp);
        // Validation and sending happen in submitDynamicForm.
        btn.setOnClickListener(v -> submitDynamicForm());
        formContainer.addView(btn);

        // Runs after all inputs exist, so rules that read other fields see their initial values
        // and hidden-by-default fields start hidden.
        evaluateAllConditionalLogic();
    }

    // --- NESTED FORM LOGIC ---

    private void renderNestedFormField(LinearLayout layout, GravityField nestedFieldDef) {
        // Only the last rendered nested field's container is kept, since the field is overwritten
        // on each call.
        nestedEntriesContainer = new LinearLayout(getContext());
        nestedEntriesContainer.setOrientation(LinearLayout.VERTICAL);
        nestedEntriesContainer.setPadding(0, 10, 0, 10);
        layout.addView(nestedEntriesContainer);

        Button addButton = new Button(getContext());
        addButton.setText("Legg til vedlegg");
        addButton.setBackgroundColor(Color.parseColor("#53AFE9"));
        addButton.setTextColor(Color.WHITE);
        addButton.setOnClickListener(v -> {
            expandFormModule();
            // Falls back to 18 when the field names no child form or its value is not a whole
            // number.
            int childId = 18;
            // A non-numeric value is logged by printStackTrace and the fallback id is used.
            if (nestedFieldDef.gpnfForm != null) {
                try {
                    childId = Integer.parseInt(nestedFieldDef.gpnfForm);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            openChildFormDialog(childId, nestedFieldDef.id);
        });
        layout.addView(addButton);

        // Never shown; holds the value sent for this field. refreshNestedList fills the view
        // stored under "25" with the child entry ids, so the two are the same only when this
        // field's id is "25".
        EditText hiddenInput = new EditText(getContext());
        hiddenInput.setVisibility(View.GONE);
        // Submit decides visibility from this field's wrapper, not from the GONE input, so the
        // value is still sent while the wrapper is visible.
        inputViews.put(nestedFieldDef.id, hiddenInput);
    }

    /**
     * Display only: the total is not stored in inputViews and so is never submitted or validated.
     */
    private void renderTotalSumField(LinearLayout layout, GravityField field) {
        totalAmountView = new TextView(getContext());
        totalAmountView.setText("Kr 0,00");
        totalAmountView.setTextSize(18);
        totalAmountView.setTypeface(null, android.graphics.Typeface.BOLD);
        totalAmountView.setPadding(10, 10, 10, 10);
        layout.addView(totalAmountView);
    }

    private void openChildFormDialog(int childFormId, String parentFieldId) {
        // A detached fragment cannot show dialogs, so nothing is fetched.
        if (getActivity() == null) return;

        // Non-cancelable, so the user waits for the fetch; both callbacks dismiss it before doing
        // anything else.
        ProgressBar pb = new ProgressBar(getContext());
        AlertDialog loadingDialog = new AlertDialog.Builder(getContext())
                .setView(pb)
                .setMessage("Laster skjema...")
                .setCancelable(false)
                .show();

        // The child definition is fetched each time the button is tapped, not cached.
        RetrofitClient.getApiService().getForm(childFormId).enqueue(new Callback<GravityForm>() {
            @Override
            public void onResponse(Call<GravityForm> call, Response<GravityForm> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    showChildFormDialog(response.body(), parentFieldId);
                } else {
                    Toast.makeText(getContext(), "Kunne ikke hente underskjema", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GravityForm> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), "Feil: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the child form in a scrolling dialog using a reduced renderer set: file upload, a
     * decimal input for product fields, and a text field for everything else.
     */
    private void showChildFormDialog(GravityForm childForm, String parentFieldId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Clearing here means only the most recently opened dialog can be submitted.
        childInputViews.clear();
        childRequiredFieldsMap.clear();
        childFileUploads.clear();

        // The ScrollView lets long child forms fit within the dialog.
        ScrollView sv = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        sv.addView(layout);

        // Only type and isHidden are checked here, not the visibility flag the parent render also
        // honours.
        for (GravityField field : childForm.fields) {
            if ("hidden".equals(field.type) || field.isHidden) continue;

            LinearLayout fieldLayout = new LinearLayout(getContext());
            fieldLayout.setOrientation(LinearLayout.VERTICAL);
            fieldLayout.setPadding(0, 10, 0, 20);

            TextView label = new TextView(getContext());
            String lblText = field.label;
            if (field.isRequired) lblText += " *";
            label.setText(lblText);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            fieldLayout.addView(label);

            // Marked as a child upload, so the picked file goes into childFileUploads and the
            // label update looks in childInputViews.
            if ("fileupload".equals(field.type)) {
                renderFileUploadField(fieldLayout, field, childInputViews, childRequiredFieldsMap, true);
            } else if ("product".equals(field.type)) {
                // Product fields become a plain decimal input; the value is read back as text and
                // later parsed for the total.
                EditText priceInput = new EditText(getContext());
                priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                priceInput.setHint("Kr 0.00");
                fieldLayout.addView(priceInput);
                childInputViews.put(field.id, priceInput);
                childRequiredFieldsMap.put(field.id, field.isRequired);
            } else {
                renderTextField(fieldLayout, field, childInputViews, childRequiredFieldsMap);
            }
            layout.addView(fieldLayout);
        }

        // The view is the ScrollView, which already holds the field layout.
        builder.setView(sv);
        // A null listener here, then a real one set after show(), so tapping the button does not
        // close the dialog automatically.
        builder.setPositiveButton("Legg til vedlegg", null);
        builder.setNegativeButton("Avbryt", (d, w) -> d.dismiss());

        // getButton returns the button only after show(), which is why the click listener is
        // attached after this call.
        AlertDialog dialog = builder.create();
        dialog.show();

        Button submitBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submitBtn.setOnClickListener(v -> submitChildForm(childForm.id, dialog, parentFieldId));
    }

    /**
     * Sends the child form and, on a valid answer, adds a row to the parent's nested list; the
     * dialog stays open until that succeeds.
     */
    private void submitChildForm(int childFormId, AlertDialog dialog, String parentFieldId) {
        // Only non-empty values are added, under keys in the form "input_<id>".
        JSONObject json = new JSONObject();
        // Values include file buttons, which read as "" and so add nothing.
        for (Map.Entry<String, View> entry : childInputViews.entrySet()) {
            String val = getInputValueGeneric(entry.getValue());
            if (!val.isEmpty()) {
                try {
                    json.put("input_" + entry.getKey(), val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The request is built and sent only when at least one file was chosen; with none, the tap
        // has no effect and the dialog stays open.
        if (!childFileUploads.isEmpty()) {
            List<MultipartBody.Part> parts = new ArrayList<>();
            Map<String, RequestBody> params = new HashMap<>();

            try {
                // Each text value becomes its own multipart form field with the same key it had in
                // the JSON object.
                JSONArray names = json.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        String val = json.getString(key);
                        params.put(key, RequestBody.create(MultipartBody.FORM, val));
                    }
                }

                // Sends the parent field id along, under the key the server reads for linking a
                // child entry to its nested field.
                if (parentFieldId != null) {
                    params.put("gpnf_entry_nested_form_field", RequestBody.create(MultipartBody.FORM, parentFieldId));
                }

                // A file whose stream cannot be opened yields a null part and is left out; the
                // text fields are still sent.
                for (Map.Entry<String, Uri> entry : childFileUploads.entrySet()) {
                    String fieldId = entry.getKey();
                    Uri uri = entry.getValue();
                    if (uri != null) {
                        String inputName = "input_" + fieldId;
                        MultipartBody.Part part = getFilePart(inputName, uri);
                        if (part != null) parts.add(part);
                    }
                }

                // Shown before the request is sent, not after upload completes.
                Toast.makeText(getContext(), "Laster opp vedlegg...", Toast.LENGTH_SHORT).show();

                // Uses the Retrofit multipart endpoint for the child form id that the dialog was
                // built from.
                RetrofitClient.getApiService().submitMultipartForm(childFormId, params, parts).enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                JsonObject respObj = response.body().getAsJsonObject();

                                // Acceptance needs is_valid to be true; a missing entry_id is kept
                                // as an empty id.
                                if (respObj.has("is_valid") && respObj.get("is_valid").getAsBoolean()) {
                                    String newEntryId = respObj.has("entry_id") ? respObj.get("entry_id").getAsString() : "";
                                    // Description and price are read from the child views stored
                                    // under ids "3" and "4"; a missing view reads as "".
                                    String desc = getInputValueGeneric(childInputViews.get("3"));
                                    String price = getInputValueGeneric(childInputViews.get("4"));

                                    // The row is added before dismissing, so the parent total
                                    // updates while the dialog closes.
                                    addNestedEntry(newEntryId, desc, price);
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(getContext(), "Ugyldig respons fra server", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "Feil ved parsing av svar", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "Feil ved opplasting", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one child entry and redraws the list, the total and the hidden id list in one go.
     */
    private void addNestedEntry(String id, String desc, String price) {
        nestedEntries.add(new NestedEntry(id, desc, price));
        refreshNestedList();
    }

    /**
     * Redraws every row from nestedEntries, sums the prices and writes the ids into the parent's
     * hidden input; it is the only place the total text changes apart from its reset.
     */
    private void refreshNestedList() {
        if (nestedEntriesContainer == null) return;
        nestedEntriesContainer.removeAllViews();

        // Ids are kept in entry order, so the joined list matches the row order.
        List<String> idList = new ArrayList<>();
        double total = 0.0;

        // Walks entries in insertion order; each adds one id, one price term and one row.
        for (NestedEntry entry : nestedEntries) {
            idList.add(entry.id);
            // Keeps digits, commas and dots, then turns commas into dots: "Kr 1 234,50" becomes
            // "1234,50" and then "1234.50", adding 1234.5. A value like "1.234,50" becomes
            // "1.234.50", fails to parse and adds nothing.
            String cleanPrice = entry.price.replaceAll("[^0-9,.]", "").replace(",", ".");
            try {
                if (!cleanPrice.isEmpty()) total += Double.parseDouble(cleanPrice);
            } catch (NumberFormatException ignored) {}

            // Rows show text only; there is no remove control.
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(10, 10, 10, 10);

            TextView tvInfo = new TextView(getContext());
            tvInfo.setText(entry.description + " (" + entry.price + ")");
            tvInfo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            row.addView(tvInfo);

            nestedEntriesContainer.addView(row);
        }

        // String.format uses the device locale, so 1234.5 shows as "1234,50" where the comma is
        // the decimal sign.
        if (totalAmountView != null) {
            totalAmountView.setText("Totalt: Kr " + String.format("%.2f", total));
        }

        // Ids are joined with commas, for example "101,102", the same shape showEntryDetails
        // splits on.
        View hiddenParent = inputViews.get("25");
        if (hiddenParent instanceof EditText) {
            ((EditText) hiddenParent).setText(TextUtils.join(",", idList));
        }
    }

    // --- FILE UPLOAD HELPERS ---

    private void renderFileUploadField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap, boolean isForChild) {
        // Builds a button plus file-name label for one upload field and registers the button as
        // the field's input.
        LinearLayout uploadContainer = new LinearLayout(getContext());
        uploadContainer.setOrientation(LinearLayout.HORIZONTAL);
        Button btn = new Button(getContext());
        btn.setText("Velg fil / Ta bilde");
        // Stores the target field and map set before the source dialog, because the result
        // callbacks only have these shared fields to go on.
        btn.setOnClickListener(v -> {
            pendingFileFieldId = field.id;
            isSelectingForChild = isForChild;
            expandFormModule();
            showFileSourceDialog();
        });
        TextView tvFileName = new TextView(getContext());
        tvFileName.setText("Ingen fil valgt");
        tvFileName.setPadding(20, 0, 0, 0);
        tvFileName.setTextColor(Color.GRAY);
        // The label rides on the button's tag so handleFileSelection and clearInputs can reach it
        // from the input map.
        btn.setTag(tvFileName);
        uploadContainer.addView(btn);
        uploadContainer.addView(tvFileName);
        layout.addView(uploadContainer);
        // The button reads as "" in getInputValueGeneric, so submit cannot tell from it whether a
        // file was chosen.
        mapToUse.put(field.id, btn);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * Offers camera or file picker; the choice index decides which path runs.
     */
    private void showFileSourceDialog() {
        String[] options = {"Ta bilde", "Velg fil"};
        new AlertDialog.Builder(getContext())
                .setTitle("Last opp vedlegg")
                .setItems(options, (dialog, which) -> {
                    // Index 0 is the camera; it opens at once if permission is held, otherwise
                    // after the permission callback grants it.
                    if (which == 0) {
                        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                        }
                    } else {
                        // The picker path does not check the pending field; the result callback
                        // does.
                        if (filePickerLauncher != null) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            String[] mimeTypes = {"image/jpeg", "image/png", "application/pdf"};
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            filePickerLauncher.launch(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Creates a target file and hands its URI to the camera; the URI is kept in currentPhotoUri
     * for the result callback.
     */
    private void openCamera() {
        // Any IO failure makes this null and the else branch reports it.
        currentPhotoUri = createImageUri();
        if (currentPhotoUri != null && takePictureLauncher != null) {
            try {
                takePictureLauncher.launch(currentPhotoUri);
            } catch (Exception e) {
                Toast.makeText(getContext(), "Kunne ikke starte kamera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Camera launch failed", e);
            }
        } else {
            Toast.makeText(getContext(), "Kunne ikke opprette bildefil", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates an empty temp JPEG in the app's external Pictures directory and returns a content
     * URI for it from FileProvider.
     */
    private Uri createImageUri() {
        try {
            // Timestamp in the file name keeps the prefix unique per second; createTempFile adds
            // its own random part between prefix and suffix.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The authority must equal the one on the FileProvider declared in the app manifest,
            // or getUriForFile throws.
            return FileProvider.getUriForFile(requireContext(), "com.branetor.kbsintranett.fileprovider", image);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the chosen URI for the field and shows its file name next to the button.
     */
    private void handleFileSelection(String fieldId, Uri uri, boolean isForChild) {
        if (isForChild) {
            childFileUploads.put(fieldId, uri);
        } else {
            fileUploads.put(fieldId, uri);
        }

        // Looks up the button in the same map set the file was stored in, so child and parent
        // labels stay separate.
        Map<String, View> currentMap = isForChild ? childInputViews : inputViews;
        View btnView = currentMap.get(fieldId);

        // Only upload buttons carry a TextView tag; other views are skipped.
        if (btnView instanceof Button) {
            TextView tv = (TextView) btnView.getTag();
            if (tv != null) {
                tv.setText(getFileName(uri));
                tv.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Returns a display name for a URI: the provider's DISPLAY_NAME for content URIs, otherwise
     * the last path segment.
     */
    private String getFileName(Uri uri) {
        String result = null;
        // Query errors are swallowed and fall through to the path-based name.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) result = cursor.getString(index);
                }
            } catch (Exception ignored) {}
        }
        // For a path such as "/x/y/photo.jpg" the result is "photo.jpg"; a path without "/" is
        // returned whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    // --- HELPERS & RENDERERS ---
    private String getCleanTitle(String title) {
        // A null title shows as an empty heading.
        if (title == null) return "";
        // Matching runs on the trimmed title, but a title that does not match is returned
        // untrimmed.
        Matcher m = TITLE_PATTERN.matcher(title.trim());
        if (m.find()) return m.group(2);
        return title;
    }

    /**
     * Not focusable, so no keyboard appears; a tap opens a 24-hour time picker preset to now.
     */
    private void renderTimeField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        EditText input = new EditText(getContext());
        // setFocusable(false) with setClickable(true) routes taps to the click listener instead of
        // text editing.
        input.setFocusable(false);
        input.setClickable(true);
        input.setHint("00:00");
        input.setOnClickListener(v -> {
            expandFormModule();
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
                // Zero-pads both parts, so 9 and 5 become "09:05", then re-runs rules since
                // setText on this input has no watcher.
                input.setText(String.format("%02d:%02d", hourOfDay, minute));
                evaluateAllConditionalLogic();
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        });
        layout.addView(input);
        mapToUse.put(field.id, input);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * Single-line text input; in the parent form it may be prefilled from the signed-in user and
     * every edit re-runs rule evaluation.
     */
    private void renderTextField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        EditText input = new EditText(getContext());
        input.setPadding(30, 30, 30, 30);
        input.setBackgroundResource(android.R.drawable.edit_text);

        // Number and phone fields both get the phone keypad, which also allows characters such as
        // "+".
        if ("number".equals(field.type) || "phone".equals(field.type)) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("email".equals(field.type)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Compared by identity: only the parent map gets user prefill, child dialog inputs stay
        // empty.
        if (mapToUse == inputViews) {
            UserManager um = UserManager.getInstance();
            String lbl = field.label.toLowerCase();

            // Each matching label part overwrites the one before, so a label containing both
            // "navn" and "mobil" ends with the mobile number.
            if (lbl.contains("e-post")) input.setText(um.getUserEmail());
            if (lbl.contains("navn") || lbl.contains("melder")) input.setText(um.getUserDisplayName());
            if (lbl.contains("stilling")) input.setText(um.getStilling());
            if (lbl.contains("mobil")) input.setText(um.getMobiltelefon());
        }

        // Added after prefill, so prefilling does not trigger a rule pass; the render's final pass
        // covers it.
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                evaluateAllConditionalLogic();
            }
        });

        attachInteractionListener(input);
        layout.addView(input);
        mapToUse.put(field.id, input);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * Multi-line input with at least three lines; it has no text watcher, so typing here does not
     * re-run the rules.
     */
    private void renderTextAreaField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        EditText input = new EditText(getContext());
        input.setBackgroundResource(android.R.drawable.edit_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Gravity puts the text and cursor at the top-left of the taller box.
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
        attachInteractionListener(input);
        layout.addView(input);
        mapToUse.put(field.id, input);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * One radio button per choice; the group is the stored input and its value is the checked
     * button's choice value.
     */
    private void renderRadioField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        RadioGroup group = new RadioGroup(getContext());
        if (field.choices != null) {
            for (GravityField.Choice c : field.choices) {
                RadioButton rb = new RadioButton(getContext());
                rb.setText(c.text);
                // The tag holds the choice value, which is what gets submitted and compared in
                // rules, while the text is only shown.
                rb.setTag(c.value);
                rb.setOnClickListener(v -> {
                    expandFormModule();
                    evaluateAllConditionalLogic();
                });
                group.addView(rb);
            }
        }
        // Both this and the button click run a rule pass, so one tap can evaluate twice; the
        // result is the same because evaluation only reads current values.
        group.setOnCheckedChangeListener((g, id) -> {
            expandFormModule();
            evaluateAllConditionalLogic();
        });
        layout.addView(group);
        mapToUse.put(field.id, group);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * Dropdown with a placeholder at position 0; the value read back is the choice text, not its
     * value as with radio buttons.
     */
    private void renderSelectField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        Spinner spinner = new Spinner(getContext());
        
        // Expand on touch
        spinner.setOnTouchListener((v, event) -> {
            // Collapses history on touch since a Spinner gives no focus event when opened.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                expandFormModule();
            }
            return false;
        });

        // Position 0 is the placeholder, which getInputValueGeneric reads as "", so a required
        // select left there fails validation.
        List<String> items = new ArrayList<>();
        items.add("- Velg -");
        if (field.choices != null) {
            for (GravityField.Choice c : field.choices) items.add(c.text);
        }
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, items));
        // A rule pass runs on every selection, including the placeholder.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                evaluateAllConditionalLogic();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        layout.addView(spinner);
        mapToUse.put(field.id, spinner);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * One checkbox for consent, labelled with the checkbox text when present, else the field
     * label.
     */
    private void renderConsentField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        CheckBox cb = new CheckBox(getContext());
        // Falls back to the field label when no checkbox text is given.
        String text = (field.checkboxLabel != null && !field.checkboxLabel.isEmpty()) ? field.checkboxLabel : field.label;
        cb.setText(text);

        // Stored under the first sub-input id when there are sub-inputs, so values and rules use
        // that id, for example "12.1" rather than "12".
        String storeId = field.id;
        if (field.inputs != null && !field.inputs.isEmpty()) {
            storeId = field.inputs.get(0).id;
        }
        // Tag "1" makes a ticked box read as "1" and an unticked one as "".
        cb.setTag("1");

        cb.setOnCheckedChangeListener((v, isChecked) -> {
            expandFormModule();
            evaluateAllConditionalLogic();
        });
        layout.addView(cb);
        mapToUse.put(storeId, cb);
        reqMap.put(storeId, field.isRequired);
    }

    /**
     * One checkbox per sub-input, each stored under its own id and never marked required on its
     * own.
     */
    private void renderCheckboxField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        if (field.inputs != null) {
            for (int i = 0; i < field.inputs.size(); i++) {
                GravityField sub = field.inputs.get(i);
                CheckBox cb = new CheckBox(getContext());
                cb.setText(sub.label);
                // Values pair with choices by position: the box at index i gets choice i's value,
                // or "1" when there are fewer choices.
                String val = (field.choices != null && i < field.choices.size()) ? field.choices.get(i).value : "1";
                cb.setTag(val);
                cb.setOnCheckedChangeListener((v, isChecked) -> {
                    expandFormModule();
                    evaluateAllConditionalLogic();
                });
                layout.addView(cb);
                mapToUse.put(sub.id, cb);
                // Even a required checkbox field puts false here, so no box is enforced.
                reqMap.put(sub.id, false);
            }
        }
    }

    /**
     * Date input shown as dd.MM.yyyy; read-only fields and field "28" in the refund form show
     * today and cannot be changed.
     */
    private void renderDateField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        EditText dateInput = new EditText(getContext());

        // Read-only fields (and field 28 in the refund form) show today's date
        boolean isFixedDateField = (formId == ID_REFUSJON_UTLEGG && "28".equals(field.id));
        // The fixed date is set once at render time and is disabled so the picker never opens for
        // it.
        if (field.readOnly || isFixedDateField) {
            String todayStr = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
            dateInput.setText(todayStr);
            dateInput.setFocusable(false);
            dateInput.setClickable(false);
            dateInput.setEnabled(false); // Dim it to look disabled
            dateInput.setTextColor(Color.BLACK); // Keep text readable
        } else {
            dateInput.setFocusable(false);
            dateInput.setClickable(true);
            dateInput.setHint("dd.mm.yyyy");
            // Not focusable, so taps go to the picker and the keyboard never opens.
            dateInput.setOnClickListener(v -> {
                expandFormModule();
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(getContext(), (view, year, month, day) -> {
                    // DatePicker months run 0 to 11, hence month + 1: day 5 with month index 2
                    // gives "05.03." followed by the year.
                    dateInput.setText(String.format("%02d.%02d.%d", day, month + 1, year));
                    evaluateAllConditionalLogic();
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            });
        }

        dateInput.setPadding(30, 30, 30, 30);
        dateInput.setBackgroundResource(android.R.drawable.edit_text);
        layout.addView(dateInput);
        mapToUse.put(field.id, dateInput);
        reqMap.put(field.id, field.isRequired);
    }

    /**
     * Renders each sub-input of a multi-part field, such as name or address, as its own labelled
     * text input stored under the sub-input id.
     */
    private void renderCompositeField(LinearLayout layout, GravityField field, Map<String, View> mapToUse, Map<String, Boolean> reqMap) {
        UserManager user = UserManager.getInstance();
        // Name prefill applies only in the default form.
        boolean prefillNames = (formId == ID_ANSATTEOPPLYSNINGER);

        // A copy is sorted so the field definition keeps its own order for other code.
        List<GravityField> sortedInputs = new ArrayList<>(field.inputs);
        // Address parts are ordered by getAddressScore; Collections.sort is stable, so parts with
        // equal scores, including unknown ones at 99, keep their order.
        if ("address".equals(field.type)) {
            Collections.sort(sortedInputs, (f1, f2) -> {
                return Integer.compare(getAddressScore(f1.label), getAddressScore(f2.label));
            });
        }

        for (GravityField sub : sortedInputs) {
            // Hidden sub-inputs get no view and are never sent.
            if (sub.isHidden || "hidden".equals(sub.visibility)) continue;

            TextView subLabel = new TextView(getContext());
            String subText = sub.label;
            // Each part inherits the parent field's required flag.
            boolean required = field.isRequired;
            // In an address, the part whose id ends in ".2" is always optional.
            if ("address".equals(field.type) && sub.id.endsWith(".2")) required = false;
            if (required) subText += " *";

            subLabel.setText(subText);
            subLabel.setTextColor(Color.GRAY);
            subLabel.setTextSize(12);
            subLabel.setPadding(0, 10, 0, 0);
            layout.addView(subLabel);

            EditText subInput = new EditText(getContext());
            subInput.setPadding(30, 30, 30, 30);
            subInput.setBackgroundResource(android.R.drawable.edit_text);
            subInput.setInputType(InputType.TYPE_CLASS_TEXT);

            // Only a field whose label contains "navn" and not "pårørende" is filled, and then
            // only its parts labelled "fornavn" or "etternavn".
            if (prefillNames && field.label.toLowerCase().contains("navn") && !field.label.toLowerCase().contains("pårørende")) {
                String lbl = sub.label.toLowerCase();
                if (lbl.contains("fornavn")) subInput.setText(user.getFirstName());
                else if (lbl.contains("etternavn")) subInput.setText(user.getLastName());
            }

            // Interaction Hook
            attachInteractionListener(subInput);

            layout.addView(subInput);
            mapToUse.put(sub.id, subInput);
            reqMap.put(sub.id, required);
        }
    }

    /**
     * Section heading with optional HTML description and a 2-pixel divider line.
     */
    private void addSectionHeader(LinearLayout layout, String title, String desc) {
        TextView tvTitle = new TextView(getContext());
        tvTitle.setText(title);
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#0069B3"));
        tvTitle.setPadding(0, 20, 0, 5);
        layout.addView(tvTitle);

        if (desc != null && !desc.isEmpty()) {
            TextView tvDesc = new TextView(getContext());
            tvDesc.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT));
            tvDesc.setTextSize(12);
            tvDesc.setTextColor(Color.GRAY);
            layout.addView(tvDesc);
        }

        // Height is fixed at 2 pixels through the layout params; the padding set below has no
        // visible effect on a plain View.
        View divider = new View(getContext());
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        divider.setBackgroundColor(Color.LTGRAY);
        divider.setPadding(0,0,0,20);
        layout.addView(divider);
    }

    /**
     * Sort key for address parts: known labels map to 1 to 5 in reading order, anything else to
     * 99.
     */
    private int getAddressScore(String label) {
        if (label == null) return 99;
        String l = label.toLowerCase();
        // Checks run in order and the first hit wins; labels "Poststed", "Adresselinje 1",
        // "Postnummer" score 4, 1, 3 and so sort as Adresselinje 1, Postnummer, Poststed.
        if (l.contains("adresselinje 1")) return 1;
        if (l.contains("adresselinje 2")) return 2;
        if (l.contains("postnummer") || l.contains("zip")) return 3;
        if (l.contains("poststed") || l.contains("city")) return 4;
        if (l.contains("land") || l.contains("country")) return 5;
        return 99;
    }

    /**
     * Sets the wrapper visibility of every field from its rules, using the current input values;
     * cheap enough that every input change calls it.
     */
    private void evaluateAllConditionalLogic() {
        // Does nothing before the form definition is stored.
        if (currentForm == null || currentForm.fields == null) return;

        for (GravityField field : currentForm.fields) {
            // Fields without rules are always set visible, so a field is never left hidden once
            // its rules are gone.
            if (field.conditionalLogic == null) {
                setViewVisibility(field.id, true);
                continue;
            }

            boolean mainResult = evaluateLogic(field.conditionalLogic);
            boolean isShowAction = "show".equalsIgnoreCase(field.conditionalLogic.actionType);
            // Any action other than "show" is treated as hide: with action "hide" and a rule match
            // the field is hidden, with no match it is shown.
            boolean visible = (isShowAction && mainResult) || (!isShowAction && !mainResult);
            setViewVisibility(field.id, visible);
        }
    }

    /**
     * Combines rule results: "all" needs every rule true, any other logic type needs at least one.
     */
    private boolean evaluateLogic(GravityField.ConditionalLogic conditionalLogic) {
        // No rules counts as a match, so a "show" field appears and a "hide" field disappears.
        if (conditionalLogic.rules == null || conditionalLogic.rules.isEmpty()) return true;
        // The start value is the identity of the chosen operation: true for AND, false for OR.
        boolean isAll = "all".equalsIgnoreCase(conditionalLogic.logicType);
        boolean result = isAll;

        for (GravityField.Rule rule : conditionalLogic.rules) {
            String val = getInputValue(rule.fieldId);
            boolean check = checkRule(val, rule.operator, rule.value);

            // Stops at the first false for "all" and the first true for "any", since later rules
            // cannot change the result.
            if (isAll) {
                result = result && check;
                if (!result) break;
            } else {
                result = result || check;
                if (result) break;
            }
        }
        return result;
    }

    /**
     * Compares a field value to a rule target without regard to case; null on either side counts
     * as "".
     */
    private boolean checkRule(String val, String op, String target) {
        if (val == null) val = "";
        if (target == null) target = "";
        // Unknown operators return false, so a rule with an unsupported operator never matches.
        switch (op.toLowerCase()) {
            case "is": return val.equalsIgnoreCase(target);
            case "isnot": return !val.equalsIgnoreCase(target);
            case "contains": return val.toLowerCase().contains(target.toLowerCase());
            case "starts_with": return val.toLowerCase().startsWith(target.toLowerCase());
            case "ends_with": return val.toLowerCase().endsWith(target.toLowerCase());
            default: return false;
        }
    }

    /**
     * Reads a value for a rule by field id, using getInputValueGeneric.
     */
    private String getInputValue(String fieldId) {
        View v = inputViews.get(fieldId);
        // Checkbox and consent fields are kept under their sub-input ids ("9.1", "9.2"), so a rule
        // on the field itself reads a checked box among them.
        if (v == null) {
            // With several boxes ticked, HashMap order decides which one's value is returned, so
            // an "is" rule sees only one of them.
            for (Map.Entry<String, View> entry : inputViews.entrySet()) {
                if (entry.getKey().startsWith(fieldId + ".") && entry.getValue() instanceof CheckBox
                        && ((CheckBox) entry.getValue()).isChecked()) return getInputValueGeneric(entry.getValue());
            }
        }
        return getInputValueGeneric(v);
    }

    /**
     * Reads the submit value of any input view this class creates; unchecked or unsupported views
     * give "".
     */
    private String getInputValueGeneric(View v) {
        if (v == null) return "";
        // EditText comes first; text, date, time, product and the hidden nested input all end
        // here.
        if (v instanceof EditText) {
            return ((EditText) v).getText().toString();
        }
        if (v instanceof RadioGroup) {
            int selectedId = ((RadioGroup) v).getCheckedRadioButtonId();
            if (selectedId != -1) {
                View rb = v.findViewById(selectedId);
                if (rb != null && rb.getTag() != null) {
                    return rb.getTag().toString();
                }
            }
        }
        // Placeholder position 0 gives ""; otherwise the shown text is returned.
        if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            if (spinner.getSelectedItemPosition() == 0) return "";
            Object selectedItem = spinner.getSelectedItem();
            if (selectedItem != null) {
                return selectedItem.toString();
            }
            return "";
        }
        // CheckBox extends Button, so upload buttons, which are plain Buttons, skip this branch
        // and fall through to "".
        if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v;
            if (cb.isChecked()) {
                if (cb.getTag() != null) {
                    return cb.getTag().toString();
                }
                return "1";
            }
        }
        return "";
    }

    /**
     * Views without a wrapper, such as sub-input ids, are ignored.
     */
    private void setViewVisibility(String fieldId, boolean visible) {
        View v = fieldWrappers.get(fieldId);
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Validates visible required inputs, builds "input_<id>" values and sends them as JSON, or as
     * multipart when files were chosen; the first empty required input stops the whole send.
     */
    private void submitDynamicForm() {
        JSONObject json = new JSONObject();
        boolean hasData = false;
        Log.d(TAG, "submitDynamicForm: Starting validation...");

        // HashMap order, so which failing field is reported first is not defined.
        for (Map.Entry<String, View> entry : inputViews.entrySet()) {
            String fieldId = entry.getKey();
            View input = entry.getValue();

            View wrapper = fieldWrappers.get(fieldId);
            // Top-level ids use their wrapper; sub-input ids such as "3.6" have none and use
            // isShown, which is true only when the view and all its ancestors are visible.
            boolean isVisible = (wrapper != null) ? wrapper.getVisibility() == View.VISIBLE : input.isShown();

            if (!isVisible) continue;

            // Values of hidden fields are not read or sent at all.
            String val = getInputValueGeneric(input);

            Boolean isReqObj = requiredFieldsMap.get(fieldId);
            boolean isRequired = (isReqObj != null && isReqObj);

            // File-upload buttons are exempt: a file button's value is always "", so a required
            // file field is never enforced by this check. CheckBox extends Button but is checked,
            // so a required consent left unticked stops the send.
            if (isRequired && val.isEmpty() && (!(input instanceof Button) || input instanceof CheckBox)) {
                // EditTexts get an inline error and focus; other inputs only get a general toast.
                Log.d(TAG, "Validation failed for field " + fieldId);
                if (input instanceof EditText) {
                    ((EditText) input).setError("Må fylles ut");
                    input.requestFocus();
                } else {
                    Toast.makeText(getContext(), "Fyll ut alle felt", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Empty values are left out, so the server never gets an empty "input_<id>" key from
            // this form.
            if (!val.isEmpty()) {
                try {
                    GravityField fieldDef = getGravityFieldById(fieldId);
                    // Date fields are converted from the on-screen dd.MM.yyyy to yyyy-MM-dd before
                    // sending.
                    if (fieldDef != null && "date".equals(fieldDef.type)) {
                        val = formatDateForApi(val);
                    }
                    json.put("input_" + fieldId, val);
                    hasData = true;
                } catch (JSONException ignored) {}
            }
        }

        // Sends nothing when no value was filled and no file was chosen.
        if (!hasData && fileUploads.isEmpty()) {
            Log.d(TAG, "Submit aborted: Form is empty");
            Toast.makeText(getContext(), "Skjemaet er tomt", Toast.LENGTH_SHORT).show();
            return;
        }

        updateStatus("Sender inn...");
        UserManager um = UserManager.getInstance();
        // Read once and used only for the JSON path; the multipart path goes through Retrofit.
        String cookie = um.getCookie();
        Log.d(TAG, "Preparing submission payload: " + json.toString());

        // Any chosen file sends everything, text values included, as multipart instead.
        if (!fileUploads.isEmpty()) {
            Log.d(TAG, "Submitting as Multipart...");
            sendMultipart(json);
        } else {
            Log.d(TAG, "Submitting as JSON...");
            // OkHttp 3 style create taking the media type first.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
            // Posts to the REST submissions route for this form id under the base URL.
            String url = RetrofitClient.getBaseUrl() + "wp-json/gf/v2/forms/" + formId + "/submissions";
            Request.Builder builder = new Request.Builder().url(url).post(body);
            // Without a session cookie the request goes without one, and the site refuses it.
            if (cookie != null) builder.header("Cookie", cookie);
            Request req = builder.build();

            // OkHttp runs these callbacks on a worker thread, so UI work is posted with
            // runOnUiThread and updateStatus posts its own update.
            client.newCall(req).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e(TAG, "JSON submit failed", e);
                    updateStatus("Feil: " + e.getMessage());
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    Log.d(TAG, "JSON response code: " + response.code());
                    if (response.isSuccessful()) {
                        // The body is not read on success, so it is closed here to release the
                        // connection.
                        response.close();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "Sendt!", Toast.LENGTH_LONG).show();
                                fetchFormEntries();
                                updateStatus("OK");
                                clearInputs();
                            });
                        }
                    } else {
                        // string() reads and closes the body; the server's error text is shown in
                        // the status line.
                        try {
                            String errorBody = (response.body() != null) ? response.body().string() : "No body";
                            Log.e(TAG, "Server error body: " + errorBody);
                            updateStatus("Feil (" + response.code() + "): " + errorBody);
                        } catch (Exception ignored) {}
                    }
                }
            });
        }
    }

    /**
     * Converts dd.MM.yyyy to yyyy-MM-dd, the format sent to the server.
     */
    private String formatDateForApi(String val) {
        if (val == null || val.isEmpty()) return "";
        // Text that does not parse is returned unchanged, so the server receives exactly what was
        // typed.
        try {
            SimpleDateFormat uiFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            Date date = uiFormat.parse(val);
            SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return apiFormat.format(date);
        } catch (Exception e) {
            return val;
        }
    }

    /**
     * Finds a field or sub-input definition by id so submit can tell date fields apart; top-level
     * ids are checked before sub-inputs of the same field.
     */
    private GravityField getGravityFieldById(String id) {
        if (currentForm == null || currentForm.fields == null) return null;
        for (GravityField f : currentForm.fields) {
            if (f.id.equals(id)) return f;
            // Sub-input ids such as "1.3" match here, returning the sub-input's own definition and
            // type.
            if (f.inputs != null) {
                for (GravityField sub : f.inputs) {
                    if (sub.id.equals(id)) return sub;
                }
            }
        }
        return null;
    }

    /**
     * Sends the parent form as multipart: each JSON value as a text part and each chosen file as a
     * part named "input_<id>".
     */
    private void sendMultipart(JSONObject json) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        Map<String, RequestBody> params = new HashMap<>();
        try {
            // Same key naming as the JSON path, so the server sees identical field names either
            // way.
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    params.put(key, RequestBody.create(MultipartBody.FORM, json.getString(key)));
                }
            }
            // Files whose stream cannot be opened are dropped by getFilePart returning null.
            for (Map.Entry<String, Uri> entry : fileUploads.entrySet()) {
                String fieldId = entry.getKey();
                String inputName = "input_" + fieldId;
                MultipartBody.Part part = getFilePart(inputName, entry.getValue());
                if (part != null) parts.add(part);
            }

            // Success handling matches the JSON path: toast, history reload, status text and
            // clearing, all on the UI thread.
            RetrofitClient.getApiService().submitMultipartForm(formId, params, parts).enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if (response.isSuccessful()) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "Sendt!", Toast.LENGTH_LONG).show();
                                fetchFormEntries();
                                updateStatus("OK");
                                clearInputs();
                            });
                        }
                    } else {
                        updateStatus("Feil: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    updateStatus("Feil: " + t.getMessage());
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Wraps a URI as a multipart file part named fieldName, with the file's display name and a
     * generic binary content type.
     */
    private MultipartBody.Part getFilePart(String fieldName, Uri uri) {
        try {
            Context context = getContext();
            // The stream is opened now, so a URI that cannot be read fails here and returns null
            // instead of failing during the upload.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            // Streams the file when the request is written instead of loading it into memory
            // first.
            RequestBody requestFile = new RequestBody() {
                @Override public MediaType contentType() { return MediaType.parse("application/octet-stream"); }
                @Override public void writeTo(@NonNull okio.BufferedSink sink) throws IOException {
                    try (okio.Source source = okio.Okio.source(inputStream)) {
                        sink.writeAll(source);
                    }
                }
            };
            // getFileName supplies the name the server will see, such as "photo.jpg".
            return MultipartBody.Part.createFormData(fieldName, getFileName(uri), requestFile);
        } catch (Exception e) { return null; }
    }

    // --- HISTORY LOGIC ---

    private void fetchFormEntries() {
        // Fetches the signed-in user's entries for this form, shows them as history and, in the
        // default form, prefills from the first one.
        UserManager um = UserManager.getInstance();
        String cookie = um.getCookie();
        int myId = um.getUserId();
        // Without a session cookie no history is fetched and the history area keeps its earlier
        // contents.
        if (cookie == null) return;

        // Filters entries by creator; for user 42 the filter is
        // {"field_filters":[{"key":"created_by","value":"42"}]}, which is URL-encoded into the
        // search parameter.
        String searchFilterJson = "{\"field_filters\":[{\"key\":\"created_by\",\"value\":\"" + myId + "\"}]}";
        String encodedSearch;
        try {
            encodedSearch = URLEncoder.encode(searchFilterJson, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedSearch = "";
        }

        // form_ids limits results to this form.
        String url = RetrofitClient.getBaseUrl() + "wp-json/gf/v2/entries?form_ids=" + formId + "&search=" + encodedSearch;
        Request req = new Request.Builder().url(url).header("Cookie", cookie).build();

        // Parsing happens on OkHttp's worker thread; only the view work is posted to the UI
        // thread.
        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                Log.e(TAG, "Kunne ikke hente historikk", e);
            }
            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it.
                    String json = response.body().string();
                    try {
                        JSONObject root = new JSONObject(json);
                        if (root.has("entries")) {
                            JSONArray entries = root.getJSONArray("entries");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    showHistory(entries);
                                    // Only the default form prefills, from the first entry in the
                                    // order the server returns them.
                                    if (formId == ID_ANSATTEOPPLYSNINGER && entries.length() > 0) {
                                        try {
                                            prefillFormFromHistory(entries.getJSONObject(0));
                                        } catch (JSONException e) { e.printStackTrace(); }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Shows one tappable row per entry, up to 20; an empty list clears the rows and hides the
     * heading.
     */
    private void showHistory(JSONArray entries) {
        if (historyContainer == null) return;
        historyContainer.removeAllViews();
        // The heading stays hidden for users with no entries.
        if (entries.length() == 0) {
            if (lblHistory != null) lblHistory.setVisibility(View.GONE);
            return;
        } else {
            if (lblHistory != null) lblHistory.setVisibility(View.VISIBLE);
        }

        try {
            // Caps the list at 20 rows however many entries the server returns.
            int limit = Math.min(entries.length(), 20);
            for (int i = 0; i < limit; i++) {
                JSONObject entry = entries.getJSONObject(i);
                String date = "Innsendt: " + entry.optString("date_created");

                TextView tv = new TextView(getContext());
                tv.setText(date);
                tv.setPadding(10, 20, 10, 20);
                tv.setBackgroundResource(android.R.drawable.list_selector_background);
                tv.setTextSize(14);
                // Each row holds its own entry object for the detail dialog.
                tv.setOnClickListener(v -> showEntryDetails(entry));

                View divider = new View(getContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(Color.LTGRAY);
                historyContainer.addView(tv);
                historyContainer.addView(divider);
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Builds the detail dialog for one entry; in the refund form it first fetches each linked
     * child entry so the dialog can list the attachments.
     */
    private void showEntryDetails(JSONObject entry) {
        // Only the refund form stores child entry ids, in field "25".
        if (formId == ID_REFUSJON_UTLEGG) {
            Log.d(TAG, "Form 16 detected. Checking for child entries...");
            // Hent ut IDs fra Field 25
            String nestedIds = entry.optString("25");

            if (!nestedIds.isEmpty()) {
                Log.d(TAG, "Nested IDs found: " + nestedIds);
                List<String> ids = new ArrayList<>();

                // Hvis ID-strengen ser ut som en JSON-liste (starter med [ og slutter med ]),
                // må vi parse den som JSON.
                if (nestedIds.startsWith("[") && nestedIds.endsWith("]")) {
                    // Handles both stored shapes: a JSON array text such as ["101","102"] and a
                    // plain list such as "101, 102".
                    try {
                        JSONArray jsonArr = new JSONArray(nestedIds);
                        for (int i = 0; i < jsonArr.length(); i++) {
                            ids.add(jsonArr.getString(i));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse nested IDs as JSON array", e);
                    }
                } else {
                    // Ellers splitt på komma (fallback)
                    String[] idsArray = nestedIds.split(",");
                    // Each part is trimmed, so "101, 102" gives "101" and "102".
                    for (String id : idsArray) {
                        ids.add(id.trim());
                    }
                }

                // A value that parses to an empty array falls through to the plain dialog.
                if (!ids.isEmpty()) {
                    // Vis en laste-dialog mens vi henter underskjemaene
                    AlertDialog loadingDialog = new AlertDialog.Builder(getContext())
                            .setMessage("Henter vedleggsdetaljer...")
                            .setCancelable(false)
                            .show();

                    // Two builders in step: HTML for the dialog and plain text for sharing.
                    StringBuilder mainBuilder = new StringBuilder();
                    StringBuilder shareBuilder = new StringBuilder();
                    appendBasicInfo(entry, mainBuilder, shareBuilder);

                    // Start prosessen
                    fetchChildEntriesRecursive(ids, 0, mainBuilder, shareBuilder, loadingDialog);
                    // The chain of child fetches ends by showing the dialog, so returning here
                    // avoids a second dialog.
                    return; // Stopp her, dialogen vises av callbacken
                }
            } else {
                Log.d(TAG, "No nested IDs found in field 25.");
            }
        }

        // Hvis ikke skjema 16 eller ingen sub-ider, vis vanlig dialog
        StringBuilder mainBuilder = new StringBuilder();
        // Path for all other forms, and for refund entries without child ids.
        StringBuilder shareBuilder = new StringBuilder();
        appendBasicInfo(entry, mainBuilder, shareBuilder);
        showFinalDialog(mainBuilder, shareBuilder);
    }

    /**
     * Appends the submit time and each non-empty field as a label/value pair, as HTML to main and
     * as plain text to share.
     */
    private void appendBasicInfo(JSONObject entry, StringBuilder main, StringBuilder share) {
        try {
            String date = entry.optString("date_created");
            main.append("<b>Innsendt:</b> ").append(date).append("<br><br>");
            share.append("Innsendt: ").append(date).append("\n\n");

            // Without the form definition only the submit time is written.
            if (currentForm == null || currentForm.fields == null) return;
            for (GravityField field : currentForm.fields) {
                // Layout-only fields carry no value and are skipped.
                if ("section".equals(field.type) || "html".equals(field.type) || "captcha".equals(field.type)) continue;

                // Vis IKKE rå-feltet med nested-ID-er (25) for skjema 16
                if (formId == ID_REFUSJON_UTLEGG && "25".equals(field.id)) {
                    continue;
                }

                String value = "";
                // Multi-part fields join their non-empty parts with spaces: parts "A" and "B" give
                // " A B", and the leading space is only trimmed for the emptiness check.
                if (field.inputs != null && !field.inputs.isEmpty()) {
                    for (GravityField sub : field.inputs) {
                        String v = entry.optString(sub.id);
                        if (!v.isEmpty()) value += " " + v;
                    }
                } else {
                    value = entry.optString(String.valueOf(field.id));
                }

                // Fields with no stored value are left out of both texts.
                if (!value.trim().isEmpty()) {
                    if ("fileupload".equals(field.type)) {
                        // Upload values are cleaned to a bare URL; only values starting with
                        // "http" become a link, others are shown as stored.
                        String cleanUrl = extractUrl(value);
                        if (cleanUrl.startsWith("http")) {
                            main.append("<b>").append(field.label).append(":</b><br>").append("<a href=\"").append(cleanUrl).append("\">Åpne fil</a><br><br>");
                            share.append(field.label).append(":\n").append(cleanUrl).append("\n\n");
                        } else {
                            main.append("<b>").append(field.label).append(":</b><br>").append(value).append("<br><br>");
                            share.append(field.label).append(":\n").append(value).append("\n\n");
                        }
                    } else {
                        main.append("<b>").append(field.label).append(":</b><br>").append(value).append("<br><br>");
                        share.append(field.label).append(":\n").append(value).append("\n\n");
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fetches child entries one at a time, each callback starting the next, so they are appended
     * in id order; after the last one it closes the loading dialog and shows the details.
     */
    private void fetchChildEntriesRecursive(List<String> ids, int index, StringBuilder main, StringBuilder share, AlertDialog loadingDialog) {
        // Hvis vi har gått gjennom alle ID-ene
        if (index >= ids.size()) {
            // Reached after the last id, whether each fetch succeeded or failed.
            loadingDialog.dismiss();
            showFinalDialog(main, share);
            return;
        }

        // Ids are sent as given, so any whitespace left by the split is already trimmed.
        String childId = ids.get(index);
        Log.d(TAG, "Fetching child entry ID: " + childId);

        // Retrofit call per child entry; there is no parallelism.
        RetrofitClient.getApiService().getSingleEntry(childId).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JsonObject childEntry = response.body().getAsJsonObject();

                        // Finn beskrivelse og pris på underskjema
                        // Felt 3 er beskrivelse, felt 4 er pris
                        String desc = childEntry.has("3") ? childEntry.get("3").getAsString() : "Uten beskrivelse";
                        // A missing description shows a fixed placeholder text and a missing price
                        // shows as "".
                        String price = childEntry.has("4") ? childEntry.get("4").getAsString() : "";

                        // Bygg tekst for dette underskjemaet
                        main.append("<b>Vedlegg ").append(index + 1).append(":</b><br>");
                        // Numbering follows the id position, so a failed fetch leaves a gap: if
                        // the second of three fails, the list shows 1 and 3.
                        share.append("Vedlegg ").append(index + 1).append(":\n");

                        main.append(desc).append(" (").append(price).append(")<br>");
                        share.append(desc).append(" (").append(price).append(")\n");

                        // Sjekk etter fil (Field 1)
                        if (childEntry.has("1")) {
                            // The child's file field "1" may arrive as a JSON array, as a string
                            // holding a JSON array, or as a plain string.
                            JsonElement el = childEntry.get("1");
                            // Each array item becomes a numbered link with escaped slashes undone.
                            if (el.isJsonArray()) {
                                com.google.gson.JsonArray arr = el.getAsJsonArray();
                                for (int k = 0; k < arr.size(); k++) {
                                    String url = arr.get(k).getAsString().replace("\\/", "/");
                                    main.append("<a href=\"").append(url).append("\">Åpne fil ").append(k+1).append("</a><br>");
                                    share.append(url).append("\n");
                                }
                            } else {
                                // A string wrapped in brackets is parsed as a JSON array; if that
                                // fails, extractUrl cleans the whole string into one link.
                                String val = el.getAsString();
                                // Only the bracketed form is parsed; a plain string is linked only
                                // if its cleaned value starts with "http".
                                if (val.startsWith("[") && val.endsWith("]")) {
                                    try {
                                        JSONArray innerObj = new JSONArray(val);
                                        for(int k=0; k<innerObj.length(); k++) {
                                            String url = innerObj.getString(k).replace("\\/", "/");
                                            main.append("<a href=\"").append(url).append("\">Åpne fil ").append(k+1).append("</a><br>");
                                            share.append(url).append("\n");
                                        }
                                    } catch (JSONException e) {
                                        // Fall back
                                        String url = extractUrl(val);
                                        main.append("<a href=\"").append(url).append("\">Åpne fil</a><br>");
                                        share.append(url).append("\n");
                                    }
                                } else {
                                    String url = extractUrl(val);
                                    if (url.startsWith("http")) {
                                        main.append("<a href=\"").append(url).append("\">Åpne fil</a><br>");
                                        share.append(url).append("\n");
                                    }
                                }
                            }
                        }
                        // A blank line closes each child's block in both texts.
                        main.append("<br>");
                        share.append("\n");

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing child entry", e);
                    }
                } else {
                    Log.e(TAG, "Failed to fetch child entry: " + response.code());
                }

                // Gå til neste ID
                fetchChildEntriesRecursive(ids, index + 1, main, share, loadingDialog);
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "Network error fetching child entry", t);
                // Fortsett selv om en feiler
                fetchChildEntriesRecursive(ids, index + 1, main, share, loadingDialog);
            }
        });
    }

    /**
     * Shows the HTML text in a scrolling dialog with Close and Share buttons.
     */
    private void showFinalDialog(StringBuilder main, StringBuilder share) {
        ScrollView scrollView = new ScrollView(getContext());
        TextView messageTv = new TextView(getContext());
        // LinkMovementMethod makes the anchors built for file links open when tapped.
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(Html.fromHtml(main.toString(), Html.FROM_HTML_MODE_COMPACT));
        messageTv.setPadding(40, 40, 40, 40);
        scrollView.addView(messageTv);

        // Captured as a String so the Share click does not depend on later changes to the builder.
        final String finalShareText = share.toString();

        new AlertDialog.Builder(getContext())
                .setTitle("Detaljer")
                .setView(scrollView)
                .setPositiveButton("Lukk", null)
                .setNeutralButton("Del", (dialog, which) -> shareEntryDetails(finalShareText))
                .create()
                .show();
    }

    /**
     * Turns a stored upload value into a bare URL by dropping brackets and quotes and undoing "\/"
     * escapes; a value like ["...\/file.pdf"] becomes ".../file.pdf".
     */
    private String extractUrl(String raw) {
        if (raw == null) return "";
        // Several URLs in one value stay joined by commas in the result.
        String s = raw.replace("[", "").replace("]", "").replace("\"", "");
        s = s.replace("\\/", "/");
        return s.trim();
    }

    /**
     * Offers the plain-text details to any app that accepts text through the system chooser.
     */
    private void shareEntryDetails(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Del innsending via..."));
    }

    /**
     * Copies values from one stored entry into inputs with matching ids: text into EditTexts,
     * radio by choice value, checkbox when the value is "1", "true" or equals its text.
     */
    private void prefillFormFromHistory(JSONObject historyEntry) {
        if (historyEntry == null) return;
        // Iterates the inputs, not the entry, so entry fields without a rendered input are
        // ignored; spinners and upload buttons are not restored.
        for (Map.Entry<String, View> entry : inputViews.entrySet()) {
            String fieldId = entry.getKey();
            View input = entry.getValue();
            if (historyEntry.has(fieldId)) {
                String savedVal = historyEntry.optString(fieldId);
                if (savedVal == null || savedVal.isEmpty()) continue;

                if (input instanceof EditText) {
                    ((EditText) input).setText(savedVal);
                } else if (input instanceof RadioGroup) {
                    RadioGroup rg = (RadioGroup) input;
                    for (int i = 0; i < rg.getChildCount(); i++) {
                        View child = rg.getChildAt(i);
                        if (child instanceof RadioButton) {
                            Object tag = child.getTag();
                            if (tag != null && tag.toString().equalsIgnoreCase(savedVal)) {
                                ((RadioButton) child).setChecked(true);
                                break;
                            }
                        }
                    }
                } else if (input instanceof CheckBox) {
                    // A checkbox's stored value is its choice value, so it is ticked here only
                    // when that value is "1", "true" or equal to the box's label.
                    if ("1".equals(savedVal) || "true".equalsIgnoreCase(savedVal) || ((CheckBox) input).getText().toString().equals(savedVal)) {
                        ((CheckBox) input).setChecked(true);
                    }
                }
            }
        }
        updateStatus("Skjemaet er forhåndsutfylt fra din siste innsending.");
        evaluateAllConditionalLogic();
    }

    /**
     * Resets parent inputs after a successful submit: text emptied, boxes and radios unset, file
     * labels reset, files and child entries dropped and the total reset.
     */
    private void clearInputs() {
        for (View v : inputViews.values()) {
            if (v instanceof EditText) ((EditText) v).setText("");
            else if (v instanceof CheckBox) ((CheckBox) v).setChecked(false);
            else if (v instanceof RadioGroup) ((RadioGroup) v).clearCheck();
            else if (v instanceof Button) {
                // Upload buttons carry their file label as tag; spinners have no branch and keep
                // their selection.
                Object tag = v.getTag();
                if (tag instanceof TextView) {
                    ((TextView) tag).setText("Ingen fil valgt");
                }
            }
        }
        // Clearing the URIs matters: otherwise the next submit would be multipart with the old
        // files.
        fileUploads.clear();
        nestedEntries.clear();
        if (nestedEntriesContainer != null) nestedEntriesContainer.removeAllViews();
        if (totalAmountView != null) totalAmountView.setText("Kr 0,00");
    }

    /**
     * Can be called from any thread; the text change is always posted to the UI thread, and
     * nothing happens once the fragment is detached or lacks the status view.
     */
    private void updateStatus(String msg) {
        if(getActivity() == null || txtStatus == null) return;
        getActivity().runOnUiThread(() -> txtStatus.setText(msg));
    }

    /**
     * One child entry row: its server id, shown description and price as typed, which
     * refreshNestedList parses for the total.
     */
    private static class NestedEntry {
        String id;
        String description;
        String price;
        NestedEntry(String id, String d, String p) {
            this.id = id;
            this.description = d;
            this.price = p;
        }
    }
}
