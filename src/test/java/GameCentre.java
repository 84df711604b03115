import java.io.File;
import java.net.Socket;

/** The game-centre stand-in (stubs/server) started on this machine at the JAD's address, port 8123. */
public class GameCentre {
	private final Process process;

	private GameCentre(Process process) {
		this.process = process;
	}

	public static GameCentre start() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "stubs/server/GameCenterServer.java", "8123").redirectErrorStream(true)
				.redirectOutput(new File("target/gamecentre.log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 8123)) {
				return new GameCentre(process);
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive())
					throw new AssertionError("the game-centre stand-in did not start");
				Thread.sleep(200);
			}
		}
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
