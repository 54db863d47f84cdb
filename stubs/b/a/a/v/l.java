package b.a.a.v;

import b.a.a.o;
import b.a.a.t;

import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Stand-in for Volley's StringRequest under its shrunk library name: a real Volley string
 * request whose form fields come from j().
 */
public class l extends StringRequest {

    public l(int method, String url, o.b_2<String> listener, o.a_2 errorListener) {
        super(method, url, listener::a, error -> errorListener.a(new t(error)));
    }

    protected Map<String, String> j() {
        return null;
    }

    @Override
    protected Map<String, String> getParams() {
        return j();
    }
}
