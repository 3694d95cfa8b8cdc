/*
 * Shows a modal dialog where a date is typed as day, month and two-digit year, then hands the
 * result to an OnDateSetListener. newInstance stores the starting date. onCreateDialog builds the
 * three fields with filters and watchers that move focus forward and clear out-of-range values,
 * and its OK handler builds the final date. On invalid or out-of-range input, OK gives the
 * listener the starting date again, if there was one. onStart selects the day and, after a short
 * delay, requests the keyboard.
 */
package ru.calrania.delfinmobile.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.singletones.Preferences;

public class DateInputDialogFragment extends DialogFragment {
    /**
     * Static, so all instances share it: the last newInstance call sets the date that every dialog
     * shows and falls back to. The arguments Bundle carries nothing.
     */
    private static Date _date;
    private EditText dayEditText, monthEditText, yearEditText;
    private OnDateSetListener onDateSetListener;

    public interface OnDateSetListener {
        void onDateSet(Date date);
    }

    public static DateInputDialogFragment newInstance(Date date) {
        DateInputDialogFragment frag = new DateInputDialogFragment();
        Bundle args = new Bundle();
        _date = date;
        frag.setArguments(args);
        return frag;
    }

    /**
     * Set this before OK is pressed; with no listener, OK builds no date and only closes the
     * dialog.
     */
    public void setOnDateSetListener(OnDateSetListener listener) {
        onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.date_input_dialog, null);
        dayEditText = (EditText) dialogView.findViewById(R.id.dayEditText);
        monthEditText = (EditText) dialogView.findViewById(R.id.monthEditText);
        yearEditText = (EditText) dialogView.findViewById(R.id.yearEditText);

        // Prefills the fields from the starting date. The month is shown 1-based because
        // Calendar.MONTH counts from 0, and the year shows only its last two digits, e.g. 2025
        // becomes "25".
        if (_date != null) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(_date.getTime());
            dayEditText.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            monthEditText.setText(String.valueOf(c.get(Calendar.MONTH) + 1));
            yearEditText.setText(String.valueOf(c.get(Calendar.YEAR)).substring(2, 4));
        }

        // Returning "" discards the typed character and null accepts it. A non-digit such as '.'
        // typed in the day field acts as a separator that jumps to the month field. On deletion
        // the source is empty, charAt throws, and the catch lets the edit through.
        dayEditText.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            if (!Character.isDigit(source.charAt(0))) {
                                monthEditText.requestFocus();
                                monthEditText.selectAll();
                                return "";
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        return null;
                    }
                }
        });

        // Same rule for the month field, where a non-digit jumps on to the year.
        monthEditText.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            if (!Character.isDigit(source.charAt(0))) {
                                yearEditText.requestFocus();
                                yearEditText.selectAll();
                                return "";
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        return null;
                    }
                }
        });

        // In the year field, the last one, a non-digit is dropped and the year text is selected
        // again.
        yearEditText.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            if (!Character.isDigit(source.charAt(0))) {
                                yearEditText.requestFocus();
                                yearEditText.selectAll();
                                return "";
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        return null;
                    }
                }
        });

        dayEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A second digit moves on to the month field, so "07" can be typed without
                // touching the screen.
                if (s.length() == 2) {
                    monthEditText.requestFocus();
                    monthEditText.selectAll();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the day when it exceeds 31 or cannot be parsed. The finer check against
                // the month's length happens in the month watcher.
                try {
                    if (dayEditText.getText().length() == 0) return;
                    int day = Integer.parseInt(dayEditText.getText().toString());
                    if (day > 31) {
                        dayEditText.requestFocus();
                        dayEditText.setText("");
                    }
                } catch (Exception e) {
                    // ignore
                    dayEditText.setText("");
                }
            }
        });

        monthEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A second digit moves focus on to the year field.
                if (s.length() == 2) {
                    yearEditText.requestFocus();
                    yearEditText.selectAll();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (monthEditText.getText().length() == 0) return;
                    int month = Integer.parseInt(monthEditText.getText().toString());
                    if (month > 12) {
                        monthEditText.requestFocus();
                        monthEditText.setText("");
                        return;
                    } else {
                        // The year is fixed at 2024, a leap year, so February allows up to 29
                        // here. A day that fits only leap years is rejected later, on OK, by the
                        // non-lenient calendar.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, 2024);
                        calendar.set(Calendar.MONTH, month - 1);
                        int maxDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (dayEditText.getText().length() == 0) return;
                        int day = Integer.parseInt(dayEditText.getText().toString());
                        // E.g. day 31 followed by month 4 gives a maximum of 30, so the day is
                        // cleared and focused for retyping.
                        if (day > maxDaysInMonth) {
                            dayEditText.requestFocus();
                            dayEditText.setText("");
                            return;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                    monthEditText.setText("");
                }
            }
        });


        // Entry starts in the day field.
        dayEditText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView)
                .setTitle("Введите дату")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty or non-numeric field, or a day the chosen month lacks, lands in
                        // the catch. Like an out-of-range year, it then reports the starting date,
                        // if there is one.
                        try {
                            int day = Integer.parseInt(dayEditText.getText().toString());
                            int month = Integer.parseInt(monthEditText.getText().toString());
                            // The typed digits are prefixed with "20": "25" gives 2025, while a
                            // single "5" gives 205, which the range check below rejects.
                            int year = Integer.parseInt("20" + yearEditText.getText().toString());

                            // Outside 2022..2099 the listener gets the starting date back, or
                            // nothing when there was none.
                            if (year < 2022 || year > 2099) {
                                if (_date != null && onDateSetListener != null)
                                    onDateSetListener.onDateSet(_date);
                                return;
                            }

                            if (onDateSetListener != null) {
                                // Создаем дату; a day the month of that year lacks (29.02.2023)
                                // throws here and is taken as an invalid field
                                GregorianCalendar calendar = new GregorianCalendar(year, month-1, day);
                                calendar.setLenient(false);
                                Date date = calendar.getTime();

                                // Передаем дату в слушатель
                                onDateSetListener.onDateSet(date);
                            }
                        } catch (Exception e) {
                            // ignore
                            if (_date != null && onDateSetListener != null)
                                onDateSetListener.onDateSet(_date);
                        }
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without calling the listener.
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        builder.setCancelable(false);
        // Keeps back presses and outside touches from closing the dialog, so only OK or Cancel
        // ends it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The views exist by now, so the day text is selected for overwriting. Focus and the
        // keyboard request follow 300 ms later through a Handler on the calling thread.
        dayEditText.selectAll();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Открываем клавиатуру
                dayEditText.requestFocus();
                Preferences.processSoftKeyboard(getActivity());
            }
        }, 300);
    }

}
