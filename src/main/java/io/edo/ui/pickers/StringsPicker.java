/*
 * Shows an action sheet with up to two wheel pickers, each listing strings, and returns the chosen
 * index and string of each wheel when Done is tapped. Constructors and setters fill the two string
 * lists from lists, from string arrays, or from int arrays rendered as decimal text, and they also
 * store the default indices and titles. onViewCreated then binds the views and applies the stored
 * titles. It sizes each wheel to its list or hides the wheel when the list is empty, and wires
 * Done and Cancel. Both buttons dismiss the sheet; only Done reports to the listener.
 */
package io.edo.ui.pickers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.CustomActionSheet;
import io.edo.utils.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringsPicker extends CustomActionSheet
{
    StringsPickerListener mStringsPickerListener;
    private String title;
    private String cancelButtonTitle;
    private String doneButtonTitle;

    private TextView tvTitle;
    private Button btCancel;
    private Button btDone;
    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;

    private List<String> strings1;
    private List<String> strings2;
    /**
     * An index of -1 leaves the wheel at its own starting value. Any other value is passed to
     * setValue when the view is built.
     */
    private int defaultIndex1 = 0;
    private int defaultIndex2 = 0;

    /**
     * Stores both lists by reference.
     */
    public StringsPicker(Activity activity, String title, List<String> strings1, List<String> strings2)
    {
        super(activity);
        this.title = title;
        this.strings1 = strings1;
        this.strings2 = strings2;
    }

    /**
     * The mixed constructors route each side through the matching setter. An int array becomes its
     * decimal strings, and a string array becomes a fixed-size list view of that array.
     */
    public StringsPicker(Activity activity, String title, List<String> stringListOfInts1, int[] valuesOfInts2)
    {
        super(activity);
        this.title = title;
        this.strings1 = stringListOfInts1;
        setStrings2(valuesOfInts2);
    }

    public StringsPicker(Activity activity, String title, int[] valuesOfInts1, List<String> stringListOfInts2)
    {
        super(activity);
        this.title = title;
        setStrings1(valuesOfInts1);
        this.strings2 = stringListOfInts2;
    }

    public StringsPicker(Activity activity, String title, int[] valuesOfInts1, int[] valuesOfInts2)
    {
        super(activity);
        this.title = title;
        setStrings1(valuesOfInts1);
        setStrings2(valuesOfInts2);
    }

    public StringsPicker(Activity activity, String title, int[] valuesOfInts1, String[] stringListOfInts2)
    {
        super(activity);
        this.title = title;
        setStrings1(valuesOfInts1);
        setStrings2(stringListOfInts2);
    }

    public StringsPicker(Activity activity, String title, String[] stringListOfInts1, int[] valuesOfInts2)
    {
        super(activity);
        this.title = title;
        setStrings1(stringListOfInts1);
        setStrings2(valuesOfInts2);
    }

    public StringsPicker(Activity activity, String title, String[] stringListOfInts1, String[] stringListOfInts2)
    {
        super(activity);
        this.title = title;
        setStrings1(stringListOfInts1);
        setStrings2(stringListOfInts2);
    }

    @Override
    public
    @LayoutRes
    int getLayoutRes()
    {
        return R.layout.strings_picker;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so later writes to the array
     * change the wheel labels.
     */
    public void setStrings1(String[] stringListOfInts)
    {
        this.strings1 = Arrays.asList(stringListOfInts);
    }

    public void setStrings2(String[] stringListOfInts)
    {
        this.strings2 = Arrays.asList(stringListOfInts);
    }

    /**
     * Converts each int to its decimal text, e.g. {5, 10, 15} gives "5", "10", "15". A null or
     * empty array leaves strings1 as it was instead of clearing it.
     */
    public void setStrings1(int[] valuesOfInts)
    {
        if (valuesOfInts != null && valuesOfInts.length > 0)
        {
            strings1 = new ArrayList<>();

            for (int i = 0; i < valuesOfInts.length; i++)
                strings1.add("" + valuesOfInts[i]);
        }
    }

    /**
     * Applies the same conversion for the second wheel; null or empty input keeps the current
     * strings2.
     */
    public void setStrings2(int[] valuesOfInts)
    {
        if (valuesOfInts != null && valuesOfInts.length > 0)
        {
            strings2 = new ArrayList<>();

            for (int i = 0; i < valuesOfInts.length; i++)
                strings2.add("" + valuesOfInts[i]);
        }
    }

    /**
     * Only read in onViewCreated, so it must be set before the view is built to take effect; -1
     * skips setValue.
     */
    public void setDefaultIndex1(int startIndex)
    {
        this.defaultIndex1 = startIndex;
    }

    public void setDefaultIndex2(int startIndex)
    {
        this.defaultIndex2 = startIndex;
    }


    @Override
    public void onViewCreated(View view)
    {
        tvTitle = view.findViewById(R.id.tv_title);
        setTitle(title);

        btCancel = view.findViewById(R.id.bt_cancel);
        setCancelButtonTitle(cancelButtonTitle);

        btDone = view.findViewById(R.id.bt_done);
        setDoneButtonTitle(doneButtonTitle);

        numberPicker1 = view.findViewById(R.id.numberPicker1);
        // When the list has entries, the wheel's range is 0 to size - 1, e.g. three strings give
        // 0..2. The formatter shows the string at each index instead of the number.
        if (Lists.size(strings1) > 0)
        {
            numberPicker1.setMinValue(0);
            numberPicker1.setMaxValue(strings1.size() - 1);

            if (defaultIndex1 != -1)
                numberPicker1.setValue(defaultIndex1);

            numberPicker1.setFormatter(new NumberPicker.Formatter()
            {
                @Override
                public String format(int i)
                {
                    return strings1.get(i);
                }
            });
        } else
        {
            // Done still reads a hidden wheel's value, but the size check there turns it into a
            // null string.
            numberPicker1.setVisibility(View.GONE);
        }

        numberPicker2 = view.findViewById(R.id.numberPicker2);
        if (Lists.size(strings2) > 0)
        {
            numberPicker2.setMinValue(0);
            numberPicker2.setMaxValue(strings2.size() - 1);

            if (defaultIndex2 != -1)
                numberPicker2.setValue(defaultIndex2);
            numberPicker2.setFormatter(new NumberPicker.Formatter()
            {
                @Override
                public String format(int i)
                {
                    return strings2.get(i);
                }
            });
        } else
        {
            numberPicker2.setVisibility(View.GONE);
        }

        btDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mStringsPickerListener != null)
                {
                    // Each string is looked up only when the index lies inside its list; otherwise
                    // the listener gets the index with a null string.
                    int indexInData1 = numberPicker1.getValue();
                    String title1 = null;
                    if (Lists.size(strings1) > indexInData1)
                    {
                        title1 = strings1.get(indexInData1);
                    }

                    int indexInData2 = numberPicker2.getValue();
                    String title2 = null;
                    if (Lists.size(strings2) > indexInData2)
                    {
                        title2 = strings2.get(indexInData2);
                    }

                    // Both pairs are reported together in one call, even when one wheel is hidden.
                    mStringsPickerListener.onStringsPicked(indexInData1, title1, indexInData2, title2);
                }
                // Dismisses whether or not a listener is set.
                dismiss();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * The title is stored so that onViewCreated can reapply it once tvTitle exists.
     */
    public void setTitle(String title)
    {
        this.title = title;

        setTextViewText(tvTitle, title);
    }

    /**
     * Before onViewCreated the button is null, so the title is only stored and is applied when the
     * view is built. A null title leaves the layout's text in place.
     */
    public void setCancelButtonTitle(String title)
    {
        this.cancelButtonTitle = title;

        if (btCancel != null && title != null)
            Sydalio.setText(btCancel, title);
    }

    /**
     * Follows the same store-then-apply rule as the cancel title.
     */
    public void setDoneButtonTitle(String title)
    {
        this.doneButtonTitle = title;

        if (btDone != null && title != null)
            Sydalio.setText(btDone, title);
    }

    public void setStringsPickerListener(StringsPickerListener StringsPickerListener)
    {
        this.mStringsPickerListener = StringsPickerListener;
    }

    /**
     * Indices are wheel positions; a string is null when its index lies outside its list.
     */
    public interface StringsPickerListener
    {
        void onStringsPicked(int indexInData1, String data1, int indexInData2, String data2);
    }
}
