/*
 * Holds what the portfolio activity forms share. Loading is a chain: loadSettings fetches the
 * settings, which supply locationType and the roles. It then fetches the sections, keeps the
 * student-upload ones and runs its next step, which rebuilds the form. A failure at either fetch
 * stops the chain with the network error. onValueChanged records each row change so a rebuilt form
 * keeps its answers, and buildRequestBody turns a value map and the ticked categories into a
 * multipart body. Picked pictures come back through onActivityResult as base64 JPEG text for
 * onGetImage.
 */
package hk.ralteto.schoolinkdev.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * The portfolio activity forms: their sections, rows and option lists, loading what the form
 * needs, the values kept across rebuilds, picture picking, the request body and the alerts.
 */
public abstract class BasePortfolioFormFragment extends BaseFormFragment implements OnFormRowValueChangedListener {
    /**
     * Request code that onActivityResult matches to recognise the picture result.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    protected SectionDescriptor attachmentSection, generalSection, optionalSection, categorySection, roleSection, dateSection;
    protected RowDescriptor locationRow, programmeNameEngRow, programmeNameChiRow, organisationRow, descriptionRow, prizeNameEngRow,
            prizeNameChiRow, participatingRoleRow, startSchoolYearRow, endSchoolYearRow, endDateRow;

    protected Map<String, Object> formValues;
    protected Map<String, Object> prefilledValues = new HashMap<String, Object>();
    protected boolean isFormValid;
    protected int untickedCount;

    /**
     * Nothing in this class adds to it; onValueChanged sets each entry's ticked flag and
     * buildRequestBody sends the ticked ones.
     */
    protected List<PortfolioCategoryType> categoryTypes = new ArrayList<PortfolioCategoryType>();
    /** The sections students upload to. */
    protected List<PortfolioSection> sections = new ArrayList<PortfolioSection>();
    /**
     * Replaced by the settings' roles in loadSettings, which also points roleOptions at the new
     * list; until then roleOptions is this empty list.
     */
    protected List<PortfolioRole> roles = new ArrayList<PortfolioRole>();
    /** Raw lists: the pickers of SchoolStringOption take them (YearStringOptions, PortfolioRoles). */
    protected List yearOptions, roleOptions = roles;
    /** Index 0 inside school, 1 outside. */
    protected List<SchoolStringOption> locationOptions = new ArrayList<SchoolStringOption>();
    /** Where activities may take place. */
    protected PortfolioSettings locationType;

    /**
     * Handed the picked picture as base64 JPEG data.
     */
    public abstract void onGetImage(String image);

    /**
     * For a new activity: loads the settings, shows the form, then loads the categories.
     */
    public void initForm() {
        // A fresh list each time, so calling initForm again does not add the two entries twice.
        locationOptions = new ArrayList<SchoolStringOption>();
        locationOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        locationOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));
        // The form is rebuilt once here and again by loadCategories, whose default is a plain
        // refresh.
        loadSettings(new Runnable() {
            @Override
            public void run() {
                refreshForm();
                loadCategories();
            }
        });
    }

    /**
     * For an existing activity: loads the settings, then the category types (and records).
     */
    public void loadFormData() {
        loadSettings(new Runnable() {
            @Override
            public void run() {
                loadCategories();
            }
        });
    }

    public void loadCategories() {
        // The default only rebuilds; nothing is fetched here.
        refreshForm();
    }

    /**
     * Rebuilds the form on the UI thread from the stored values.
     */
    public void refreshForm() {
        // Posted to the UI thread because it runs from network callbacks; dropped if the fragment
        // has detached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildForm();
                // Progress is hidden only after the rebuild, so it covers the whole chain started
                // by loadSettings.
                hideProgress();
            }
        });
    }

    /**
     * Loads the location mode and roles, then the student-upload sections, then runs next on
     * the UI thread.
     */
    private void loadSettings(final Runnable next) {
        // Shown at once; hidden by refreshForm at the end of the chain or by showLoadError.
        showProgress(false);
        // Defined first but used second: the settings callback below starts the sections request
        // with it.
        final AppManager.GetJsonCallback sectionsCallback = new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                // A new list on each load, so a reload keeps no sections from an earlier answer.
                sections = new ArrayList<PortfolioSection>();
                for (JsonElement element : data.getAsJsonArray()) {
                    PortfolioSection section = APIHttpClient.parseObject(element.getAsJsonObject(), PortfolioSection.class);
                    // Only sections flagged 1 are kept; any other value leaves them out.
                    if (section.isStudentUpload == 1) {
                        sections.add(section);
                    }
                }
                // next runs on the UI thread, and only if the fragment is still attached.
                runOnUiThread(next);
            }

            @Override
            public void onFailure(Exception e) {
                showLoadError();
            }
        };
        PortfolioManager.getSettings(new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                locationType = APIHttpClient.parseObject(data.getAsJsonObject(), PortfolioSettings.class);
                // roles and roleOptions both point at the settings' list, so pickers fed
                // roleOptions see the loaded roles.
                roles = locationType.roles;
                roleOptions = roles;
                // Sections are requested only after the settings arrive, so next never runs
                // without locationType.
                PortfolioManager.getSections(sectionsCallback);
            }

            @Override
            public void onFailure(Exception e) {
                showLoadError();
            }
        });
    }

    private void showLoadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                showNetworkError();
            }
        });
    }

    /**
     * Keeps every value by row tag (pictures together under "attachments", by row tag) and keeps
     * the categories' ticked in step with their check rows.
     */
    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
        String tag = rowDescriptor.getTag();
        SectionDescriptor section = rowDescriptor.getSectionDescriptor();
        // Rows of the section tagged "attachments" share one map stored under that tag, keyed by
        // row tag: rows "photo1" and "photo2" end up as two entries of that map.
        if (section != null && "attachments".equals(section.getTag())) {
            // An existing map is changed in place, then stored again in a new Value wrapper.
            HashMap<String, Object> attachments = hasStoredValue("attachments") ? (HashMap<String, Object>) getStoredObject("attachments") : new HashMap<String, Object>();
            attachments.put(tag, newValue.getValue());
            storeValue("attachments", new Value<HashMap<String, Object>>(attachments));
        } else {
            storeValue(tag, newValue);
        }
        // A row whose tag equals a category's English string is that category's check row; only
        // TRUE ticks it, so null or false unticks.
        for (PortfolioCategoryType categoryType : categoryTypes) {
            if (categoryType.getEngString().equals(tag)) {
                categoryType.ticked = Boolean.TRUE.equals(newValue.getValue());
            }
        }
    }

    public Object getStoredObject(String tag) {
        // Needs the tag to be stored, so callers check hasStoredValue first, as onValueChanged
        // does.
        return getStoredValue(tag).getValue();
    }

    public boolean hasPrefilledValue(String key) {
        return prefilledValues.containsKey(key);
    }

    public Object getPrefilledValue(String key) {
        return prefilledValues.get(key);
    }

    /**
     * The form values as multipart fields: lists as "key[]" fields, dates as yyyy-MM-dd, options
     * by value, roles by roleID, plus "categoryIDs[]" for every ticked category. The category
     * check rows themselves (booleans) are left out.
     */
    public MultipartBody.Builder buildRequestBody(Map<String, Object> values) {
        // FORM gives the body the multipart/form-data type.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // A list ["a", null, "b"] under "tags" sends two "tags[]" parts, "a" and "b".
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    if (item != null) {
                        builder.addFormDataPart(entry.getKey() + "[]", item.toString());
                    }
                }
            } else if (value instanceof Date) {
                // The US locale keeps the digits ASCII whatever the device language.
                builder.addFormDataPart(entry.getKey(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((Date) value));
            } else if (value instanceof PortfolioRole) {
                builder.addFormDataPart(entry.getKey(), Integer.toString(((PortfolioRole) value).roleID));
            } else if (value instanceof SchoolStringOption) {
                builder.addFormDataPart(entry.getKey(), Integer.toString(((SchoolStringOption) value).value));
            } else if (value != null && !(value instanceof Boolean)) {
                builder.addFormDataPart(entry.getKey(), value.toString());
            }
        }
        // Each ticked category adds one part with its id: ticked ids 3 and 7 give two
        // "categoryIDs[]" parts.
        for (PortfolioCategoryType categoryType : categoryTypes) {
            if (categoryType.ticked) {
                builder.addFormDataPart("categoryIDs[]", Integer.toString(categoryType.categoryID));
            }
        }
        return builder;
    }

    public void showChoosePictureDialog() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type; the chooser lets the user pick which app supplies it.
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.portfolio_choose_picture)), REQUEST_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData()));
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 80 whatever the source format, then base64 without
                // line breaks.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                onGetImage(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
            } catch (FileNotFoundException e) {
                // A picture that cannot be opened is only logged, and onGetImage is not called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each alert shows the shared error title with its own message and does nothing on close.
     */
    public void showIncompleteFormAlert() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_error_incomplete, null);
    }

    public void showInvalidYearAlert() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_error_year_range, null);
    }

    public void showNoAttachmentAlert() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_error_no_attachment, null);
    }
}
