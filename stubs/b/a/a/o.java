package b.a.a;

/**
 * Stand-in for Volley's Response under its shrunk library name: the answer and error callbacks
 * that b.a.a.v.l hands on to Volley.
 */
public class o {

    public interface b_2<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(t error);
    }
}
