import java.io.File;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/** The game-centre stand-in (stubs/server) on this machine at the JAD's address, port 8123, for a test class. */
public class GameCentre extends ExternalResource {
	private Process process;

	@Override
	protected void before() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/server/GameCenterServer.java", "8123").redirectErrorStream(true)
				.redirectOutput(new File("target/gamecentre.log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 8123)) {
				return;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive())
					throw new AssertionError("the game-centre stand-in did not start");
				Thread.sleep(200);
			}
		}
	}

	@Override
	protected void after() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
