/*
 * A MIDlet client for a web mail site that gets its data by scraping the site's HTML pages. The
 * login form posts the credentials through the inner Networking class, which follows redirects,
 * captures the session cookie and user id, and saves both in a record store; on a later start the
 * saved pair skips the login form. After login, authorized() starts a timer that polls a feed page
 * for the message count, then loads the inbox into msgList. Each network action runs on its own
 * thread and calls back into the shared lists, text boxes and msgToReply. Errors from those
 * threads go to handleException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.apache.regexp.RE;

public final class VClient extends MIDlet implements CommandListener {

	private final Command exitCommand;
	private final Command connectCommand;
	private final Command readMsgCommand;
	private final Command refreshMsgCommand;
	private final Command toMsgListCommand;
	private final Command replyCommand;
	private final Command sendCommand;
	private final Command composeCommand;
	private final Command toFriendsListCommand;
	private final Command refreshFriendsCommand;
	private final Command logoutCommand;

	private final Form mainForm;
	private final TextField emailField;
	private final TextField passwdField;
	private final TextBox outBox;
	private final List msgList;
	private final List friendsList;
	/**
	 * Holds FriendItem objects in the same order as the rows of friendsList, so a selected list
	 * index can be used directly as a vector index.
	 */
	private final Vector friendsVector;
	/**
	 * Holds MsgItem objects in the same order as the rows of msgList; commandAction depends on
	 * this to map a selection to a message.
	 */
	private final Vector msgVector;
	private final TextBox msgReadBox;
	private final TextBox newMsgBox;

	private Networking netw;
	/**
	 * The message a reply goes to. readMessage sets it when a message is opened, and the compose
	 * path sets a stub for a new message; sendReply reads it when its thread runs.
	 */
	private MsgItem msgToReply;

	/**
	 * The message count from the last feed poll. Because it starts at 0, the first poll raises an
	 * alert whenever the inbox holds any counted messages.
	 */
	int newMsgCount = 0;

	public VClient() throws Exception {
		//login form			
		mainForm = new Form("Uz V Kontakte");

		connectCommand = new Command("Kirish", Command.OK, 1); //Kirish
		exitCommand = new Command("Chiqish", Command.EXIT, 1); //Chiqish
		emailField = new TextField("E-mail", "", 64, TextField.ANY);
		mainForm.append(emailField);
		passwdField = new TextField("Parol", "", 128, TextField.PASSWORD); //Parol
		mainForm.append(passwdField);

		//Message reading box
		outBox = new TextBox("Result", "Nothing here", 15512, TextField.ANY);
		msgReadBox = new TextBox("", "", 65536, TextField.ANY);

		toMsgListCommand = new Command("Kiruvchi", Command.BACK, 1); //Kiruvchi
		msgReadBox.addCommand(toMsgListCommand);
		replyCommand = new Command("Javob yozish", Command.OK, 1); //Javob yozish
		msgReadBox.addCommand(replyCommand);
		msgReadBox.setCommandListener(this);

		//New message box
		newMsgBox = new TextBox("", "", 65536, TextField.ANY);

		newMsgBox.addCommand(toMsgListCommand);
		sendCommand = new Command("Yuborish", Command.OK, 1); //Yuborish
		newMsgBox.addCommand(sendCommand);
		newMsgBox.setCommandListener(this);

		//login and logout
		mainForm.addCommand(connectCommand);
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);

		//Message list		
		msgList = new List("Xabarlar", List.IMPLICIT); //Xabarlar
		msgVector = new Vector();
		readMsgCommand = new Command("Yozish/javob qaytarish", Command.OK, 1); //Yozish/javob qaytarish
		msgList.addCommand(readMsgCommand);
		refreshMsgCommand = new Command("Yangilash", Command.OK, 1); //Yangilash
		msgList.addCommand(refreshMsgCommand);
		toFriendsListCommand = new Command("Do'stlar", Command.OK, 1); //Do'stlar
		msgList.addCommand(toFriendsListCommand);
		logoutCommand = new Command("Chiqish", Command.EXIT, 1); //Chiqish
		msgList.addCommand(logoutCommand);
		msgList.setCommandListener(this);

		//FriendList		
		friendsList = new List("Do'stlar", List.IMPLICIT); //Do'stlar
		friendsVector = new Vector();
		composeCommand = new Command("Yozish", Command.OK, 1); //Yozish
		friendsList.addCommand(composeCommand);
		friendsList.addCommand(toMsgListCommand);
		refreshFriendsCommand = new Command("Yangilash", Command.OK, 1); //Yangilash
		friendsList.addCommand(refreshFriendsCommand);
		friendsList.setCommandListener(this);

		// Record 1 holds the cookie line and record 2 the user id. Having more than one record is
		// taken to mean both were saved by save().
		RecordStore recordStore = RecordStore.openRecordStore("VClient", true);
		if (recordStore.getNumRecords() > 1) {
			//There is cookie in store. [Try to]use it!
			byte[] raw = recordStore.getRecord(1);
			String savedCookies = new String(raw);
			raw = recordStore.getRecord(2);
			String userId = new String(raw);
			recordStore.closeRecordStore();
			netw = new Networking(savedCookies, userId);
			// A saved session is trusted without checking it. If the cookie has expired, the first
			// request shows the error through handleException.
			authorized();			
		} else { // First use
			recordStore.closeRecordStore();
			netw = new Networking(null, null);
			Display.getDisplay(this).setCurrent(mainForm);
		}
	}

	/**
	 * Writes cookieLine and userId to records 1 and 2. On a store without both records it appends
	 * them in that order, so they get the ids 1 and 2 that the constructor reads. A null field
	 * throws here, and the error is shown through handleException.
	 */
	private void save() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("VClient", true);
			byte[] raw = netw.cookieLine.getBytes();
			//save data
			if (recordStore.getNumRecords() > 1) {
				recordStore.setRecord(1, raw, 0, raw.length);
				raw = netw.userId.getBytes();
				recordStore.setRecord(2, raw, 0, raw.length);
			} else {
				recordStore.addRecord(raw, 0, raw.length);
				raw = netw.userId.getBytes();
				recordStore.addRecord(raw, 0, raw.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			handleException(e);
		}
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Commands are matched by identity. toMsgListCommand is shared by msgReadBox, newMsgBox and
	 * friendsList, so one branch handles going back from all three.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == connectCommand) {
			try {
				// authorize only starts a thread and returns. Network and login failures are
				// reported later from that thread, not through this catch.
				netw.authorize(emailField.getString(), passwdField.getString());
			} catch (Exception e) {
			}
		} else if (c == refreshMsgCommand) {
			netw.refreshMessages();
		} else if (c == List.SELECT_COMMAND && s == msgList || c == readMsgCommand) {
			int selected = msgList.getSelectedIndex();
			if (selected < 0) return;
			MsgItem mi = (MsgItem) msgVector.elementAt(selected);
			netw.readMessage(mi);
		} else if (c == toMsgListCommand) {
			Display.getDisplay(this).setCurrent(msgList);
		} else if (c == replyCommand) {
			// replyCommand sits only on msgReadBox, which is shown only after readMessage has set
			// msgToReply, so the field is filled here.
			newMsgBox.setTitle(msgToReply.subject);
			Display.getDisplay(this).setCurrent(newMsgBox);
		} else if (c == sendCommand) {
			netw.sendReply();
		} else if (c == composeCommand || c == List.SELECT_COMMAND && s == friendsList) {
			int selected = friendsList.getSelectedIndex();
			if (selected < 0) return;
			FriendItem fi = (FriendItem) friendsVector.elementAt(selected);
			newMsgBox.setTitle("Xabarlar uchun:" + fi.name); //Xabarlar uchun:
			// A stub addressed to the friend's id, with "0" as the message id it replies to and an
			// empty subject. sendReply builds its post from these fields.
			msgToReply = new MsgItem(fi.id, "0", "", "");
			Display.getDisplay(this).setCurrent(newMsgBox);
		} else if (c == toFriendsListCommand) {
			// The friends list is fetched the first time it is needed. After that this command
			// only switches the screen, and refreshFriendsCommand fetches it again.
			if (friendsVector.size() <= 0) {
				netw.getFriendsList();
			} else {
				Display.getDisplay(this).setCurrent(friendsList);
			}
		} else if (c == refreshFriendsCommand) {
			netw.getFriendsList();
		} else if (c == logoutCommand) {
			//TODO: Drop Cookies etc.						
			netw.timer.cancel();
			Display.getDisplay(this).setCurrent(mainForm);
		}
	}

	/**
	 * Reached from the constructor when a session was restored, and from the authorize thread
	 * after a login post completes without an exception.
	 */
	private void authorized() {
		netw.startRegularCheck();
		netw.refreshMessages();
		save();
	}

	/**
	 * Splits at the first separator only and trims both halves. For example "a=1; path=/" with ';'
	 * gives {"a=1", "path=/"}. Without a separator the second element stays null.
	 */
	private static String[] split(String s, char sep) {
		String[] sarr = new String[2];
		int divider = s.indexOf(sep);
		if (divider != -1) {
			sarr[0] = s.substring(0, divider).trim();
			sarr[1] = s.substring(divider + 1).trim();
		} else {
			sarr[0] = s.trim();
		}
		return sarr;
	}

	/**
	 * Called from the worker threads, the timer thread and save(). A login failure returns the
	 * user to the login form before the alert; any other error shows an alert that includes the
	 * exception text.
	 */
	final void handleException(Exception e) {
		if (e instanceof AuthFailedException) {
			// No timer yet when the very first login fails
			if (netw.timer != null) {
				netw.timer.cancel();
			}
			Display d = Display.getDisplay(this);
			d.setCurrent(mainForm);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
			Alert error = new Alert("Xato", "Kirishda xatolik." +
					"Iltimos Ism va Parolni boshqatdan kiriting!", null, AlertType.ERROR); //Xato										 
			error.setTimeout(Alert.FOREVER);
			d.setCurrent(error);
		} else {
			Display d = Display.getDisplay(this);
			Alert error = new Alert("Xato", "Ulanishda xatolik!" +
					"Iltimos boshqatdan urinib,ko'ring :)\n" + e.toString(), null, AlertType.ERROR);//Xato
			error.setTimeout(Alert.FOREVER);
			d.setCurrent(error);
		}
	}

	/**
	 * Holds the session state: the cookie line, the user id and the poll timer. getPage, doPost
	 * and getResult synchronize on this instance, so requests from different threads run one at a
	 * time.
	 */
	class Networking {
		/**
		 * Cookie pairs joined as "name=value; ", or null when not yet set. handleRedirects fills
		 * it from the first response it sees while it is null.
		 */
		String cookieLine = null;
		String url = null;
		String result = null;
		/**
		 * The numeric id taken from a redirect path that starts with /id, or the value restored
		 * from the record store. getFriendsList needs it.
		 */
		String userId = null;
		Timer timer;

		public Networking(String savedCookies, String userId) {
			if (savedCookies != null) {
				cookieLine = savedCookies;
			}
			this.userId = userId;
		}

		public void run() {

		}

		public synchronized void authorize(final String email, final String passwd) {
			// Clearing the cookie makes handleRedirects take the new session's Set-Cookie headers
			// from the login response.
			cookieLine = null;
			final String postData = "email=" + Recoder.urlenc(email) +
					"&pass=" + Recoder.urlenc(Recoder.cp1251enc(passwd));
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						doPost("http://vkontakte.ru/login.php", postData);
						// This line runs only if doPost returned normally; a redirect to the login
						// failure page throws AuthFailedException before it.
						authorized();
					} catch (Exception e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			});
			th.start();
		}

		public String getAuthCookies() {
			return cookieLine;
		}

		public synchronized void startRegularCheck() {
			// Cancels any earlier timer so that a second login does not leave two polls running.
			if (timer != null) timer.cancel();
			timer = new Timer();
			TimerTask tt = new TimerTask() {
				public void run() {
					try {
						String feed = getPage("http://vkontakte.ru/feed.php");
						final String lookfor = "messages{count=";
						// Keeps the text after the marker, then parses up to the next '}'. For
						// example "...messages{count=3}..." gives 3.
						feed = feed.substring(feed.indexOf(lookfor) + lookfor.length());
						int count = Integer.parseInt(feed.substring(0, feed.indexOf("}")));
						// The alert fires only when the count rises. Going from 2 to 5 shows a
						// delta of 3 along with the total of 5.
						if (count > newMsgCount) {
							int delta = count - newMsgCount;
							Display d = Display.getDisplay(VClient.this);
							Alert alert = new Alert("Xabarlar", "Yangi:" + delta + "\nYozilganlar:" + count, //Yangi:										                                     //Yozilganlar:
									Image.createImage("/msg.png"), AlertType.INFO);
							alert.setTimeout(Alert.FOREVER);
							d.setCurrent(alert);
							AlertType.INFO.playSound(d);
						}
						// The count is stored even when it falls, so the next rise is measured
						// from the new value.
						newMsgCount = count;

					} catch (Exception e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			};
			// The first poll runs 10 seconds after login, then every 30 seconds.
			timer.scheduleAtFixedRate(tt, 10000, 30000);

		}

		public synchronized void refreshMessages() {
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						String page = getPage("http://vkontakte.ru/mail.php");
						//Refreshing messages
						int sz = msgList.size();
						msgVector.removeAllElements();
						for (int i = 0; i < sz; i++) {
							msgList.delete(0);
						}

						// Groups: 1 is the row class, empty unless the newRow alternative matched;
						// 2 is the sender id; 3 the sender name; 4 the date; 5 the message id; 6
						// the subject; 7 the start of the body.
						RE row_re = new RE(
								"<tr (class=.?newRow.?|).*?<a href=.?id(\\d+).?>([^<]*)</a>.*?" +
										"<div class=.?date.?>([^<]*)</div>.*?" +
										"<a href=.?mail.php\\?act=show&id=(\\d+).?.*?messageSubject.?>" +
										"<span [^>]*>([^<]*)</span>.*?messageBody.?>([^<]*)", RE.MATCH_SINGLELINE);
						while (row_re.match(page)) {
							String rowClass = row_re.getParen(1);
							String senderId = row_re.getParen(2);
							String senderName = row_re.getParen(3);
							String date = row_re.getParen(4);
							String msgid = row_re.getParen(5);
							String subject = row_re.getParen(6);
							String msgText = row_re.getParen(7);
							String imgFile = "/open.png";
							// A non-empty group 1 means the row carried the newRow class, so it
							// gets the unread icon.
							if (rowClass.length() > 0) {
								imgFile = "/msg.png";
							}
							msgList.append(senderName + "\n" +
									date + "\n" + subject + "\n" + msgText,
									Image.createImage(imgFile));
							msgVector.addElement(new MsgItem(senderId, msgid, subject, msgText));
							// RE.match searches the string it is given from the start, so the page
							// is cut after the end of the whole match to move on to the next row.
							page = page.substring(row_re.getParenStart(0) + row_re.getParenLength(0));
						}
						Display.getDisplay(VClient.this).setCurrent(msgList);
					} catch (Exception e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			});
			th.start();
		}

		public synchronized void readMessage(MsgItem item) {
			final MsgItem refItem = item;
			final String url = "http://vkontakte.ru/mail.php?act=show&id=" + refItem.msgid;
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						String page = getPage(url);
						// The label text sits in the Unicode escapes, with the message body taken
						// from the table cell that follows it.
						RE re = new RE(
								// Message begins right after "Сообщение:" 
								"<td class=.?label.?>\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435:</td>" +
										//Rest is easy
										".*?<td>(.*?)</td>", RE.MATCH_SINGLELINE);
						// If the page does not match, nothing changes on screen and msgToReply
						// keeps its previous value.
						if (re.match(page)) {
							refItem.text = re.getParen(1);
							re = new RE("<br>");
							// Line breaks written as <br> in the HTML are turned into newlines for
							// the text box.
							refItem.text = re.subst(refItem.text, "\n");
							msgReadBox.setTitle(refItem.subject);
							msgReadBox.setString(refItem.text);
							Display.getDisplay(VClient.this).setCurrent(msgReadBox);
							msgToReply = refItem;
						}
					} catch (Exception e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			});
			th.start();
		}

		public synchronized void sendReply() {
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						MsgItem replyTo = msgToReply;
						// to_id and to_reply come from msgToReply, and the subject is "Re:" plus
						// the original subject. The subject and body are encoded with Recoder
						// before they are URL-encoded.
						String postData = "misc=1z" + "&to_id=" + replyTo.id +
								"&to_reply=" + replyTo.msgid + "&act=sent" +
								"&title=" + Recoder.urlenc(Recoder.cp1251enc("Re:" + replyTo.subject)) +
								"&message=" + Recoder.urlenc(Recoder.cp1251enc(newMsgBox.getString()));
						String result = doPost("http://vkontakte.ru/mail.php", postData);
						// Success is recognised only by this text in the response. Without it the
						// thread ends silently and newMsgBox stays on screen.
						if (result.indexOf("Xabar yuborildi") >= 0) { 
							Display d = Display.getDisplay(VClient.this);
							d.setCurrent(msgList);
							// The sleep is on the worker thread; it lets msgList show for two
							// seconds before the confirmation alert covers it.
							Thread.sleep(2000);
							Alert alert = new Alert("Xabar yuborildi", "Xabar yuborildi", Image.createImage("/msg.png"), AlertType.INFO);
							d.setCurrent(alert);
							AlertType.INFO.playSound(d);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			});
			th.start();
		}

		public synchronized void getFriendsList() {
			// Without a user id, from a login redirect or the record store, the command does
			// nothing.
			if (userId == null) return;
			final String url = "http://vkontakte.ru/photos.php?act=get&id=" + userId;
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						String page = getPage(url);
						int sz = friendsList.size();
						friendsVector.removeAllElements();
						for (int i = 0; i < sz; i++) {
							friendsList.delete(0);
						}
						// Matches entries shaped like 'id': 123, 'name': 'Some Name'}, with group
						// 1 as the id and group 2 as the name.
						RE re = new RE("'id':.?(\\d+),.?'name':.?'(.*?)'\\}", RE.MATCH_SINGLELINE);
						while (re.match(page)) {
							String id = re.getParen(1);
							String name = Recoder.utf8dec(Recoder.cp1251enc(re.getParen(2)));
							FriendItem newItem = new FriendItem(name, id);
							int position;
							// An insertion sort: it stops at the first existing name that is not
							// smaller. With [Ann, Zed] and the new name Bob, it passes Ann and
							// stops at Zed, giving position 1. A duplicate name lands before its
							// equal.
							for (position = 0; position < friendsVector.size(); position++) {
								if (name.compareTo(((FriendItem) friendsVector.elementAt(position)).name) > 0) {
									continue;
								} else break;
							}
							friendsVector.insertElementAt(newItem, position);
							// The row goes in at the same position as the vector element, which
							// keeps the two aligned.
							friendsList.insert(position, name, null);
							page = page.substring(re.getParenStart(0) + re.getParenLength(0));
						}
						Display.getDisplay(VClient.this).setCurrent(friendsList);
					} catch (Exception e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			});
			th.start();
		}

		/**
		 * Sends a GET with fixed headers and the session cookie when there is one, follows
		 * redirects, then reads the body as text.
		 */
		synchronized final String getPage(String url) throws IOException {
			System.out.println(url);
			HttpConnection conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			conn.setRequestProperty(
					"User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Language", "ru-RU");
			if (cookieLine != null)
				conn.setRequestProperty("Cookie", cookieLine);
			conn = handleRedirects(conn);
			return getResult(conn);
		}

		/**
		 * Same as getPage but as a form post. The body is written before handleRedirects asks for
		 * the response code.
		 */
		synchronized private String doPost(String url, String postData) throws IOException {
			System.out.println(url);
			HttpConnection conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty(
					"User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Language", "ru-RU");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (cookieLine != null)
				conn.setRequestProperty("Cookie", cookieLine);
			conn.setRequestProperty("Content-Length", "" + postData.length());
			OutputStream out = conn.openOutputStream();
			out.write(postData.getBytes());
			out.close();
			conn = handleRedirects(conn);
			return getResult(conn);
		}

		/**
		 * When the length header is known, exactly that many bytes are read first; any remaining
		 * bytes are then read one at a time. With an unknown length (-1), the whole body comes
		 * through the loop.
		 */
		synchronized private String getResult(HttpConnection conn) throws IOException {
			InputStream stream = conn.openInputStream();
			int length = (int) conn.getLength();
			String result = "";
			if (length > 0) {
				byte[] raw = new byte[length];
				new DataInputStream(stream).readFully(raw);
				result = Recoder.cp1251dec(raw);
			}
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = stream.read()) != -1) {
				sb.append(Recoder.cp1251dec((char) c));
			}
			result += sb.toString();
			stream.close();
			conn.close();
			return result;
		}

		/**
		 * Loops until a response is not 301, 302 or 307, and returns that connection whether or
		 * not it is 200. The caller reads the body in both cases.
		 */
		HttpConnection handleRedirects(HttpConnection conn) throws IOException {
			while (true) {
				int code = conn.getResponseCode();
				// Cookies are taken only while cookieLine is null. After that, later Set-Cookie
				// headers are ignored until authorize clears it.
				if (cookieLine == null)
					cookieLine = readCookies(conn);
				switch (code) {
					case HttpConnection.HTTP_OK:
						return conn;
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_TEMP_REDIRECT:
						String url = conn.getHeaderField("location");
						conn.close();

						// A location without a scheme is made absolute against the site root.
						// "/id42" and "id42" both resolve to the root followed by "/id42".
						if (url.indexOf(':') < 0) {
							if (url.startsWith("/")) {
								url = "http://vkontakte.ru" + url;
							} else {
								url = "http://vkontakte.ru/" + url;
							}
						}
						System.out.println(url);
						if (url.startsWith("http://vkontakte.ru/id")) {
							// For example, a redirect to the root plus "/id12345" sets userId to
							// "12345".
							userId = url.substring("http://vkontakte.ru/id".length());
						} else if (url.startsWith("http://vkontakte.ru/login.php?u=1")) {
							throw new AuthFailedException();
						}
						// The redirected request goes out as a GET, the HttpConnection default; a
						// post body is not sent again.
						conn = (HttpConnection) Connector.open(url);
						if (cookieLine != null)
							conn.setRequestProperty("Cookie", cookieLine);
						break;
					default:
						return conn;
				}
			}
		}

		/**
		 * Walks the header keys by index until it gets a null key, matching set-cookie regardless
		 * of case. From each header it keeps only the part before the first ';'. Headers "a=1;
		 * path=/" and "b=2" give "a=1; b=2; ". With no cookie headers it returns an empty but
		 * non-null string, which stops further reads in handleRedirects.
		 */
		private String readCookies(HttpConnection conn) throws IOException {
			String newCookieLine = "";
			int i = 0;
			String key;
			while ((key = conn.getHeaderFieldKey(i)) != null) {
				if (key.toLowerCase().equals("set-cookie")) {
					String[] sarr = split(conn.getHeaderField(i), ';');
					newCookieLine += sarr[0] + "; ";
				}
				i++;
			}
			return newCookieLine;
		}

	}
}
