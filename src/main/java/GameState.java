import java.util.Vector;

public class GameState {
   public static boolean debugDraw = false;
   public static boolean muted = false;
   public static boolean active = true;
   public static Vector queue = new Vector();
   private static int counter = 0;
}
