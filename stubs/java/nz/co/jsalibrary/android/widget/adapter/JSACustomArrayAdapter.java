// Stands in for the unavailable jsalibrary utility library: an ArrayAdapter with a wrapper per row.
package nz.co.jsalibrary.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/** Inflates each row once, wraps it in a W (through W's View constructor) kept as its tag, then binds it with updateRow. */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> {

    private final Constructor<W> mWrapperConstructor;
    private final int mLayoutResId;

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int layoutResId, List<T> items) {
        super(context, layoutResId, items);
        mLayoutResId = layoutResId;
        try {
            mWrapperConstructor = wrapperClass.getDeclaredConstructor(View.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(wrapperClass + " needs a (View) constructor", e);
        }
        mWrapperConstructor.setAccessible(true);
    }

    protected abstract void updateRow(W wrapper, T item);

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
            try {
                row.setTag(mWrapperConstructor.newInstance(row));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        updateRow((W) row.getTag(), getItem(position));
        return row;
    }
}
