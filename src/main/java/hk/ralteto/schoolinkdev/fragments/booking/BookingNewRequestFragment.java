/*
 * Builds and drives a booking-request form whose rows change with each choice the user makes.
 * Before any row is shown, the semester, the timetable days and the resource types are fetched in
 * a chain. Each value change is stored under its row tag and then routed to a handler. The handler
 * removes and rebuilds the dependent rows, refilling them from the stored values. This lets
 * previous entries survive when rows are recreated. The action button validates the form, packs
 * the values into a BookingRequestForm and pushes the next fragment with it as an argument.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.DateHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPeriods;
import hk.ralteto.schoolinkdev.models.booking.BookingRecurringRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingResourceTypes;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.models.booking.BookingSemesters;
import hk.ralteto.schoolinkdev.models.booking.BookingTimetableDays;
import hk.ralteto.schoolinkdev.models.booking.NumberOption;
import hk.ralteto.schoolinkdev.models.booking.StringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.joda.time.DateTime;

/**
 * The fragment listens for row clicks, row additions and removals, and value changes from the form
 * manager. It is also the multi-value listener that getFormConfig puts into every cell config,
 * which is how onDeleteButtonClicked reaches it.
 */
public class BookingNewRequestFragment extends BaseFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener, OnFormRowChangeListener, MultiValueListener {

    /**
     * Filled by loadResourceTypes. The type picker's data source hands over this same list each
     * time the picker opens, so it always sees the latest contents.
     */
    private ArrayList<BookingResourceTypes> resourceTypes;
    /**
     * Rebuilt on every resource type change. Index 0 is always the synthetic "any" entry, and the
     * server results follow it.
     */
    ArrayList<BookingResources> resources;
    /**
     * Created empty in onActivityCreated and refilled from the timetable-days response before
     * resource types load.
     */
    private ArrayList<BookingTimetableDays> timetableDays;
    /**
     * Stays null until the first fetch succeeds. onActivityCreated treats a non-null value as
     * "data already loaded" and builds the form at once. Its endDate caps every date picker, so
     * getFormConfig and setFirstBookableDate need it set.
     */
    private BookingSemesters semester;
    /**
     * Null until a type's resources arrive. destinationRow is only created when the type has a
     * destination field, which is why validateForm tests it for null.
     */
    RowDescriptor resourceRow, destinationRow;
    SectionDescriptor generalSection;
    /**
     * Both rows are created in buildForm. The remarks row becomes required when the chosen type's
     * remarksField is 1.
     */
    private RowDescriptor purposeRow,
            remarksRow;

    /**
     * The calendar date row exists once the form is built. The time type row exists only for
     * scheduleType "both". Period rows and time rows replace each other, and removePeriodRows
     * clears all four.
     */
    private SectionDescriptor dateTimeSection;
    private RowDescriptor calendarDateRow,
            timeTypeRow,
            startPeriodRow,
            endPeriodRow,
            startTimeRow,
            endTimeRow;

    /**
     * The recurring section exists only when repeatMode is "recurring". The consecutive section
     * exists only when repeatMode is "consecutive" and the chosen resource allows more than one
     * day. Each is null otherwise.
     */
    private SectionDescriptor
            recurringSection,
            consecutiveSection;

    /**
     * Each of these rows is null while hidden. Every handler removes the old row before adding a
     * new one, so a row never appears twice.
     */
    private RowDescriptor
            consecutiveDaysRow,
            isConsecutiveRow,
            isRecurringRow,
            repeatUntilRow,
            repeatEndDateRow;

    /**
     * Holds one checkbox per entry of weekDays. Each checkbox's tag and title are the weekday
     * string itself.
     */
    private SectionDescriptor recurringWeekDaysSection;

    /**
     * The same strings serve as row tags, labels and stored-value keys, and are joined into
     * weekDayTypes on submit.
     */
    private List<String> weekDays;

    public BookingNewRequestFragment() {
        super();
        weekDays = DateHelper.getWeekDays();
    }

    /**
     * Only the first validation error picks the dialog, and exactly one dialog is shown before
     * returning false. The purpose row is tested before the failing row's tag. So whenever any
     * error exists and the purpose is empty, the purpose message wins, even if another row failed.
     */
    public boolean validateForm() {
        List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();

        if (errors.size() > 0) {
            final FormItemDescriptor errorRow = errors.get(0).getRowDescriptor();

            if (purposeRow.getValue() == null || ((String) purposeRow.getValue().getValue()).isEmpty()) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_purpose, null);
            } else if (errorRow.getTag().equals("destination") && destinationRow != null && (destinationRow.getValue() == null || ((String) destinationRow.getValue().getValue()).isEmpty())) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_destination, null);
            } else if (errorRow.getTag().equals("remarks") && remarksRow != null && (remarksRow.getValue() == null || ((String) remarksRow.getValue().getValue()).isEmpty())) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_remarks, null);
            } else if (errorRow.getTag().equals("recurringWeekDays")) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_weekdays, null);
            } else {
                // Fallback message: the failing row's title is placed into the general error text
                // through String.format.
                UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_general), errorRow.getTitle()), null);
            }

            return false;
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null semester means the earlier loads already ran for this instance. The form is
        // then rebuilt from the kept lists and stored values without any network call.
        if (semester != null) {
            buildForm();
        } else {
            showProgress(false);
            // The lists are created before the calls start, so the success callbacks can clear and
            // fill them.
            resourceTypes = new ArrayList<>();
            resources = new ArrayList<>();
            timetableDays = new ArrayList<>();

            // The chain runs semester, then timetable days, then resource types (in
            // loadResourceTypes), then buildForm. Each step starts only from the previous step's
            // success. This guarantees semester is set before getFormConfig reads its endDate. A
            // failure at any step hides progress, shows the network error and leaves the form
            // unbuilt.
            BookingManager.getSemester(new AppManager.GetJsonCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    hideProgress();
                    showNetworkError();
                }

                @Override
                public void onSuccess(JsonElement result) {
                    semester = APIHttpClient.parseObject(result.getAsJsonObject(), BookingSemesters.class);

                    BookingManager.getTimetableDays(new AppManager.GetJsonCallback() {
                        @Override
                        public void onSuccess(JsonElement result) {
                            // Clearing first keeps a repeated load from appending duplicates.
                            timetableDays.clear();

                            final JsonArray array = result.getAsJsonArray();

                            for (int i = 0; i < array.size(); i++) {
                                final BookingTimetableDays timetableDay = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingTimetableDays.class);
                                timetableDays.add(timetableDay);
                            }

                            loadResourceTypes();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            hideProgress();
                            showNetworkError();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The booking menu's action button is relabelled as "next". Pressing it leads to the next
        // fragment rather than sending anything from here.
        inflater.inflate(R.menu.booking, menu);
        menu.findItem(R.id.actionButton).setTitle(R.string.booking_next);
    }

    @Override
    public void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable runnable) {
        // A row with no value is removed at once by running the supplied runnable. Otherwise the
        // runnable only runs if the user confirms. The message shows the row's value, which is
        // cast to String.
        if (rowDescriptor.getValue() == null) {
            runnable.run();
        } else {
            UIHelpers.showConfirmDialog(
                    getActivity(),
                    getString(R.string.confirm_delete_title),
                    String.format(getString(R.string.confirm_delete_message_parameter), (String)rowDescriptor.getValue().getValue()),
                    runnable
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionButton) {
            // The event is reported as handled even when validation fails and nothing is
            // submitted.
            if (validateForm()) {
                this.submitRequest();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The menu is switched off while paused and back on in onResume, so the action button is
        // only offered while this fragment is in front.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.booking_menu_new_request);
        setHasOptionsMenu(true);
    }

    @Override
    public void onRowAdded(RowDescriptor row, SectionDescriptor section) {
        // Only rows added to the weekday section trigger a scroll, bringing the newly appended
        // checkboxes into view.
        if (section.getTag().equals("recurringWeekDays")) {
            this.scrollToNewRow();
        }
    }

    @Override
    public void onRowChanged(RowDescriptor row, SectionDescriptor section) {
        // Toggling the recurring switch adds or removes rows at the end of the list, so the view
        // scrolls toward them.
        if (row.getTag().equals("isRecurring")) {
            this.scrollToNewRow();
        }
    }

    @Override
    public void onRowRemoved(RowDescriptor row, SectionDescriptor section) {
        // Forgets the removed row's value. Later lookups by that tag, such as the weekday checks
        // in submitRequest, then no longer see it.
        if (hasStoredValue(row.getTag())) {
            storedValues.remove(row.getTag());
        }
    }

    @Override
    public void onValueChanged(RowDescriptor row, Value<?> oldValue, Value<?> newValue) {
        final String tag = row.getTag();
        // The value is stored before dispatching because the handlers read other inputs back
        // through getStoredValue. For example, loadPeriods takes the type and resource from the
        // stored values, not from the rows.
        storeValue(tag, newValue);

        if (tag.equals("resourceTypeID")) {
            this.onResourceTypeChanged(row, newValue);
        } else if (tag.equals("resourceID")) {
            this.onResourceChanged(row, newValue);
        } else if (tag.equals("calendarDate")) {
            // A date change and a time type change both rerun the schedule logic, which rebuilds
            // the period or time rows.
            this.refreshSchedule(row, newValue);
        } else if (tag.equals("timeType")) {
            this.refreshSchedule(row, newValue);
        } else if (tag.equals("isRecurring")) {
            this.onRecurringChanged(row, newValue);
        } else if (tag.equals("isConsecutive")) {
            this.onConsecutiveChanged(row, newValue);
        } else if (tag.equals("repeatUntil")) {
            this.onRepeatUntilChanged(row, newValue);
        }
    }

    /**
     * Posts the chosen date as yyyy-MM-dd, plus the type and resource IDs when they are stored.
     * Choosing the "any" resource sends resourceID "-1". The period rows are added later, on the
     * UI thread, once the response arrives.
     */
    public void loadPeriods() {
        this.showProgress(false);

        // The calendar date row always holds a value, because buildForm and onResourceTypeChanged
        // both set one through setFirstBookableDate.
        final DateTime currentDate = new DateTime((Date) calendarDateRow.getValue().getValue());

        FormBody.Builder builder = new FormBody.Builder()
                .add("calendarDate", currentDate.toString("yyyy-MM-dd"));
        if (hasStoredValue("resourceTypeID")) {
            builder.add("resourceTypeID", Integer.toString(
                    ((BookingResourceTypes) getStoredValue("resourceTypeID").getValue()).resourceTypeID
            ));
        }
        if (hasStoredValue("resourceID")) {
            builder.add("resourceID", Integer.toString(
                    ((BookingResources) getStoredValue("resourceID").getValue()).resourceID
            ));
        }

        BookingManager.getPeriods(builder.build(), new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                BookingNewRequestFragment.this.hideProgress();

                JsonArray array = result.getAsJsonArray();

                // An empty list adds no period rows and only tells the user that no period is
                // available for that date.
                if (array.size() == 0) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_period, null);
                } else {
                    // Adding rows touches the list view, so it is moved onto the UI thread rather
                    // than left on the callback's thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addPeriodRows(array);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                hideProgress();
                showNetworkError();
            }
        });
    }

    public void addTimeRows() {
        // Any existing period or time rows go first, so switching modes or dates never leaves
        // duplicates behind.
        removePeriodRows();

        startTimeRow = RowDescriptor.newInstance(
                "startTime",
                "time",
                getString(R.string.booking_start_time),
                hasStoredValue("startTime") ? getStoredValue("startTime") : new Value<>(new Date())
        );
        startTimeRow.setRequired(true);
        dateTimeSection.addRow(startTimeRow);

        endTimeRow = RowDescriptor.newInstance(
                "endTime",
                "time",
                getString(R.string.booking_end_time),
                hasStoredValue("endTime") ? getStoredValue("endTime") : new Value<>(new Date())
        );
        endTimeRow.setRequired(true);
        dateTimeSection.addRow(endTimeRow);
    }

    public void onConsecutiveChanged(RowDescriptor row, Value<?> newValue) {
        // The days row is always dropped first. It is only rebuilt when the switch is on and a
        // resource is stored, since the choices depend on that resource.
        if (consecutiveDaysRow != null) {
            consecutiveSection.removeRow(consecutiveDaysRow);
            consecutiveDaysRow = null;
        }
        if ((boolean)newValue.getValue() && hasStoredValue("resourceID")) {
            consecutiveDaysRow = RowDescriptor.newInstance(
                    "consecutiveDays",
                    "selectorPickerDialog",
                    getString(R.string.booking_consecutive_days),
                    getStoredValue("consecutiveDays")
            );
            // The options are built when the picker loads, from whatever resource is stored at
            // that moment.
            consecutiveDaysRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    BookingResources resource = (BookingResources)getStoredValue("resourceID").getValue();

                    ArrayList<NumberOption> numbers = new ArrayList<>();

                    // One option per allowed day. For example, maxBookingDays 3 gives "1 Day", "2
                    // Days" and "3 Days" with values 1, 2 and 3. A value of 0 or less gives an
                    // empty list.
                    for (int i = 1; i <= resource.maxBookingDays; i++) {
                        numbers.add(new NumberOption(
                                String.format(i == 1 ? "%d Day" : "%d Days", i),
                                i
                        ));
                    }

                    dataSourceListener.onDataSourceLoaded(numbers);
                }
            });
            consecutiveDaysRow.setRequired(true);
            consecutiveSection.addRow(consecutiveDaysRow);
        }
    }

    public void submitRequest() {
        // Form values are keyed by row tag. The casts assume validateForm passed, so the type and
        // resource pickers hold objects.
        Map<String, Object> values = formDescriptor.getFormValues();
        BookingResourceTypes resourceType = (BookingResourceTypes) values.get("resourceTypeID");
        BookingResources resource = (BookingResources) values.get("resourceID");
        BookingRequestForm request = new BookingRequestForm();

        request.bookingPurpose = (String) values.get("bookingPurpose");
        request.destination = (String) values.get("destination");
        request.remarks = (String) values.get("remarks");
        request.resourceTypeID = resourceType.resourceTypeID;
        request.resourceID = resource.resourceID;
        request.calendarDate = new DateTime(values.get("calendarDate")).toString("yyyy-MM-dd");

        // Time type: 1 = by period, 2 = by time
        if (resourceType.scheduleType.equals("both")) {
            request.timeType = ((NumberOption) values.get("timeType")).value;
        } else if (resourceType.scheduleType.equals("byPeriod")) {
            request.timeType = 1;
        } else if (resourceType.scheduleType.equals("byTime")) {
            request.timeType = 2;
        }

        // For a period booking, the time rows are absent and values.get returns null. Joda's
        // DateTime treats null as the current instant, so both strings then carry the current
        // time.
        DateTime startTime = new DateTime(values.get("startTime"));
        DateTime endTime = new DateTime(values.get("endTime"));

        // Seconds are forced to zero. For example, a picked 9:05 becomes "09:05:00".
        request.startTime = startTime.toString("HH:mm:00");
        request.endTime = endTime.toString("HH:mm:00");

        BookingPeriods startPeriod = (BookingPeriods) values.get("startPeriodID");
        BookingPeriods endPeriod = (BookingPeriods) values.get("endPeriodID");

        // Both period IDs are copied only when a start period exists. Both period rows are
        // required, so they are expected to be filled together.
        if (startPeriod != null) {
            request.startPeriodID = startPeriod.periodID;
            request.endPeriodID = endPeriod.periodID;
        }

        // Both flags default to false, so a type with neither repeat mode sends a one-off request.
        request.isRecurring = false;
        request.isConsecutive = false;

        // Only the flags that match the type's repeatMode are read. This mirrors which section
        // onResourceTypeChanged or onResourceChanged created.
        if (resourceType.repeatMode.equals("recurring")) {
            request.isRecurring = (boolean)values.get("isRecurring");

            if (request.isRecurring) {
                try {
                    // Checked weekdays are read from the stored values in weekDays order. For
                    // example, if the first and third entries are checked, the result is those two
                    // strings joined by a comma. Any exception while reading yields an empty
                    // string.
                    List<String> weekDaysList = new ArrayList<>();
                    for (int i = 0; i < weekDays.size(); i++) {
                        String weekDay = weekDays.get(i);
                        if (hasStoredValue(weekDay) && (boolean) getStoredValue(weekDay).getValue()) {
                            weekDaysList.add(weekDay);
                        }
                    }

                    request.weekDayTypes = TextUtils.join(",", weekDaysList);
                } catch (Exception e) {
                    request.weekDayTypes = "";
                    e.printStackTrace();
                }
                request.repeatUntil = ((StringOption) values.get("repeatUntil")).value;
                // With no end date row, values.get returns null, and the date becomes today's date
                // under Joda's null handling.
                request.repeatEndDate = new DateTime(values.get("repeatEndDate")).toString("yyyy-MM-dd");
            }
        } else if (resourceType.repeatMode.equals("consecutive") && resource.maxBookingDays > 1) {
            request.isConsecutive = (boolean)values.get("isConsecutive");
            if (request.isConsecutive) {
                request.consecutiveDays = ((NumberOption) values.get("consecutiveDays")).value;
            }
        }

        Bundle args = new Bundle();
        // The whole request travels to the next fragment as a serializable argument. Nothing is
        // sent to the server here.
        args.putSerializable("form", request);

        Fragment nextFrag = new BookableResourcesFragment();
        nextFrag.setArguments(args);
        pushFragment(nextFrag);
    }

    @Override
    public void buildForm() {
        super.buildForm();

        generalSection = SectionDescriptor.newInstance("general", getString(R.string.booking_general_information));
        formDescriptor.addSection(generalSection);

        RowDescriptor resourceTypeRow = RowDescriptor.newInstance(
                "resourceTypeID",
                "selectorPickerDialog",
                getString(R.string.booking_resource_type),
                getStoredValue("resourceTypeID")
        );
        // Hands over the resourceTypes list that loadResourceTypes filled before calling
        // buildForm.
        resourceTypeRow.setDataSource(new DataSource<BookingResourceTypes>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(resourceTypes);
            }
        });
        resourceTypeRow.setRequired(true);
        generalSection.addRow(resourceTypeRow);

        purposeRow = RowDescriptor.newInstance(
                "bookingPurpose",
                "textInline",
                getString(R.string.booking_purpose),
                getStoredValue("bookingPurpose")
        );
        generalSection.addRow(purposeRow);

        remarksRow = RowDescriptor.newInstance(
                "remarks",
                "textViewInline",
                getString(R.string.booking_remarks),
                getStoredValue("remarks")
        );
        generalSection.addRow(remarksRow);

        dateTimeSection = SectionDescriptor.newInstance("datetime", getString(R.string.booking_date_settings));
        formDescriptor.addSection(dateTimeSection);

        calendarDateRow = RowDescriptor.newInstance(
                "calendarDate",
                "date",
                getString(R.string.booking_calendar_date),
                hasStoredValue("calendarDate") ? getStoredValue("calendarDate") : new Value<>(new Date())
        );
        calendarDateRow.setRequired(true);
        // Overwrites the value just given with today's date and sets the picker minimum to today.
        // The row must already exist here because the method sets its value.
        setFirstBookableDate(null);

        dateTimeSection.addRow(calendarDateRow);

        // Listeners are registered only after the rows exist. The replay below then runs with the
        // manager already in place.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity(), false);
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowChangeListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        if (hasStoredValue("resourceTypeID")) {
            this.onResourceTypeChanged(resourceTypeRow, getStoredValue("resourceTypeID"));
        }
    }

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
    }

    public void refreshSchedule(RowDescriptor row, Value<?> newValue) {
        // The old period and time rows are removed first. Nothing new is added when no type is
        // stored, when the date is null, or, for "both", when no time type has been chosen yet.
        removePeriodRows();

        if (hasStoredValue("resourceTypeID")) {
            final BookingResourceTypes resourceType = (BookingResourceTypes) getStoredValue("resourceTypeID").getValue();
            final Date date = (Date) calendarDateRow.getValue().getValue();

            if (date == null) {
                return;
            }

            // Time type 1 loads periods from the server, and time type 2 shows start and end time
            // pickers. A type with only one schedule mode skips this choice. For example, "byTime"
            // goes straight to addTimeRows.
            if (resourceType.scheduleType.equals("both")) {
                if (timeTypeRow.getValue() == null) {
                    return;
                }

                final int timeType = ((NumberOption) timeTypeRow.getValue().getValue()).value;
                if (timeType == 1) {
                    this.loadPeriods();
                } else if (timeType == 2) {
                    this.addTimeRows();
                }
            } else if (resourceType.scheduleType.equals("byTime")) {
                this.addTimeRows();
            } else if (resourceType.scheduleType.equals("byPeriod")) {
                this.loadPeriods();
            }
        }
    }

    @Override
    public HashMap<String, Object> getFormConfig() {
        // Every cell config starts with pickers limited from today to the semester end, with
        // 1-hour and 5-minute steps. It also names this fragment as the multi-value listener.
        // Reading semester.endDate requires the semester to be loaded.
        final HashMap<String, Object> config = super.getFormConfig();

        config.put("FORM_DATE_PICKER_MIN_DATE", new Date());
        config.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semester.endDate, "yyyy-MM-dd").toDate());
        config.put("FORM_TIME_PICKER_HOUR_INTERVAL", 1);
        config.put("FORM_TIME_PICKER_MINUTE_INTERVAL", 5);
        config.put("FORM_MULTI_VALUE_LISTENER", this);

        return config;
    }

    public void loadResourceTypes() {
        // Asks for the types available to the default user, fills resourceTypes, and then builds
        // the form on the UI thread as the last step of the startup chain.
        BookingManager.getResourceTypes(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                resourceTypes.clear();

                final JsonArray array = result.getAsJsonArray();

                for (int i = 0; i < array.size(); i++) {
                    final BookingResourceTypes resourceType = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResourceTypes.class);
                    resourceTypes.add(resourceType);
                }

                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buildForm();
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                hideProgress();
                showNetworkError();
            }
        });
    }

    public void onResourceChanged(RowDescriptor row, final Value<?> newValue) {
        // This is only reached once a type is stored, because the resource row is created after a
        // type is picked. The casts assume both values are model objects.
        final BookingResources resource = (BookingResources) newValue.getValue();
        final BookingResourceTypes resourceType = (BookingResourceTypes) getStoredValue("resourceTypeID").getValue();

        // The footer combines the remarks. If both exist, the type remarks come first, then a
        // blank line, then the resource remarks. If only one exists, it is shown alone. If the
        // resource has none, the type's remarks are used, which may be null.
        if (resource.remarks != null) {
            if (resourceType.remarks != null) {
                generalSection.setFooterTitle(resourceType.remarks + "\n\n" + resource.remarks);
            } else {
                generalSection.setFooterTitle(resource.remarks);
            }
        } else {
            generalSection.setFooterTitle(resourceType.remarks);
        }

        // Moves the date and its picker minimum to this resource's first bookable date.
        setFirstBookableDate(resource);

        // The consecutive section is always rebuilt for the new resource, because the number of
        // allowed days differs per resource.
        if (consecutiveSection != null) {
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }
        if (resourceType.repeatMode.equals("consecutive")) {
            if (resource.maxBookingDays > 1) {

                consecutiveSection = SectionDescriptor.newInstance("consecutiveSetting", getString(R.string.booking_consecutive_settings));
                formDescriptor.addSection(consecutiveSection);

                isConsecutiveRow = RowDescriptor.newInstance(
                        "isConsecutive",
                        "booleanSwitch",
                        getString(R.string.booking_is_consecutive),
                        hasStoredValue("isConsecutive") ? getStoredValue("isConsecutive") : new Value<>(false)
                );
                consecutiveSection.addRow(isConsecutiveRow);
            }
            // Replays a stored switch value, so the days picker returns with its earlier choice.
            if (consecutiveSection != null && hasStoredValue("isConsecutive")) {
                this.onConsecutiveChanged(row, getStoredValue("isConsecutive"));
            }
        }
    }

    protected void setFirstBookableDate(BookingResources resource) {
        // With no resource, today's date is used. The date becomes both the row's value and its
        // picker minimum. The config is rebuilt from getFormConfig so the other settings stay in
        // place, and the maximum remains the semester end.
        Date date;
        if (resource != null) {
            date = resource.getFirstBookableDate();
        } else {
            date = new Date();
        }
        calendarDateRow.setValue(new Value<>(date));

        final HashMap<String, Object> config = getFormConfig();
        config.put("FORM_DATE_PICKER_MIN_DATE", date);
        config.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semester.endDate, "yyyy-MM-dd").toDate());
        calendarDateRow.setCellConfig(config);
    }

    public void onResourceTypeChanged(RowDescriptor row, final Value<?> newValue) {
        // The rows for the old type are removed at once, but the resources arrive asynchronously.
        // Meanwhile the time type, date, schedule and repeat rows are rebuilt synchronously. The
        // resource row and any destination row appear later, when the callback runs.
        final BookingResourceTypes resourceType = (BookingResourceTypes) newValue.getValue();

        if (resourceRow != null) {
            generalSection.removeRow(resourceRow);
            resourceRow = null;
        }

        if (destinationRow != null) {
            generalSection.removeRow(destinationRow);
            destinationRow = null;
        }

        // Until a resource is chosen, the footer shows only the type's remarks.
        generalSection.setFooterTitle(resourceType.remarks);

        remarksRow.setRequired(resourceType.remarksField == 1);

        this.showProgress(false);

        BookingManager.getResources(resourceType.resourceTypeID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                resources.clear();

                // First entry stands for any resource of the selected type
                BookingResources anyResource = new BookingResources();
                // The ID -1 is what loadPeriods and submitRequest forward when this entry is
                // picked.
                anyResource.resourceID = -1;
                anyResource.resourceName = String.format(getString(R.string.booking_any), resourceType.getName());
                resources.add(anyResource);

                final JsonArray array = result.getAsJsonArray();

                for (int i = 0; i < array.size(); i++) {
                    final BookingResources resource = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResources.class);
                    resources.add(resource);
                }

                hideProgress();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resourceRow = RowDescriptor.newInstance(
                                "resourceID",
                                "selectorPickerDialog",
                                getString(R.string.booking_resource),
                                getStoredValue("resourceID")
                        );
                        resourceRow.setRequired(true);
                        // Index 1 places the resource row right after the type picker, and the
                        // destination row goes at index 2 below it.
                        generalSection.addRow(resourceRow, 1);
                        resourceRow.setDataSource(new DataSource<BookingResources>() {
                            @Override
                            public void loadData(DataSourceListener dataSourceListener) {
                                dataSourceListener.onDataSourceLoaded(resources);
                            }
                        });

                        if (resourceType.hasDestinationField()) {
                            destinationRow = RowDescriptor.newInstance(
                                    "destination",
                                    "textInline",
                                    getString(R.string.booking_destination),
                                    getStoredValue("destination")
                            );
                            generalSection.addRow(destinationRow, 2);
                        }

                        // If a resource was stored, its change handler is replayed, restoring the
                        // footer, the bookable date and the consecutive rows.
                        if (hasStoredValue("resourceID")) {
                            onResourceChanged(row, getStoredValue("resourceID"));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                hideProgress();
                showNetworkError();
            }
        });

        // A time type picker is only shown for types that allow both scheduling modes. Any old
        // picker is removed first.
        if (timeTypeRow != null) {
            dateTimeSection.removeRow(timeTypeRow);
            timeTypeRow = null;
        }

        if (resourceType.scheduleType.equals("both")) {
            timeTypeRow = RowDescriptor.newInstance(
                    "timeType",
                    "selectorPickerDialog",
                    getString(R.string.booking_time_type),
                    getStoredValue("timeType")
            );
            timeTypeRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRequests.timeTypes(getActivity()));
                }
            });
            timeTypeRow.setRequired(true);
            dateTimeSection.addRow(timeTypeRow);
        }

        // The date and its minimum fall back to today. Once a resource is chosen,
        // onResourceChanged applies that resource's first bookable date.
        this.setFirstBookableDate(null);

        // Runs with the new type right away. A resourceID still stored from earlier is included if
        // this leads to loadPeriods.
        this.refreshSchedule(row, newValue);

        // All repeat sections are cleared. The recurring section is rebuilt below when the mode is
        // "recurring", and the consecutive section is rebuilt later by onResourceChanged.
        if (recurringSection != null) {
            formDescriptor.removeSection(recurringSection);
            recurringSection = null;
        }

        if (recurringWeekDaysSection != null) {
            formDescriptor.removeSection(recurringWeekDaysSection);
            recurringWeekDaysSection = null;
        }
        if (consecutiveSection != null) {
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }

        if (resourceType.repeatMode.equals("recurring")) {
            recurringSection = SectionDescriptor.newInstance("recurringSetting", getString(R.string.booking_recurring_settings));

            formDescriptor.addSection(recurringSection);

            isRecurringRow = RowDescriptor.newInstance(
                    "isRecurring",
                    "booleanSwitch",
                    getString(R.string.booking_is_recurring),
                    hasStoredValue("isRecurring") ? getStoredValue("isRecurring") : new Value<>(false)
            );

            recurringSection.addRow(isRecurringRow);

            // Replays a stored switch value, so the repeat rows and weekday checkboxes come back.
            if (hasStoredValue("isRecurring")) {
                this.onRecurringChanged(row, getStoredValue("isRecurring"));
            }
        }
    }

    public void onRepeatUntilChanged(RowDescriptor row, Value<?> newValue) {
        // The end date row exists only while repeatUntil is "specificDate", and any earlier row is
        // removed first.
        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }
        final String repeatUntil = ((StringOption) newValue.getValue()).value;
        if (repeatUntil.equals("specificDate")) {
            final HashMap<String, Object> config = getFormConfig();
            // The minimum end date is the stored resource's first bookable date. Without a
            // resource it stays today, which matches the config's own default minimum. The same
            // date is the row's starting value when nothing is stored.
            Date minimumDate = new Date();

            if (hasStoredValue("resourceID")) {
                final BookingResources resource = (BookingResources) getStoredValue("resourceID").getValue();
                minimumDate = resource.getFirstBookableDate();
                config.put("FORM_DATE_PICKER_MIN_DATE", minimumDate);
            }

            repeatEndDateRow = RowDescriptor.newInstance(
                    "repeatEndDate",
                    "date",
                    getString(R.string.booking_end_date),
                    hasStoredValue("repeatEndDate") ? getStoredValue("repeatEndDate") : new Value<>(minimumDate)
            );
            recurringSection.addRow(repeatEndDateRow);

            // The config is applied after the row is added, so the picker gets the adjusted
            // minimum.
            repeatEndDateRow.setCellConfig(config);
        }
    }

    public void addPeriodRows(JsonArray array) {
        // The response is parsed once, and both pickers share the same list. An empty array adds
        // nothing.
        if (array.size() > 0) {

            final ArrayList<BookingPeriods> periodList = new ArrayList<>();

            for (int i = 0; i < array.size(); i++) {
                final BookingPeriods period = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingPeriods.class);
                periodList.add(period);
            }

            startPeriodRow = RowDescriptor.newInstance(
                    "startPeriodID",
                    "selectorPickerDialog",
                    getString(R.string.booking_start_period),
                    getStoredValue("startPeriodID")
            );
            startPeriodRow.setDataSource(new DataSource<BookingPeriods>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(periodList);
                }
            });
            startPeriodRow.setRequired(true);
            dateTimeSection.addRow(startPeriodRow);

            endPeriodRow = RowDescriptor.newInstance(
                    "endPeriodID",
                    "selectorPickerDialog",
                    getString(R.string.booking_end_period),
                    getStoredValue("endPeriodID")
            );
            endPeriodRow.setDataSource(new DataSource<BookingPeriods>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(periodList);
                }
            });
            endPeriodRow.setRequired(true);
            dateTimeSection.addRow(endPeriodRow);
        }
    }

    protected void scrollToNewRow() {
        // Posting delays the scroll until the list has taken in the new rows. The target is the
        // third item from the end, so a list of 20 items scrolls to position 17.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(listView.getAdapter().getCount() - 3);
            }
        });
    }

    public void onRecurringChanged(RowDescriptor row, Value<?> newValue) {
        // The weekday section, the repeat-until row and the end date row are all cleared, whatever
        // the new value is. They are rebuilt only when the switch is on.
        if (recurringWeekDaysSection != null) {
            formDescriptor.removeSection(recurringWeekDaysSection);
            recurringWeekDaysSection = null;
        }

        if (repeatUntilRow != null) {
            recurringSection.removeRow(repeatUntilRow);
            repeatUntilRow = null;
        }

        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }

        if ((boolean) newValue.getValue()) {
            repeatUntilRow = RowDescriptor.newInstance(
                    "repeatUntil",
                    "selectorPickerDialog",
                    getString(R.string.booking_repeat_until),
                    getStoredValue("repeatUntil")
            );
            repeatUntilRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRecurringRequests.untilTypes(getActivity()));
                }
            });
            repeatUntilRow.setRequired(true);
            recurringSection.addRow(repeatUntilRow);

            recurringWeekDaysSection = SectionDescriptor.newInstance("recurringWeekDays", getString(R.string.booking_recurring_weekdays));
            formDescriptor.addSection(recurringWeekDaysSection);

            // One checkbox per weekday, each restored from its stored value or else unchecked.
            for (int i = 0; i < weekDays.size(); i++) {
                String weekDay = weekDays.get(i);
                RowDescriptor weekDayRow = RowDescriptor.newInstance(
                        weekDay,
                        "booleanCheck",
                        weekDay,
                        hasStoredValue(weekDay) ? getStoredValue(weekDay) : new Value<>(false)
                );
                recurringWeekDaysSection.addRow(weekDayRow);
            }
            // Replays the stored repeat-until choice, so the end date row returns when it was
            // "specificDate".
            if (hasStoredValue("repeatUntil")) {
                this.onRepeatUntilChanged(repeatUntilRow, getStoredValue("repeatUntil"));
            }
        }
    }

    /**
     * Clears both the period pickers and the time pickers. Every schedule path calls this before
     * adding its own rows, so only one kind ever shows.
     */
    public void removePeriodRows() {
        if (startPeriodRow != null) {
            dateTimeSection.removeRow(startPeriodRow);
            startPeriodRow = null;
        }
        if (endPeriodRow != null) {
            dateTimeSection.removeRow(endPeriodRow);
            endPeriodRow = null;
        }
        if (startTimeRow != null) {
            dateTimeSection.removeRow(startTimeRow);
            startTimeRow = null;
        }
        if (endTimeRow != null) {
            dateTimeSection.removeRow(endTimeRow);
            endTimeRow = null;
        }
    }
}
