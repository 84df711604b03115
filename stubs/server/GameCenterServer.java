/*
 * Stand-in for the game-centre server (the Tencent mbox platform server), which can't be had.
 * Written from the client here (com.tencent.mbox: RequestDispatcher, TeaCipher, ServerMessageHandler,
 * MessageParser) and from the game's use of the answers (MainCanvas), not from the maker's server.
 *
 * Start (JDK 17):   java stubs/server/GameCenterServer.java [port]
 *   port defaults to 8123; it binds to 127.0.0.1 only. The JAD setting MBox-Server points at it
 *   (http://localhost:8123/).
 *
 * The client POSTs <page> with a TEA-encrypted packet; this program decrypts it, reads the parameters
 * and answers UTF-8 text: one entry per line, "type<TAB>key=value<TAB>..." (backslash escapes).
 * Pages: index.m, loginInput.m, login.m, verify.m, scoreTop.m (ranking shown as a page),
 * invoke/uploadData.m, invoke/getRankData.m, invoke/pay.m; any other page -> result id=404 code=1.
 * Scores are kept in memory while it runs.
 *
 * Billing: invoke/pay.m always answers UNPAID (result id=20 code=1, payment refused).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public class GameCenterServer {

	static final byte[] KEY = "CHANGE_ME_KEY_16".getBytes();

	static final Map<String, Integer> scores = new LinkedHashMap<>();
	static final Random random = new Random();
	static String ballPng;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = 8123;
		for (String arg : args) {
			port = Integer.parseInt(arg);
		}
		ballPng = makePng();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", GameCenterServer::handle);
		server.start();
		System.out.println("GameCenterServer listening on http://127.0.0.1:" + port + "/");
	}

	static void handle(HttpExchange ex) throws IOException {
		String answer;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = body.length == 0 ? new HashMap<>() : parsePacket(decrypt(body, KEY));
			String path = ex.getRequestURI().getPath();
			String page = path.startsWith("/") ? path.substring(1) : path;
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + params.keySet());
			answer = answer(page, params);
		} catch (Exception e) {
			e.printStackTrace();
			answer = result(400, 1, "请求无法解析");
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String answer(String page, Map<String, String> p) {
		String uid = p.getOrDefault("_uid", "");
		switch (page) {
		case "index.m":
			return indexPage(uid);
		case "loginInput.m":
			return loginPage(null);
		case "login.m": {
			String qq = p.getOrDefault("qq", "");
			String pwd = p.getOrDefault("pwd", "");
			if (qq.isEmpty() || pwd.isEmpty()) {
				return loginPage("请输入QQ号码和密码");
			}
			String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			return entry("setting", "name", "_uid", "value", qq)
					+ entry("setting", "name", "_sid", "value", sid)
					+ result(1, 0, "登录成功")
					+ indexPage(qq);
		}
		case "verify.m":
			return result(2, 0, "验证通过");
		case "scoreTop.m": {
			StringBuilder sb = new StringBuilder(entry("text", "text", "排行榜")).append(entry("br"));
			List<Map.Entry<String, Integer>> top = top10();
			if (top.isEmpty()) {
				sb.append(entry("tip", "text", "暂无成绩")).append(entry("br"));
			}
			for (int i = 0; i < top.size(); i++) {
				sb.append(entry("text", "text", (i + 1) + ". " + top.get(i).getKey() + "  " + top.get(i).getValue()))
						.append(entry("br"));
			}
			return sb.append(entry("text", "text", "返回首页", "href", "index.m")).append(entry("br")).toString();
		}
		case "invoke/uploadData.m": {
			String name = uid.isEmpty() ? "游客" : uid;
			int score = Integer.parseInt(p.getOrDefault("_score", "0").trim());
			int kept;
			synchronized (scores) {
				Integer old = scores.get(name);
				kept = old == null || score > old ? score : old;
				scores.put(name, kept);
			}
			return result(2100, 0, "已保存" + name + "的积分: " + kept);
		}
		case "invoke/getRankData.m": {
			StringBuilder msg = new StringBuilder();
			for (Map.Entry<String, Integer> e : top10()) {
				// '|' and '#' separate the fields and rows the game splits on
				msg.append(e.getValue()).append('|').append(e.getKey().replace('|', '/').replace('#', '/')).append("|#|");
			}
			return result(2005, 0, msg.toString());
		}
		case "invoke/pay.m":
			return result(20, 1, "支付被拒绝: 本服务器不收费, 未付款");
		default:
			return result(404, 1, "页面不存在: " + page);
		}
	}

	static List<Map.Entry<String, Integer>> top10() {
		List<Map.Entry<String, Integer>> list;
		synchronized (scores) {
			list = new ArrayList<>(scores.entrySet());
		}
		list.sort((a, b) -> b.getValue() - a.getValue());
		return list.size() > 10 ? list.subList(0, 10) : list;
	}

	static String indexPage(String uid) {
		return entry("img", "value", ballPng, "align", "2")
				+ entry("br")
				+ entry("text", "text", "乒乓 游戏中心", "color", "16764928")
				+ entry("br")
				+ entry("text", "text", uid.isEmpty() ? "您好, 游客" : "您好, " + uid)
				+ entry("br")
				+ entry("text", "text", "排行榜", "href", "scoreTop.m")
				+ entry("br")
				+ entry("text", "text", "登录", "href", "loginInput.m")
				+ entry("br")
				+ entry("button", "text", "刷新", "href", "index.m", "cache", "_uid&_sid")
				+ entry("br");
	}

	static String loginPage(String tip) {
		StringBuilder sb = new StringBuilder();
		if (tip != null) {
			sb.append(entry("tip", "text", tip)).append(entry("br"));
		}
		return sb.append(entry("text", "text", "QQ登录")).append(entry("br"))
				.append(entry("input", "name", "qq", "label", "QQ号码", "value", "", "max", "12", "mode", "1")).append(entry("br"))
				.append(entry("input", "name", "pwd", "label", "密码", "value", "", "max", "16", "mode", "2")).append(entry("br"))
				.append(entry("button", "text", "登录", "href", "login.m")).append(entry("br"))
				.append(entry("text", "text", "返回首页", "href", "index.m")).append(entry("br"))
				.toString();
	}

	static String result(int id, int code, String msg) {
		return entry("result", "id", String.valueOf(id), "code", String.valueOf(code), "msg", msg);
	}

	// One line: type, then TAB key=value per pair.
	static String entry(String type, String... kv) {
		StringBuilder sb = new StringBuilder(type);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append('\t').append(escape(kv[i])).append('=').append(escape(kv[i + 1]));
		}
		return sb.append('\n').toString();
	}

	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	// A 16x16 table-tennis ball as base64 PNG.
	static String makePng() throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x0060A0));
		g.fillRect(0, 0, 16, 16);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xFF9900));
		g.fillOval(2, 2, 12, 12);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// Packet (RequestDispatcher.buildPacket): head 2, int length, short 100, int 4, int maxCount, int pageIndex,
	// int pageSize, short+address, short+uuid, int 0, short request type, parameters table, tail 3.
	static Map<String, String> parsePacket(byte[] d) {
		int off = 1 + 4 + 2 + 4 + 4 + 4 + 4;
		off += 2 + u16(d, off);       // address
		off += 2 + u16(d, off);       // uuid
		off += 4 + 2;                 // 0, request type
		int count = u16(d, off);
		off += 2;
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < count; i++) {
			int nameLen = d[off++] & 0xff;
			String name = new String(d, off, nameLen, StandardCharsets.UTF_8);
			off += nameLen;
			int valueLen = u16(d, off);
			off += 2;
			params.put(name, new String(d, off, valueLen, StandardCharsets.UTF_8));
			off += valueLen;
		}
		return params;
	}

	static int u16(byte[] d, int off) {
		return ((d[off] & 0xff) << 8) | (d[off + 1] & 0xff);
	}

	// Inverse of TeaCipher.encrypt: plainBlock = D(c ^ prevInput) ^ prevCipher, where prevInput is the
	// previous block's TEA input (the block before encipherment), both zero for the first block.
	// Plain stream: byte0 (pad length in low 3 bits), pad random bytes, 2 random bytes, data, 7 zero bytes.
	static byte[] decrypt(byte[] in, byte[] key) {
		if (in.length < 16 || in.length % 8 != 0) {
			throw new IllegalArgumentException("bad length " + in.length);
		}
		int[] k = { word(key, 0), word(key, 4), word(key, 8), word(key, 12) };
		byte[] plain = new byte[in.length];
		byte[] prevInput = new byte[8];
		byte[] prevCipher = new byte[8];
		byte[] block = new byte[8];
		for (int off = 0; off < in.length; off += 8) {
			for (int i = 0; i < 8; i++) {
				block[i] = (byte) (in[off + i] ^ prevInput[i]);
			}
			byte[] input = decipher(block, k);
			for (int i = 0; i < 8; i++) {
				plain[off + i] = (byte) (input[i] ^ prevCipher[i]);
			}
			prevInput = input;
			System.arraycopy(in, off, prevCipher, 0, 8);
		}
		int pad = plain[0] & 7;
		int start = 1 + pad + 2;
		int len = in.length - pad - 10;
		for (int i = in.length - 7; i < in.length; i++) {
			if (plain[i] != 0) {
				throw new IllegalArgumentException("bad padding");
			}
		}
		byte[] data = new byte[len];
		System.arraycopy(plain, start, data, 0, len);
		return data;
	}

	static byte[] decipher(byte[] b, int[] k) {
		int y = word(b, 0), z = word(b, 4);
		int delta = 0x9E3779B9;
		int sum = delta * 16;
		for (int r = 0; r < 16; r++) {
			z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
			y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
			sum -= delta;
		}
		return new byte[] { (byte) (y >>> 24), (byte) (y >>> 16), (byte) (y >>> 8), (byte) y,
				(byte) (z >>> 24), (byte) (z >>> 16), (byte) (z >>> 8), (byte) z };
	}

	static int word(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
