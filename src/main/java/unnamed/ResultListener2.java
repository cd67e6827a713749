package unnamed;

public interface ResultListener2 {
  void onResult(String channel_link, String channel_title, String channel_description, 
		  String image_link, String base_link);
}
