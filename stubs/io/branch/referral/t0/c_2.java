// Stand-in for Branch's integration check: logs what it would check.
package io.branch.referral.t0;

import android.content.Context;
import android.util.Log;

public class c_2 {
    public static void h(Context context) {
        Log.i("BranchSDK", "integration check for " + context.getPackageName());
    }
}
