// Stand-in for Google Play services' Api: names a Play services API that a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {
}
