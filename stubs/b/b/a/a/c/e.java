package b.b.a.a.c;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play services' availability check under its shrunk library name: this device
 * always has the services (0 means available).
 */
public class e {

    private static final e INSTANCE = new e();

    public static e a() {
        return INSTANCE;
    }

    public int b(Context context) {
        return 0;
    }

    public boolean b(int result) {
        return false;
    }

    public Dialog a(Activity activity, int result, int requestCode) {
        return new Dialog(activity);
    }
}
