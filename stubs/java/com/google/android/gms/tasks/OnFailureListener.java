// Stand-in for Google Play services, which Robolectric lacks.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
