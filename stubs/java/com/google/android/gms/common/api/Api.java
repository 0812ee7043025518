// Stand-in for Google Play services, which Robolectric lacks: names an API for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
