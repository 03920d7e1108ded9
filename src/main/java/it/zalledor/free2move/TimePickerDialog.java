/*
 * newInstance stores the calendar both in a static field and in the fragment's arguments.
 * onCreateDialog builds the platform time picker with the activity as its context, starting at the
 * hour and minute read from the arguments. It takes the 24-hour format from the device setting and
 * forwards the picked hour and minute to the static listener.
 */
package it.zalledor.free2move;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The time twin of DatePickerFragment: shows a time picker and hands the chosen hour and minute
 * to the listener.
 */
public final class TimePickerDialog extends BaseDialogFragment
{
    /**
     * These statics are shared by every instance: the last newInstance or setTimeSetListener call
     * wins.
     */
    static Context context;

    static Calendar calendar;

    static OnTimeSelectedListener listener;

    public interface OnTimeSelectedListener
    {
        void onTimeSet(int hour, int minute);
    }

    /**
     * The context, calendar and listener are static, as in DatePickerFragment.
     */
    public static TimePickerDialog newInstance(Context context, Calendar calendar)
    {
        TimePickerDialog fragment = new TimePickerDialog();
        // The application context is stored, so the static field does not keep an activity alive.
        TimePickerDialog.context = context.getApplicationContext();
        TimePickerDialog.calendar = calendar;
        Bundle args = new Bundle();
        // The arguments are restored when the fragment is re-created, which is why onCreateDialog
        // reads the calendar from here rather than from the static.
        args.putSerializable("calendar", calendar);
        fragment.setArguments(args);
        return fragment;
    }

    public static void setTimeSetListener(OnTimeSelectedListener listener)
    {
        TimePickerDialog.listener = listener;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        Calendar calendar = (Calendar) getArguments().getSerializable("calendar");
        return new android.app.TimePickerDialog(context, new android.app.TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public final void onTimeSet(TimePicker view, int hour, int minute)
            {
                // setTimeSetListener must have been called before a time is picked, or this throws
                // NullPointerException.
                listener.onTimeSet(hour, minute);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
    }
}
