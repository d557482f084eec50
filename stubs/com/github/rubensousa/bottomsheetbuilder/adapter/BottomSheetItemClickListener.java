// Stand-in for rubensousa BottomSheetBuilder's item listener (not served by any registry here): told which item of the sheet was chosen.
package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

public interface BottomSheetItemClickListener {

    void onBottomSheetItemClick(MenuItem item);
}
