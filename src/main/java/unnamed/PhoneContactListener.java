/*
 * Receives each imported contact's name, email and three phone numbers.
 */
package unnamed;

public interface PhoneContactListener {
  void onPhoneContact(String name, String email, String mobile, 
		  String office, String home);
}
