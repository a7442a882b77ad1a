package cloud.alredex.goj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * CrossPackageSharer shares string data with packages signed with the same key.
 *
 * To share a string, call saveString(context, key, value).
 *
 * To load that string from a peer who has the same signing key, start the intent from
 * buildRequestIntent() for a result and read the value with readResult().
 */
public class CrossPackageSharer extends Activity {
    /**
     * Extra names are shared by the requesting and the answering side, so both packages must use
     * the same strings.
     */
    private static final String KEY_EXTRA_NAME = "key";
    private static final String VALUE_EXTRA_NAME = "value";

    /**
     * Builds an intent that can be invoked via StartActivityForResult().
     * The activity response will contain the requested extra data, if the request is successful.
     */
    public static Intent buildRequestIntent(String packageName, String k) {
        Intent intent = new Intent();
        // The peer package must declare an activity with this exact class name, because the intent
        // targets it by name.
        intent.setClassName(packageName, "cloud.alredex.goj.CrossPackageSharer");
        intent.putExtra(KEY_EXTRA_NAME, k);
        return intent;
    }

    public static String readResult(Intent intent) {
        return intent.getStringExtra(VALUE_EXTRA_NAME);
    }

    public static void saveString(Context context, String k, String v) {
        // Each package keeps its own preferences file, so the peer answers from the data saved in
        // its own package.
        SharedPreferences sp = context.getSharedPreferences(sharedPrefsName(context),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(k, v);
        // apply() writes asynchronously, so a request arriving immediately afterwards may still
        // find the earlier value.
        editor.apply();
    }

    public static String sharedPrefsName(Context context) {
        // For example, "cloud.alredex.goj" gives "cloud.alredex.goj.crossPackageSharedData".
        return context.getPackageName() + ".crossPackageSharedData";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every failure in this block, including a missing caller or a mismatched signature,
        // declines the request through the catch below.
        try {
            // Only respond to callers signed with the same key.
            String requestingPackage = getCallingPackage();
            String myPackage = getPackageName();
            final PackageManager pm = getPackageManager();
            PackageInfo requesting = pm.getPackageInfo(requestingPackage, PackageManager.GET_SIGNATURES);
            PackageInfo us = pm.getPackageInfo(myPackage, PackageManager.GET_SIGNATURES);
            // Only the first signature of each package is compared.
            if (!(requesting.signatures[0].equals(us.signatures[0]))) {
                throw new Exception("Inconsistent signatures.");
            }

            final Intent in = getIntent();
            String k = in.getStringExtra(KEY_EXTRA_NAME);
            // Use the same sharedPrefs name as saveString() to refer to the same shared data.
            SharedPreferences sp = getSharedPreferences(sharedPrefsName(this),
                    Context.MODE_PRIVATE);
            String value = sp.getString(k, null);
            // A missing key is declined rather than answered with null.
            if (value == null) {
                throw new Exception("No value found for key: " + k);
            }
            Intent out = new Intent();
            out.putExtra(VALUE_EXTRA_NAME, value);
            setResult(RESULT_OK, out);
        } catch (Exception ex) {
            // Issue a decline to the requestor of this activity.
            setResult(RESULT_CANCELED);
        }
        // The activity never shows UI; it answers and closes immediately.
        finish();
    }
}
