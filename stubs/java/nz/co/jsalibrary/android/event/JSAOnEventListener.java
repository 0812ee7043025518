// Stands in for the unavailable jsalibrary utility library: listens for events.
package nz.co.jsalibrary.android.event;

public interface JSAOnEventListener<T> {

    void onEvent(T event);
}
