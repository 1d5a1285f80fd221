/*
 * Shows an existing portfolio activity as an editable form, prefilled from the fragment arguments,
 * and sends edits or a delete request to the server. onCreate copies the arguments into fields and
 * turns attachment paths into absolute URLs. onActivityCreated builds two seven-entry school-year
 * option lists around the given years and then starts loading. loadCategories fetches the category
 * types, then loadCategoryRecords fetches the categories this activity already has, and then
 * refreshForm is posted. buildForm lays out every section and needs those lists, the roles and the
 * year options to be filled first; saving reads the form, runs validateForm against the shared
 * isValid flag, and only then posts a multipart update.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.MultiValueDelegate;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Registered as both the row click listener and the value change listener on the FormManager that
 * buildForm creates; row clicks are ignored.
 */
public class PortfolioEditRequest extends BasePortfolioFormFragment
        implements OnFormRowClickListener, OnFormRowValueChangedListener {

    /**
     * Categories already recorded for this activity. It stays null until loadCategoryRecords runs,
     * and buildForm reads its size, so the records must be loaded before the form is built.
     */
    private List<PortfolioCategoryRecord> categoryRecords;

    AppUser user;
    /**
     * Snapshot of the form taken at the start of saveForm. validateForm reads it, so it only holds
     * current values after saveForm has set it.
     */
    Map<String, Object> formValues;

    /**
     * Raw string arguments read in onCreate. startYear, endYear and sectionId are later parsed as
     * integers, and buildForm sets a location value only when location is "InsideSchool" or
     * "OutsideSchool".
     */
    String activityId, sectionId, activityName, activityNameChi, activityDescriptionChi,
            prizeNameEng, prizeNameChi, location, startYear, endYear, organization, endDate;
    /**
     * roleId is -1 when no roleID argument was given, which skips role prefilling; roleIndex is
     * the position of the matching role in roles.
     */
    int roleId, roleIndex;
    /**
     * Parsed from endDate. It stays null when the argument is missing or unparseable; the end-date
     * row then starts empty and no picker range is set.
     */
    Date endDateValue;
    /**
     * First role whose roleID equals roleId. It remains null when none matches, which leaves the
     * role picker without a value.
     */
    PortfolioRole selectedRole;

    /**
     * Seven options each, centred on the argued start and end year and filled in
     * onActivityCreated; index 3 holds the argued year itself.
     */
    private List<YearStringOption> startYearOptions, endYearOptions;

    /**
     * Set when an attachment row asks for a picture and consumed by onGetImage, so the chosen
     * image reaches the row that requested it.
     */
    ImageDelegateListener imageListener;
    /**
     * Relative attachment paths from the arguments. onCreate iterates them without a null check,
     * so the attachments argument must be present.
     */
    ArrayList<String> attachments;
    /**
     * isValid is reset to true at the start of each save and validateForm only lowers it.
     * categoryMatched is scratch state for the category loop in buildForm.
     */
    boolean isValid = true, categoryMatched = false;
    /**
     * Section the activity belongs to, parsed from a required argument. It is compared with
     * sectionId to decide whether the save and delete menu appears.
     */
    int mainSectionId = -1;

    /**
     * Asks the server to delete the activity, passing the id as a path suffix, so id 42 becomes
     * "/42". When the response's success flag is true, a confirmation dialog is shown and this
     * screen is then replaced with the portfolio main fragment. A false flag or a transport error
     * hides the progress indicator and shows the network error message.
     */
    public void deletePortfolio(String id) {
        showProgress(false);

        PortfolioManager.deleteActivity("/" + id, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(final JsonElement response) {
                hideProgress();
                JsonObject responseObj = response.getAsJsonObject();
                // The response must be a JSON object with a boolean "success" member; if the
                // member is missing, get returns null and the call on it throws.
                boolean success = responseObj.get("success").getAsBoolean();
                if (success) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_success, R.string.portfolio_delete_success, new Runnable() {
                        @Override
                        public void run() {
                            switchFragment(new PortfolioMainFragment());
                        }
                    });
                } else {
                    showNetworkError();
                }
            }

            @Override
            public void onError(Exception error) {
                hideProgress();
                showNetworkError();
            }
        });
    }

    /**
     * Checks the form snapshot in a fixed order and reacts only to the first failure. No
     * attachments shows the attachment alert, a missing required value shows the incomplete-form
     * alert, and a start year later than the end year shows the invalid-year alert. It sets
     * isValid to false but never to true, so callers must reset the flag first.
     */
    public void validateForm() {

        // An absent key and an empty list both count as having no attachments.
        if (formValues.get("attachments") == null || ((List) formValues.get("attachments")).size() == 0) {
            isValid = false;
            showNoAttachmentAlert();
        } else {
            if (formValues.get("location") == null) {
                System.out.println("location fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("startSchoolYear") == null) {
                System.out.println("startyear fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("endSchoolYear") == null) {
                System.out.println("endyear fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (((YearStringOption) formValues.get("startSchoolYear")).value
                    > ((YearStringOption) formValues.get("endSchoolYear")).value) {
                // Reached only when both years are present. The numeric year values are compared:
                // start 2019 against end 2018 fails here, while equal years such as 2018 and 2018
                // pass.
                System.out.println("year fail");
                isValid = false;
                showInvalidYearAlert();
            } else if (formValues.get("programmeNameEng") == null) {
                System.out.println("activityeng fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("programmeNameChi") == null) {
                System.out.println("activitychi fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("organisation") == null) {
                System.out.println("organisat fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("location") == null) {
                System.out.println("location fail");
                isValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("participatingRole") == null) {
                System.out.println("role fail");
                isValid = false;
                showIncompleteFormAlert();
            }

        }

        // Runs only when every field check passed, and requires at least one ticked category. The
        // count reaches categoryTypes.size() only on the last pass and only when every type is
        // unticked, so the alert fires at most once. With no category types the loop does not run
        // and the form stays valid. It reads the ticked flags on categoryTypes, not the checkbox
        // values in formValues.
        if (isValid == true) { //category check
            untickedCount = 0;
            for (int i = 0; i < categoryTypes.size(); i++) {
                if (categoryTypes.get(i).ticked == false) {
                    untickedCount = untickedCount + 1;
                }
                if (untickedCount == categoryTypes.size()) {
                    isValid = false;
                    showIncompleteFormAlert();
                    System.out.println("category fail");
                }
            }
        }
    }

    /**
     * Nothing happens on a row click; the method exists because this fragment is registered as the
     * FormManager's click listener.
     */
    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

    }

    /**
     * Two-button dialog in which both buttons dismiss it first. Only the positive button goes on
     * to call deletePortfolio with the activityId from the arguments.
     */
    protected void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.portfolio_confirm_delete_text).setTitle(R.string.portfolio_delete);

        builder.setPositiveButton(R.string.portfolio_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                deletePortfolio(activityId);
            }
        });

        builder.setNegativeButton(R.string.portfolio_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Editing is allowed when the user may apply for portfolios, at least one section is present,
     * and the first section's sectionID equals the sectionId argument. Because && short-circuits,
     * sectionId is parsed only when the first two conditions hold. In that case it must be numeric
     * text, or Integer.parseInt throws NumberFormatException.
     */
    public boolean isEditable() {
        return (user.canApplyPortfolio() && sections.size() > 0 && sections.get(0).sectionID == Integer.parseInt(sectionId));
    }

    /**
     * Second loading step: fetches this activity's category records with a JSON filter in the
     * query string. For activityId "42" the filter contains "value" :42, with the id inserted
     * unquoted, so it must be numeric text. Records are parsed one by one into the list, then
     * refreshForm is posted to the UI thread, where view changes must happen.
     */
    public void loadCategoryRecords() {
        // A fresh list is created before the request, so a reload does not add to the old records.
        categoryRecords = new ArrayList<>();

        PortfolioManager.getCategoryRecords("?filter=[{\"property\": \"activityID\", \"value\" :" + activityId + ", \"operator\": \"==\"}]", new AppManager.GetJsonCallback() {

            @Override
            public void onSuccess(final JsonElement response) {
                System.out.println(response);
                JsonArray responseArray = response.getAsJsonArray();
                PortfolioCategoryRecord record;
                int num = responseArray.size();

                for (int i = 0; i < num; i++) {
                    JsonObject recordObj = responseArray.get(i).getAsJsonObject();
                    record = APIHttpClient.parseObject(recordObj, PortfolioCategoryRecord.class);
                    categoryRecords.add(record);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshForm();
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                hideProgress();
                showNetworkError();
            }
        });
    }

    /**
     * The order matters: the form values are read first, isValid is reset, and then validateForm
     * reads formValues and may clear the flag. Only a valid form is sent, as the multipart body
     * built from the form values. When the server reports success, a confirmation dialog is shown
     * with popFragment as its follow-up action.
     */
    public void saveForm() {
        formValues = formDescriptor.getFormValues();

        isValid = true;

        validateForm();

        if (isValid) {
            showProgress(false);

            MultipartBody.Builder params = buildRequestBody(formValues);

            // userID and activityID are added after the form fields to identify which user's
            // activity is updated.
            params.addFormDataPart("userID", Integer.toString(user.userID));
            params.addFormDataPart("activityID", activityId);

            PortfolioManager.updateActivity(params.build(), new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(final JsonElement response) {
                    if (response != null) {
                        System.out.println(response);
                        JsonObject responseObj = response.getAsJsonObject();

                        boolean success = responseObj.get("success").getAsBoolean();

                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_success, R.string.portfolio_form_save_success, new Runnable() {
                                        @Override
                                        public void run() {
                                            popFragment();
                                        }
                                    });
                                }
                            });
                        } else {
                            hideProgress();
                            showNetworkError();
                        }
                    }
                }

                @Override
                public void onError(Exception error) {
                    hideProgress();
                    showNetworkError();
                }
            });
        }
    }

    /**
     * Rebuilds both year option lists before loadFormData, since buildForm reads index 3 of each
     * list. Each list covers seven years, from three before to three after the argued year. For
     * example, startYear "2018" gives options 2015 to 2021, displayed as "2015 - 2016" through
     * "2021 - 2022", with "2018 - 2019" at index 3.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lists are cleared first so that a second call does not add duplicate years.
        startYearOptions.clear();
        endYearOptions.clear();
        // Both arguments must be numeric strings; a missing one makes parseInt throw.
        int startYearNum = Integer.parseInt(startYear);
        int endYearNum = Integer.parseInt(endYear);

        for (int y = startYearNum - 3; y < startYearNum + 4; ++y) {
            String display = String.format("%d - %d", y, y + 1);
            YearStringOption option = new YearStringOption(display, y);
            startYearOptions.add(option);
        }

        for (int y = endYearNum - 3; y < endYearNum + 4; ++y) {
            String display = String.format("%d - %d", y, y + 1);
            YearStringOption option = new YearStringOption(display, y);
            endYearOptions.add(option);
        }

        loadFormData();
    }

    /**
     * Copies the launch arguments into fields. roleID is optional and maps to -1 when absent;
     * mainSectionID and attachments are read without null checks, so they are required. Attachment
     * paths become absolute URLs keyed attachment1, attachment2 and so on, stored under
     * "attachments" in prefilledValues for buildForm to turn into image rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = AppUser.getDefaultUser();

        Bundle arguments = getArguments();
        if (arguments != null) {
            activityId = arguments.getString("activityID");
            sectionId = arguments.getString("sectionID");
            activityName = arguments.getString("activityName");
            activityNameChi = arguments.getString("activityNameChi");
            activityDescriptionChi = arguments.getString("activityDescriptionChi");
            prizeNameEng = arguments.getString("prizeNameEng");
            prizeNameChi = arguments.getString("prizeNameChi");
            location = arguments.getString("location");
            startYear = arguments.getString("startYear");
            endYear = arguments.getString("endYear");
            endDate = arguments.getString("endDate");
            if (arguments.getString("roleID") != null) {
                roleId = Integer.parseInt(arguments.getString("roleID"));
            } else {
                roleId = -1;
            }
            organization = arguments.getString("organization");
            mainSectionId = Integer.parseInt(arguments.getString("mainSectionID"));
            attachments = arguments.getStringArrayList("attachments");

            HashMap imageMap = new HashMap();

            for (int i = 0; i < attachments.size(); i++) {
                imageMap.put("attachment" + (i + 1), APIHttpClient.getAbsoluteUrl(attachments.get(i)));
            }
            prefilledValues.put("attachments", imageMap);
        }

        // endDate is expected as yyyy-MM-dd, for example "2019-06-30". A parse failure is printed
        // and endDateValue is left null.
        if (endDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                endDateValue = simpleDateFormat.parse(endDate);
            } catch (ParseException pe) {
                System.out.println(pe);
            }
        }

        // Created here and filled in onActivityCreated, which runs after onCreate.
        startYearOptions = new ArrayList<>();
        endYearOptions = new ArrayList<>();
    }

    /**
     * The save and delete menu is added only for users who may apply for portfolios, and only when
     * mainSectionId equals the sectionId argument. This check compares mainSectionId, while
     * isEditable compares the first loaded section, so the menu and row editability are decided
     * separately.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (user.canApplyPortfolio()) {
            System.out.println("section: " + mainSectionId + " Integer.parseInt(sectionID): " + Integer.parseInt(sectionId));
            if (mainSectionId == Integer.parseInt(sectionId)) {
                inflater.inflate(R.menu.edit_portfolio, menu);
            }
        }
    }

    @Override
    public void onGetImage(String base64) {
        // A result with no pending pick (the screen was recreated meanwhile) reaches no row.
        if (imageListener != null)
            imageListener.onPickImage(base64);
        // Cleared after forwarding, so a later result cannot reach a row that did not ask for it.
        imageListener = null;
    }

    /**
     * Save and delete are handled here; the call then still goes to the superclass, and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.saveButton) {
            saveForm();
        } else if (item.getItemId() == R.id.deleteButton) {
            showDeleteConfirmDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The options menu is switched off while paused and switched back on in onResume, where the
     * title is also set.
     */
    @Override
    public void onPause() {
        super.onPause();

        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_edit_request);
        setHasOptionsMenu(true);
    }

    /**
     * Adds a row whose disabled state follows isEditable. buildForm uses this for attachment rows,
     * while other rows set the flag inline.
     */
    public void addEditableRow(SectionDescriptor s, RowDescriptor r) {
        if (!isEditable()) {
            r.setDisabled(true);
        } else {
            r.setDisabled(false);
        }
        s.addRow(r);
    }

    /**
     * Adds the sections in this order: attachments, general, optional, category, participating
     * role, then dates. It then binds them to the list view through a new FormManager. location,
     * categoryTypes, categoryRecords, roles and both year lists are used without checks, so they
     * must already be filled. When isEditable is false, every row is disabled.
     */
    @Override
    public void buildForm() {
        super.buildForm();
        // Option values 0 and 1 correspond to the InsideSchool and OutsideSchool checks below.
        locationOptions = new ArrayList<>();
        locationOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        locationOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));

        attachmentSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
        attachmentSection.setMultivalueSection(true);
        // Each row added to the multi-value section gets a delegate that stores the listener and
        // opens the picture chooser; the chosen image comes back through onGetImage.
        attachmentSection.setmMultiValueDelegate(new MultiValueDelegate() {
            @Override
            public void onAddedRow(RowDescriptor rowDescriptor) {
                rowDescriptor.setImageDelegate(new ImageDelegate() {
                    @Override
                    public void pickImage(ImageDelegateListener imageDelegateListener) {
                        imageListener = imageDelegateListener;
                        showChoosePictureDialog();
                    }
                });
            }
        });
        formDescriptor.addSection(attachmentSection);

        // Adds one row per prefilled attachment, keyed by its map key and holding its URL as the
        // value. With no prefilled map, or an empty one, a single blank row keyed "attachment" is
        // added instead.
        if (hasPrefilledValue("attachments")) {
            HashMap imageMap = (HashMap) getPrefilledValue("attachments");
            if (imageMap.size() > 0) {
                for (Object entryObj : imageMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;
                    RowDescriptor attachmentRow = RowDescriptor.newInstance((String) entry.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value(entry.getValue()));
                    addEditableRow(attachmentSection, attachmentRow);
                }
            } else {
                RowDescriptor attachmentRow = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
                addEditableRow(attachmentSection, attachmentRow);
            }
        } else {
            RowDescriptor attachmentRow = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
            addEditableRow(attachmentSection, attachmentRow);
        }


        generalSection = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
        formDescriptor.addSection(generalSection);

        // location must not be null, since calling equals on null throws. Any other value leaves
        // locationRow as it was before this method ran.
        if (location.equals("InsideSchool")) {
            locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), new Value(locationOptions.get(0)));
        } else if (location.equals("OutsideSchool")) {
            locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), new Value(locationOptions.get(1)));
        }

        locationRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(locationOptions);
            }
        });

        // Location is locked unless both locations are permitted, and it is also locked when the
        // form is not editable.
        if (!locationType.isBoth()) {
            locationRow.setDisabled(true);
        }

        if (!isEditable()) {
            locationRow.setDisabled(true);
        }

        generalSection.addRow(locationRow);

        programmeNameEngRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline", getString(R.string.portfolio_programme_name_eng), new Value(activityName));
        if (!isEditable()) {
            programmeNameEngRow.setDisabled(true);
        }
        generalSection.addRow(programmeNameEngRow);

        programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline", getString(R.string.portfolio_programme_name_chi), new Value(activityNameChi));
        if (!isEditable()) {
            programmeNameChiRow.setDisabled(true);
        }
        generalSection.addRow(programmeNameChiRow);

        organisationRow = RowDescriptor.newInstance("organisation", "textViewInline", getString(R.string.portfolio_organisation), new Value(organization));
        if (!isEditable()) {
            organisationRow.setDisabled(true);
        }
        generalSection.addRow(organisationRow);

        optionalSection = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(optionalSection);

        descriptionRow = RowDescriptor.newInstance("description", "textViewInline", getString(R.string.portfolio_description), new Value(activityDescriptionChi));
        if (!isEditable()) {
            descriptionRow.setDisabled(true);
        }
        optionalSection.addRow(descriptionRow);

        prizeNameEngRow = RowDescriptor.newInstance("prizeNameEng", "textViewInline", getString(R.string.portfolio_prizes_name), new Value(prizeNameEng));
        if (!isEditable()) {
            prizeNameEngRow.setDisabled(true);
        }
        optionalSection.addRow(prizeNameEngRow);

        prizeNameChiRow = RowDescriptor.newInstance("prizeNameChi", "textViewInline", getString(R.string.portfolio_prizes_name_chi), new Value(prizeNameChi));
        if (!isEditable()) {
            prizeNameChiRow.setDisabled(true);
        }
        optionalSection.addRow(prizeNameChiRow);

        // Category section
        categorySection = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
        formDescriptor.addSection(categorySection);

        // For each category type, a checked row is added if any record shares its categoryID,
        // otherwise an unchecked row. A match also sets ticked on the type, which validateForm
        // counts. For example, types 1, 2 and 3 with a record for 2 give rows unchecked, checked
        // and unchecked, in categoryTypes order.
        for (int x = 0; x < categoryTypes.size(); x++) {
            categoryMatched = false;
            for (int y = 0; y < categoryRecords.size(); y++) {
                if (categoryTypes.get(x).categoryID == categoryRecords.get(y).categoryID) {
                    categoryTypes.get(x).ticked = true;
                    // The row tag is the type's English string and the label is its toString text.
                    RowDescriptor categoryRow = RowDescriptor.newInstance(categoryTypes.get(x).getEngString(), "booleanCheck", categoryTypes.get(x).toString(), new Value(true));
                    if (!isEditable()) {
                        categoryRow.setDisabled(true);
                    }
                    categorySection.addRow(categoryRow);
                    categoryMatched = true;
                    break;
                }
            }
            if (!categoryMatched) {
                RowDescriptor categoryRow = RowDescriptor.newInstance(categoryTypes.get(x).getEngString(), "booleanCheck", categoryTypes.get(x).toString(), new Value(false));
                if (!isEditable()) {
                    categoryRow.setDisabled(true);
                }
                categorySection.addRow(categoryRow);
            }
        }

        roleSection = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(roleSection);

        // prefill participating role
        if (roleId > -1) {
            // Linear search for the first role whose roleID equals roleId; it is skipped when
            // roleId is -1.
            for (int i = 0; i < roles.size(); ++i) {
                if (roles.get(i).roleID == roleId) {
                    roleIndex = i;
                    selectedRole = roles.get(roleIndex);
                    break;
                }
            }
        }

        // A null selectedRole gives a required role row with no initial value.
        participatingRoleRow = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog", getString(R.string.portfolio_participating_role), new Value(selectedRole));
        participatingRoleRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(roles);
            }
        });
        participatingRoleRow.setRequired(true);

        if (!isEditable()) {
            participatingRoleRow.setDisabled(true);
        }

        roleSection.addRow(participatingRoleRow);

        dateSection = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
        formDescriptor.addSection(dateSection);

        // Index 3 is the argued start year, the middle of the seven options built in
        // onActivityCreated; with an empty list, get(3) would throw.
        startSchoolYearRow = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_start_school_year), new Value(startYearOptions.get(3)));
        startSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(startYearOptions);
            }
        });
        startSchoolYearRow.setRequired(true);

        if (!isEditable()) {
            startSchoolYearRow.setDisabled(true);
        }

        dateSection.addRow(startSchoolYearRow);

        // The end year uses the same layout: index 3 is the argued end year.
        endSchoolYearRow = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_end_school_year), new Value(endYearOptions.get(3)));
        endSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(endYearOptions);
            }
        });
        endSchoolYearRow.setRequired(true);

        if (!isEditable()) {
            endSchoolYearRow.setDisabled(true);
        }

        dateSection.addRow(endSchoolYearRow);

        // endDateValue may be null, in which case the row starts without a date.
        endDateRow = RowDescriptor.newInstance("endDate", "date", getString(R.string.portfolio_end_date), new Value(endDateValue));
        endDateRow.setRequired(true);

        if (!isEditable()) {
            endDateRow.setDisabled(true);
        }

        dateSection.addRow(endDateRow);

        // The picker range is derived from the prefilled end date, so without one no range is set.
        if (endDateValue != null) {
            setDatePickerRange(endDateValue);
        }

        // Created after every section has been added. This fragment receives row clicks and value
        // changes, and the progress indicator is hidden once the form is set up.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity());
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        hideProgress();
    }

    /**
     * First loading step: replaces categoryTypes with a fresh list and parses each object in the
     * response array into a PortfolioCategoryType. It then posts loadCategoryRecords to the UI
     * thread, so the types are loaded before the records. An error prints the stack trace, hides
     * progress and shows the network error.
     */
    @Override
    public void loadCategories() {
        categoryTypes = new ArrayList<>();

        PortfolioManager.getCategoryTypes(new AppManager.GetJsonCallback() {

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                hideProgress();
                showNetworkError();
            }

            @Override
            public void onSuccess(final JsonElement response) {
                JsonArray responseArray = response.getAsJsonArray();
                int num = responseArray.size();
                for (int i = 0; i < num; i++) {
                    JsonObject portfolioObj = responseArray.get(i).getAsJsonObject();

                    PortfolioCategoryType item = APIHttpClient.parseObject(portfolioObj, PortfolioCategoryType.class);

                    categoryTypes.add(item);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadCategoryRecords();
                    }
                });
            }


        });
    }

    /**
     * Limits the end-date picker to three years before through four years after the given date;
     * for 2019-06-30 the range is 2016-06-30 to 2023-06-30. The bounds go into the form config
     * under the min and max date keys and become endDateRow's cell config, so endDateRow must
     * already exist.
     */
    protected void setDatePickerRange(Date date) {
        Calendar min = Calendar.getInstance();
        min.setTime(date);
        min.add(Calendar.YEAR, -3);

        Calendar max = Calendar.getInstance();
        max.setTime(date);
        max.add(Calendar.YEAR, 4);

        HashMap<String, Object> dateCellConfig = getFormConfig();
        dateCellConfig.put("FORM_DATE_PICKER_MIN_DATE", min.getTime());
        dateCellConfig.put("FORM_DATE_PICKER_MAX_DATE", max.getTime());
        endDateRow.setCellConfig(dateCellConfig);
    }

}
