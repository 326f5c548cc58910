package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's main canvas: holds what the game's screens fill in before a request and shows the
 * server's replies and the messages of the network layer.
 */
public class GameCanvas extends Canvas
{
	/**
	 * The MIDlet this canvas belongs to, kept so that a test can build a second canvas for the
	 * same running game.
	 */
	public final GameMidlet midlet;

	/** set while a request waits for its reply */
	public boolean requestPending;
	/** script base URL, every script name is appended to it */
	public String serverBaseUrl;

	public String loginKey;
	public String loginName;
	public String password;
	public String[] characterNames;
	public int selectedIndex;
	public String newCharacterName;
	public int newCharacterGender;
	public String[] characterList;
	public int characterListIndex;
	public String invitePhoneNumber;
	public String inviteEmail;
	public String mailId;
	public String mailReceiver;
	public String mailBody;
	public int classId;
	public String[][] listEntries;
	public String[] challengeInfo;
	public String challengerName;
	public int challengeAccepted;
	public String challengeTarget;
	/** entries to submit, each a String[3] */
	public final Vector submitEntries = new Vector();
	public String[] abilityValues;
	public String headId;
	public String[] customTexts;
	public int skillIndex;
	public String targetPlayerName;
	public String clanInviteName;
	public String clanName;
	public String clanShortName;
	public int headFlag;
	public int state;
	public int onlineStatus;

	/** the lines on the screen: the last reply's fields or the last message */
	public Vector lines = new Vector();

	public GameCanvas(final GameMidlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * @return the amount of the selected payment option
	 */
	public String paymentAmount()
	{
		// Column 1 of the selected row. This throws when listEntries is null or selectedIndex is
		// outside it.
		return listEntries[selectedIndex][1];
	}

	/**
	 * Shows a message, one line per '#'-separated part, and ends the pending request.
	 */
	public void showMessage(final String text, final int unused1, final int unused2, final long unused3)
	{
		// The flag is cleared before show repaints, so the repaint already leaves out the "..."
		// marker.
		requestPending = false;
		show(text, '#');
	}

	public void showError(final String code)
	{
		showMessage("Error: " + code, 0, 0, 0L);
	}

	public void reportError(final String tag, final Throwable err)
	{
		// The '#' puts the throwable on its own line: the first line is "Error: " plus the tag,
		// and the throwable's text follows.
		showError(tag + "#" + err);
	}

	/**
	 * The reply to a game request: ends the pending request and shows the reply, a field a line.
	 */
	public void handleResponse(final int type, final String resp)
	{
		requestPending = false;
		// Fields are split on '¦'. A reply that begins with it gives an empty first line:
		// "¦0¦T1¦login.pl" shows "", "0", "T1", "login.pl".
		show(resp, '\u00a6');
	}

	/**
	 * The reply to a ping (type 0 status, 1 battle), shown like any other reply.
	 */
	public void handlePrimaryResponse(final int type, final String resp)
	{
		// This leaves requestPending alone, so a ping reply that arrives during a request keeps
		// the "..." marker.
		show(resp, '\u00a6');
	}

	/**
	 * There is always at least one part. Empty text gives one empty line, and "a#b#" gives "a",
	 * "b", "".
	 */
	private void show(final String text, final char separator)
	{
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0)
		{
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		// The list is replaced rather than cleared and refilled, so paint, which copies the
		// reference first, always draws a whole list.
		lines = parts;
		repaint();
	}

	protected void paint(final Graphics g)
	{
		final Vector current = lines;
		// One line per font height with no wrapping. Lines beyond the screen's height or width are
		// cut off.
		final int height = Font.getDefaultFont().getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		for (int i = 0; i < current.size(); i++)
		{
			g.drawString((String) current.elementAt(i), 2, 2 + i * height, Graphics.TOP | Graphics.LEFT);
		}
		if (requestPending)
		{
			g.drawString("...", getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
