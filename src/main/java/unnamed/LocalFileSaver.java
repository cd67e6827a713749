/*
 * Callback contract for saving a DataSource's data to a named file of given size.
 */
package unnamed;

public interface LocalFileSaver
{
    public abstract void saveFile(DataSource dataSource, String fileName, int size);
}
