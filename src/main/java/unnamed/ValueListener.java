package unnamed;

public interface ValueListener
{

    void onValue(int actionId, Object value);
}
