/*
 * Turns Request objects into queued network jobs and routes the server's replies back to the
 * ServerMessageHandler. sendRequest either hands an http URL to the platform, or merges stored
 * settings and form fields into req.parameters. In that second case it builds a framed binary
 * packet with buildPacket and encodeTable, encrypts it, and enqueues a Config on the
 * RequestManager. This object is passed to each Config as its RequestHandler, which is how
 * handleResponse and handleFailure receive results. handleResponse decodes the UTF-8 body through
 * MessageParser into one Hashtable per entry for the handler.
 */
package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

//请求分发器

public final class RequestDispatcher implements RequestHandler {

	private AppController context;
	private ServerMessageHandler handler;
	private RequestManager reqManager;

	public RequestDispatcher(AppController context,
			ServerMessageHandler handler) {
		this.handler = handler;
		this.context = context;
		// Every Config built in sendRequest goes into this queue; resume, suspend and flush only
		// forward to it.
		reqManager = new RequestManager(context, 20);

	}

	// 刷新请求
	public final void flush() {
		reqManager.flush();
	}

	public final void handleResponse(Config data) {

		// A null body means there is nothing to deliver, so neither handler callback runs.
		byte[] resp = data.getResponseBytes();
		if (resp == null)
			return;

		// If parsing throws before the array is allocated, this is null and that null is passed to
		// both handler calls.
		Hashtable[] table = parseResponse(resp);

		handler.handleResponses(table);
		handler.onDataLoaded(table);
	}

	public final void handleFailure(Config data) {
		handler.showError(data.getErrorMessage());
	}

	// 解析响应
	private static Hashtable[] parseResponse(byte[] bytes) {
		// If an exception occurs after allocation, the partly filled array is returned, not null.
		Hashtable[] res = null;
		try {
			String info = new String(bytes, "UTF-8");
			MessageParser parser = new MessageParser();
			parser.parse(info);

			res = new Hashtable[parser.size()];

			for (int counter = 0; counter < res.length; counter++) {
				res[counter] = new Hashtable(10);
				ResponseEntry pair = parser.getEntry(counter);

				// The entry type is stored first, so a field literally named "type" overwrites it,
				// and later duplicate field keys replace earlier ones.
				res[counter].put("type", pair.type);

				int resSize = pair.fields.size();

				for (int i = 0; i < resSize; i++) {
					KeyValuePair keyValuePair;

					if (pair.fields.size() == 0) {
						keyValuePair = null;
					} else {
						keyValuePair = (KeyValuePair) pair.fields.elementAt(i);
					}
					res[counter].put(keyValuePair.getKey(), keyValuePair
							.getValue());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	// 发送请求给服务器
	public final void sendRequest(Request req, FormField[] params) {

		GameScreen screen = context.getMainScreen();
		// The request is recorded on the main screen before the branch, so both the URL path and
		// the server path set it.
		screen.pendingRequest = req;
		if (handler.state == 1) {
			reqManager.resume();
		}
		handler.beginLoading();

		// Any URL starting with "http" (https too) opens through the platform and is never queued;
		// every other URL, including empty, becomes the server action path.
		if (!req.url.equals("")
				&& req.url.startsWith("http")) {
			try {
				context.midlet.platformRequest(req.url);
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
				handler.showError("联网失败: " + ex.toString());
			}
		} else {
			// 收集请求参数
			if (req.parameters == null) {
				req.parameters = new Hashtable();
			}
			if (req.params != null) {
				for (int i = 0; i < req.params.length; i++) {
					// Each name in req.params is filled from the stored settings; form fields put
					// afterwards replace a setting of the same name, and entries persist in
					// req.parameters across sends.
					req.parameters.put(req.params[i], ServerMessageHandler
							.getString(context.settings, req.params[i]));
				}
			}
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					req.parameters.put(params[i].getName(), params[i]
							.getValue());
				}
			}

			byte[] reqByte = null;

			try {
				reqByte = buildPacket(req);
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}

			String action = req.url;

			// A blank URL maps to "main", so url "" gives Config.urlDefault followed by "main".
			if (action == null || action.trim().length() == 0)
				action = "main";

			action = new StringBuffer(String.valueOf(Config.urlDefault))
							.append(action).toString();

			Config network = new Config(action, reqByte, this);

			// The packet is null when encoding, the length check or encodeTable fails; the request
			// then goes as a GET with no body.
			if (reqByte == null) {
				network.setMethod("GET");
			} else {
				network.setMethod("POST");
			}

			reqManager.enqueue(network);
		}
	}

	public final void resume() {
		reqManager.resume();
	}

	public final void suspend() {
		reqManager.suspend();
	}

	// 生成数据报
	private byte[] buildPacket(Request req) throws UnsupportedEncodingException {
		if (req == null)
			return null;

		// encodeTable returns null for a null table or any encoding failure, which yields no
		// packet.
		byte[] par = encodeTable(req.parameters);

		if (par == null)
			return null;

		byte[] servAddr = new byte[0];
		String serverAddress = context.serverAddress;

		if (serverAddress != null) {

			int stringLength = serverAddress.length();
			// Worst case of four bytes per char, trimmed to the used count below; e.g. 'é' (233)
			// becomes 0xC3 0xA9.
			byte[] result = new byte[4 * (1 * stringLength)];

			int block = 0;
			for (int i = 0; i < stringLength; i++) {
				char c = serverAddress.charAt(i);

				if (c < 128) {
					result[block++] = (byte) (c);
				} else if (c < 2048) {
					result[block++] = (byte) ((31 & (c >> 6)) | 192);
					result[block++] = (byte) ((63 & c) | 128);
				} else if (c < 65536) {
					result[block++] = (byte) ((15 & (c >> 12)) | 224);
					result[block++] = (byte) ((63 & (c >> 6)) | 128);
					result[block++] = (byte) ((63 & c) | 128);
				} else if (c < 2097152) {
					result[block++] = (byte) ((7 & (c >> 18)) | 240);
					result[block++] = (byte) ((63 & (c >> 12)) | 128);
					result[block++] = (byte) ((63 & (c >> 6)) | 128);
					result[block++] = (byte) ((63 & c) | 128);
				}
			}

			byte[] realResult = new byte[block];
			for (int j = 0; j < block; j++) {
				realResult[j] = result[j];
			}

			servAddr = realResult;
		}

		// Only the first 32 encoded bytes are copied, and the length field holds that truncated
		// count.
		int addrLen = servAddr.length > 32 ? 32 : servAddr.length;

		// Without a stored "_uuid" the UUID field is written with length 0 and no bytes.
		String uuid = "";
		if (context.settings.containsKey("_uuid")) {
			uuid = (String) context.settings.get("_uuid");
		}

		byte[] uuidBuffer = new byte[0];
		try {
			uuidBuffer = uuid.getBytes("UTF-8");
		} catch (Exception ex_1) {
			try {
				uuidBuffer = uuid.getBytes("UTF-8");
			} catch (Exception ex_2) {
				ex_2.printStackTrace();
			}

			ex_1.printStackTrace();
		}

		final short reqtype = req.type;

		// Fixed fields total 34 bytes. For example, no address, no UUID and an empty table (2-byte
		// count) give 36.
		int buffLength = 1 + 4 + 2 + 4 + 4 + 4 + 4 + 2 + addrLen + 2
				+ uuidBuffer.length + 4 + 2 + par.length + 1;

		byte[] data = new byte[buffLength];

		int offset = 0;

		// Frame head is 2 and the tail written at the end is 3; the length field counts the whole
		// frame, head and tail included.
		data[offset++] = 2;
		writeInt(data, offset, buffLength);
		offset += 4;
		writeShort(data, offset, (short) 100);
		offset += 2;
		writeInt(data, offset, 4L);
		offset += 4;
		writeInt(data, offset, context.maxCount);
		offset += 4;
		writeInt(data, offset, context.pageIndex);
		offset += 4;
		writeInt(data, offset, context.pageSize);
		offset += 4;
		writeShort(data, offset, (short) addrLen);
		offset += 2;

		System.arraycopy(servAddr, 0, data, offset, addrLen);
		offset += addrLen;
		writeShort(data, offset, (short) uuidBuffer.length);
		offset += 2;

		System.arraycopy(uuidBuffer, 0, data, offset, uuidBuffer.length);
		offset += uuidBuffer.length;
		writeInt(data, offset, 0);
		offset += 4;
		writeShort(data, offset, reqtype);
		offset += 2;

		System.arraycopy(par, 0, data, offset, par.length);
		offset += par.length;
		data[offset] = 3;
		offset++;

		// The offset must land exactly on the computed length, otherwise no packet is sent.
		if (buffLength != offset) {
			return null;
		}

		// The whole frame is encrypted with a fixed key taken from a string's bytes, and the
		// ciphertext becomes the POST body.
		TeaCipher teaCipher = new TeaCipher();

		byte[] encryptData = teaCipher.encrypt(data,
				"CHANGE_ME_KEY_16".getBytes());

		return encryptData;
	}

	private static void writeInt(byte[] buffer, int offset, long value) {

		// Big-endian low 32 bits; e.g. 300 is written as 00 00 01 2C.
		buffer[offset] = (byte) ((value >> 24) & 0xff);
		buffer[offset + 1] = (byte) ((value >> 16) & 0xff);
		buffer[offset + 2] = (byte) ((value >> 8) & 0xff);
		buffer[offset + 3] = (byte) (value & 0xff);
	}

	private static void writeShort(byte[] buffer, int offset, short value) {

		buffer[offset] = (byte) (value >> 8);
		buffer[offset + 1] = (byte) value;
	}

	public static short readShort(byte[] buffer, int offset) {
		// The second byte is masked to stop sign extension, while the first byte's sign carries
		// into the result; e.g. FF FE reads as -2.
		return (short) ((buffer[offset] << 8) | (buffer[offset + 1] & 0xff));
	}

	// 编码Hashtable
	public static byte[] encodeTable(Hashtable props) {
		if (props == null)
			return null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Entry count goes first as a big-endian short; entries follow in Hashtable enumeration
		// order, not insertion order.
		int length = props.size();

		try {
			Enumeration keys = props.keys();
			byte[] len = new byte[2];
			writeShort(len, 0, (short) length);
			baos.write(len);

			while (keys.hasMoreElements()) {

				String key = (String) keys.nextElement();
				byte[] nameBuff = key.getBytes("UTF-8");
				String value = (String) props.get(key);
				byte[] valueBuff = value.getBytes("UTF-8");
				int bufferLength = 1 + nameBuff.length + 2 + valueBuff.length;
				byte[] dataBuff = new byte[bufferLength];
				// Name length takes one byte and value length two; e.g. key "id", value "7"
				// encodes as 02 'i' 'd' 00 01 '7'.
				dataBuff[0] = (byte) nameBuff.length;
				System.arraycopy(nameBuff, 0, dataBuff, 1, nameBuff.length);
				int offset = 1 + nameBuff.length;
				writeShort(dataBuff, offset, (short) valueBuff.length);
				offset += 2;
				System.arraycopy(valueBuff, 0, dataBuff, offset,
						valueBuff.length);
				baos.write(dataBuff);

			}
		} catch (Exception ex) {
			// A non-String key or value throws here, and the whole table encoding is discarded.
			ex.printStackTrace();
			return null;
		}

		return baos.toByteArray();
	}
}
