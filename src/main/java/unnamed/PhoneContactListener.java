package unnamed;

public interface PhoneContactListener {
  void onPhoneContact(String channel_link, String channel_title, String channel_description, 
		  String image_link, String base_link);
}
