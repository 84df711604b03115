import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BackgroundScene {
	Image bedImage, leafImage;
	Animation bed, lamp, table, wang, lampRight, boat, notebook, seaBird, seaTurtle;
	private String[] bedPaths = new String[] {"/cama.png"};
	private String[] lampPaths = new String[] {"/light.png"};
	private String[] tablePaths = new String[] {"/table.png"};
	private String[] table2Paths = new String[] {"/table2.png"};
	private String[] wangPaths = new String[] {"/wang.png"};
	private String[] lampAltPaths = new String[] {"/light.png"};
	private String[] boatPaths = new String[] {"/chuan.png"};
	private String[] notebookPaths = new String[] {"/biji.png"};
	private String[] seaPaths = new String[] {"/haiou.png"};
	private String[] crdPaths = new String[] { "/cama.crd", "/light.crd", "/wang.crd", "/light.crd", "/table.crd", "/chuan.crd", "/biji.crd", "/haiou.crd"};
	
	public BackgroundScene() {
		wang = new Animation(wangPaths, crdPaths[2], null);
		
		try {
			bedImage = Image.createImage("/cama_2.png");
			leafImage = Image.createImage("/yezi.png");
		} catch (Exception ex) {}
		
		bed = new Animation(bedPaths, crdPaths[0], null);
		bed.ticksPerFrame = 8;
		lamp = new Animation(lampPaths, crdPaths[1], null);
		lamp.ticksPerFrame = 3;
		lampRight = new Animation(lampAltPaths, crdPaths[3], null);
		lampRight.ticksPerFrame = 5;
		boat = new Animation(boatPaths, crdPaths[5], null);
		notebook = new Animation(notebookPaths, crdPaths[6], null);
		notebook.ticksPerFrame = 2;
		seaBird = new Animation(seaPaths, crdPaths[7], null);
		seaBird.setSequence(0);
		seaBird.ticksPerFrame = 2;
		seaTurtle = new Animation(seaPaths, crdPaths[7], null);
		seaTurtle.setSequence(3);
		seaTurtle.ticksPerFrame = 2;
		switch (MainCanvas.currentStage) {
			case 0:
				table = new Animation(tablePaths, crdPaths[4], null);
				break;
			case 1:
				table = new Animation(table2Paths, crdPaths[4], null);
				break;
			case 2:
				bed.setSequence(2);
				table = new Animation(table2Paths, crdPaths[4], null);
				break;
			case 3:
				bed.setSequence(2);
				table = new Animation(table2Paths, crdPaths[4], null);
				break;
			case 4:
				table = new Animation(tablePaths, crdPaths[4], null);
				break;
			}
	}

	public void paint(final Graphics g) {
		if (bedImage != null) {
			g.drawImage(bedImage, 280 - PingPongCanvas.cameraX, 50, 0);
		}
		// freeze the scene animations while the game is not in normal play
		if (PingPongCanvas.transitioning || PingPongCanvas.gameState == 108 || PingPongCanvas.gameState == 107 || MainCanvas.sceneId == 103 || (MainCanvas.instance.ballSprite.state == 100 && MainCanvas.currentStage == 3)) {
			try { 
				lamp.frameIndex = 0;
				lampRight.frameIndex = 0;
				bed.frameIndex = 0;
			} catch (Exception ex) {}
			try { 
				seaBird.frameIndex = 1;
				seaTurtle.frameIndex = 1;
				notebook.frameIndex = 1;
				boat.frameIndex = 1;
			} catch (Exception ex) {}
		}

		switch (MainCanvas.currentStage) {
			case 0:
				bed.update();
				bed.paint(g, 74 - PingPongCanvas.cameraX, 105);
				lamp.update();
				lamp.paint(g, 81 - PingPongCanvas.cameraX, 69);
				lampRight.update();
				lampRight.paint(g, 175 - PingPongCanvas.cameraX, 69);
				break;
			case 1:
				bed.update();
				bed.paint(g, 74 - PingPongCanvas.cameraX, 92);
				lamp.update();
				lamp.paint(g, 81 - PingPongCanvas.cameraX, 45);
				lampRight.update();
				lampRight.paint(g, 175 - PingPongCanvas.cameraX, 45);
				break;
			case 2:
			case 3:
				bed.update();
				bed.paint(g, 265 - PingPongCanvas.cameraX, 92);
				boat.update();
				boat.paint(g, 207 - PingPongCanvas.cameraX, 23);
				g.drawImage(leafImage, 219 - PingPongCanvas.cameraX, 1, 0);
				notebook.update();
				notebook.paint(g, 210 - PingPongCanvas.cameraX, 106);
				seaBird.update();
				seaBird.paint(g, 150 - PingPongCanvas.cameraX, 35);
				seaTurtle.update();
				seaTurtle.paint(g, 231 - PingPongCanvas.cameraX, 118);
				break;
			case 4:
				bed.update();
				bed.paint(g, 74 - PingPongCanvas.cameraX, 105);
				lamp.update();
				lamp.paint(g, 81 - PingPongCanvas.cameraX, 69);
				lampRight.update();
				lampRight.paint(g, 175 - PingPongCanvas.cameraX, 69);
				break;
		}
		if (ShotTrajectory.firstStageSuper || ShotTrajectory.secondStageSuper || MainCanvas.instance.ballSprite.state == 107) {
			g.setClip(-70, -70, 500, 500);
			g.drawImage(PingPongCanvas.overlayImage,  -40, 70, 0);
			g.drawImage(PingPongCanvas.overlayImage,  120, 70, 0);
			g.drawImage(PingPongCanvas.overlayImage,  -40, 190, 0);
			g.drawImage(PingPongCanvas.overlayImage,  120, 190, 0);
		}
		MainCanvas.instance.ballSprite.paint(g);
		table.update();
		table.paint(g, 168 - PingPongCanvas.cameraX, 305);
		wang.update();
		wang.paint(g, 162 - PingPongCanvas.cameraX, 203);
		if (wang.sequenceIndex == 1 && wang.frameIndex >= wang.currentSequence.frameIndices.length - 1) {
			wang.setSequence(2);
			wang.resetFrame();
		}
	}

	public boolean isHit() {
		try {
			return GeometryUtil.intersects(162 + wang.currentFrame.bounds.x, 203 + wang.currentFrame.bounds.y, wang.currentFrame.bounds.width, wang.currentFrame.bounds.height, MainCanvas.instance.fieldSprite.ballX - 3, MainCanvas.instance.fieldSprite.ballY - 3, 6, 6);
		} catch (Exception ex) {
			return false;
		}
	}
}
