/*
 * Flattens a stop list and the selected stop's sub-stops into one run of rows, with the sub-stops
 * at the positions right after mSelectedIndex. checkIfSubStopClicked and calculateSelectedIndex
 * map a row position back to a sub-stop or to a stop index, and getItem and getView both rely on
 * that mapping. setSelectedIndex swaps the sub-stop list without refreshing the list, whereas
 * setSelectedSubStop does refresh it. getView indents sub-stop rows and colours the selected
 * sub-stop.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a tour's stops, with the sub-stops of the selected stop listed (indented) right after it.
 * Row positions therefore differ from stop indexes after the selected stop.
 */
public class MYTTourStopNavigationAdapter extends ArrayAdapter<MYTTourStop> {

    private final List<MYTTourStop> mTourStops;
    private List<MYTTourStop> mSubStops = new ArrayList<>();
    /**
     * -1 means no stop is selected, so no sub-stop rows exist and positions equal stop indexes.
     */
    private int mSelectedIndex = -1;
    private MYTTourStop mSelectedSubStop;

    public MYTTourStopNavigationAdapter(Context context, List<MYTTourStop> tourStops) {
        super(context, R.layout.text_row, tourStops);
        mTourStops = tourStops;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        // An index out of range clears the sub-stops. No notifyDataSetChanged is called here, so
        // the new rows appear only after the list is refreshed.
        mSubStops = index >= 0 && index < mTourStops.size() ? mTourStops.get(index).getSubStops() : new ArrayList<MYTTourStop>();
    }

    public void setSelectedSubStop(MYTTourStop subStop) {
        mSelectedSubStop = subStop;
        notifyDataSetChanged();
    }

    /**
     * The sub-stop in the row, or null when the row is a stop.
     */
    public MYTTourStop checkIfSubStopClicked(int position) {
        // Example: with selected index 2 and 3 sub-stops, rows 3, 4 and 5 give subIndex 0, 1 and
        // 2. Row 6 gives 3, so null is returned because that row is a stop.
        int subIndex = position - mSelectedIndex - 1;
        return mSelectedIndex >= 0 && subIndex >= 0 && subIndex < mSubStops.size() ? mSubStops.get(subIndex) : null;
    }

    /**
     * The index of the stop in the row (a stop row).
     */
    public int calculateSelectedIndex(int position) {
        // Rows past the selected stop are shifted back by the sub-stop count. With index 2 and 3
        // sub-stops, row 6 is stop 3. For a sub-stop row the result does not point at that
        // sub-stop, so check checkIfSubStopClicked first, as getItem does.
        return mSelectedIndex >= 0 && position > mSelectedIndex ? position - mSubStops.size() : position;
    }

    @Override
    public int getCount() {
        // The count grows by the selected stop's sub-stops, which keeps getCount in step with the
        // position mapping above.
        return mTourStops.size() + mSubStops.size();
    }

    @Override
    public MYTTourStop getItem(int position) {
        MYTTourStop subStop = checkIfSubStopClicked(position);
        return subStop != null ? subStop : mTourStops.get(calculateSelectedIndex(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.text_row, parent, false));
        MYTTourStop stop = getItem(position);
        boolean isSubStop = checkIfSubStopClicked(position) != null;
        row.setText(stop.getName());
        int padding = row.getPaddingTop();
        // Sub-stop rows get three times the top padding on the left, which indents them.
        row.setPadding(isSubStop ? padding * 3 : padding, padding, padding, padding);

        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (colorPalette != null) {
            // Sub-stops are matched by id, so a different object for the same sub-stop still shows
            // as selected.
            boolean selectedSubStop = isSubStop && mSelectedSubStop != null && mSelectedSubStop.getId() == stop.getId();
            row.setTextColor(selectedSubStop ? colorPalette.getSecondaryColor() : colorPalette.getTextColor());
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
        }
        return row;
    }
}
