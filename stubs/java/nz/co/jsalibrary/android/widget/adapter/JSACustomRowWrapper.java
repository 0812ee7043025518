// Stands in for the unavailable jsalibrary utility library: holds the views of one adapter row.
package nz.co.jsalibrary.android.widget.adapter;

import android.view.View;

/** Subclasses look up their views in the row once, when it is inflated. */
public class JSACustomRowWrapper {

    public JSACustomRowWrapper(View row) {
    }
}
