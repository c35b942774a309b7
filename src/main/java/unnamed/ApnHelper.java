package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Access to the device's telephony APN provider, which configureApn writes.
 */
public final class ApnHelper {
    public static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
    public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public final ContentResolver resolver;
    /** The provider takes a preferred APN per subscription ("preferapn/subId/N") from API 22. */
    public final boolean supportsSubId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

    public ApnHelper(Context context) {
        this.resolver = context.getContentResolver();
    }
}
