/*
 * QMBForm stand-in (no registry serves it): the list adapter behind FormManager. It lists each
 * section as a header, its rows, an add cell for a multi-value section and a footer, and builds
 * each row's cell from plain views. An image row shows a file path or base64 value itself and a
 * web address through the app's Universal Image Loader.
 */
package com.quemb.qmbform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flattens the form's sections into header, row, add and footer items, which are rebuilt on each
 * notifyDataSetChanged. Every cell is built anew from plain views, and no cell is ever recycled.
 * Taps and entered values go back through FormManager.rowClicked and valueChanged, and the add and
 * delete cells change the section's rows.
 */
class FormAdapter extends BaseAdapter {
    private static final int HEADER = 0;
    private static final int ROW = 1;
    private static final int ADD = 2;
    private static final int FOOTER = 3;

    private static class Item {
        final int kind;
        final SectionDescriptor section;
        final RowDescriptor row;

        Item(int kind, SectionDescriptor section, RowDescriptor row) {
            this.kind = kind;
            this.section = section;
            this.row = row;
        }
    }

    private final FormManager manager;
    private final FormDescriptor form;
    private final Activity activity;
    private final List<Item> items = new ArrayList<Item>();
    /** The first row of each multi-value section: added rows take its type, title and config. */
    private final Map<SectionDescriptor, RowDescriptor> templates = new HashMap<SectionDescriptor, RowDescriptor>();
    private int addedRows;

    FormAdapter(FormManager manager, FormDescriptor form, Activity activity) {
        this.manager = manager;
        this.form = form;
        this.activity = activity;
        collectItems();
    }

    private void collectItems() {
        items.clear();
        for (SectionDescriptor section : form.getSections()) {
            if (!TextUtils.isEmpty(section.getTitle())) {
                items.add(new Item(HEADER, section, null));
            }
            for (RowDescriptor row : section.getRows()) {
                items.add(new Item(ROW, section, row));
            }
            if (section.isMultivalueSection()) {
                // The first row a multi-value section shows becomes its template for good, so
                // added rows keep copying it even after that row is deleted. A disabled template
                // hides the add cell.
                if (!templates.containsKey(section) && !section.getRows().isEmpty()) {
                    templates.put(section, section.getRows().get(0));
                }
                RowDescriptor template = templates.get(section);
                if (template == null || !template.isDisabled()) {
                    items.add(new Item(ADD, section, null));
                }
            }
            if (!TextUtils.isEmpty(section.getFooterTitle())) {
                items.add(new Item(FOOTER, section, null));
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        collectItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        Item item = items.get(position);
        return item.row != null ? item.row : item.section;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Cells are never recycled: each one is built for its own row. */
    @Override
    public int getItemViewType(int position) {
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int kind = items.get(position).kind;
        return kind == ROW || kind == ADD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = items.get(position);
        if (item.kind == HEADER) {
            TextView header = label(item.section.getTitle());
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setBackgroundColor(0xFFEEEEEE);
            return header;
        }
        if (item.kind == FOOTER) {
            TextView footer = label(item.section.getFooterTitle());
            footer.setTextSize(12);
            return footer;
        }
        if (item.kind == ADD) {
            TextView add = label("+  " + item.section.getTitle());
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRow(item.section);
                }
            });
            return add;
        }
        return rowCell(item.row);
    }

    private TextView label(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setPadding(dp(16), dp(8), dp(16), dp(8));
        return label;
    }

    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private View rowCell(final RowDescriptor row) {
        final String type = row.getRowType();
        final Object current = row.getValue() == null ? null : row.getValue().getValue();
        final LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setMinimumHeight(dp(48));
        cell.setPadding(dp(16), dp(4), dp(16), dp(4));

        if (row.getSectionDescriptor() != null && row.getSectionDescriptor().isMultivalueSection() && !row.isDisabled()) {
            TextView delete = new TextView(activity);
            delete.setText("\u2212");
            delete.setTextSize(20);
            delete.setPadding(0, 0, dp(12), 0);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow(row);
                }
            });
            cell.addView(delete);
        }

        TextView title = new TextView(activity);
        title.setText(row.isRequired() ? row.getTitle() + " *" : row.getTitle());
        title.setEnabled(!row.isDisabled());
        cell.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final Runnable action;
        if ("textInline".equals(type) || "textViewInline".equals(type)) {
            final EditText edit = new EditText(activity);
            if ("textViewInline".equals(type)) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edit.setMinLines(2);
            } else {
                edit.setSingleLine(true);
            }
            edit.setHint(row.getTitle());
            edit.setText(current == null ? "" : current.toString());
            edit.setEnabled(!row.isDisabled());
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Passes redraw false so the list is not rebuilt under the field being typed
                    // in.
                    manager.valueChanged(row, new Value<String>(s.toString()), false);
                }
            });
            cell.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
            action = new Runnable() {
                @Override
                public void run() {
                    edit.requestFocus();
                }
            };
        } else if ("booleanSwitch".equals(type) || "booleanCheck".equals(type)) {
            final CompoundButton check = "booleanSwitch".equals(type) ? new Switch(activity) : new CheckBox(activity);
            check.setChecked(Boolean.TRUE.equals(current));
            check.setEnabled(!row.isDisabled());
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    manager.valueChanged(row, new Value<Boolean>(checked), true);
                }
            });
            cell.addView(check);
            action = new Runnable() {
                @Override
                public void run() {
                    check.toggle();
                }
            };
        } else {
            String image = "image".equals(type) && current != null ? current.toString() : null;
            boolean isUrl = image != null && (image.startsWith("http://") || image.startsWith("https://"));
            // A web address goes to the image loader. Any other value is tried as a file path,
            // then as base64, and a value that decodes to nothing falls back to a plain text cell.
            Bitmap bitmap = image == null || isUrl ? null : decodeImage(image);
            if (bitmap != null || isUrl) {
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    ImageLoader.getInstance().displayImage(image, imageView);
                }
                cell.addView(imageView, new LinearLayout.LayoutParams(dp(80), dp(80)));
            } else {
                TextView text = new TextView(activity);
                text.setGravity(Gravity.END);
                text.setText(describe(type, current));
                text.setEnabled(!row.isDisabled());
                cell.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
            }
            action = new Runnable() {
                @Override
                public void run() {
                    if ("selectorPickerDialog".equals(type)) {
                        showSelector(row);
                    } else if ("date".equals(type)) {
                        showDatePicker(row, current);
                    } else if ("time".equals(type)) {
                        showTimePicker(row, current);
                    } else if ("image".equals(type) && row.getImageDelegate() != null) {
                        row.getImageDelegate().pickImage(new ImageDelegateListener() {
                            @Override
                            public void onPickImage(String image) {
                                manager.valueChanged(row, new Value<String>(image), true);
                            }
                        });
                    }
                }
            };
        }

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!row.isDisabled()) {
                    manager.rowClicked(row);
                    action.run();
                }
            }
        });
        return cell;
    }

    private String describe(String type, Object value) {
        if (value == null) {
            return "";
        }
        if ("date".equals(type) && value instanceof Date) {
            return DateFormat.getDateFormat(activity).format((Date) value);
        }
        if ("time".equals(type) && value instanceof Date) {
            return DateFormat.getTimeFormat(activity).format((Date) value);
        }
        return value.toString();
    }

    /** An image value that is not a web address is a file path or base64 text. */
    private static Bitmap decodeImage(String image) {
        if (new File(image).isFile()) {
            return BitmapFactory.decodeFile(image);
        }
        try {
            byte[] bytes = Base64.decode(image, Base64.DEFAULT);
            return bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Object config(RowDescriptor row, String key) {
        return row.getCellConfig() == null ? null : row.getCellConfig().get(key);
    }

    private static int step(RowDescriptor row, String key) {
        Object step = config(row, key);
        // A missing, non-integer or non-positive interval counts as 1, which keeps the later
        // modulo from dividing by zero.
        return step instanceof Integer && (Integer) step > 0 ? (Integer) step : 1;
    }

    @SuppressWarnings("unchecked")
    private void showSelector(final RowDescriptor row) {
        if (row.getDataSource() == null) {
            return;
        }
        ((DataSource<Object>) row.getDataSource()).loadData(new DataSourceListener<Object>() {
            @Override
            public void onDataSourceLoaded(final List<Object> list) {
                CharSequence[] names = new CharSequence[list.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = String.valueOf(list.get(i));
                }
                new AlertDialog.Builder(activity)
                        .setTitle(row.getTitle())
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                manager.valueChanged(row, new Value<Object>(list.get(which)), true);
                            }
                        })
                        .show();
            }
        });
    }

    /** The picker stays within FORM_DATE_PICKER_MIN_DATE and FORM_DATE_PICKER_MAX_DATE when set. */
    private void showDatePicker(final RowDescriptor row, Object current) {
        final Calendar calendar = Calendar.getInstance();
        if (current instanceof Date) {
            calendar.setTime((Date) current);
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                manager.valueChanged(row, new Value<Date>(calendar.getTime()), true);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Object minDate = config(row, "FORM_DATE_PICKER_MIN_DATE");
        Object maxDate = config(row, "FORM_DATE_PICKER_MAX_DATE");
        if (minDate instanceof Date) {
            dialog.getDatePicker().setMinDate(((Date) minDate).getTime());
        }
        if (maxDate instanceof Date) {
            dialog.getDatePicker().setMaxDate(((Date) maxDate).getTime());
        }
        dialog.show();
    }

    /**
     * The picked hour and minute are rounded down to FORM_TIME_PICKER_HOUR_INTERVAL and
     * FORM_TIME_PICKER_MINUTE_INTERVAL steps; the row keeps its date.
     */
    private void showTimePicker(final RowDescriptor row, Object current) {
        final Calendar calendar = Calendar.getInstance();
        if (current instanceof Date) {
            calendar.setTime((Date) current);
        }
        final int hourStep = step(row, "FORM_TIME_PICKER_HOUR_INTERVAL");
        final int minuteStep = step(row, "FORM_TIME_PICKER_MINUTE_INTERVAL");
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // For example, with a minute step of 15, a picked 10:37 becomes 10:30. The
                // calendar keeps the row's old date, or today's date when the value is not a Date.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay - hourOfDay % hourStep);
                calendar.set(Calendar.MINUTE, minute - minute % minuteStep);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                manager.valueChanged(row, new Value<Date>(calendar.getTime()), true);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show();
    }

    private void addRow(SectionDescriptor section) {
        RowDescriptor template = templates.get(section);
        // The counter is shared by all sections and never reset. After two adds elsewhere, the
        // first row added to a section tagged notes gets the tag notes_3.
        RowDescriptor row = RowDescriptor.newInstance(section.getTag() + "_" + (++addedRows),
                template != null ? template.getRowType() : "textInline",
                template != null ? template.getTitle() : section.getTitle());
        if (template != null) {
            row.setCellConfig(template.getCellConfig());
        }
        section.addRow(row);
    }

    /** Asks the FORM_MULTI_VALUE_LISTENER of the row's cell config first, when there is one. */
    private void deleteRow(final RowDescriptor row) {
        final SectionDescriptor section = row.getSectionDescriptor();
        Runnable delete = new Runnable() {
            @Override
            public void run() {
                section.removeRow(row);
            }
        };
        Object listener = config(row, "FORM_MULTI_VALUE_LISTENER");
        if (listener instanceof MultiValueListener) {
            ((MultiValueListener) listener).onDeleteButtonClicked(row, delete);
        } else {
            delete.run();
        }
    }
}
