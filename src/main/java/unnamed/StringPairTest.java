package unnamed;

public interface StringPairTest {
    public boolean matches(String a, String b);
}
