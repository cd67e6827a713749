package unnamed;

/**
    Interface for a data source.
*/
public interface DataSource {

    /**
        Reads data.
        @param begin The start offset.
        @param length The number of requested bytes.
        @return The bytes.
    */
    byte[] readBytes(int begin, int length) ;
}
