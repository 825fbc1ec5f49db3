// Stand-in for the Android support library's android.support.v4.content.ContextCompat
// (com.android.support:support-compat), which no registry we reach serves. Only the member the
// app calls: reading a colour resource.
package android.support.v4.content;

import android.content.Context;

/**
 * Context helpers that hand over to the platform's own calls.
 */
public class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Returns the colour (ARGB) of the colour resource, resolved with the context's theme.
     */
    public static int getColor(Context context, int id) {
        // Needs API 23; library doesn't.
        return context.getColor(id);
    }

}
