package b.a.a.v;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Stand-in for the app's request queue holder under its shrunk library name: one real Volley
 * queue for the application.
 */
public class m {

    private static m instance;
    private final Context app;
    private final RequestQueue queue;

    private m(Context app) {
        this.app = app;
        queue = Volley.newRequestQueue(app);
    }

    public static synchronized m a(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new m(context.getApplicationContext());
        }
        return instance;
    }

    public <T> Request<T> a(Request<T> request) {
        return queue.add(request);
    }
}
