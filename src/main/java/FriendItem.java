/** A friend in the friends list: the name shown and the user id. */
final class FriendItem {
	final String name;
	final String id;

	FriendItem(String name, String id) {
		this.name = name;
		this.id = id;
	}
}
