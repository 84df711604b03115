/*
 * Turns batches of server items, each a Hashtable of string fields, into page-building calls on
 * the main screen, settings updates, user records and result codes passed to the listener, and
 * builds outgoing requests that carry the session parameters. handleResponses matches each item's
 * "type" against Commands.names and switches on the matched position. Record items append to
 * userInfos, and a later result item with the same id lets handleResult pick out the current user,
 * the opponent or the top-player list. beginLoading arms a progress counter that tick advances
 * until onDataLoaded or showError sets finished, or until a timeout.
 */
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ServerMessageHandler {
	/**
	 * Mixed list of UserInfo, PlayerInfo and OppUserInfo records appended by record items;
	 * handleResult reads its last element or scans all of it, and onDataLoaded empties it.
	 */
	private Vector userInfos; 
	/**
	 * 1 while a load is in progress, and tick does nothing otherwise; set back to 0 on completion
	 * or timeout.
	 */
	public int state;
	InfoListener listener;
	/**
	 * PlayerInfo records with distinct uids, capped at 50 entries, rebuilt by handleResult for id
	 * 9.
	 */
	private Vector topPlayers;
	/**
	 * Counts ticks that pass while not finished; more than 300 of them triggers the timeout path
	 * in tick.
	 */
	private int timeoutCounter;
	private RequestDispatcher connector;
	private AppController host;
	private String lastMessage;
	private UserInfo currentUser;
	private OppUserInfo currentOpponent;
	/**
	 * Load progress in the range 0 to 100.
	 */
	public int progress;
	/**
	 * Throttles the slow phase of tick so progress rises once every 8 ticks.
	 */
	private int tickCount;
	/**
	 * Set by onDataLoaded or showError; tells tick to fast-forward progress.
	 */
	public boolean finished;

	public ServerMessageHandler(AppController host) {
		this.host = host;
		userInfos = new Vector();
		topPlayers = new Vector();
		connector = new RequestDispatcher(host, this);
	}

	public final void connect() {
		connector.flush();
	}

	public final void disconnect() {
		connector.suspend();
	}
	
	public final void cancelConnect(){
		connector.resume();
	}

	/**
	 * With screenSwitching set, the page is started before the loop and finished after it, and
	 * previously decoded images are cleared so the image list holds only this batch's images.
	 */
	public final void handleResponses(Hashtable[] items) {
		if(AppController.screenSwitching ) {
			if(host.getCurrentScreen().active) {
				host.getMainScreen().startPage();
			}
			GameCanvas.loadedImages.removeAllElements();
		}
		
		for (int index = 0; index < items.length; index++) {
			// Stays -1 when no name in Commands.names matches the type, so the switch takes no
			// case and the item is skipped.
			int commandIdx = -1;
			String command = getString(items[index], "type");
			for (int cIndex = 0; cIndex < Commands.names.length; cIndex++) {
				if (Commands.names[cIndex].equals(command)) {
					commandIdx = cIndex;
					break;
				}
			}

			// Case labels are positions in Commands.names, not values sent by the server.
			switch (commandIdx) {
			case 5:

				Hashtable item = items[index];

				String img = getString(item, "value");
				// An empty value means there is no image data, but addImage is still called so the
				// item keeps its place in the layout.
				if (img.length() > 0) {
					loadImage(img);
				}

				host.getMainScreen().addImage(item);
				break;
			case 0:

				host.getMainScreen().addTextItem(items[index]);
				break;
			case 10:

				Hashtable item2 = items[index];
				GameScreen screen = host.getMainScreen();
				// Builds a request from href, addField and cache, sends it through the screen's
				// loader and returns at once, so later items in this array and the page-finishing
				// step after the loop are skipped.
				Request req = new Request();
                req.enabled = true;
				req.url = getString(item2, "href");
				FormField vars[] = screen.parseFields(getString(item2, "addField"));
				req.setParams(getString(item2, "cache"));
				screen.pendingRequest = req; 
				screen.loader.send(req, vars);
				host.getMainScreen().showMessage("正在连接中...请稍后!");
				return;
			case 1:

				host.getMainScreen().addInputItem(items[index]);
				break;
			case 8:

				host.getMainScreen().addTip(items[index]);
				break;
			case 4:

				host.getMainScreen().endRow();
				break;
			case 2:

				host.getMainScreen().addButton(items[index]);
				break;
			case 3:

				Hashtable item7 = items[index];
				// A setting whose name ends in "_server" also replaces Config.serverUrl. Every
				// setting is stored raw, so both name and value must be present or Hashtable.put
				// throws NullPointerException.
				if (getString(item7, "name").endsWith("_server")) {
					Config.serverUrl = getString(item7, "value");
				}
				host.settings.put(item7.get("name"), item7.get("value"));
				break;
			case 7:

				Hashtable item8 = items[index];

				// A missing id gives -1, which takes the default branch.
				int id = getInt(item8, "id", -1);
				ResponseInfo responseInfo = parseResponse(item8);
				switch (id) {
				case 1:
					// For id 1, code 2 switches to the login screen and shows the message in view
					// 2, while code 1 switches to view 1 first if the screen is not already there.
					switch (responseInfo.getCode()) {
					case 2:
						host.showLoginScreen();
						host.getCurrentScreen().setView(2, responseInfo.getMessage());
						break;
					case 1:
						if (host.getCurrentScreen().screenState != 1) {
							host.getCurrentScreen().setView(1);
						}
						host.getCurrentScreen().setView(1, responseInfo.getMessage());
						break;
					case 0:
					default:
						break;
					}
					break;
				case 2:
					switch (responseInfo.getCode()) {
					case 0:
					    // Advances a cyclic counter that wraps to 0 after reaching _vCInterval;
					    // with an interval of 3 it runs 0, 1, 2, 3, 0. Both settings must hold
					    // numeric strings, or parseInt throws.
					    String str = (String) host.settings.get("_vertifyValue");
					    int value = Integer.parseInt(str);
					    int count = Integer.parseInt((String) host.settings.get("_vCInterval"));
					    if(value == count){
					    	value = 0;
					    }
					    else{
					    	value++;
					    }
					    host.settings.put("_vertifyValue",String.valueOf(value));
					    host.getCurrentScreen().refresh();
						break;
					case 1:
						// Falls through into default, which only breaks.
						host.getCurrentScreen().setView(5, responseInfo.getMessage());
						host.getCurrentScreen().setView(5);
					default:
						break;
					}
					break;	
				default:
					// Any other id refreshes the current screen while screens are switching;
					// otherwise it suspends the dispatcher.
					if(AppController.screenSwitching) {
						host.getCurrentScreen().refresh();
					}
					else {
						this.connector.suspend();
					}
					break;
				}

				// handleResult runs before the listener, so currentUser, currentOpponent or
				// topPlayers are already updated when onResponse sees the id. The listener must be
				// assigned before any result item arrives.
				handleResult(id, responseInfo);
				this.listener.onResponse(id, responseInfo);
				break;
			case 11:

				Hashtable item9 = items[index];
				// The id selects the record kind: 7 gives a UserInfo, 9 a PlayerInfo with its type
				// read from "iType", 8 and 10 an OppUserInfo. Other ids are ignored.
				int type = getInt(item9, "id", -1);
				switch (type) {
				case 7:
					UserInfo user = new UserInfo();
					user.uid = getString(item9, "uid");
					user.age = getInt(item9, "age", 0);
					user.dataKey = getString(item9, "dataKey");
					user.dataValue = getString(item9, "dataValue");
					user.honor = getInt(item9, "honor", 0);
					user.level = getInt(item9, "level", 0);
					user.lost = getInt(item9, "lost", 0);
					user.nickName = getString(item9, "nickName");
					user.score = getInt(item9, "score", 0);
					user.sex = getInt(item9, "sex", 0);
					user.status = getInt(item9, "status", 0);
					user.win = getInt(item9, "win", 0);
					userInfos.addElement(user);
					break;
				case 9:
					PlayerInfo player = new PlayerInfo();
					player.uid = getString(item9, "uid");
					player.age = getInt(item9, "age", 0);
					player.dataKey = getString(item9, "dataKey");
					player.dataValue = getString(item9, "dataValue");
					player.nickName = getString(item9, "nickName");
					player.score = getInt(item9, "score", 0);
					player.sex = getInt(item9, "sex", 0);
					player.time = getInt(item9, "time", 0);
					player.type = getInt(item9, "iType", 0);

					userInfos.addElement(player);
					break;
				case 8:
				case 10:

					OppUserInfo opponent = new OppUserInfo();
					opponent.uid = getString(item9, "uid");
					opponent.age = getInt(item9, "age", 0);
					opponent.dataKey = getString(item9, "dataKey");
					opponent.dataValue = getString(item9, "dataValue");
					opponent.level = getInt(item9, "level", 0);
					opponent.nickName = getString(item9, "nickName");
					opponent.score = getInt(item9, "score", 0);
					opponent.sex = getInt(item9, "sex", 0);

					userInfos.addElement(opponent);
					break;
				}
				break;

			case 9:

				Hashtable item10 = items[index];

				GameScreen msp = host.getMainScreen();
				// Adds the item's pixel width to the running row width and ends the row once it
				// passes the limit.
				int pixel = getInt(item10, "pixel", 0);
				msp.pixelCount += pixel;
				if (msp.pixelCount > msp.pixelLimit) {
					msp.endRow();
				}
				break;

			}

		}
		
		if(AppController.screenSwitching ) {
			if(host.getCurrentScreen().active) {
				host.getMainScreen().finishPage();
			}
			
			// If the batch produced no page items at all, a busy message is shown instead.
			if(host.getMainScreen().itemList.size() == 0) {
				host.getMainScreen().showMessage("网络连接繁忙, 请稍后再试!");
			}
		}
	}

	/**
	 * Marks the load finished, so tick fast-forwards, and drops the records gathered for the
	 * previous batch.
	 */
	public final void onDataLoaded(Hashtable[] items) {
		finished = true;
		userInfos.removeAllElements();
		
		if(AppController.screenSwitching &&  host.getCurrentScreen().active) {
			host.getMainScreen().saveSettingsIfSent(items);
		}
	}

	/**
	 * Returns "" for a missing key, never null. A non-String value makes the cast throw
	 * ClassCastException.
	 */
	public static String getString(Hashtable hashtable, String key) {
		String value = (String) hashtable.get(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * A missing or empty value gives defaultValue; "12" gives 12; non-numeric text throws
	 * NumberFormatException.
	 */
	public static int getInt(Hashtable hashtable, String key, int defaultValue) {
		String value = (String) hashtable.get(key);
		int result;
		if (value == null || value.length() == 0) {
			result = defaultValue;
		} else {
			result = Integer.parseInt(value);
		}
		return result;
	}

	/**
	 * Decodes base64 text into an image and appends it to the shared image list. Failures are
	 * printed and skipped, so the list can hold fewer images than there were image items.
	 */
	private static void loadImage(String base64) {
		try {
			byte bytes[] = Base64Decoder.decode(base64);
			Image image = Image.createImage(bytes, 0, bytes.length);
			GameCanvas.loadedImages.addElement(image);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Unfinished ticks raise progress by 1 only when tickCount is a multiple of 8 and progress is
	 * below 40. The timeout fires on the 301st unfinished tick, by which time progress has reached
	 * 38. Once finished, progress jumps by 15 per tick and is clamped, so 37 goes to 52, 67, 82,
	 * 97 and then 100, and state returns to 0.
	 */
	public final void tick() {
		if (state == 1) {
			if (finished) {
				progress += 15;
				if (progress > 100) {
					progress = 100;
				}
				if (progress == 100) {
					state = 0;
					return;
				}
			} else {
				if (progress < 40 && tickCount++ % 8 == 0) {
					progress++;
				}
				timeoutCounter++;
				if (timeoutCounter > 300) {
					// Resumes the dispatcher and reports the timeout. showError sets finished, and
					// state is cleared so later ticks stop.
					this.connector.resume();
					showError("连接超时, 请重试!");
					state = 0;
				}
			}
		}
	}

	/**
	 * Must be called to arm tick, and it resets every counter the progress logic reads.
	 */
	public final void beginLoading() {
		state = 1;
		progress = 0;
		tickCount = 0;
		finished = false;
		timeoutCounter = 0;
	}

	/**
	 * Accepts either plain code, subCode and msg fields or a packed value string. Any exception,
	 * such as running past the end of the bytes, yields ResponseInfo(-1, -1, "").
	 */
	private ResponseInfo parseResponse(Hashtable item) {
		Hashtable hashtable = null;
		ResponseInfo result = null;
		try {
			String code = getString(item, "code");
			String subCode = getString(item, "subCode");
			String msg = getString(item, "msg");

			// The packed form is read only when all three plain fields are empty.
			if (code.length() == 0 && subCode.length() == 0 && msg.length() == 0) {
				// "value" holds a pair count followed by length-prefixed UTF-8 keys and values
				byte bytes[] = getString(item, "value").getBytes("UTF-8");
				short pairCount = RequestDispatcher.readShort(bytes, 0);
				int index = 2;
				// A zero pair count leaves hashtable null. getInt then throws on it, and the catch
				// returns the -1, -1, "" result.
				if (pairCount != 0) {
					hashtable = new Hashtable(pairCount);

					for (int i = 0; i < pairCount; i++) {
						byte keyLength = bytes[index++];
						String key = new String(bytes, index, keyLength, "UTF-8");
						index += keyLength;
						short valueLength = RequestDispatcher.readShort(bytes, index);
						index += 2;
						String value = new String(bytes, index, valueLength, "UTF-8");
						index += valueLength;

						hashtable.put(key, value);
					}
				}
			} else {
				hashtable = new Hashtable(3);
				hashtable.put("code", code);
				hashtable.put("subCode", subCode);
				hashtable.put("msg", msg);
			}

			// A code or subCode that is absent or empty becomes -1.
			result = new ResponseInfo(getInt(hashtable, "code", -1), getInt(hashtable, "subCode", -1), getString(hashtable, "msg"));
		} catch (Exception e) {
			e.printStackTrace();
			result = new ResponseInfo(-1, -1, "");
		}
		return result;
	}

	/**
	 * Shows the message in the current screen's existing view when screens are switching,
	 * otherwise suspends the dispatcher. Either way it marks the load finished.
	 */
	public final void showError(String message) {
		if(AppController.screenSwitching) {
			host.getCurrentScreen().setView(host.getCurrentScreen().screenState, message);
		}
		else {
			this.connector.suspend();
		}
		
		finished = true;
	}
	
    /**
     * Maps a command id to a relative server path, with some ids sharing a path and differing only
     * in _type. Unlisted ids leave req.url as constructed.
     */
    private static void setRequestUrl(Request req, int cmd) {
        switch (cmd) {
        case 10:
            req.url = "index.m";
            return;
        case 17:
            req.url = "loginInput.m";
            return;
        case 18:
            req.url = "verify.m";
            return;
        case 101:
            req.url = "login.m";
            return;
        case 102:
            req.url = "logout.m";
            return;
        case 20:
            req.url = "onlineList.m";
            return;
        case 16:
            req.url = "profile.m";
            return;
        case 12:
            req.url = "scoreTop.m";
            return;
        case 100:
            req.url = "help.m";
            return;
        case 1:
            req.url = "invoke/pay.m?_type=1";
            return;
        case 2:
            req.url = "invoke/pay.m?_type=2";
            return;
        case 2100:
            req.url = "invoke/uploadData.m";
            return;
        case 2005:
            req.url = "invoke/getRankData.m?_type=3";
            return;
        case 2003:
            req.url = "invoke/getRankData.m?_type=1";
            return;
        case 2002:
            req.url = "invoke/getRankData.m?_type=2";
            return;
        case 1508:
            req.url = "invoke/getFeedInfo.m?_type=4";
            return;
        case 1507:
            req.url = "invoke/getFeedInfo.m?_type=3";
            return;
        case 1506:
            req.url = "invoke/getFeedInfo.m?_type=2";
            return;
        case 1505:
            req.url = "invoke/getFeedInfo.m?_type=1";
            return;
        case 1504:
            req.url = "invoke/getFeedInfo.m?_type=0";
            return;
        case 1510:
            req.url = "invoke/giveUpChallenge.m";
            return;
        case 1509:
            req.url = "invoke/joinChallenge.m";
            return;
        case 1003:
            req.url = "invoke/getServTime.m";
            return;
        case 1001:
            req.url = "invoke/getUserInfo.m";
            return;
            
        case 1002: 
        	req.url = "invoke/getOppUserInfo.m";
        	return;
        }
    }

    /**
     * For command 18 only, the stored uid is itself used as a settings key, and the value found
     * under it is sent under that uid as the parameter name. Common session parameters are then
     * added.
     */
    public final void request(int cmd) {
        Request req = new Request();
        setRequestUrl(req, cmd);

        req.parameters = new Hashtable();
        String key = (String) host.settings.get("_uid");
        if(cmd == 18 && key != null){
        	String value = (String) host.settings.get(key);
        	if(value != null){
                req.parameters.put(key, value);
        	}
        }
        addCommonParams(req);
        connector.sendRequest(req, null);
    }

    /**
     * Requests with an empty url are dropped silently; url must be non-null.
     */
    public final void send(Request req, FormField[] formFields) {
    	if(req.url.length() == 0) {
    		return;
    	}
    	
        this.connector.sendRequest(req, formFields);
    }

    /**
     * Always puts all three session keys, using "" when a setting is absent, because Hashtable
     * rejects null values. req.parameters must already be created.
     */
    private void addCommonParams(Request req) {
        String uid = (String) this.host.settings.get("_uid");
        String sid = (String) this.host.settings.get("_sid");
        String a8 = (String) this.host.settings.get("_a8");
        if (uid == null) {
            req.parameters.put("_uid", ""); //$NON-NLS-1$
        } else {
            req.parameters.put("_uid", uid); //$NON-NLS-1$
        }

        if (sid == null) {
            req.parameters.put("_sid", ""); //$NON-NLS-1$
        } else {
            req.parameters.put("_sid", sid); //$NON-NLS-1$
        }

        if (a8 == null) {
            req.parameters.put("_a8", ""); //$NON-NLS-1$
        } else {
            req.parameters.put("_a8", a8); //$NON-NLS-1$
        }
    }

    /**
     * Every string argument must be non-null, since each one goes straight into a Hashtable.
     */
    protected final void submitScore(int _score, String _oppUin, int _oppScore, int _winner, String _dataKey, String _dataValue, String _extInfo) {
        Request req = new Request();
        setRequestUrl(req, 2100);
        req.parameters = new Hashtable();
        addCommonParams(req);

        req.parameters.put("_score", String.valueOf(_score)); //$NON-NLS-1$
        req.parameters.put("_oppUin", _oppUin); //$NON-NLS-1$
        req.parameters.put("_oppScore", String.valueOf(_oppScore)); //$NON-NLS-1$
        req.parameters.put("_winner", String.valueOf(_winner)); //$NON-NLS-1$
        req.parameters.put("_dataKey", _dataKey); //$NON-NLS-1$
        req.parameters.put("_dataValue", _dataValue); //$NON-NLS-1$
        req.parameters.put("_extInfo", _extInfo); //$NON-NLS-1$

        this.connector.sendRequest(req, null);
    }

    protected final void pay(int opera, int amt, String goodsID, String goodsName, String extInfo) {
        // Only 1 and 2 are accepted, and they map directly to the two pay paths in setRequestUrl.
        if(opera != 1 && opera != 2) {
        	return;
        }
        
        Request req = new Request();
        ServerMessageHandler.setRequestUrl(req, opera);
        req.parameters = new Hashtable();
        addCommonParams(req);

        String pwd = (String) this.host.settings.get("_pwd");
        if (pwd == null) {
            req.parameters.put("_pwd", ""); //$NON-NLS-1$
        } else {
            req.parameters.put("_pwd", pwd); //$NON-NLS-1$
        }

        req.parameters.put("_amount", String.valueOf(amt)); //$NON-NLS-1$
        req.parameters.put("_goodsId", goodsID); //$NON-NLS-1$
        req.parameters.put("_goodsName", goodsName); //$NON-NLS-1$
        req.parameters.put("_extInfo", extInfo); //$NON-NLS-1$
        this.connector.sendRequest(req, null);
    }

    /**
     * Case values match the record ids used by type-11 items. Ids 7, 8 and 10 take the most recent
     * record only if it has the right class, and otherwise clear the current value.
     */
    private void handleResult(int cmdID, ResponseInfo info) {
        switch (cmdID) {
        case 7:

            this.currentUser = null;
            if (this.userInfos.size() > 0) {
                Object uinfoObj = this.userInfos.elementAt(this.userInfos.size() - 1);
                if (uinfoObj instanceof UserInfo) {
                    this.currentUser = (UserInfo) uinfoObj;
                }
            }
            break;
        case 8:
        case 10:

            this.currentOpponent = null;
            if (this.userInfos.size() > 0) {
                Object uinfoObj = this.userInfos.elementAt(this.userInfos.size() - 1);
                if (uinfoObj instanceof OppUserInfo) {
                    this.currentOpponent = (OppUserInfo) uinfoObj;
                }
            }
            break;
        case 9:

            // Rebuilds the list from scratch, keeping the first record for each uid. With 52
            // distinct players the two earliest are evicted, leaving the 3rd through the 52nd.
            this.topPlayers.removeAllElements();

            for (int i = 0; (this.userInfos != null) && (i < this.userInfos.size()); i++) {
                if (!(this.userInfos.elementAt(i) instanceof PlayerInfo)) {
                    continue;
                }

                PlayerInfo player = (PlayerInfo) this.userInfos.elementAt(i);
                int j = 0;
                for (; j < this.topPlayers.size(); j++) {
                    PlayerInfo oldPlayer = (PlayerInfo) this.topPlayers.elementAt(j);
                    if (player.uid.equals(oldPlayer.uid)) {
                        break;
                    }
                }

                if (j == this.topPlayers.size()) {
                    if (this.topPlayers.size() == 50) {
                        this.topPlayers.removeElementAt(0);
                    }

                    this.topPlayers.addElement(player);
                }
            }
            break;
        case 6:
            // Keeps the latest message text for id 6; no other id touches it.
            this.lastMessage = info.getMessage();
        }
    }
    
    /**
     * Clears the current user, the opponent and the top players, but not userInfos or lastMessage.
     */
    public final void clearUserData() {
    	this.currentUser = null;
    	this.currentOpponent = null;
    	this.topPlayers.removeAllElements();
    }
}
