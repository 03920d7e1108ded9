/*
 * Shows a date picker dialog seeded from a Calendar and reports the chosen year, month and day to
 * a listener held in a static field. newInstance stores the calendar in the fragment arguments,
 * and onCreateDialog reads it back from there. An optional range limits the choice: from API 11 it
 * is set as the picker's minimum and maximum, and on older releases onDateChanged clamps the date.
 */
package it.zalledor.free2move;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import it.zalledor.freetomove.tiemme.R;

import it.zalledor.free2move.business.stoppoint.TimeRange;

import java.util.Calendar;
import java.util.TimeZone;

public final class DatePickerFragment extends BaseDialogFragment
{
    private DatePickerDialog dialog;

    protected boolean hasTwoPanes = false;

    /**
     * Static, so every instance shares it. Each newInstance call overwrites this field and the
     * calendar, keeping the application context rather than the caller's.
     */
    static Context context;

    static Calendar calendar;

    /**
     * Limits in milliseconds. They must be assigned before onCreateDialog builds the dialog, and
     * below API 11 they are also read on each date change.
     */
    public TimeRange range;

    /**
     * Static and shared by all instances. It must be set before a date is confirmed, because
     * dateSetListener calls it without a null check.
     */
    static OnDateSelectedListener listener;

    public interface OnDateSelectedListener
    {
        void onDateSet2(int year, int month, int day);
    }

    public static DatePickerFragment newInstance(Context context, Calendar calendar)
    {
        DatePickerFragment fragment = new DatePickerFragment();
        DatePickerFragment.context = context.getApplicationContext();
        DatePickerFragment.calendar = calendar;
        Bundle args = new Bundle();
        args.putSerializable("calendar", calendar);
        fragment.setArguments(args);
        return fragment;
    }

    public static void setDateSetListener(OnDateSelectedListener listener)
    {
        DatePickerFragment.listener = listener;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public final void onDateSet(DatePicker view, int year, int month, int day)
        {
            // The month is zero-based, as in Calendar.MONTH, so January arrives as 0.
            listener.onDateSet2(year, month, day);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

        if (Build.VERSION.SDK_INT < 11)
        {
            setStyle(STYLE_NORMAL, R.style.Theme_f2m_Dialog);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        Calendar calendar = (Calendar) getArguments().getSerializable("calendar");
        dialog = new DatePickerDialog(context, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
        {
            @Override
            public final void onDateChanged(DatePicker view, int year, int month, int date)
            {
                if (Build.VERSION.SDK_INT < 11)
                {
                    // The picked day is compared as midnight UTC. For example, if startTime is
                    // noon UTC and that same day is picked, midnight is earlier, so the picker is
                    // reset to startTime's fields. Those fields are read in UTC, so the result is
                    // still that day.
                    Calendar current = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    current.clear();
                    current.set(year, month, date);

                    if (range != null)
                    {
                        if (current.getTimeInMillis() < range.startTime)
                        {
                            // Clamp to the minimum if less than minimum
                            current.setTimeInMillis(range.startTime);
                            view.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                        }
                        else if (current.getTimeInMillis() > range.endTime)
                        {
                            // Clamp to the maximum if greater than maximum
                            current.setTimeInMillis(range.endTime);
                            view.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                        }
                    }
                    else
                    {
                        // From API 11 the whole check is skipped, because the limits are set on
                        // the picker after the dialog is built.
                        super.onDateChanged(view, year, month, date);
                    }
                }
            }
        };

        if (range != null && Build.VERSION.SDK_INT >= 11)
        {
            dialog.getDatePicker().setMinDate(range.startTime);
            dialog.getDatePicker().setMaxDate(range.endTime);
        }

        return dialog;
    }
}
