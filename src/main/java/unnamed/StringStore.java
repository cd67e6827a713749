package unnamed;

public interface StringStore {
  void put2(String id, String value);
  boolean contains(String id);
}
