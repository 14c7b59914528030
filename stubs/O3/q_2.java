package O3;

/** Stand-in for Flutter's method call result (outside code). */
public interface q_2 {

    void a();

    void b(String code, String message, Object details);

    void c(Object value);
}
