/** A message in the inbox: the other person's user id, the message id, its subject and text. */
final class MsgItem {
	final String id;
	final String msgid;
	final String subject;
	String text;

	MsgItem(String id, String msgid, String subject, String text) {
		this.id = id;
		this.msgid = msgid;
		this.subject = subject;
		this.text = text;
	}
}
