package ir.obvito.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DevTools {

    /**
     * Opens the link with an ACTION_VIEW intent from the given context. A missing link, or one
     * that no app opens, does nothing.
     */
    public static void OpenURL(Context context, String url)
    {
        if (url == null)
            return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {

        }
    }
}
