/*
 * Shows a light holo date picker dialog whose OK button reports the picker's current date to the
 * caller, and wires an EditText to open that dialog on touch and fill itself with the picked date.
 * The dialog reaches the superclass's private picker and calendar through reflection. Before
 * Lollipop it also swaps in month names from the app's short_months array and sets an optional
 * title. DatePickerOptions carries the title, the allowed range as either an age interval or a
 * date interval, the error resource and the default date. initView uses those options to validate
 * each pick and to choose the date shown when the field is empty.
 */
package com.briletec.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.briletec.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.zaldevel.R;

public class DatePickerDialogEx extends DatePickerDialog {

    private final int mTitleId;
    private final int mInitialYear;
    private final int mInitialMonth;
    private final int mInitialDay;
    /**
     * Filled by reflection from the superclass field of the same name; the OK button and the month
     * renaming both depend on it.
     */
    protected DatePicker mDatePicker;
    protected Calendar mCalendar;

    public DatePickerDialogEx(Context context, final OnDateSetListener callBack, int titleId, int year, int monthOfYear, int dayOfMonth) {
        super(context, THEME_HOLO_LIGHT, null, year, monthOfYear, dayOfMonth);

        mTitleId = titleId;
        mInitialYear = year;
        mInitialMonth = monthOfYear;
        mInitialDay = dayOfMonth;

        // Given a default instance first, so it stays usable if reflection does not find the
        // superclass field.
        mCalendar = Calendar.getInstance();
        // Must run before initializePicker and init, which both use mDatePicker.
        pullDatePickerRefFromSuper();
        initializePicker(context, callBack);
        // Registers this dialog as the change listener; its onDateChanged is empty.
        mDatePicker.init(mInitialYear, mInitialMonth, mInitialDay, this);
        setCalendarDate(mInitialYear, mInitialMonth, mInitialDay);

        // Applies the title again each time the dialog is shown.
        setOnShowListener((dialog -> setTitle()));
    }

    /**
     * Left empty so picker changes trigger nothing; the date is read only when OK is pressed.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
    }

    private void initializePicker(Context context, final OnDateSetListener callBack) {
        Resources res = context.getResources();
        setCancelable(true);
        setTitle();
        setIcon(0);
        // The caller's listener is invoked from here, because the superclass was given null as its
        // listener.
        setButton(DialogInterface.BUTTON_POSITIVE,   res.getText(android.R.string.ok), (dialog, which) -> {
            // Clearing focus first commits any value still being typed into a spinner field before
            // the getters read it.
            mDatePicker.clearFocus();
            callBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(android.R.string.cancel), this);

        // From Lollipop on, the default month names are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return;

        String names[] = context.getResources().getStringArray(R.array.short_months);
        // The month spinner's field name and its setter differ between older releases, so both the
        // field and the method are chosen by version.
        String monthSpinnerName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "mMonthSpinner" : "mMonthPicker";

        try {
            for (Field field: mDatePicker.getClass().getDeclaredFields()) {
                if (field.getName().equals("mShortMonths")) {
                    field.setAccessible(true);
                    field.set(mDatePicker, names);
                } else if (field.getName().equals(monthSpinnerName)) {
                    field.setAccessible(true);
                    Object monthPicker = field.get(mDatePicker);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Method m = monthPicker.getClass().getDeclaredMethod("setDisplayedValues", String[].class);
                        m.setAccessible(true);
                        m.invoke(monthPicker, (Object)names);
                    } else {
                        Method m = monthPicker.getClass().getDeclaredMethod("setRange", int.class, int.class, String[].class);
                        m.setAccessible(true);
                        // Months are numbered 1 to 12 here, and the names supply their labels.
                        m.invoke(monthPicker, 1, 12, (Object)names);
                    }
                }
            }

            //обновляем визуально данные
            Method m = mDatePicker.getClass().getDeclaredMethod("updateSpinners");
            m.setAccessible(true);
            m.invoke(mDatePicker);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTitle() {
        // -1: the options name no title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mTitleId != -1)
            setTitle(mTitleId);
    }

    /**
     * The month is zero-based as in Calendar, so 0 is January.
     */
    private void setCalendarDate(int year, int month, int day) {
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
    }

    /**
     * Scans only the direct superclass's declared fields; a field that is missing or unreadable
     * leaves the current value in place.
     */
    private void pullDatePickerRefFromSuper() {
        Field[] fields = DatePickerDialogEx.class.getSuperclass().getDeclaredFields();
        for (Field field:fields) {
            if (field.getName().equals("mDatePicker")) {
                field.setAccessible(true);
                try {
                    mDatePicker = (DatePicker)field.get(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (field.getName().equals("mCalendar")) {
                field.setAccessible(true);
                try {
                    mCalendar = (Calendar)field.get(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void initView(final Context context, final EditText input, final DatePickerOptions options) {
        // Acts only on ACTION_UP, so one tap opens one dialog. Returning false leaves the touch to
        // the EditText's own handling.
        View.OnTouchListener listener = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                DatePickerDialog.OnDateSetListener callBack = (picker, year, month, dayOfMonth) -> {
                    // The year is passed with 1900 subtracted, mirroring the getYear() + 1900
                    // below: a pick of 1990 goes in as 90.
                    Date date = Utils.localDate(year-1900, month, dayOfMonth);
                    if (options.checkDate(date))
                        input.setText(Utils.DATE_FORMAT.format(date));
                    else {
                        // The cast requires the context to be an Activity; when the date is
                        // rejected the field keeps its old text.
                        AlertFragment.create().setMessage(options.buildError(context)).show((Activity)context);
                    }

                };
                Date date = getDate(input);
                if (date == null)
                    date = options.getDefDate();
                // Date's deprecated getters give a 1900-based year, a zero-based month and the day
                // of the month, so a getYear() of 90 becomes 1990.
                new DatePickerDialogEx(context, callBack, options.getTitle(), date.getYear() + 1900, date.getMonth(), date.getDate()).show();
            }
            return false;
        };

        // Removing the key listener stops typing, so text only arrives through the dialog or
        // through setDate.
        input.setKeyListener(null);
        input.setOnTouchListener(listener);
    }

    public static Date getDate(final EditText input) {
        return Utils.parseDate(input.getText().toString(), null);
    }

    public static void setDate(final EditText input, final Date date) {
        // A null date clears the field.
        input.setText(date != null ? Utils.DATE_FORMAT.format(date) : "");
    }
    
    /**
     * One error resource serves both kinds of range; whichever interval setter ran last sets it.
     */
    public static class DatePickerOptions {
        private int titleId = -1;
        private int minAge = -1;
        private int maxAge = -1;
        private int defAge = -1;//age
        private Date minDate = null;
        private Date maxDate = null;
        private Date defDate = null;
        private int errorResId = -1;

        private SimpleDateFormat dateFormat = null;

        public DatePickerOptions() {}

        public int getTitle() {
            return titleId;
        }

        public DatePickerOptions setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public DatePickerOptions setAgeInterval(int minAge, int maxAge, int errorResId) {
            this.minAge = minAge;
            this.maxAge = maxAge;
            this.errorResId = errorResId;
            return this;
        }

        public DatePickerOptions setDefAge(int defAge) {
            this.defAge = defAge;
            return this;
        }

        public DatePickerOptions setDateInterval(Date minDate, Date maxDate, int errorResId) {
            return setDateInterval(minDate, maxDate, errorResId, null);
        }

        public DatePickerOptions setDateInterval(Date minDate, Date maxDate, int errorResId, SimpleDateFormat dateFormat) {
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.errorResId = errorResId;
            this.dateFormat = dateFormat;
            return this;
        }

        public DatePickerOptions setDefDate(Date defDate) {
            this.defDate = defDate;
            return this;
        }

        /**
         * Age mode applies only when both ages are 0 or more, and then the age from Utils.getAge
         * must lie in the closed interval: limits of 18 to 65 reject 17 and accept 65. Otherwise
         * each date bound is inclusive and a null bound is open.
         */
        public boolean checkDate(Date date) {
            if (minAge >= 0 && maxAge >= 0) {
                int age = Utils.getAge(date);
                return age >= minAge && age <= maxAge;
            } else
                return (minDate == null || date.compareTo(minDate) >= 0) && (maxDate == null || date.compareTo(maxDate) <= 0);
        }
        
        /**
         * With a date format, an open (null) bound is given as an empty text.
         */
        public String buildError(Context context) {
            // Age mode passes both ages as format arguments. Date mode passes the formatted bounds
            // only when a format was given; otherwise the resource is used as plain text.
            if (minAge >= 0 && maxAge >= 0)
                return context.getResources().getString(errorResId, minAge, maxAge);
            else
                return (dateFormat == null) ? context.getResources().getString(errorResId) 
                        : context.getResources().getString(errorResId, minDate == null ? "" : dateFormat.format(minDate),
                                maxDate == null ? "" : dateFormat.format(maxDate));
        }

        public Date getDefDate() {
            // A positive default age wins over defDate: an age of 30 gives today's day and month
            // thirty years back. Zero or a negative age falls through to defDate, and then to
            // today.
            if (defAge > 0) {
                Calendar dob = Utils.nowDate();
                dob.add(Calendar.YEAR, -defAge);
                return dob.getTime();
            } else if (defDate != null)
                return defDate;
            else
                return Utils.nowDate().getTime();
        }
    }
}
