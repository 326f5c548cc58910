/*
 * Builds and sends requests to a game server, each on its own thread. The action constructor
 * chooses a script name for the action and builds a parameter string of separator-prefixed
 * name=value pairs, and every constructor starts the thread at its end. With no game, run() just
 * downloads a URL and discards it. Otherwise run() holds a lock shared by every instance, prepends
 * the static session id, POSTs the UTF-8 encoded parameters directly or through a relay, and
 * retries up to four attempts with growing pauses. A valid response goes to the game's handlers,
 * and any error goes to its error display.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance is a one-shot request; since constructors call start() last, every field run()
 * reads must be assigned before that call.
 */
public final class ServerRequest extends Thread
{
	/**
	 * Attempts already finished; run() loops while this is below 4, so at most four attempts are
	 * made.
	 */
	private int retryCount = 0;
	private final String url;
	/**
	 * Not final because run() prepends the session id and appends platform fields.
	 */
	private String params;
	/**
	 * Chooses the handler: 0 and 1 go to handlePrimaryResponse, other types go to handleResponse,
	 * and 100 sends silently and never reaches a handler.
	 */
	private final int requestType;
	private final GameCanvas game;

	/**
	 * SecurityExceptions counted across all requests; the second one ends the application.
	 */
	private static int securityErrors;
	/**
	 * Taken from server responses and prepended to the parameters of every later request.
	 */
	private static String sessionId;
	/**
	 * Set once any response body has been read, and used to pick the message shown after the final
	 * failed attempt.
	 */
	private static boolean responseReceived;
	/**
	 * Serializes the network part of run() across all instances, so requests reach the server one
	 * at a time.
	 */
	private static final Object lock = new Object();

	/**
	 * Fire-and-forget download; a null game sends run() down its short read-and-discard path.
	 */
	public ServerRequest(final String pUrl)
	{
		this.url = pUrl;
		this.requestType = 0;
		this.game = null;		
		
		this.start();
	}
	
	public ServerRequest(final GameCanvas game, final int action)
	{
		this.game = game;
		this.requestType = action;		
		// Flags the game as waiting before the thread is started.
		this.game.requestPending = true;
		
		StringBuffer _url = new StringBuffer(game.serverBaseUrl);
		StringBuffer _params = new StringBuffer();
		
		// Each case appends a script name to the base URL and separator-prefixed pairs, so the
		// string can follow the session id directly; an unlisted action such as 16 or 54 leaves
		// the base URL with empty parameters.
		switch(action) {
			case 2:
				_url.append("login.pl");
				_params.append("\u00a6key=").append(game.loginKey);
				_params.append("\u00a6productid=").append("01020303");
				_params.append("\u00a6build=").append("5.4.3");
				_params.append("\u00a6model=").append("no60v2");
				break;
			case 3: 				
				_url.append("login.pl");
				_params.append("\u00a6login=").append(game.loginName);
				_params.append("\u00a6pass=").append(game.password);
				_params.append("\u00a6productid=").append("01020303");
				_params.append("\u00a6build=").append("5.4.3");
				_params.append("\u00a6model=").append("no60v2");
				break;
			case 4: 
				_url.append("register.pl");
				_params.append("\u00a6nickname=").append(game.loginName);
				_params.append("\u00a6reqpass=").append(game.password);
				_params.append("\u00a6productid=").append("01020303");
				_params.append("\u00a6build=").append("5.4.3");
				_params.append("\u00a6model=").append("no60v2");
								
				String value = this.game.midlet.getAppProperty("Partner");
				// The partner pair is sent only when the property is present and non-empty.
				if (value != null && value.length() > 0) {
					_params.append("\u00a6partner=").append(value);
				}
				break;
			case 5: 
				_url.append("pay.pl");
				_params.append("\u00a6amount=").append(game.paymentAmount());
				break;
			case 6: 
				_url.append("charselectchoose.pl");
				_params.append("\u00a6charname=").append(game.characterNames[game.selectedIndex]);
				break;
			case 7: 
				_url.append("charselectcreate.pl");
				_params.append("\u00a6charname=").append(game.newCharacterName);
				_params.append("\u00a6gender=").append(game.newCharacterGender);
				break;
			case 8: 
				_url.append("charselectdelete.pl");
				_params.append("\u00a6charname=").append(game.characterList[game.characterListIndex]);
				break;
			case 9: 
				_url.append("arenachflist.pl");
				break;
			case 10: 
				_url.append("arenachran.pl");
				break;
			case 11: 
				_url.append("invite.pl");
				_params.append("\u00a6phoneno=").append(game.invitePhoneNumber);
				_params.append("\u00a6email=").append(game.inviteEmail);
				break;
			case 12: 
				_url.append("betaentry.pl");
				break;
			case 13: 
				_url.append("inbox.pl");
				break;
			case 14: 
				_url.append("readmail.pl");
				_params.append("\u00a6mailid=").append(game.mailId);
				break;
			case 15: 
				_url.append("mailflist.pl");
				break;
			case 17: 
				_url.append("deletemail.pl");
				_params.append("\u00a6mailid=").append(game.mailId);
				break;
			case 18: 
				_url.append("sendmail.pl");
				_params.append("\u00a6receivername=").append(game.mailReceiver);
				_params.append("\u00a6mailbody=").append(game.mailBody);
				break;
			case 19: 
				_url.append("ilistbuy.pl");
				_params.append("\u00a6classID=").append(game.classId);
				break;
			case 20: 
				_url.append("buyitem.pl");
				// The first column of the selected list row is the item id sent to the server.
				_params.append("\u00a6genericID=").append(game.listEntries[game.selectedIndex][0]);
				break;
			case 21: 
				_url.append("selllist.pl");
				break;
			case 22: 
				_url.append("sellitem.pl");
				_params.append("\u00a6genericID=").append(game.listEntries[game.selectedIndex][0]);
				break;
			case 23: 
				_url.append("chalreceive.pl");
				_params.append("\u00a6name=").append(game.challengeInfo[2]);				
				// Remembers the challenger so action 51 can later add them as a friend.
				game.challengerName = game.challengeInfo[2];
				_params.append("\u00a6accept=").append(game.challengeAccepted);
				break;
			case 24: 
				_url.append("chalissue.pl");
				_params.append("\u00a6name=").append(game.challengeTarget);				
				break;
			case 25: 
				_url.append("boarddl.pl");
				break;
			case 26: 				
				_url.append("submit.pl");
				
				// Entries are numbered from 1: element 0 becomes t1 and a1, plus e1 only when its
				// third field is non-empty, so two entries give t1, a1, t2, a2.
				for (int i = 1; i <= game.submitEntries.size(); i++) 
				{
					String[] data = (String[]) game.submitEntries.elementAt(i-1);
					_params.append("\u00a6t").append(i).append("=").append(data[0]);
					_params.append("\u00a6a").append(i).append("=").append(data[1]);
					if (data[2].length() > 0) _params.append("\u00a6e").append(i).append("=").append(data[2]);
				}
				break;
			case 27: 
				_url.append("flee.pl");
				break;
			case 28: 
				_url.append("fightresult.pl");
				break;
			case 29: 
				_url.append("battlereport.pl");
				_params.append("\u00a6type=").append(game.selectedIndex);
				break;
			case 30:
			case 31:
			case 32: 
				_url.append("pmessages.pl");				
				// Maps actions 30, 31 and 32 to idx 1, 2 and 3; for example 31 gives (31-30)+1 =
				// 2.
				_params.append("\u00a6idx=").append((action-30)+1);
				_params.append("\u00a6productid=").append("01020303");
				_params.append("\u00a6model=").append("no60v2");
				break;
			case 33: 
				_url.append("panimscripts.pl");				
				_params.append("\u00a6model=").append("03");
				break;
			case 34: 
				_url.append("version.pl");
				_params.append("\u00a6client=").append("03010502");				
				_params.append("\u00a6build=").append("5.4.3");				
				_params.append("\u00a6model=").append("no60v2");				
				break;
			case 35: 
				final String[] stats = game.abilityValues;
				_url.append("incabil.pl");
				_params.append("\u00a6str=").append(stats[1]);
				_params.append("\u00a6int=").append(stats[2]);
				_params.append("\u00a6dex=").append(stats[3]);
				_params.append("\u00a6tou=").append(stats[4]);
				_params.append("\u00a6wil=").append(stats[5]);
				_params.append("\u00a6spd=").append(stats[6]);
				break;
			case 36: 
				_url.append("customget.pl");				
				// Resets the head id before the customizations are fetched.
				game.headId = "0";
				break;
			case 37: 
				_url.append("headlist.pl");
				_params.append("\u00a6headid=").append(game.headId);
				break;
			case 38: 
				final String[] taunts = game.customTexts;
				_url.append("customupload.pl");				
				_params.append("\u00a6taunt1=").append(taunts[4]);
				_params.append("\u00a6taunt2=").append(taunts[5]);
				_params.append("\u00a6taunt3=").append(taunts[6]);
				_params.append("\u00a6greeting=").append(taunts[0]);
				_params.append("\u00a6victory=").append(taunts[1]);
				_params.append("\u00a6loose=").append(taunts[2]);
				_params.append("\u00a6headid=").append(game.headId);
				break;
			case 39: 
				_url.append("herostats.pl");				
				break;
			case 40: 
				// No break: action 40 sets class 1 and falls through to action 41, which requests
				// that class.
				game.classId = 1;				
			case 41: 
				_url.append("herosksp.pl");				
				_params.append("\u00a6classID=").append(game.classId);
				break;
			case 42: 
				_url.append("heroskspdelete.pl");				
				_params.append("\u00a6genericID=").append(game.listEntries[game.skillIndex][0]);
				break;
			case 43: 
				_url.append("equiplist.pl");				
				_params.append("\u00a6equipid=").append(game.classId);
				break;
			case 44: 
				_url.append("equipdo.pl");				
				_params.append("\u00a6genericid=").append(game.listEntries[game.selectedIndex][0]);
				break;
			case 45: 				
				_url.append("friendadd.pl");	
				_params.append("\u00a6name=").append(game.targetPlayerName);
				break;
			case 46: 
				_url.append("friendlist.pl");				
				break;
			case 47: 
				_url.append("friendremoved.pl");				
				_params.append("\u00a6name=").append(game.listEntries[game.selectedIndex][2]);
				break;
			case 48: 
				_url.append("banlistadd.pl");	
				_params.append("\u00a6name=").append(game.targetPlayerName);
				break;
			case 49: 
				_url.append("banlist.pl");				
				break;
			case 50: 
				_url.append("banlistremove.pl");				
				_params.append("\u00a6name=").append(game.listEntries[game.selectedIndex][2]);
				break;
			case 51: 
				_url.append("friendadd.pl");	
				_params.append("\u00a6name=").append(game.challengerName);
				break;
			case 52: 
				_url.append("getranklist.pl");				
				_params.append("\u00a6ranklistid=").append(game.selectedIndex);
				break;
			case 53: 
				_url.append("wiseman.pl");				
				_params.append("\u00a6category=").append(game.selectedIndex);
				break;
			case 55: 
				_url.append("arenachtlist.pl");				
				break;
			case 56: 
				_url.append("arenachslist.pl");				
				break;
			case 60: 
				_url.append("clanstats.pl");
				break;
			case 61: 
				_url.append("clanhierarchy.pl");				
				break;
			case 63: 
				_url.append("claninvite.pl");
				_params.append("\u00a6heroname=").append(game.clanInviteName);
				break;
			case 64: 
				_url.append("clancreate.pl");
				_params.append("\u00a6clanname=").append(game.clanName);
				_params.append("\u00a6clanshortname=").append(game.clanShortName);
				break;
			case 65: 
				_url.append("clanlist.pl");				
				break;
			case 66: 
				_url.append("clankick.pl");
				_params.append("\u00a6heroidx=").append(game.selectedIndex);
				break;
			case 67: 
				_url.append("myclan.pl");				
				break;
			case 68: 
				_url.append("clanjoin.pl");				
				break;
			case 69: 
				_url.append("clanedit.pl");				
				break;
			case 70: 
				_url.append("pgethead.pl");				
				_params.append("\u00a6headflag=").append(game.headFlag);
				break;
			case 71: 
				_url.append("clanreject.pl");				
				break;
			case 72: 
				_url.append("clanleave.pl");				
				break;
			
		}
		
		// Both must be set before start(), since run() reads them.
		this.url = _url.toString();
		this.params = _params.toString();
		
		this.start();
	}
	
	/**
	 * Takes a ready-made URL and parameter string; unlike the action constructor it leaves
	 * requestPending untouched.
	 */
	public ServerRequest(final GameCanvas game, final int action, final String paramUrl, final String params)
	{
		this.game = game;
		this.requestType = action;
		this.url = paramUrl;		
		this.params = params;		
		this.start();
	}

	public final void run() 
	{
		
		// Read-only GET whose body is read to end of stream and dropped; every exception is
		// swallowed and both streams are closed.
		if (this.game == null) 
		{
			HttpConnection conn = null;
			InputStream in = null;
			try 
			{
				conn = (HttpConnection) Connector.open(this.url, Connector.READ, true);	
				in = conn.openInputStream();
				int ch = in.read();
				
				while (ch != -1)
				{
					ch = in.read();
				} 
				
			} catch (Exception ex) {
			}
			finally {
				try {
					if(in != null)in.close();
					if(conn != null)conn.close();
				} catch (IOException ex) { }
			}
			
			return;
		}
		
		// The lock is held through every retry and pause, so one failing request delays all the
		// others.
		synchronized(lock)
		{
			// Without a session id only type 100 is dropped; other types are sent without an id.
			if (sessionId != null) 
			{
				this.params = "\u00a6id=" + sessionId + this.params;
			}
			else if (this.requestType == 100)
			{
				return;
			}
			
			// If the Relay property is set, every request goes to that address and the real URL
			// travels in the X-relay-url header.
			String serverUrl = this.game.midlet.getAppProperty("Relay");			
			boolean direct = serverUrl == null;
			if (direct)
			{
				serverUrl = this.url;                         
			}
			
			HttpConnection conn = null;
			OutputStream out = null;
			DataInputStream in = null;
			
			// Snapshot so each retry starts from the same parameters before platform fields are
			// appended again.
			final String firstParams = this.params;
			while (this.retryCount < 4)
			{
				try 
				{
					this.params = firstParams;
					conn = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);								
					if (direct == false) conn.setRequestProperty("X-relay-url", this.url);				
					conn.setRequestMethod(HttpConnection.POST);
					
					// allgemeine Daten der Platform, nur bei Versionsprüfung, Anmelden oder Registrieren an den Server Senden
					if( this.requestType == 34 || this.requestType == 3 || this.requestType == 2 || this.requestType == 100 || this.requestType == 4)
					{
						String uAgent = System.getProperty("microedition.platform");
						// Falls back to a fixed platform name when the device reports none.
						if (uAgent == null) uAgent = "no60v2";
						
						conn.setRequestProperty("X-User-Agent", uAgent);
						
						final String muUserId = this.game.midlet.getAppProperty("muUserId");
						final String muUserKey = this.game.midlet.getAppProperty("muUserKey");
						if (muUserId != null && muUserKey != null) {
							// this.params is reset at each attempt, so every attempt sends these once.
							this.params += "\u00a6muUserId=" + muUserId + "\u00a6muUserKey=" + muUserKey;
						}
						
						String info = this.game.midlet.getAppProperty("INFO");
						if (info != null) {
							this.params += "\u00a6info=" + info;
						}
						
						String pidNum = this.game.midlet.getAppProperty("PID-CHKSUM");
						if (pidNum != null) {
							this.params += "\u00a6pid=" + pidNum;
						}
					}	
					
					out = conn.openOutputStream();
					// Uses this class's own encoder, so the separator is sent as the two bytes
					// 0xC2 0xA6.
					out.write(ServerRequest.encodeUtf8(this.params));
					final int rc = conn.getResponseCode();					
					
					// Both 200 and 100 count as replies, but with 100 the payload must first be
					// found inside the stream.
					if(rc == HttpConnection.HTTP_OK || rc == 100)
					{
						in = conn.openDataInputStream();
						final ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int ch, last, beforeLast;
						
						// with status 100, skip ahead to the first line that starts with the UTF-8 encoded separator
						last=0;
						beforeLast=0;
						// Searches for a newline followed by 0xC2 0xA6 and writes those two bytes
						// back, so the body starts with the separator; reaching the end first
						// throws EOFException, which the generic handler retries.
						if (rc == 100) {
							do {
								ch = in.read();
								if ((ch == '\u00a6') && (beforeLast == '\n') && (last == '\u00c2')) 
								{
									bout.write('\u00c2');	
									bout.write('\u00a6');
									break;
								}
								if (ch == -1) 
								{
									throw new EOFException("EOF rc100");
								}
								beforeLast = last;
								last = ch;
							} while (true);
						}
						// Everything after that point, or the whole body on 200, is buffered until
						// end of stream.
						while ((ch = in.read()) >= 0) 
						{
							bout.write(ch);
						}
			
						String resp = ServerRequest.decodeUtf8(bout.toByteArray());
						
						ServerRequest.responseReceived = true;
						// On the 100 path the trailing zero-length chunk of HTTP chunked coding is
						// removed.
						if (rc == 100 && resp.endsWith("\r\n0\r\n\r\n")) {
							resp = resp.substring(0, resp.length() - ("\r\n0\r\n\r\n".length()));
						}
						
						if(this.requestType == 100) return;
						
						// Only bodies that start with the separator are accepted; anything else
						// counts as a failed attempt.
						if (resp.startsWith("\u00a6"))
						{
							resp = resp.substring(1);
							
							// A body of just the separator and -2 shows the "sto" error and is not
							// passed to a handler.
							if (resp.equals("-2"))
							{
								this.game.showError("sto");
								return;
							}
							// The session id is the text between the first and second separator
							// after the leading one is removed; "OK¦abc¦rest" gives s=2, e=6 and
							// id "abc". If either separator is missing the old id is kept.
							int s = resp.indexOf('\u00a6');
							final int e = resp.indexOf('\u00a6', (s + 1));
							if ((s + 1) > 0 && e > 0) {
								ServerRequest.sessionId = resp.substring(s + 1, e);
							}
							
							// An exception from a handler is reported as "net(p)" or as "net(r13)"
							// for type 13 and is not retried, since the return follows regardless.
							try {
								if (this.requestType == 0 || this.requestType == 1) {
									
									this.game.handlePrimaryResponse(this.requestType, resp);
								} else {								
									this.game.handleResponse(this.requestType, resp);
								}
							} catch (final Throwable err) {					
								this.game.reportError("net("+ (this.requestType == 0 || this.requestType == 1 ? "p" : "r" + this.requestType )+")", err);
															
							}
							return;
						}
						
						// retryCount 3 means this was the fourth and last attempt.
						if (this.retryCount >= 3)
						{
							this.game.showError("rsp");
							return;
						}
						// otherwise retry
					} 
					else 
					{
						if (this.retryCount >= 3)
						{
							// Shows the status code and type together, for example "404 r13".
							this.game.showError(rc + " r" + this.requestType);
							return;
						}
						else 
						{
							// retry

						}
					}
				}
				catch (final SecurityException ex)
				{
					// Post-increment: the first exception sees 0 and only shows the message, the
					// second sees 1 and destroys the application; neither one retries.
					if (ServerRequest.securityErrors++ >= 1) 
					{
						this.game.midlet.destroyApp(true);
					}

					this.game.showMessage("Please allow#GPRS-connection.#EoE only uses#0.1 MB per hour =#approx. EUR 0.30", 0, 0, 0L);
					return;
				}
				catch (final Throwable err)
				{
					// Other failures, EOFException included, are retried until the last attempt,
					// which shows a message chosen by whether any response was ever read.
					if (this.retryCount >= 3)
					{
						if(this.requestType == 100) return;
						
						if (!ServerRequest.responseReceived) {
							this.game.showMessage("Phone is not setup#to access internet#from Java game.#Please contact your#operator.", 0, 0, 0L);
						} 
						else 
						{
							// Uses the exception message, or else the short class name, so
							// java.io.IOException becomes "IOException".
							String errName = err.getClass().getName();
							this.game.showError(err.getMessage() == null ? errName.substring(errName.lastIndexOf('.') + 1) : err.getMessage());
						}

						return;
					}
					else 
					{
						// retry
						
					}
				} 
				finally {
					try {
						if(out != null)out.close();
						if(in != null)in.close();
						if(conn != null)conn.close();
					} catch (IOException ex) { }
				}
				
				this.retryCount++;
				
				// No pause after the fourth attempt, since the loop ends there.
				if(this.retryCount < 4) {
					try {						
						System.gc();
						/*
						 * 1	2s
						 * 2 	4s
						 * 3	8s
						 */
						Thread.sleep(1000 << this.retryCount);
					} catch (InterruptedException ex) { }
				}
			}
			
			this.game.showError("gup");
		}
	}
	
	/**
	 * Encodes each char as one to three bytes; for 0xA6, 0xC0|(0xA6>>6) = 0xC2 and
	 * 0x80|(0xA6&0x3F) = 0xA6. Chars are UTF-16 units, so a surrogate pair becomes two separate
	 * three-byte sequences.
	 */
	public static final byte[] encodeUtf8(String param)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(param.length());
		for (int i=0; i < param.length(); i++){
			int c = param.charAt(i); 
			if (c <= 0x7f){
				out.write((byte)c);
			} else if (c <= 0x7ff){
				out.write((byte)(0xC0 | c >> 6));
				out.write((byte)(0x80 | c & 0x3F));
			} else {
				out.write((byte)(0xE0 | c >> 12));
				out.write((byte)(0x80 | c >> 6 & 0x3F));
				out.write((byte)(0x80 | c & 0x3F));
			}
		}		
		return out.toByteArray();
	}
	
	/**
	 * Decodes one-, two- and three-byte sequences, appending a char once the last continuation
	 * byte arrives; lead bytes of four-byte sequences match no branch and are skipped.
	 */
	public static final String decodeUtf8(byte[] param)
	{
		StringBuffer out = new StringBuffer();
		int extraCount = -1, extraVal = 0;
		for (int i = 0; i < param.length; i++){
			// The byte is sign-extended, but each test masks only its high bits, so 0xC2 (-62)
			// still matches the two-byte case.
			int c = param[i];
			if ((c & 0xC0) == 0x80) { // continuation
				extraVal <<= 6; 
				extraVal |= c & 0x3F;
				extraCount--;
				if (extraCount == 0) {
					out.append((char)extraVal);
				}
			} else if ((c & 0x80) == 0x00) { // ascii
				out.append((char)c);
			} else if ((c & 0xE0) == 0xC0) { // start of 2 bytes
				extraVal = c & 0x1F; 
				extraCount = 1;				
			} else if ((c & 0xF0) == 0xE0) { // start of 3 bytes
				extraVal = c & 0x0F;
				extraCount = 2;
			} 
		}
		return out.toString();
	}

}
