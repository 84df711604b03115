import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 电脑对手（球台对面的球员）。
 * <p>
 * 跑向来球、回球、发球，按关卡使用特殊球（第 3 关快球、第 5 关炸弹），
 * 拆破必杀，并在一分结束时把比分交给 {@link PingPongCanvas} 显示。
 * 球本身由 {@link ShotTrajectory} 移动。
 */
public class Ball {
    /** 对手动画：0 待机 1 准备 2 左移 3 右移 4 回球 5 发球 6 特殊技（不画球） 7 赢一分 8 丢一分 9 拆破必杀 10 输掉比赛 11 赢得比赛 13 被炸 */
    public static Animation sprite;
    /** 100 入场 101 比分显示中 102 比赛中 105 玩家得分 106 对手得分 107 特殊技 */
    public static int state;
    /** 对手得分 */
    public static int opponentScore;
    /** 对手回球落在玩家一侧的路线 0..3（GeometryUtil.hotspots 的下标） */
    public static int level;
    /** 对手发球倒计时，小于 0 时不发球 */
    public static int serveDelay;
    /** 对手在球场上的坐标 */
    public static int x = 168;
    public static int y = 145;
    /** 场上的炸弹是对手扔出的 */
    public boolean blasted;
    /**
     * 每关（0..4）的概率，百分比：
     * 0 接普通球 1 接蓄力球 2 回球打两边路线 3 回快板 4 回球出界
     * 5 回球用特殊球 6 发球打两边路线 7 发球用特殊球 8 拆破一段必杀 9 拆破二段必杀
     */
    public int[][] hitChances = {
        { 72, 50, 20,  0, 10,  0, 20,  0, 20,  5 },
        { 78, 58, 30, 15,  8,  0, 30,  0, 30, 10 },
        { 83, 64, 40, 25,  7, 25, 40, 20, 40, 15 },
        { 87, 70, 50, 35,  6,  0, 50,  0, 50, 20 },
        { 90, 75, 60, 45,  5, 20, 60, 20, 60, 25 }
    };
    private String[] imagePaths = { "/duishou.png" };
    private String crdPath = "/duishou.crd";
    /** 当前关卡（教学为 0） */
    private int stage;
    /** 入场与特殊技的帧计数 */
    private int timer;
    /** 特殊技之后要发球而不是回球 */
    private boolean serving;
    /** 本次来球是否已判定接不接 */
    private static boolean decided;
    private static boolean willReturn;
    private Random random = new Random();

    public Ball() {
        sprite = new Animation(this.imagePaths, this.crdPath, null);
        this.loadStage(0);
    }

    /** 载入某一关的对手，回到入场状态 */
    public void loadStage(int stage) {
        this.stage = stage;
        this.timer = 0;
        this.serving = false;
        this.blasted = false;
        state = 100;
        x = 168;
        y = 145;
        level = 1;
        serveDelay = -100;
        decided = false;
        sprite.setSequence(0);
        sprite.resetFrame();
        sprite.loopsRemaining = -1;
    }

    /** 由对手发球 */
    public static void reset() {
        x = 168;
        y = 145;
        state = 102;
        serveDelay = 0;
        decided = false;
        sprite.setSequence(1);
        sprite.resetFrame();
        sprite.loopsRemaining = -1;
    }

    /** 球是否在对手的击球范围内 */
    public static boolean isInReach() {
        ShotTrajectory field = MainCanvas.instance.fieldSprite;
        return GeometryUtil.intersects(x - 40, y - 70, 80, 77, field.ballX - 3, field.ballY - 3, 6, 6);
    }

    /** 球飞向对手时跑向落点 */
    public void runTo(int targetX, int targetY) {
        if (!decided) {
            int chance = ShotTrajectory.chargedShot ? this.hitChances[this.stage][1] : this.hitChances[this.stage][0];
            if (MainCanvas.inTutorial || ShotTrajectory.firstStageSuper || ShotTrajectory.secondStageSuper) {
                chance = 100;
            }
            willReturn = this.chance(chance);
            decided = true;
        }
        int step = willReturn ? 14 + 2 * this.stage : 6;
        int pose = 1;
        if (x < targetX) {
            x = Math.min(x + step, targetX);
            pose = 3;
        } else if (x > targetX) {
            x = Math.max(x - step, targetX);
            pose = 2;
        }
        if (sprite.sequenceIndex <= 3) {
            this.play(pose, -1);
        }
    }

    public void paint(Graphics g) {
        if (MainCanvas.sceneId != 103) {
            this.think();
            sprite.update();
        }
        sprite.paint(g, x - PingPongCanvas.cameraX, y);
    }

    private void think() {
        switch (state) {
        case 100:
            if (PingPongCanvas.gameState == 100 && !PingPongCanvas.transitioning && ++this.timer >= 15) {
                this.play(1, -1);
                state = 102;
            }
            break;
        case 105:
        case 106:
            PingPongCanvas.gameState = state;
            PingPongCanvas.scoreSprite.setSequence(1);
            PingPongCanvas.scoreSprite.resetFrame();
            ShotTrajectory.superWillBreak = false;
            ShotTrajectory.boosted = false;
            serveDelay = -100;
            decided = false;
            state = 101;
            break;
        case 107:
            if (++this.timer >= 12) {
                if (this.stage == 4) {
                    ShotTrajectory.blasting = true;
                    MainCanvas.instance.fieldSprite.blastCount = 9;
                    this.blasted = true;
                } else {
                    ShotTrajectory.boosted = true;
                }
                state = 102;
                this.shoot(this.serving);
            }
            break;
        case 102:
            if ((sprite.sequenceIndex == 4 || sprite.sequenceIndex == 5 || sprite.sequenceIndex == 9) && sprite.frameIndex >= sprite.currentSequence.frameIndices.length - 1
                    || (sprite.sequenceIndex == 2 || sprite.sequenceIndex == 3) && !ShotTrajectory.inFlight) {
                this.play(1, -1);
            }
            if (PingPongCanvas.gameState != 102 && PingPongCanvas.gameState != 103 && PingPongCanvas.gameState != 98) {
                break;
            }
            if (serveDelay >= 0) {
                if ((!PingPongCanvas.transitioning || MainCanvas.inTutorial) && ++serveDelay >= 15) {
                    serveDelay = -100;
                    this.serving = true;
                    this.special(this.hitChances[this.stage][7]);
                }
                break;
            }
            if (decided && willReturn && ShotTrajectory.inFlight && ShotTrajectory.phase == 3 && !ShotTrajectory.scored
                    && MainCanvas.instance.fieldSprite.blastAnimation.sequenceIndex != 1 && isInReach()) {
                this.serving = false;
                if (ShotTrajectory.firstStageSuper || ShotTrajectory.secondStageSuper) {
                    if (ShotTrajectory.superWillBreak) {
                        // 拆破必杀：必杀到此为止
                        ShotTrajectory.superWillBreak = false;
                        ShotTrajectory.firstStageSuper = false;
                        ShotTrajectory.secondStageSuper = false;
                        ShotTrajectory.boosted = false;
                        this.shoot(false);
                        this.play(9, 0);
                    }
                } else {
                    this.special(this.hitChances[this.stage][5]);
                }
            }
            break;
        default:
            break;
        }
    }

    /** 回球或发球；本关有特殊球且抽中时先放特殊技（状态 107） */
    private void special(int odds) {
        if ((this.stage == 2 || this.stage == 4) && !this.blasted && !MainCanvas.inTutorial && this.chance(odds)) {
            this.timer = 0;
            state = 107;
            this.play(6, 0);
            return;
        }
        ShotTrajectory.boosted = false;
        this.shoot(this.serving);
    }

    /** 选路线和落点，把球打向玩家一侧 */
    private void shoot(boolean serve) {
        ShotTrajectory field = MainCanvas.instance.fieldSprite;
        int startX = serve ? x : field.ballX;
        int startY = serve ? y - 20 : field.ballY;
        if (MainCanvas.inTutorial) {
            // 教学：打向玩家所站的路线
            level = new int[] { 0, 1, 3 }[MainCanvas.instance.heroSprite.courtZone];
        } else if (this.chance(this.hitChances[this.stage][serve ? 6 : 2])) {
            level = this.chance(50) ? 0 : 3;
        } else {
            level = this.chance(50) ? 1 : 2;
        }
        int spot = level;
        ShotTrajectory.scored = false;
        if (!serve && !MainCanvas.inTutorial && this.chance(this.hitChances[this.stage][4])) {
            // 出界：hotspots 4、5 在球台两侧之外，这一分判给玩家
            spot = level < 2 ? 4 : 5;
            ShotTrajectory.scored = true;
        }
        int targetX = GeometryUtil.hotspots[spot][0];
        int targetY = GeometryUtil.hotspots[spot][1];
        int angle = ShotTrajectory.angleBetween(targetX, -targetY, startX, -startY);
        angle = Math.max(GeometryUtil.angles[0], Math.min(angle, GeometryUtil.angles[GeometryUtil.angles.length - 1]));
        int range = (startY - targetY) * 500 / GeometryUtil.sinScaled(angle);
        int speed = 9 + this.stage;
        if (ShotTrajectory.boosted) {
            speed = 20;
        } else if (!serve && this.chance(this.hitChances[this.stage][3])) {
            speed += 5;
        }
        if (serve) {
            // 发球先落在自己一侧：三段弧线里第一段占总距离的 1/3
            range /= 3;
            ShotTrajectory.phase = 1;
        } else {
            ShotTrajectory.phase = 2;
        }
        ShotTrajectory.inFlight = false;
        field.ballX = startX;
        field.ballY = startY;
        field.launch(range, 60, angle, startX, startY, speed);
        decided = false;
        if (state == 102 && sprite.sequenceIndex != 9) {
            this.play(serve ? 5 : 4, 0);
        }
    }

    private void play(int sequence, int loops) {
        if (sprite.sequenceIndex != sequence) {
            sprite.setSequence(sequence);
            sprite.resetFrame();
        }
        sprite.loopsRemaining = (byte)loops;
    }

    private boolean chance(int percent) {
        return Math.abs(this.random.nextInt() % 100) < percent;
    }
}
