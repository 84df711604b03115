import java.util.Vector;

import javax.microedition.lcdui.Font;

public class GeometryUtil {
	public static Font font = Font.getFont(0, 0, 8);
	public static int[][] hotspots = new int[][]{
		{50, 277}, {135, 283}, {210, 283},
		{281, 277}, { -5, 257}, {310, 257}
	};
	public static int[][] spotCoords = new int[][]{
		{50, 167}, {90, 167}, {105, 167},
		{152, 167}, {130, 167}, {165, 167},
		{190, 167}, {190, 167}, {225, 167},
		{245, 167}, {280, 167}
	};
	public static int[] angles = new int[]{30, 45, 87, 93, 105, 120, 135, 150};
	// sine of 0..90 degrees, scaled by 1000
	public static int[] sinTable = new int[]{
		0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241,
		258, 275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 453, 469,
		484, 500, 515, 529, 544, 559, 573, 587, 601, 615, 629, 642, 656, 669,
		681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829,
		838, 848, 857, 866, 874, 882, 891, 898, 906, 913, 920, 927, 933, 939,
		945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987, 990, 992, 994,
		996, 997, 998, 999, 999, 1000
	};
	public static char separator = '\u56fd';

	public static int sinScaled(int ang) {
		ang = ang < 0 ? 360 + (ang % 360) : ang;
		int mod = ang >= 360 ? ang % 360 : ang;
		ang = ang >= 180 ? ang % 180 : ang;
		int mod2 = ang > 90 ? 180 - ang : ang;
		return ((mod >= 180) ? -1 : 1) * sinTable[mod2];
	}

	public static int cosScaled(int ang) {
		ang = ang < 0 ? 360 + (ang % 360) : ang;
		int mod = ang >= 360 ? ang % 360 : ang;
		ang = ang >= 180 ? ang % 180 : ang;
		int mod2 = ang > 90 ? ang - 90 : 90 - ang;
		int cos = sinTable[mod2];
		cos = ang <= 90 ? cos : -cos;
		return ((mod >= 180) ? -1 : 1) * cos;
	}

	public static int tanScaled(int ang) {
		if (cosScaled(ang) != 0) {
			return sinScaled(ang) * 10000 / cosScaled(ang);
		}
		return 0;
	}

	// fast arctangent approximation
	public static double arcTan(double value) {
		double result = 0.0;
		if (Math.abs(value) <= 1.0) {
			result = value / (1.0 + 0.28 * square(value));
		} else {
			result = -value / (square(value) + 0.28);
			result = ((value < -1.0) ? (result - 1.5707963267948966) : (result + 1.5707963267948966));
		}
		return result;
	}

	public static double arcTan2(double y, double x) {
		if (y == 0.0 && x == 0.0) {
			return 0.0;
		}
		if (x > 0.0) {
			return arcTan(y / x);
		}
		if (x < 0.0) {
			if (y < 0.0) {
				return -(3.141592653589793 - arcTan(y / x));
			}
			return 3.141592653589793 - arcTan( -y / x);
		} else {
			return (y >= 0.0) ? 1.5707963267948966 : -1.5707963267948966;
		}

	}

	public static double square(double d) {
		return d * d;
	}

	public static final boolean intersects(int x1, int y1, int w1, int h1, int left, int top, int width, int height) {
		if (left <= x1 + w1 && top <= y1 + h1 && left + width >= x1 && top + height >= y1) {
			return true;
		} else {
			return false;
		}
	}

	public static String[] wrapText(String text, int width) {
		String[] result = null;
		int i = 0;
		int start = 0;
		int lineWidth = 0;
		int end = 0;
		int breaks = 0;
		int lineCount = 0;
		String[] paragraphs = new String[text.length()];
		for (i = 0; i < text.length(); i++) {
			lineWidth += font.charWidth(text.charAt(i));
			if (lineWidth >= width || text.charAt(i) == '\n') {
				end = i;
				paragraphs[lineCount] = new String(text.substring(start, end));
				start = i;
				if (text.charAt(i) == '\n') {
					start += 1;
				}
				++breaks;
				lineWidth = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
				++lineCount;
			}
		}
		if (end < text.length()) {
			if (text.charAt(end) == '\n') {
				end = end + 1;
			}
			paragraphs[lineCount] = new String(text.substring(end, text.length()));
			++lineCount;
		}
		result = new String[lineCount];
		for (i = 0; i < lineCount; i++) {
			result[i] = paragraphs[i];
		}
		return result;
	}

	public static String[] splitText(String text, int maxWidth, char delim, final BitmapFont font) {
		char[] chars = text.toCharArray();
		int len = 0;
		int lastCut = 0;
		String[] ret = null;
		Vector v = new Vector();
		int i = 0;
		while (i < chars.length) {
			char ch = chars[i];
			len += font.charAdvance(ch);
			if (ch == delim) {
				len = 0;
				v.addElement(new String(chars, lastCut, i - lastCut));
				lastCut = i + 1;
			} else if (len >= maxWidth) {
				len = 0;
				v.addElement(new String(chars, lastCut, i - lastCut));
				lastCut = i--;
			}
			++i;
		}
		if (v == null) {
			return new String[]{text};
		}
		v.addElement(new String(chars, lastCut, chars.length - lastCut));
		ret = toArray(v);
		return ret;
	}

	public static String[] toArray(Vector v) {
		String[] strs = new String[v.size()];
		for (int t = 0; t < v.size(); ++t) {
			strs[t] = (String) v.elementAt(t);
		}
		v.removeAllElements();
		v = null;
		return strs;
	}
}
