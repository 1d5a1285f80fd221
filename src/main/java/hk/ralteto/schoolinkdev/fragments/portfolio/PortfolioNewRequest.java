/*
 * Builds a form for a new portfolio entry on behalf of one user and posts it to the server as a
 * multipart request. When the activity is created, the fragment picks the user from its arguments
 * and fills the school-year options. It then calls initForm. buildForm lays out sections for
 * attachments, general details, optional details, categories, role and dates, and reuses stored
 * values where they exist. loadCategories fetches the category list and refreshes the form. The
 * menu action runs submitForm: it takes the form values, checks them in validateForm, sends them
 * with the user's ID, and on success returns to the main portfolio screen.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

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
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class PortfolioNewRequest extends BasePortfolioFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener {
    /**
     * Listener of the attachment row whose picture pick is in progress. pickImage sets it, and
     * onGetImage uses it and clears it. A second pick started before the first returns replaces
     * it, so only the latest row gets an image.
     */
    ImageDelegateListener pendingImageListener;
    /**
     * User the request is made for; submitForm sends its userID with the form.
     */
    AppUser user;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lookup order: a "userID" argument is resolved with findUser, otherwise a serialized
        // "appUser" is used. The default user applies only when there are no arguments at all.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                int userID = getArguments().getInt("userID");
                user = AppUser.findUser(userID);
            } else if (getArguments().containsKey("appUser")){
                user = (AppUser)getArguments().getSerializable("appUser");
            }
        }
        else
            user = AppUser.getDefaultUser();

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        yearOptions = new ArrayList<YearStringOption>();
        // Seven options, from three years back to three ahead. With current year Y, the first is
        // "Y-3 - Y-2" and the last is "Y+3 - Y+4". Each option's value is its starting year, which
        // validateForm compares.
        for (int year = currentYear-3; year < currentYear+4; year++) {
            String yearText = String.format("%d - %d", year, year +1);
            YearStringOption yearOption = new YearStringOption(yearText, year);
            yearOptions.add(yearOption);
        }

        // yearOptions is filled before initForm, so the school-year pickers, which read the field
        // when they load, have options to show.
        initForm();
    }

    /**
     * Limits the end-date picker to three years before and four years after the given date. For a
     * date in year Y, the bounds are the same day in Y-3 and Y+4. endDateRow must already exist,
     * so buildForm calls this only after creating that row.
     */
    protected void setDatePickerRange(Date from) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        calendar.add(Calendar.YEAR, -3);
        Date minDate = calendar.getTime();

        calendar = Calendar.getInstance();
        calendar.setTime(from);
        calendar.add(Calendar.YEAR, 4);
        Date maxDate = calendar.getTime();

        HashMap<String, Object> cellConfig = getFormConfig();
        cellConfig.put("FORM_DATE_PICKER_MIN_DATE", minDate);
        cellConfig.put("FORM_DATE_PICKER_MAX_DATE", maxDate);
        endDateRow.setCellConfig(cellConfig);
    }

    @Override
    public void buildForm() {
        super.buildForm();

        // The attachment section lets the user add rows. Each added row gets an image delegate
        // that parks the row's listener in pendingImageListener and opens the picture chooser. The
        // chosen image comes back through onGetImage.
        attachmentSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
        attachmentSection.setMultivalueSection(true);
        attachmentSection.setmMultiValueDelegate(new MultiValueDelegate() {
            @Override
            public void onAddedRow(RowDescriptor rowDescriptor) {
                rowDescriptor.setImageDelegate(new ImageDelegate() {
                    @Override
                    public void pickImage(ImageDelegateListener listener) {
                        pendingImageListener = listener;
                        showChoosePictureDialog();
                    }
                });
            }
        });
        formDescriptor.addSection(attachmentSection);

        // Stored attachments come back as a map: each entry becomes an image row keyed by the
        // entry's key and holding its value. With nothing stored, a single empty row named
        // "attachment" is added.
        if (hasStoredValue("attachments")) {
            HashMap<?, ?> attachments = (HashMap<?, ?>) getStoredObject("attachments");
            for (Map.Entry<?, ?> entry : attachments.entrySet()) {
                RowDescriptor row =  RowDescriptor.newInstance((String) entry.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value<>(entry.getValue()));
                attachmentSection.addRow(row);
            }
        }
        else {
            RowDescriptor rowDescriptor = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
            attachmentSection.addRow(rowDescriptor);
        }

        generalSection = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
        formDescriptor.addSection(generalSection);

        // Location choices come from locationOptions: index 0 is used when locationType is inside,
        // index 1 when it is outside. The row can be edited only when both are allowed; otherwise
        // it is fixed to that preset value.
        locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), getStoredValue("location"));
        locationRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(locationOptions);
            }
        });
        locationRow.setRequired(true);
        if (locationType.isInside())
            locationRow.setValue(new Value<SchoolStringOption>(locationOptions.get(0)));
        else if (locationType.isOutside())
            locationRow.setValue(new Value<SchoolStringOption>(locationOptions.get(1)));
        if (!locationType.isBoth())
            locationRow.setDisabled(true);
        generalSection.addRow(locationRow);


        programmeNameEngRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline", getString(R.string.portfolio_programme_name_eng), getStoredValue("programmeNameEng"));
        generalSection.addRow(programmeNameEngRow);

        programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline", getString(R.string.portfolio_programme_name_chi), getStoredValue("programmeNameChi"));
        generalSection.addRow(programmeNameChiRow);

        organisationRow = RowDescriptor.newInstance("organisation", "textViewInline", getString(R.string.portfolio_organisation), getStoredValue("organisation"));
        generalSection.addRow(organisationRow);


        optionalSection = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(optionalSection);

        descriptionRow = RowDescriptor.newInstance("description", "textViewInline", getString(R.string.portfolio_description), getStoredValue("description"));
        optionalSection.addRow(descriptionRow);

        prizeNameEngRow = RowDescriptor.newInstance("prizeNameEng", "textViewInline", getString(R.string.portfolio_prizes_name), getStoredValue("prizeNameEng"));
        optionalSection.addRow(prizeNameEngRow);

        prizeNameChiRow = RowDescriptor.newInstance("prizeNameChi", "textViewInline", getString(R.string.portfolio_prizes_name_chi), getStoredValue("prizeNameChi"));
        optionalSection.addRow(prizeNameChiRow);


        categorySection = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
        formDescriptor.addSection(categorySection);
        // One checkbox row per category type, keyed by its English string and labelled with its
        // toString text. categoryTypes is only filled once loadCategories gets a response, so
        // until then this section has no rows.
        for (int i = 0; i < categoryTypes.size(); i++) {
            RowDescriptor categoryRow = RowDescriptor.newInstance(categoryTypes.get(i).getEngString(), "booleanCheck", categoryTypes.get(i).toString(), getStoredValue(categoryTypes.get(i).getEngString()));
            categorySection.addRow(categoryRow);
        }

        roleSection = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(roleSection);
        participatingRoleRow = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog", getString(R.string.portfolio_participating_role), getStoredValue("participatingRole"));
        participatingRoleRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(roleOptions);
            }
        });
        participatingRoleRow.setRequired(true);
        roleSection.addRow(participatingRoleRow);


        dateSection = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
        formDescriptor.addSection(dateSection);

        // Start and end year pickers share yearOptions. validateForm rejects a start year later
        // than the end year.
        startSchoolYearRow = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_start_school_year), getStoredValue("startSchoolYear"));
        startSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(yearOptions);
            }
        });
        startSchoolYearRow.setRequired(true);
        dateSection.addRow(startSchoolYearRow);

        endSchoolYearRow = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_end_school_year), getStoredValue("endSchoolYear"));
        endSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(yearOptions);
            }
        });
        endSchoolYearRow.setRequired(true);
        dateSection.addRow(endSchoolYearRow);

        // Without a stored end date, the row starts at the current date.
        endDateRow = RowDescriptor.newInstance("endDate", "date", getString(R.string.portfolio_end_date), hasStoredValue("endDate") ? getStoredValue("endDate") : new Value<>(new Date()));
        endDateRow.setRequired(true);
        dateSection.addRow(endDateRow);

        // The picker range is centred on today, not on any stored end date.
        setDatePickerRange(new Date());


        // The manager is set up only after every section is added, so it sees the whole form. Row
        // clicks and value changes are sent to this fragment.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity());
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);
    }


    @Override
    public void loadCategories() {
        // The list is replaced before the request, so a repeated load does not add categories
        // twice. The callback fills it and then refreshForm redraws the form with the new category
        // rows.
        categoryTypes = new ArrayList<PortfolioCategoryType>();
        PortfolioManager.getCategoryTypes(new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement element) {
                JsonArray categoryArray = element.getAsJsonArray();
                for (int i = 0 ; i< categoryArray.size(); i++){
                    JsonObject categoryObject = categoryArray.get(i).getAsJsonObject();
                    PortfolioCategoryType category =  APIHttpClient.parseObject(categoryObject,PortfolioCategoryType.class);
                    categoryTypes.add(category);
                }

                refreshForm();
            }
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // After a failure, categoryTypes stays empty and the category section has no rows.
                showNetworkError();
            }
        });
    }

    /**
     * Only ever sets isFormValid to false, so the caller must set it to true first, as submitForm
     * does. Checks run in an else-if chain, so only the first failing field raises an alert. A
     * missing or empty attachment list skips all other field checks and shows the no-attachment
     * alert.
     */
    public void validateForm() {
        if (formValues.get("attachments") != null && ((List) formValues.get("attachments")).size() != 0) {
            if (formValues.get("location") == null) {
                System.out.println("location fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("startSchoolYear") == null) {
                System.out.println("startyear fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("endSchoolYear") == null) {
                System.out.println("endyear fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (((YearStringOption) formValues.get("startSchoolYear")).value > ((YearStringOption) formValues.get("endSchoolYear")).value) {
                System.out.println("year fail");
                isFormValid = false;
                showInvalidYearAlert();
            } else if (formValues.get("programmeNameEng") == null) {
                System.out.println("activityeng fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("programmeNameChi") == null) {
                System.out.println("activitychi fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("organisation") == null) {
                System.out.println("organisat fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("location") == null) {
                System.out.println("location fail");
                isFormValid = false;
                showIncompleteFormAlert();
            } else if (formValues.get("participatingRole") == null) {
                System.out.println("role fail");
                isFormValid = false;
                showIncompleteFormAlert();
            }
        } else {
            isFormValid = false;
            showNoAttachmentAlert();
        }

        // The category check runs only if the field checks passed, and it reads each category
        // type's ticked flag. The count can equal the size only at the last index, so the alert
        // fires at most once. For example, with three unticked types the count reaches 3 at j = 2
        // and the form fails. With no category types the loop never runs, and the form passes.
        if (isFormValid) { // validate category
            untickedCount = 0;
            for (int j = 0; j < categoryTypes.size(); j++)  {
                if (categoryTypes.get(j).ticked == false)
                    untickedCount++;

                if (untickedCount == categoryTypes.size()) {
                    isFormValid = false;
                    showIncompleteFormAlert();
                    System.out.println("category fail");
                }
            }
        }
    }

    /**
     * Takes a fresh snapshot of the form values and resets the flag before validating, so an
     * earlier failed attempt does not block this one. The body is built from the same values
     * validateForm checked, plus the user's ID.
     */
    public void submitForm() {
        formValues = formDescriptor.getFormValues();
        isFormValid = true;
        validateForm();
        if (isFormValid) {
            showProgress(false);
            MultipartBody.Builder builder = buildRequestBody(formValues);
            builder.addFormDataPart("userID", Integer.toString(this.user.userID));

            PortfolioManager.submitPortfolioRequest(builder.build(), new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    System.out.println(jsonElement);
                    if (jsonElement != null) {
                        JsonObject rootObject = jsonElement.getAsJsonObject();
                        rootObject.getAsJsonObject("data");
                        // The response's "success" flag decides the outcome. When it is true, a
                        // message is shown and, once it is dismissed, the fragment switches to the
                        // main portfolio screen. When it is false, the network error is shown.
                        if (rootObject.get("success").getAsBoolean()) {
                            hideProgress();
                            UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_success, R.string.portfolio_form_save_success, new Runnable() {
                                @Override
                                public void run() {
                                    switchFragment(new PortfolioMainFragment());
                                }
                            });
                        } else {
                            hideProgress();
                            showNetworkError();
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    System.out.print(e);
                    hideProgress();
                    showNetworkError();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.portfolio, menu);
    }


    @Override
    public void onGetImage(String base64) {
        // A result with no pending pick (the screen was recreated meanwhile) reaches no row. The
        // pending listener is used and then cleared, so a later result cannot reach a stale row.
        if (pendingImageListener != null)
            pendingImageListener.onPickImage(base64);
        pendingImageListener = null;
    }

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action button submits the form; the item is still passed on to the superclass.
        if (item.getItemId() == R.id.actionButton) {
            submitForm();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The options menu, and with it the submit action, is turned on only while the fragment is
        // resumed.
        setHasOptionsMenu(false);

    }
    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_new_request);
        setHasOptionsMenu(true);
    }
}
