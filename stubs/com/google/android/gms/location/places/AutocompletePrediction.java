// Stand-in for Google Places' AutocompletePrediction (com.google.android.gms.location.places.AutocompletePrediction):
// one suggestion from the place server: its place id and texts. A style given to a text getter
// is put over the parts that matched the input.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;
    private final int[] fullTextMatches;
    private final String primaryText;
    private final int[] primaryTextMatches;
    private final String secondaryText;

    /** The matches are offset/length pairs. */
    AutocompletePrediction(String placeId, String fullText, int[] fullTextMatches,
                           String primaryText, int[] primaryTextMatches, String secondaryText) {
        this.placeId = placeId;
        this.fullText = fullText;
        this.fullTextMatches = fullTextMatches;
        this.primaryText = primaryText;
        this.primaryTextMatches = primaryTextMatches;
        this.secondaryText = secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(fullText, fullTextMatches, matchStyle);
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, primaryTextMatches, matchStyle);
    }

    /**
     * This stub ignores the style. Places also styles the matched parts of the secondary text.
     */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return secondaryText;
    }

    /** The buffer's items do not change, so an item is already its own frozen copy. */
    public AutocompletePrediction freeze() {
        return this;
    }

    @Override
    public String toString() {
        return fullText;
    }

    private static CharSequence styled(String text, int[] matches, CharacterStyle style) {
        if (style == null || matches.length == 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i + 1 < matches.length; i += 2) {
            int start = Math.max(0, Math.min(text.length(), matches[i]));
            int end = Math.max(start, Math.min(text.length(), matches[i] + matches[i + 1]));
            spannable.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
