// Stand-in for Branch's integration check: logs what it would check.
package io.branch.referral.validators;

import android.content.Context;
import android.util.Log;

public class IntegrationValidator {
    public static void validate(Context context) {
        Log.i("BranchSDK", "integration check for " + context.getPackageName());
    }
}
