// Stands in for the unavailable jsalibrary utility library: tells a running job to stop.
package nz.co.jsalibrary.android.service;

public interface JSAStoppableProcess {

    boolean isStopped();
}
