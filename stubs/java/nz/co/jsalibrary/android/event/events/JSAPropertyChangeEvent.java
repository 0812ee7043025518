// Stands in for the unavailable jsalibrary utility library: a named property took a new value.
package nz.co.jsalibrary.android.event.events;

public class JSAPropertyChangeEvent {

    private final String mPropertyName;
    private final Object mValue;

    public JSAPropertyChangeEvent(String propertyName, Object value) {
        mPropertyName = propertyName;
        mValue = value;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public Object getValue() {
        return mValue;
    }
}
