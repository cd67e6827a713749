package unnamed;

public interface ResultCallback
{
    public abstract void onResult(DataSource dataSource, String s, int i);
}
