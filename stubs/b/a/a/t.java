package b.a.a;

import com.android.volley.VolleyError;

/**
 * Stand-in for Volley's request error under its shrunk library name; it carries the real
 * VolleyError as its cause.
 */
public class t extends VolleyError {

    public t(VolleyError cause) {
        super(cause);
    }
}
