// Stand-in for Google Places' AutocompleteFilter (com.google.android.gms.location.places.AutocompleteFilter):
// a narrowing of autocomplete results. The app passes none (null), so it holds nothing.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
