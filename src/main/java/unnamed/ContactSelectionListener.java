/*
 * Callback for a contact picker: it filters ids and receives the chosen id and value.
 */
package unnamed;

public interface ContactSelectionListener {
  void onContactSelected(String id, String value);
  boolean accepts(String id);
}
