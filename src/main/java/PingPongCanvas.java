
/*
 * Runs the player's side of a table-tennis match: the player sprite, the two-part rage bar, the
 * scoreboards, and a static gameState number that picks which branch of update(), paint() and the
 * key handlers runs. Each frame, update() handles timers, movement between three court slots,
 * charge counting and automatic returns when the ball overlaps the player's hit box. paint() draws
 * the frame and also fires many state changes when an animation reaches its last frame, so both
 * must run every frame. The key handlers set swingMode, swingQueued, shotReady and swingTimer;
 * launchBall() and computeShotParams() read these to choose the landing spot, speed and rage gain.
 * Much of this state is static and shared with MainCanvas, Ball and ShotTrajectory, which read and
 * write it between calls.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 乒乓球对战画面。
 * <p>
 * 负责对战界面的绘制、逐帧更新与按键处理。
 * <p>
 * 主要功能：
 * <ul>
 *   <li>渲染对战画面（球员、球、怒气槽、计分牌等）</li>
 *   <li>处理玩家的输入操作（挥拍、移动、蓄力、必杀技等）</li>
 *   <li>根据挥拍方式计算击球参数并发射球</li>
 *   <li>教学引导、结算与续关界面</li>
 * </ul>
 *
 * @see MainCanvas
 * @see ShotTrajectory
 * @see Animation
 */
public class PingPongCanvas {
    /** 玩家角色动画对象 */
    Animation playerSprite;
    /** 击球反弹特效动画 */
    public Animation ballSprite;
    /** 玩家角色在球场上的 X 坐标（像素） */
    public int playerX;
    /** 玩家角色在球场上的 Y 坐标（像素） */
    public int playerY;
    /** 是否正按住击球键蓄力 */
    boolean swingQueued;
    /** 是否已准备好挥拍回球 */
    boolean shotReady;
    /** 蓄力帧计数器 */
    int counter;
    /** 随机数生成器 */
    private Random random;
    /** 当前游戏状态 */
    public static int gameState;
    /** 进入必杀动画前暂存的游戏状态 */
    private int savedState;
    /** 玩家角色及特效图片路径数组 */
    private String[] playerFramePaths = { "/player.png", "/effect.png", "/effect3.png", "/effect4.png", "/effect7.png", "/effect6.png", "/effect5.png" };
    /** 玩家角色动画配置文件路径数组 */
    private String[] playerCrdPaths = { "/player.crd" };
    /** 反弹特效图片路径数组 */
    private String[] ballFramePaths = { "/fantan.png" };
    /** 反弹特效配置文件路径数组 */
    private String[] ballCrdPaths = { "/fantan.crd" };
    /** 反弹特效是否正在播放，false 时不绘制 */
    public static boolean ballActive;
    /** 蓄力满时的聚气动画 */
    public Animation powerSprite;
    /** 蓄力未满时的聚气动画 */
    public Animation powerSpriteAlt;
    /** 聚气动画图片路径 */
    private String[] powerFramePaths = { "/juqi/juqi.png" };
    /** 第二套聚气动画图片路径 */
    private String[] powerFramePathsAlt = { "/juqi/juqi2.png" };
    /** 聚气动画配置文件路径数组（两套动画各一份） */
    private String[] powerCrdPaths = { "/juqi/juqi.crd", "/juqi/juqi2.crd" };
    /** 计分板动画对象（得分后的比分动画） */
    public static Animation scoreSprite;
    /** 计分板动画图片路径 */
    private String[] scoreFramePaths = { "/shuzi/bifen.png" };
    /** 计分板动画配置文件路径 */
    private String[] scoreCrdPaths = { "/shuzi/bifen.crd" };
    /** 怒气槽已满时的动画 */
    private Animation fullSprite;
    /**
     * Frame image for fullSprite, the animation painted over a rage-bar half once it reaches 40;
     * the constructor pairs it with fullCrdPaths[0].
     */
    private String[] fullFramePaths = { "/juqi/full.png" };
    /** 怒气槽已满动画配置文件路径 */
    private String[] fullCrdPaths = { "/juqi/full.crd" };
    /** 怒气槽闪烁帧计数器 */
    private int flashFrame;
    /** 比分数字图片数组（0-9 及分隔符） */
    private Image[] digitImages;
    /** 比分显示计时器 */
    private int scoreShowTimer;
    /** 遮罩图片（对话框背景遮罩） */
    public static Image overlayImage;
    /** 统计面板图片 */
    private Image scoreImage;
    /** 评分等级图片数组（A/B/C/D） */
    private Image[] gradeImages;
    /** 确认按钮图片 */
    public static Image confirmImage;
    /** 购买按钮图片 */
    public static Image buyImage;
    /** 道具按钮图片 */
    public static Image itemImage;
    /** 返回按钮图片 */
    public static Image backImage;
    /** 继续按钮图片 */
    private Image continueImage;
    /** 再战按钮图片 */
    private Image replayImage;
    /** 飘落纸片特效对象 */
    private PaperPieceEffect[] dustEffects;
    /** 第二组飘落纸片特效对象 */
    private PaperPieceEffect[] sparkEffects;
    /** 纸片特效当前索引 */
    private int dustIndex;
    /** 第二组纸片特效当前索引 */
    private int sparkIndex;
    /** 特效生成节奏计时器 */
    private int spawnTimer;
    /** 特效阶段计时器 */
    private int phaseTimer;
    /** 结果界面小数字图片数组 */
    private Image[] smallDigitImages;
    /** 结果界面：净胜分奖励 */
    private int marginBonus;
    /** 结果界面：必杀奖励 */
    private int smashBonus;
    /** 结果界面：零失分奖励 */
    private int cleanSheetBonus;
    /** 结果界面：总分 */
    private int totalScore;
    /** 胜利标语图片 */
    private Image winImage;
    /** 失败标语图片 */
    private Image failImage;
    /** 续关页倒计时数字图片数组 */
    private Image[] xuguanDigitImages;
    /** 续关页背景图片 */
    private Image bgImage;
    /** 续关页人物图片 */
    private Image renImage;
    /** 必杀动画立绘 */
    private Image smashPortrait;
    /** 必杀动画滚动背景 */
    private Image smashBackdrop;
    /** 必杀立绘的 X 坐标（从左侧滑入） */
    private int slideX;
    /** 必杀滚动背景的偏移量 */
    private int slideOffsetX;
    /** 是否显示聚气动画 */
    public static boolean charging;
    /** 玩家绘制时的横向偏移 */
    public static int cameraX;
    /**
     * Static court offset; the constructor sets it to 59 on every new instance.
     */
    public static int courtOffset;
    /** 入场时逐帧增加的横向偏移 */
    public static int cameraScroll;
    /** 球场三个站位坐标 [左, 中, 右]，每项为 {x, y} */
    public static int[][] courtPositions = { { 52, 330 }, { 160, 330 }, { 256, 330 } };
    /** 玩家当前所站的球场区域 (0=左, 1=中, 2=右) */
    public int courtZone;
    /** 当前击球落点编号，索引 GeometryUtil.spotCoords */
    public static int shotType;
    /** 当前击球角度 */
    public static int shotAngle;
    /** 击球弹道高度 */
    public int shotHeight;
    /** 当前击球速度 */
    public int shotSpeed;
    /** 击球帧数参数 */
    public int shotFrames;
    /** 是否正在显示主持人对话 */
    public static boolean transitioning;
    /** 赛前评语帧计数器 */
    int dialogueTick;
    /** 主持人图片 */
    private Image hostImage;
    /** 对话框横向滑动偏移 */
    int wipeOffset;
    /** 教学当前步骤 */
    public static int introStep;
    /** 左方向键是否已按下（步骤 3 学习左右移动） */
    boolean leftHeld;
    /** 右方向键是否已按下（步骤 3 学习左右移动） */
    boolean rightHeld;
    /** 是否已执行第一次发球 */
    boolean shotLaunched;
    /** 玩家是否已完成一次有效回球 */
    boolean hitFlag;
    /** 玩家是否已在步骤 7 完成回球 */
    boolean hitFlagAlt;
    /** 步骤 9 的蓄力是否完成 */
    boolean shotArmed;
    /** 步骤 11 是否已释放必杀技 */
    boolean superReleased;
    /** 必杀练习完成标志 */
    public static boolean powerReady;
    /** 大号粗体字体 */
    static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /** 对话文本小号字体 */
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** 玩家当前挥拍方式 (1、2、3 对应三种击球键) */
    static int swingMode;
    /** 击球点的 X 坐标（像素） */
    public int ballX;
    /** 击球点的 Y 坐标（像素） */
    public int ballY;
    /** 目标落点 X 坐标 */
    public int targetX;
    /** 目标落点 Y 坐标 */
    public int targetY;
    /** 怒气槽第一段填充量 */
    public static int powerLeft;
    /** 怒气槽第二段填充量 */
    public static int powerRight;
    /** 怒气槽当前显示的填充量 */
    public static int powerFill;
    /** 必杀技释放次数（用于结算） */
    private int smashCount;
    /** 怒气槽填充动画的节拍计数器 */
    public int barTick;
    /** 蓄力值 */
    public int swingTimer;
    /**
     * Serve flag; the constructor sets it to true.
     */
    public boolean serveReady;
    /** 玩家当前得分 */
    public static int playerScore;
    /** 计分牌数字图片数组 */
    private Image[] countryDigitImages;
    /** 中国国旗图片 */
    private Image chinaFlag;
    /** 各国国旗图片数组（法国/韩国/俄罗斯/美国/瑞典） */
    private Image[] countryFlags;
    /** 结算/失败界面动画帧计数器 */
    private int resultTick;
    /** 续关倒计时帧计数器 */
    private int resultSubTick;
    /** 续关倒计时秒数 */
    private int countdown;
    /** 怒气槽图片 */
    Image bishaImage;
    /**
     * Second rage-bar image, loaded in the constructor together with bishaImage.
     */
    Image bisha2Image;
    /** 计分牌图片 */
    Image jifenpaiImage;
    /** 箭头图片 */
    Image arrowImage;
    /** 教学环节的主持人台词，按步骤索引 */
    private String[] introLines = { "\u5973\u58eb\u4eec\uff0c\u5148\u751f\u4eec\uff0c\u6211\u662f\u4eba\u89c1\u4eba\u7231\u7684\u4f53\u80b2\u4e3b\u6301\u4eba--\u6ce2\u6ce2\u3002", "\u8fd9\u662f\u4e16\u4e52\u8d5b\u524d\u7684\u6700\u540e\u4e00\u573a\u70ed\u8eab\u8d5b\uff0c\u6211\u4eec\u5148\u6765\u719f\u6089\u4e00\u4e0b\u64cd\u4f5c\u89c4\u5219\u3002", "\u9996\u5148\uff0c\u6309 4/6 \u8fdb\u884c\u5de6\u53f3\u79fb\u52a8\u3002", "\u597d\uff0c\u505a\u7684\u4e0d\u9519\uff01", "\u4e0b\u9762\uff0c\u6309 \u201c\u786e\u5b9a\u201d\u952e\u8fdb\u884c\u53d1\u7403\u548c\u56de\u7403\u3002", "\u6069\uff0c\u5c0f\u4f19\u513f\u76f8\u5f53\u4e0d\u9519\u561b\uff01", "\u7136\u540e\uff0c\u5c1d\u8bd5\u6309\u201c\u4e0a\u65b9\u5411\u201d\u952e\u653b\u51fb\u5de6\u8def\uff0c\u6216\u6309\u201c\u4e0b\u65b9\u5411\u201d\u952e\u653b\u51fb\u53f3\u8def\u3002", "\u54c7\uff01\uff01\u5e72\u7684\u6f02\u4eae\u554a\uff01", "\u63a5\u4e0b\u6765\u6709\u4e9b\u96be\u5ea6\uff0c\u5c1d\u8bd5\u6309\u4f4f\u201c\u786e\u5b9a\u201d\u6216\u201c2\u952e\u201d\u6216\u201c8\u952e\u201d\u4e0d\u653e\u624b\uff0c\u8fdb\u884c\u84c4\u529b\u56de\u7403\u3002", "\u9177\uff01\uff01\u4f60\u7b80\u76f4\u5c31\u662f\u5929\u624d\u9009\u624b\uff01", "\u63a5\u4e0b\u6765\u6ce8\u610f\u4e86\uff0c\u53f3\u4e0a\u65b9\u7684\u6012\u6c14\u69fd\u6ee1\u4e86\u4e4b\u540e\uff0c\u6309 0 \u952e\u53ef\u91ca\u653e\u5fc5\u6740\u6280\u3002", "\u76f8\u5f53\u5b8c\u7f8e\uff01\u4f60\u5df2\u638c\u63e1\u4e86\u6240\u6709\u7684\u6280\u5de7\uff0c\u795d\u4f60\u6bd4\u8d5b\u597d\u8fd0\uff01", "\u76f8\u5f53\u5b8c\u7f8e\uff01\u4f60\u5df2\u638c\u63e1\u4e86\u6240\u6709\u7684\u6280\u5de7\uff0c\u795d\u4f60\u6bd4\u8d5b\u597d\u8fd0\uff01"
    };
    /** 对话显示帧计数器 */
    private int messageTimer;
    /** 教学步骤等待计时器：帧数 */
    private int waitTimer;
    /** 教学步骤完成计时器：帧数 */
    private int endTimer;
    /** 教学步骤完成标志 */
    public static boolean endingPending;
    /** 各关卡赛前的主持人评语 */
    private String[] commentLines = { "  \u5973\u58eb\u4eec\u3001\u5148\u751f\u4eec\uff0c\u5927\u5bb6\u665a\u4e0a\u597d\u3002\u4e16\u4e52\u8d5b\u5927\u6218\u5373\u5c06\u5f00\u59cb\uff0c\u4e2d\u56fd\u7684\u795e\u5947\u5c11\u5e74\u80fd\u5426\u987a\u5229\u664b\u7ea7\uff0c\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85\uff01", "  \u4e00\u4e2a\u521b\u9020\u4e86\u4e16\u95f4\u4e07\u7269\u7684\u56fd\u5ea6\uff0c\u7a76\u7adf\u4f1a\u7ed9\u6211\u4eec\u5e26\u6765\u600e\u6837\u7684\u60ca\u559c\u5462\uff1f\u5927\u5bb6\u4e00\u8d77\u671f\u5f85\u5427\uff01", "  \u54c7\uff0c\u5728\u6211\u5370\u8c61\u4e2d\u4fc4\u7f57\u65af\u4eba\u90fd\u662f\u8eab\u9ad8\u4f53\u58ee\uff0c\u4eca\u5929\u600e\u4e48\u6765\u4e86\u4e2a\u77ee\u5b50\u9009\u624b\uff1f\uff1f", "  \u672c\u5c4a\u5927\u8d5b\u552f\u4e00\u7684\u5973\u6027\u9009\u624b\uff0c\u6765\u81ea\u590f\u5a01\u5937\u7684\u96f7\u8fea\u560e\u560e\u5c0f\u59d0\uff0c\u5c06\u8981\u7528\u5979\u7684\u6b4c\u5589\u4e0e\u67d4\u60c5\u6765\u8fce\u6218\u4e1c\u65b9\u5c11\u5e74\uff01", "  \u8fd9\u662f\u51a0\u519b\u4e89\u593a\u6218\uff01\uff01\u4e0d\u8fc7\u8d5b\u524d\u89c2\u4f17\u53cd\u5e94\u6709\u9009\u624b\u7528\u70b8\u5f39\uff01\u563f\u563f\uff0c\u4e0d\u8fc7\u53ea\u8981\u6bd4\u8d5b\u7cbe\u5f69\uff0c\u8c01\u8fd8\u5728\u610f\u90a3\u4e9b\u4e8b\u60c5\u5462\uff1f\uff01" };
    /** 自动换行后的文本行 */
    String[] wrappedLines;
    /** 为 true 时回退到上一教学步骤 */
    public static boolean skipRequested;
    /** 必杀标志闪烁切换计时器 */
    private int flashTimer;
    /** 最近一次按下的按键键码（调试显示用） */
    public int lastKeyCode;

    /**
     * Builds every sprite, allocates the effect pools and digit arrays, and loads the fixed
     * images. It then places the player in the middle court slot and sets gameState to 100.
     * update() leaves state 100 for the serve state 99 once Ball.state reaches 102, so Ball must
     * be running before the match can start.
     */
    public PingPongCanvas() {
        this.playerSprite = new Animation(this.playerFramePaths, this.playerCrdPaths[0], null);
        this.ballSprite = new Animation(this.ballFramePaths, this.ballCrdPaths[0], null);
        this.powerSprite = new Animation(this.powerFramePaths, this.powerCrdPaths[0], null);
        this.powerSpriteAlt = new Animation(this.powerFramePathsAlt, this.powerCrdPaths[1], null);
        // scoreSprite is static, so each new instance replaces the score animation that every
        // instance shares.
        scoreSprite = new Animation(this.scoreFramePaths, this.scoreCrdPaths[0], null);
        this.fullSprite = new Animation(this.fullFramePaths, this.fullCrdPaths[0], null);
        // Starting camera and curtain offsets. slideX -210 keeps the special-move portrait off the
        // left edge until drawSlideCurtain moves it in, and slideOffsetX -40 matches the value
        // that method wraps back to.
        cameraX = 48;
        courtOffset = 59;
        this.slideX = -210;
        this.slideOffsetX = -40;
        playerScore = 0;
        this.scoreShowTimer = 0;
        // The pools are allocated once and reused. The update() spawners restart a slot only when
        // its piece is not visible, so no effect objects are created during play.
        this.dustEffects = new PaperPieceEffect[80];
        this.sparkEffects = new PaperPieceEffect[20];
        this.countryFlags = new Image[5];

        for(int i = 0; i < this.dustEffects.length; ++i) {
            this.dustEffects[i] = new PaperPieceEffect();
        }

        for(int i = 0; i < this.sparkEffects.length; ++i) {
            this.sparkEffects[i] = new PaperPieceEffect();
        }

        // Eleven score digits: indices 0–9 are drawn as digits and index 10 is drawn as the
        // separator in drawPlayerScore.
        this.digitImages = new Image[11];
        this.gradeImages = new Image[4];
        this.smallDigitImages = new Image[10];
        this.countryDigitImages = new Image[11];
        this.xuguanDigitImages = new Image[10];

        // All fixed images load inside one try block. If any load throws, the images after it in
        // the block stay null and construction still finishes.
        try {
            this.bishaImage = Image.createImage("/juqi/bisha.png");
            this.bisha2Image = Image.createImage("/juqi/bisha2.png");
            this.jifenpaiImage = Image.createImage("/juqi/jifenpai.png");

            // Digit images are named by their index, so digitImages[i] shows the digit i.
            for(int i = 0; i < 11; ++i) {
                this.digitImages[i] = Image.createImage("/shuzi/" + i + ".png");
            }

            overlayImage = Image.createImage("/tongji/mengban.png");
            this.chinaFlag = Image.createImage("/guoqi/zhongguo.png");
            this.smashPortrait = Image.createImage("/portrait/bisha_1.png");
            this.smashBackdrop = Image.createImage("/portrait/bisha_2.png");
            this.countryFlags[0] = Image.createImage("/guoqi/faguo.png");
            this.countryFlags[1] = Image.createImage("/guoqi/hanguo.png");
            this.countryFlags[2] = Image.createImage("/guoqi/eluosi.png");
            this.countryFlags[3] = Image.createImage("/guoqi/meiguo.png");
            this.countryFlags[4] = Image.createImage("/guoqi/ruidian.png");
            this.hostImage = Image.createImage("/portrait/zhuchi.png");
            this.arrowImage = Image.createImage("/mainmenu/jiantou.png");
            itemImage = Image.createImage("/daoju.png");
            buyImage = Image.createImage("/goumai.png");
            confirmImage = Image.createImage("/game_queding.png");
            backImage = Image.createImage("/game_fanhui.png");
            this.continueImage = Image.createImage("/game_jixu.png");
            this.replayImage = Image.createImage("/game_zaizhan.png");

            // Ten small digits, indexed by digit value, used by drawNumberRight and drawNumberLeft
            // for the result and continue screens.
            for(int i = 0; i < 10; ++i) {
                this.smallDigitImages[i] = Image.createImage("/tongji/" + i + ".png");
            }

            // Scoreboard digits for drawFlagBanner, indexed by digit value.
            for(int i = 0; i < 11; ++i) {
                this.countryDigitImages[i] = Image.createImage("/guoqi/" + i + ".png");
            }
        } catch (Exception e) {
        }

        this.wipeOffset = 0;
        // The player starts on slot 1, courtPositions[1] = (160, 330), which matches courtZone 1
        // two lines below.
        this.playerX = courtPositions[1][0];
        this.playerY = courtPositions[1][1];
        this.courtZone = 1;
        this.serveReady = true;
        this.shotReady = false;
        this.random = new Random();
        this.playerSprite.setSequence(0);
        // State 100 waits in update() for Ball.state 102 before it enters the serve state 99.
        gameState = 100;
    }

    /**
     * Draws one frame and also advances the state machine. Several branches below switch gameState
     * or reset sprites when an animation reaches its last frame, so these transitions happen only
     * while paint keeps being called. Drawing order sets the layering: bounce effect and player
     * first, then dialogue, rage bar, the overlays for each state, and the charge aura near the
     * end.
     */
    public void paint(Graphics g) {
        System.out.println("keykey===" + this.lastKeyCode);
        // While the player holds skill coins, both bar halves are pinned to 40 every frame, so the
        // bar always shows full and key 109 in state 102 takes the coin path.
        if(MainCanvas.skillCoins > 0) {
            powerLeft = 40;
            powerRight = 40;
        }

        // The bounce effect is drawn at the hit point shifted by cameraX. Its sequence is picked
        // after painting, so the choice takes effect on the next frame.
        if(ballActive) {
            this.ballSprite.update();
            this.ballSprite.paint(g, this.ballX - cameraX, this.ballY);
            // swingMode 2 plays sequence 0; modes 1, 3 and any other value play sequence 1.
            switch(swingMode) {
            case 1:
                this.ballSprite.setSequence(1);
                break;
            case 2:
                this.ballSprite.setSequence(0);
                break;
            default:
                this.ballSprite.setSequence(1);
                break;
            }

            // Reaching the last frame index is the finished-animation test used throughout this
            // class; here it stops drawing the effect until the next hit sets ballActive again.
            if(this.ballSprite.frameIndex >= this.ballSprite.currentSequence.frameIndices.length - 1) {
                ballActive = false;
            }
        }

        // While the game is paused the sprite still updates, but its frame is forced back to 0 so
        // the pose does not advance.
        this.playerSprite.update();
        if(MainCanvas.sceneId == MainCanvas.SCENE_PAUSE) {
            this.playerSprite.frameIndex = 0;
        }

        // Screen x is world x minus cameraX; for example playerX 160 with cameraX 40 draws at x
        // 120.
        this.playerSprite.paint(g, this.playerX - cameraX, this.playerY);
        // Opening the host dialogue drops any charge in progress, so a key held while text is
        // shown does not carry into the next step.
        if(transitioning) {
            this.shotArmed = false;
            this.swingQueued = false;
            this.counter = 0;
            this.drawDialogue(g);
        }

        // The rage bar appears in every match and in the tutorial from step 10 on; the scoreboard
        // banner appears only outside the tutorial.
        if(!MainCanvas.inTutorial || introStep >= 10) {
            if(!MainCanvas.inTutorial) {
                this.drawFlagBanner(g);
            }

            // Each bar half is five 1-px vertical strips, and each strip starts one pixel higher
            // than the one to its left, which gives a slanted column. The left half at x 264–268
            // shows powerLeft and the right half at x 270–274 shows powerRight.
            g.drawImage(this.bishaImage, 240, 75, 0);
            // A full left half is drawn at a fixed 41 px. flashFrame steps 0→1→2→0, so one frame
            // uses the lighter colour set and two frames use the darker set, which makes the bar
            // pulse.
            if(powerLeft >= 40) {
                this.fullSprite.update();
                this.fullSprite.paint(g, 247, 125);
                // Frames where flashFrame is 1 or 2 use this set; at 2 the increment makes it 3,
                // which wraps to 0.
                if(this.flashFrame >= 1) {
                    g.setColor(15072829);
                    g.fillRect(264, 127, 1, 41);
                    g.setColor(15072829);
                    g.fillRect(265, 126, 1, 41);
                    g.setColor(15200000);
                    g.fillRect(266, 125, 1, 41);
                    g.setColor(15200000);
                    g.fillRect(267, 124, 1, 41);
                    g.setColor(15703296);
                    g.fillRect(268, 123, 1, 41);
                    ++this.flashFrame;
                    if(this.flashFrame > 2) {
                        this.flashFrame = 0;
                    }
                } else {
                    g.setColor(16711406);
                    g.fillRect(264, 127, 1, 41);
                    g.setColor(16711406);
                    g.fillRect(265, 126, 1, 41);
                    g.setColor(16318013);
                    g.fillRect(266, 125, 1, 41);
                    g.setColor(16318013);
                    g.fillRect(267, 124, 1, 41);
                    g.setColor(16628281);
                    g.fillRect(268, 123, 1, 41);
                    ++this.flashFrame;
                }
            } else {
                // When not full, the base strips are drawn at powerLeft height and the brighter
                // strips over them at powerFill height, so the bright part grows toward the real
                // value.
                g.setColor(16419931);
                g.fillRect(264, 127, 1, powerLeft);
                g.setColor(16419931);
                g.fillRect(265, 126, 1, powerLeft);
                g.setColor(16409891);
                g.fillRect(266, 125, 1, powerLeft);
                g.setColor(16409891);
                g.fillRect(267, 124, 1, powerLeft);
                g.setColor(10892033);
                g.fillRect(268, 123, 1, powerLeft);
                g.setColor(16316880);
                g.fillRect(264, 127, 1, powerFill);
                g.setColor(16316880);
                g.fillRect(265, 126, 1, powerFill);
                g.setColor(15200000);
                g.fillRect(266, 125, 1, powerFill);
                g.setColor(15200000);
                g.fillRect(267, 124, 1, powerFill);
                g.setColor(15703296);
                g.fillRect(268, 123, 1, powerFill);
                // powerFill grows only once barTick has reached 2, and barTick returns to 0 once
                // the fill has caught up. Each rise therefore begins after a short delay.
                if(powerFill < powerLeft) {
                    ++this.barTick;
                    if(this.barTick >= 2) {
                        ++powerFill;
                    }
                } else {
                    this.barTick = 0;
                }
            }

            // The right half has no full animation update of its own. It reuses flashFrame, which
            // only the left-half branch advances.
            if(powerRight >= 40) {
                this.fullSprite.paint(g, 253, 100);
                if(this.flashFrame >= 1) {
                    g.setColor(15072829);
                    g.fillRect(270, 102, 1, 41);
                    g.setColor(15072829);
                    g.fillRect(271, 101, 1, 41);
                    g.setColor(15200000);
                    g.fillRect(272, 100, 1, 41);
                    g.setColor(15200000);
                    g.fillRect(273, 99, 1, 41);
                    g.setColor(15703296);
                    g.fillRect(274, 98, 1, 41);
                } else {
                    g.setColor(16711406);
                    g.fillRect(270, 102, 1, 41);
                    g.setColor(16711406);
                    g.fillRect(271, 101, 1, 41);
                    g.setColor(16318013);
                    g.fillRect(272, 100, 1, 41);
                    g.setColor(16318013);
                    g.fillRect(273, 99, 1, 41);
                    g.setColor(16628281);
                    g.fillRect(274, 98, 1, 41);
                }
            } else {
                g.setColor(16419931);
                g.fillRect(270, 102, 1, powerRight);
                g.setColor(16419931);
                g.fillRect(271, 101, 1, powerRight);
                g.setColor(16409891);
                g.fillRect(272, 100, 1, powerRight);
                g.setColor(16409891);
                g.fillRect(273, 99, 1, powerRight);
                g.setColor(10892033);
                g.fillRect(274, 98, 1, powerRight);
                g.setColor(16316880);
                // powerFill counts across both halves from 0 to 80, so the right half shows
                // powerFill - 40. For example, powerFill 46 lights 6 px here. MIDP fillRect draws
                // nothing when the height is zero or less, so the right half stays dark while
                // powerFill is below 41.
                g.fillRect(270, 102, 1, powerFill - 40);
                g.setColor(16316880);
                g.fillRect(271, 101, 1, powerFill - 40);
                g.setColor(15200000);
                g.fillRect(272, 100, 1, powerFill - 40);
                g.setColor(15200000);
                g.fillRect(273, 99, 1, powerFill - 40);
                g.setColor(15703296);
                g.fillRect(274, 98, 1, powerFill - 40);
                if(powerFill - 40 < powerRight) {
                    ++this.barTick;
                    if(this.barTick >= 2) {
                        ++powerFill;
                    }
                } else {
                    this.barTick = 0;
                }
            }
        }

        // State 97 is the opening confetti scene. update() spawns and moves the pieces, and this
        // branch draws both pools and ends the scene.
        if(gameState == 97) {
            for(int i = 0; i < this.dustEffects.length; ++i) {
                this.dustEffects[i].paint(g);
            }

            for(int i = 0; i < this.sparkEffects.length; ++i) {
                this.sparkEffects[i].paint(g);
            }

            // update() adds 1 to phaseTimer each frame in state 97, so the hand-off to the
            // tutorial comes about 100 frames after the timers were reset.
            if(this.phaseTimer >= 100) {
                this.spawnTimer = 0;
                this.phaseTimer = 0;
                // The host panel starts 280 px left. drawDialogue adds 40 per frame while it is
                // below 0, so it slides in over 7 frames (-280 + 7×40 = 0).
                this.wipeOffset = -280;
                Ball.sprite.setSequence(1);
                Ball.sprite.resetFrame();
                Ball.state = 102;
                transitioning = true;
                MainCanvas.inTutorial = true;
                if(MainCanvas.musicOnFlag) {
                    MainCanvas.bgMusicStage.play(false);
                }

                gameState = 98;
            }
        }

        // State 109 is the special-move curtain. The clip is widened because the curtain is drawn
        // at negative coordinates, and drawSlideCurtain restores savedState when the slide
        // finishes.
        if(gameState == 109) {
            if(MainCanvas.inTutorial) {
                g.setClip(-70, -70, 400, 400);
                this.drawSlideCurtain(g);
            } else {
                g.setClip(-70, -70, 400, 400);
                this.drawSlideCurtain(g);
            }
        }

        if(gameState == 107) {
            this.drawResultScreen(g);
        }

        if(gameState == 108) {
            this.drawFailScreen(g);
        }

        // State 110 is the continue screen. The player is kept on the middle slot. Any exception
        // from drawing the screen, such as from an image that failed to load, is caught so the
        // rest of paint still runs.
        if(gameState == 110) {
            this.courtZone = 1;
            this.playerX = courtPositions[this.courtZone][0];

            try {
                this.drawXuguanScreen(g);
            } catch (Exception e) {
            }
        }

        // The aura uses the same swingTimer tiers as computeShotParams: 40 or more plays
        // powerSprite, 20–39 plays sequence 0 of the alternate aura, and below 20 plays its
        // sequence 1. It is placed at the player position plus the current frame's collision box
        // offset.
        if(charging) {
            if(this.swingTimer >= 40) {
                this.powerSprite.update();
                this.powerSprite.paint(g, this.playerX + this.playerSprite.currentFrame.collisionBox.x - cameraX, this.playerY + this.playerSprite.currentFrame.collisionBox.y);
            } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                this.powerSpriteAlt.update();
                this.powerSpriteAlt.setSequence(0);
                this.powerSpriteAlt.paint(g, this.playerX + this.playerSprite.currentFrame.collisionBox.x - cameraX, this.playerY + this.playerSprite.currentFrame.collisionBox.y);
            } else {
                this.powerSpriteAlt.update();
                this.powerSpriteAlt.setSequence(1);
                this.powerSpriteAlt.paint(g, this.playerX + this.playerSprite.currentFrame.collisionBox.x - cameraX, this.playerY + this.playerSprite.currentFrame.collisionBox.y);
            }
        }

        // Tutorial housekeeping for each step; the timers and hit tests for the same steps live in
        // update().
        if(gameState == 98) {
            switch(introStep) {
            // Step 5 demo rally. When the serve swing reaches a frame that has hit bounds, the
            // ball is launched once from that contact point toward spot 5, with height 12, speed
            // 15 and 12 frames. shotLaunched prevents a second launch on later frames.
            case 5:
                if(!this.shotLaunched && this.playerSprite.currentFrame.hasBounds) {
                    endingPending = true;
                    ShotTrajectory.phase = 1;
                    ShotTrajectory.inFlight = true;
                    this.ballX = MainCanvas.instance.fieldSprite.ballX = this.playerX + this.playerSprite.currentFrame.bounds.x;
                    this.ballY = MainCanvas.instance.fieldSprite.ballY = this.playerY + this.playerSprite.currentFrame.bounds.y;
                    shotType = 5;
                    this.targetX = GeometryUtil.spotCoords[shotType][0];
                    this.targetY = GeometryUtil.spotCoords[shotType][1];
                    this.shotSpeed = 15;
                    this.shotFrames = 12;
                    // Both y values are negated so the angle is measured with upward on screen as
                    // positive, as in ordinary maths axes.
                    shotAngle = ShotTrajectory.angleBetween(this.targetX, -this.targetY, this.ballX, -this.ballY);
                    this.shotLaunched = true;
                    MainCanvas.instance.fieldSprite.launch(12, this.shotSpeed, shotAngle, this.ballX, this.ballY, this.shotFrames);
                }

                // Sequences 3, 6, 9 and 12 are the follow-throughs that playSwingAnimation starts
                // from ready poses 2, 5, 8 and 11. When one ends, the player returns to idle
                // sequence 0.
                if((this.playerSprite.sequenceIndex == 3 || this.playerSprite.sequenceIndex == 6 || this.playerSprite.sequenceIndex == 9 || this.playerSprite.sequenceIndex == 12) && this.playerSprite.frameIndex >= this.playerSprite.currentSequence.frameIndices.length - 1) {
                    this.playerSprite.setSequence(0);
                    this.playerSprite.resetFrame();
                }

                // Sequence 14 is the serve swing. When it ends, the charge state is cleared as
                // well as the pose.
                if(this.playerSprite.sequenceIndex == 14 && this.playerSprite.frameIndex >= this.playerSprite.currentSequence.frameIndices.length - 1) {
                    this.playerSprite.setSequence(0);
                    this.playerSprite.resetFrame();
                    this.swingTimer = 0;
                    this.swingQueued = false;
                    this.counter = 0;
                }
                break;
            // Steps 7 and 11 return to idle after every swing sequence, including 14 and the
            // special-move follow-throughs 25, 26, 28 and 29.
            case 7:
            case 11:
                if(this.playerSprite.sequenceIndex != 14 && this.playerSprite.sequenceIndex != 3 && this.playerSprite.sequenceIndex != 6 && this.playerSprite.sequenceIndex != 9 && this.playerSprite.sequenceIndex != 12 && this.playerSprite.sequenceIndex != 25 && this.playerSprite.sequenceIndex != 26 && this.playerSprite.sequenceIndex != 28 && this.playerSprite.sequenceIndex != 29 || this.playerSprite.frameIndex < this.playerSprite.currentSequence.frameIndices.length - 1) {
                    break;
                }
                this.playerSprite.setSequence(0);
                this.playerSprite.resetFrame();
                break;
            // In step 9, once the charge is armed, swingTimer grows by 5 per frame, so it reaches
            // the full tier of 40 after 8 frames.
            case 9:
                if(this.shotArmed) {
                    this.swingTimer += 5;
                }

                if(this.playerSprite.sequenceIndex != 3 && this.playerSprite.sequenceIndex != 6 && this.playerSprite.sequenceIndex != 9 && this.playerSprite.sequenceIndex != 12 || this.playerSprite.frameIndex < this.playerSprite.currentSequence.frameIndices.length - 1) {
                    break;
                }
                charging = false;
                this.swingTimer = 0;
                this.swingQueued = false;
                this.counter = 0;
                this.playerSprite.setSequence(0);
                this.playerSprite.resetFrame();
                break;
            default:
                break;
            }
        }

        // Serve state. While the serve swing shows a frame with bounds, the ball is launched from
        // that contact point toward spot 5. Any exception from this setup is not caught here, so
        // the frame data must expose bounds whenever hasBounds is true.
        if(gameState == 99) {
            if(this.playerSprite.currentFrame.hasBounds) {
                ShotTrajectory.phase = 2;
                ShotTrajectory.inFlight = true;
                this.ballX = MainCanvas.instance.fieldSprite.ballX = this.playerX + this.playerSprite.currentFrame.bounds.x;
                this.ballY = MainCanvas.instance.fieldSprite.ballY = this.playerY + this.playerSprite.currentFrame.bounds.y;
                shotType = 5;
                this.targetX = GeometryUtil.spotCoords[shotType][0];
                this.targetY = GeometryUtil.spotCoords[shotType][1];
                // Speed and frame count depend on the slot served from. Because shotType was just
                // set to 5, slot 0 gives speed 40 and slots 1 and 2 give speed 60, all over 18
                // frames.
                switch(this.courtZone) {
                case 0:
                    switch(shotType) {
                    case 2:
                        this.shotSpeed = 40;
                        this.shotFrames = 15;
                        break;
                    case 5:
                        this.shotSpeed = 40;
                        this.shotFrames = 18;
                        break;
                    default:
                        this.shotSpeed = 60;
                        this.shotFrames = 18;
                        break;
                    }
                    break;
                case 1:
                    switch(shotType) {
                    case 2:
                        this.shotSpeed = 60;
                        this.shotFrames = 18;
                        break;
                    case 5:
                        this.shotSpeed = 60;
                        this.shotFrames = 18;
                        break;
                    default:
                        this.shotSpeed = 40;
                        this.shotFrames = 18;
                        break;
                    }
                    break;
                case 2:
                    switch(shotType) {
                    case 2:
                        this.shotSpeed = 80;
                        this.shotFrames = 18;
                        break;
                    case 5:
                        this.shotSpeed = 60;
                        this.shotFrames = 18;
                        break;
                    default:
                        this.shotSpeed = 40;
                        this.shotFrames = 15;
                        break;
                    }
                    break;
                default:
                    break;
                }

                shotAngle = ShotTrajectory.angleBetween(this.targetX, -this.targetY, this.ballX, -this.ballY);
                this.computeShotHeight(shotAngle);
                // Boost and blast flags are cleared so the serve starts as a plain shot, whatever
                // happened in the previous rally.
                ShotTrajectory.boosted = false;
                ShotTrajectory.blasting = false;
                MainCanvas.instance.ballSprite.blasted = false;
                MainCanvas.instance.fieldSprite.launch(this.shotHeight, this.shotSpeed, shotAngle, this.ballX, this.ballY, this.shotFrames);
                ballActive = true;
            }

            // When the serve swing ends, play moves to the rally state 102 and the charge state is
            // cleared.
            if(this.playerSprite.sequenceIndex == 14 && this.playerSprite.frameIndex >= this.playerSprite.currentSequence.frameIndices.length - 1) {
                this.playerSprite.setSequence(0);
                this.playerSprite.resetFrame();
                this.swingTimer = 0;
                this.swingQueued = false;
                this.counter = 0;
                gameState = 102;
            }

            // The arrow and item icons are drawn centred (HCENTER|VCENTER) at fixed spots whenever
            // no dialogue is showing.
            if(!transitioning) {
                if(this.arrowImage != null) {
                    g.setClip(-70, -70, 500, 500);
                    g.drawImage(this.arrowImage, 264, 305, 1|2);
                    g.drawImage(itemImage, -20, 300, 1|2);
                } else {
                    // If the arrow image is missing it is reloaded here, and it is first drawn on
                    // a later frame.
                    try {
                        this.arrowImage = Image.createImage("/mainmenu/jiantou.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Rally state: the icons are drawn, and any finished swing sequence returns the player to
        // idle.
        if(gameState == 102) {
            if(!transitioning) {
                g.setClip(-70, -70, 500, 500);
                g.drawImage(this.arrowImage, 264, 305, 1|2);
                g.drawImage(itemImage, -20, 300, 1|2);
            }

            // Lists the serve swing 14, the normal follow-throughs 3/6/9/12, and the special
            // follow-throughs 25/26/28/29.
            if((this.playerSprite.sequenceIndex == 14 || this.playerSprite.sequenceIndex == 3 || this.playerSprite.sequenceIndex == 6 || this.playerSprite.sequenceIndex == 9 || this.playerSprite.sequenceIndex == 12 || this.playerSprite.sequenceIndex == 25 || this.playerSprite.sequenceIndex == 26 || this.playerSprite.sequenceIndex == 28 || this.playerSprite.sequenceIndex == 29) && this.playerSprite.frameIndex >= this.playerSprite.currentSequence.frameIndices.length - 1) {
                this.playerSprite.setSequence(0);
                this.playerSprite.resetFrame();
            }
        }

        // Charge state 103. When the swing finishes, the charge ends and play returns to the rally
        // state 102.
        if(gameState == 103) {
            if(!transitioning) {
                g.setClip(-70, -70, 500, 500);
                g.drawImage(this.arrowImage, 264, 305, 1|2);
                g.drawImage(itemImage, -20, 300, 1|2);
            }

            // Unlike the 102 branch, sequence 14 is not listed, so the serve animation cannot end
            // a charge.
            if((this.playerSprite.sequenceIndex == 3 || this.playerSprite.sequenceIndex == 6 || this.playerSprite.sequenceIndex == 9 || this.playerSprite.sequenceIndex == 12 || this.playerSprite.sequenceIndex == 25 || this.playerSprite.sequenceIndex == 26 || this.playerSprite.sequenceIndex == 28 || this.playerSprite.sequenceIndex == 29) && this.playerSprite.frameIndex >= this.playerSprite.currentSequence.frameIndices.length - 1) {
                charging = false;
                this.swingTimer = 0;
                this.swingQueued = false;
                this.counter = 0;
                this.playerSprite.setSequence(0);
                this.playerSprite.resetFrame();
                gameState = 102;
            }
        }

        // Point-scored display. scoreSprite plays sequence 1 as its intro, holds on sequence 0
        // while the score digits show, then plays sequence 2 as its outro. The next point is set
        // up when the outro finishes.
        if(gameState == 106 || gameState == 105) {
            scoreSprite.update();
            scoreSprite.paint(g, 110, 193);
            charging = false;
            // When the intro ends, the sprite switches to the hold sequence. update() counts
            // scoreShowTimer only while the sprite is in that sequence.
            if(scoreSprite.sequenceIndex == 1 && scoreSprite.frameIndex >= scoreSprite.currentSequence.frameIndices.length - 1) {
                scoreSprite.setSequence(0);
                scoreSprite.resetFrame();
            }

            // After 15 hold frames the outro starts and the timer is cleared for the next point.
            if(scoreSprite.sequenceIndex == 0) {
                this.drawPlayerScore(g);
                if(this.scoreShowTimer >= 15) {
                    scoreSprite.setSequence(2);
                    scoreSprite.resetFrame();
                    this.scoreShowTimer = 0;
                }
            }

            // When the outro ends, the match ends at 21 points or the next serve is chosen.
            // computeScore runs before either end screen, because both screens reveal its bonus
            // values.
            if(scoreSprite.sequenceIndex == 2 && scoreSprite.frameIndex >= scoreSprite.currentSequence.frameIndices.length - 1) {
                ShotTrajectory.scored = false;
                // A player win goes to result state 107. resultTick restarts at 0 because
                // drawResultScreen uses it to time each row's reveal.
                if(playerScore >= 21) {
                    Ball.sprite.setSequence(10);
                    Ball.state = 102;
                    this.playerSprite.setSequence(17);
                    this.playerSprite.resetFrame();
                    MainCanvas.instance.fieldSprite.ballY = 300;
                    this.swingTimer = 0;
                    this.computeScore();
                    this.resultTick = 0;
                    MainCanvas.instance.fieldSprite.shotCount = 0;
                    gameState = 107;
                } else if(Ball.opponentScore >= 21) {
                    Ball.sprite.setSequence(11);
                    Ball.state = 102;
                    this.playerSprite.setSequence(18);
                    MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
                    MainCanvas.instance.fieldSprite.ballY = 300;
                    this.swingTimer = 0;
                    this.computeScore();
                    this.resultTick = 0;
                    MainCanvas.instance.fieldSprite.shotCount = 0;
                    gameState = 108;
                } else {
                    // The serve side comes from shotCount in groups of two. When shotCount % 4 is
                    // 0 or 1 the player serves from state 99; when it is 2 or 3 the opponent
                    // serves and play goes straight to the rally state 102. For example, shotCount
                    // 6 gives 6 % 4 = 2, so the opponent serves.
                    switch(MainCanvas.instance.fieldSprite.shotCount) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                        case 16:
                        case 17:
                        case 20:
                        case 21:
                        case 24:
                        case 25:
                        case 28:
                        case 29:
                        case 32:
                        case 33:
                        case 36:
                        case 37:
                        case 40:
                        case 41:
                            // Player serve: the serve-ready pose 13 is set, which the state-99 key
                            // handler requires before moving or serving.
                            Ball.serveDelay = -100;
                            Ball.sprite.setSequence(1);
                            Ball.state = 102;
                            this.playerSprite.setSequence(13);
                            this.playerSprite.resetFrame();
                            this.swingTimer = 0;
                            // The ball is moved off-screen at (-10, -20) so no hit test can touch
                            // it before the new serve.
                            MainCanvas.instance.fieldSprite.ballX = -10;
                            MainCanvas.instance.fieldSprite.ballY = -20;
                            transitioning = false;
                            // Each point restarts on the middle slot with both special-move stages
                            // cleared.
                            this.courtZone = 1;
                            this.playerX = courtPositions[this.courtZone][0];
                            ShotTrajectory.secondStageSuper = false;
                            ShotTrajectory.firstStageSuper = false;
                            // The backdrop sprite leaves sequence 2 and restarts at sequence 0
                            // before the next point.
                            if(MainCanvas.instance.backdropSprite.wang.sequenceIndex == 2) {
                                MainCanvas.instance.backdropSprite.wang.setSequence(0);
                                MainCanvas.instance.backdropSprite.wang.resetFrame();
                            }

                            gameState = 99;
                            break;
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 10:
                        case 11:
                        case 14:
                        case 15:
                        case 18:
                        case 19:
                        case 22:
                        case 23:
                        case 26:
                        case 27:
                        case 30:
                        case 31:
                        case 34:
                        case 35:
                        case 38:
                        case 39:
                        case 42:
                        case 43:
                            // Opponent serve: Ball.reset() restarts the ball, and the player waits
                            // idle in the rally state.
                            Ball.serveDelay = -100;
                            Ball.reset();
                            this.playerSprite.setSequence(0);
                            this.playerSprite.resetFrame();
                            this.swingTimer = 0;
                            gameState = 102;
                            MainCanvas.instance.fieldSprite.ballX = -10;
                            MainCanvas.instance.fieldSprite.ballY = -20;
                            transitioning = false;
                            this.courtZone = 1;
                            this.playerX = courtPositions[this.courtZone][0];
                            ShotTrajectory.secondStageSuper = false;
                            ShotTrajectory.firstStageSuper = false;
                            if(MainCanvas.instance.backdropSprite.wang.sequenceIndex == 2) {
                                MainCanvas.instance.backdropSprite.wang.setSequence(0);
                                MainCanvas.instance.backdropSprite.wang.resetFrame();
                            }
                            break;
                        // shotCount values above 43 fall back to a player serve.
                        default:
                            Ball.serveDelay = -100;
                            Ball.sprite.setSequence(1);
                            Ball.state = 102;
                            this.playerSprite.setSequence(13);
                            this.playerSprite.resetFrame();
                            this.swingTimer = 0;
                            MainCanvas.instance.fieldSprite.ballX = -10;
                            MainCanvas.instance.fieldSprite.ballY = -20;
                            transitioning = false;
                            this.courtZone = 1;
                            this.playerX = courtPositions[this.courtZone][0];
                            ShotTrajectory.secondStageSuper = false;
                            ShotTrajectory.firstStageSuper = false;
                            if(MainCanvas.instance.backdropSprite.wang.sequenceIndex == 2) {
                                MainCanvas.instance.backdropSprite.wang.setSequence(0);
                                MainCanvas.instance.backdropSprite.wang.resetFrame();
                            }

                            gameState = 99;
                            break;
                    }

                    this.playerSprite.loopsRemaining = -1;
                    Ball.sprite.loopsRemaining = -1;
                }
            }

            if(!transitioning) {
                g.setClip(-70, -70, 500, 500);
                g.drawImage(this.arrowImage, 264, 305, 1|2);
                g.drawImage(itemImage, -20, 300, 1|2);
            }
        }

        // flashTimer counts from 0 to 199 and wraps while a blast is active.
        if(ShotTrajectory.blasting) {
            g.setColor(16711680);
            ++this.flashTimer;
            if(this.flashTimer >= 200) {
                this.flashTimer = 0;
            }
        }

    }

    /**
     * Advances per-frame logic for the current gameState: timers, movement toward the chosen court
     * slot, charge counting, and automatic returns when the ball overlaps the player's hit box.
     * Most transitions that depend on animations finishing are in paint().
     */
    public void update() {
        switch(gameState) {
        case 97:
            // After 20 frames of the opening scene, cameraScroll rises by 1 per frame until it
            // reaches 48, and cameraX follows it, so the view pans in gradually.
            if(this.spawnTimer > 20 && cameraScroll < 48) {
                ++cameraScroll;
                cameraX = cameraScroll;
            }

            ++this.spawnTimer;
            ++this.phaseTimer;
            // One dust piece is tried per frame, stepping dustIndex through 0–39. The index wraps
            // only while phaseTimer is below 80, so spawning stops once the pass that is running
            // at frame 80 reaches 40.
            if(this.phaseTimer % 1 == 0 && this.dustIndex < 40) {
                // Java's remainder keeps the sign of the dividend, so abs of nextInt() % 3 gives
                // 0–2 and abs of nextInt() % 240 gives an x from 0 to 239. Pieces start at y -20,
                // above the visible area.
                int kind = Math.abs(this.random.nextInt() % 3);
                int startX = Math.abs(this.random.nextInt() % 240);
                if(!this.dustEffects[this.dustIndex].visible) {
                    this.dustEffects[this.dustIndex].start(kind, startX, -20, 5);
                }

                ++this.dustIndex;
                // A slot is reused only when its piece has stopped being visible, so a fast wrap
                // skips slots that are still in use.
                if(this.dustIndex >= 40 && this.phaseTimer < 80) {
                    this.dustIndex = 0;
                }
            }

            // Sparks spawn every 8 frames, use kinds 3–5 and speed 15, and cycle indices 0–9 under
            // the same 80-frame wrap rule.
            if(this.spawnTimer % 8 == 0 && this.sparkIndex < 10) {
                int kind = Math.abs(this.random.nextInt() % 3);
                int startX = Math.abs(this.random.nextInt() % 240);
                if(!this.sparkEffects[this.sparkIndex].visible) {
                    this.sparkEffects[this.sparkIndex].start(kind + 3, startX, -20, 15);
                }

                ++this.sparkIndex;
                if(this.sparkIndex >= 10 && this.phaseTimer < 80) {
                    this.sparkIndex = 0;
                }
            }

            // Only visible pieces are stepped; paint() passes every piece to its paint method.
            for(int i = 0; i < this.dustEffects.length; ++i) {
                if(this.dustEffects[i].visible) {
                    this.dustEffects[i].update();
                }
            }

            for(int i = 0; i < this.sparkEffects.length; ++i) {
                if(this.sparkEffects[i].visible) {
                    this.sparkEffects[i].update();
                }
            }
            break;
        // Tutorial state: each interactive step counts frames and rewinds introStep if the player
        // does nothing. Setting transitioning reopens the host dialogue, and drawDialogue then
        // advances introStep when its timer runs out.
        case 98:
            switch(introStep) {
            // Step 3 teaches moving. waitTimer counts only frames in which neither direction has
            // been used; at 60 the step drops to 2, which replays the previous line before
            // drawDialogue brings it back to 3.
            case 3:
                if(!this.leftHeld && !this.rightHeld) {
                    ++this.waitTimer;
                }

                // Rewinding also opens the dialogue, because drawDialogue only advances introStep
                // while transitioning is set.
                if(this.waitTimer >= 60) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                }

                // Once both directions have been used, a 10-frame pause runs before the dialogue
                // reopens, so the last slide can finish first.
                if(this.leftHeld && this.rightHeld) {
                    ++this.endTimer;
                    if(this.endTimer >= 10) {
                        this.endTimer = 0;
                        this.waitTimer = 0;
                        endingPending = true;
                        transitioning = true;
                    }
                }

                // The player slides 20 px per frame toward the target slot and snaps onto it.
                // Going from x 160 to 52 takes 6 frames (160 − 6×20 = 40, which is clamped to 52).
                if(this.playerX > courtPositions[this.courtZone][0]) {
                    this.playerSprite.setSequence(15);
                    this.playerSprite.resetFrame();
                    this.playerX -= 20;
                    if(this.playerX <= courtPositions[this.courtZone][0]) {
                        this.playerX = courtPositions[this.courtZone][0];
                        this.playerSprite.setSequence(13);
                        this.playerSprite.resetFrame();
                    }
                }

                // Moving right plays the walking sequence without a frame reset and switches back
                // to pose 13 on arrival.
                if(this.playerX < courtPositions[this.courtZone][0]) {
                    this.playerSprite.setSequence(15);
                    this.playerX += 20;
                    if(this.playerX >= courtPositions[this.courtZone][0]) {
                        this.playerX = courtPositions[this.courtZone][0];
                        this.playerSprite.setSequence(13);
                    }
                }

                // The serve layout uses a fixed camera and stands 15 px above the slot line (y 315
                // for every slot).
                cameraX = 40;
                this.playerY = courtPositions[this.courtZone][1] - 15;
                break;
            // Step 5 teaches serving and returning. Without a serve within 60 frames the step
            // rewinds. After the serve, a skip request rewinds it and resets the ball.
            case 5:
                ++this.waitTimer;
                // waitTimer keeps counting after the serve, but it only triggers a rewind while no
                // serve has been launched.
                if(this.waitTimer >= 60 && !this.shotLaunched) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                }

                // skipRequested is consumed here so one request rewinds only once.
                if(this.shotLaunched && skipRequested) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                    Ball.reset();
                    skipRequested = false;
                }

                // In ball phase 3, a ball touching the hit box is returned. When shotReady is set
                // the follow-through plays first, so the animation matches the hit.
                if(ShotTrajectory.phase == 3) {
                    if(this.shotReady) {
                        if(this.isBallInReach()) {
                            this.playSwingAnimation();
                            this.hitFlag = true;
                            this.launchBall();
                        }
                    } else if(this.isBallInReach()) {
                        this.hitFlag = true;
                        this.launchBall();
                    }
                }

                // The step is passed once the player has served and returned, Ball.isInReach() is
                // true and the ball's y is at or above 155. The dialogue then reopens for the next
                // line.
                if(this.shotLaunched && this.hitFlag && Ball.isInReach() && MainCanvas.instance.fieldSprite.ballY <= 155) {
                    this.endTimer = 0;
                    this.waitTimer = 0;
                    endingPending = false;
                    transitioning = true;
                }
                break;
            // Step 7 teaches the two aimed swings. It uses the same rewind, skip and completion
            // rules as step 5, but with hitFlagAlt, and the completion check runs before this
            // frame's hit.
            case 7:
                ++this.waitTimer;
                if(this.waitTimer >= 60) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                }

                if(skipRequested) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                    Ball.reset();
                    skipRequested = false;
                }

                // hitFlagAlt keeps this step's success separate from step 5's hitFlag.
                if(this.hitFlagAlt && Ball.isInReach() && MainCanvas.instance.fieldSprite.ballY <= 155) {
                    this.endTimer = 0;
                    this.waitTimer = 0;
                    endingPending = false;
                    transitioning = true;
                }

                if(ShotTrajectory.phase == 3) {
                    if(this.shotReady) {
                        if(this.isBallInReach()) {
                            this.playSwingAnimation();
                            this.hitFlagAlt = true;
                            this.launchBall();
                        }
                    } else if(this.isBallInReach()) {
                        this.hitFlagAlt = true;
                        this.launchBall();
                    }
                }
                break;
            // Step 9 teaches charged returns: holding a swing key for 7 frames arms the charge.
            case 9:
                // swingQueued is set by the key press and cleared by its release, so counter only
                // grows while the key is held.
                if(this.swingQueued) {
                    ++this.counter;
                    if(this.counter >= 7) {
                        this.shotReady = true;
                        this.shotArmed = true;
                        this.counter = 0;
                        charging = true;
                    }
                }

                ++this.waitTimer;
                // The idle rewind is blocked once armed and while the dialogue is open, so a
                // player in mid-charge is not sent back.
                if(this.waitTimer >= 60 && !this.shotArmed && !transitioning) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                }

                if(skipRequested) {
                    --introStep;
                    transitioning = true;
                    this.waitTimer = 0;
                    Ball.reset();
                    skipRequested = false;
                }

                // Once armed, the step completes on the same reach test as step 5, and a ready
                // ball in reach is returned with a swing.
                if(this.shotArmed) {
                    if(Ball.isInReach() && MainCanvas.instance.fieldSprite.ballY <= 155) {
                        this.shotReady = false;
                        this.endTimer = 0;
                        this.waitTimer = 0;
                        endingPending = false;
                        transitioning = true;
                    }

                    if(this.shotReady && this.isBallInReach()) {
                        this.playSwingAnimation();
                        this.launchBall();
                    }
                }
                break;
            // Step 11 teaches the special move. A rewind empties the bar because drawDialogue
            // refills both halves to 40 when step 11 begins again.
            case 11:
                ++this.waitTimer;
                // The 60-frame rewind is skipped once the second-stage special is active, so the
                // move can play out.
                if(this.waitTimer >= 60 && !ShotTrajectory.secondStageSuper) {
                    --introStep;
                    this.superReleased = false;
                    ShotTrajectory.secondStageSuper = false;
                    powerFill = 0;
                    powerRight = 0;
                    powerLeft = 0;
                    this.playerSprite.setSequence(0);
                    transitioning = true;
                    this.waitTimer = 0;
                }

                if(skipRequested) {
                    --introStep;
                    this.superReleased = false;
                    ShotTrajectory.secondStageSuper = false;
                    powerFill = 0;
                    powerRight = 0;
                    powerLeft = 0;
                    this.playerSprite.setSequence(0);
                    transitioning = true;
                    this.waitTimer = 0;
                    Ball.reset();
                    skipRequested = false;
                }

                // powerReady is not set in this class. Once it and superReleased are both true,
                // the tutorial jumps straight to step 12, whose dialogue ends the tutorial.
                if(this.superReleased && powerReady) {
                    this.endTimer = 0;
                    this.waitTimer = 0;
                    endingPending = false;
                    ++introStep;
                    transitioning = true;
                }

                // While a special is pending and no ball is in flight, the slot and swing are
                // forced by Ball.level. swingTimer 50 puts the return in the 40-or-more tier of
                // computeShotParams.
                if(ShotTrajectory.secondStageSuper && !ShotTrajectory.inFlight) {
                    switch(Ball.level) {
                    case 0:
                        this.courtZone = 0;
                        swingMode = 2;
                        this.swingTimer = 50;
                        this.shotSpeed = 60;
                        this.shotFrames = 28;
                        ShotTrajectory.chargedShot = false;
                        break;
                    case 1:
                        this.courtZone = 1;
                        swingMode = 2;
                        this.swingTimer = 50;
                        this.shotSpeed = 80;
                        this.shotFrames = 24;
                        break;
                    case 2:
                        this.courtZone = 1;
                        swingMode = 1;
                        this.swingTimer = 50;
                        this.shotSpeed = 80;
                        this.shotFrames = 24;
                        ShotTrajectory.chargedShot = false;
                        break;
                    case 3:
                        this.courtZone = 2;
                        swingMode = 1;
                        this.swingTimer = 50;
                        this.shotSpeed = 80;
                        this.shotFrames = 28;
                        ShotTrajectory.chargedShot = false;
                        break;
                    default:
                        break;
                    }
                }

                // During a special the player dashes 80 px per frame instead of 20, so the move to
                // the forced slot takes one or two frames.
                if(this.playerX > courtPositions[this.courtZone][0]) {
                    this.playerSprite.setSequence(20);
                    this.playerSprite.resetFrame();
                    // The dash speed applies to both special stages even though only the second
                    // can start in the tutorial.
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        this.playerX -= 20;
                    } else {
                        this.playerX -= 80;
                    }

                    // On arrival with a special pending, the player takes a special ready pose: 27
                    // for levels 0–1 and 24 for levels 2–3. playSwingAnimation later turns these
                    // into 29 and 26.
                    if(this.playerX <= courtPositions[this.courtZone][0]) {
                        this.playerX = courtPositions[this.courtZone][0];
                        if(ShotTrajectory.secondStageSuper && !ShotTrajectory.inFlight) {
                            // The pose is only replaced from idle or a walking sequence, so a
                            // swing already playing is not cut short.
                            if(this.playerSprite.sequenceIndex == 0 || this.playerSprite.sequenceIndex == 20 || this.playerSprite.sequenceIndex == 21) {
                                this.shotReady = true;
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(27);
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(27);
                                    break;
                                case 2:
                                    this.playerSprite.setSequence(24);
                                    break;
                                case 3:
                                    this.playerSprite.setSequence(24);
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else {
                            this.playerSprite.setSequence(0);
                        }

                        this.playerSprite.resetFrame();
                    }
                } else if(this.playerX < courtPositions[this.courtZone][0]) {
                    this.playerSprite.setSequence(21);
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        this.playerX += 20;
                    } else {
                        this.playerX += 80;
                    }

                    if(this.playerX >= courtPositions[this.courtZone][0]) {
                        this.playerX = courtPositions[this.courtZone][0];
                        if(ShotTrajectory.secondStageSuper && !ShotTrajectory.inFlight) {
                            if(this.playerSprite.sequenceIndex == 0 || this.playerSprite.sequenceIndex == 20 || this.playerSprite.sequenceIndex == 21) {
                                this.shotReady = true;
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(27);
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(27);
                                    break;
                                case 2:
                                    this.playerSprite.setSequence(24);
                                    break;
                                case 3:
                                    this.playerSprite.setSequence(24);
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else {
                            this.playerSprite.setSequence(0);
                        }

                        this.playerSprite.resetFrame();
                    }
                } else if((ShotTrajectory.firstStageSuper || ShotTrajectory.secondStageSuper) && this.playerSprite.sequenceIndex == 0 && !ShotTrajectory.inFlight) {
                    // Already standing on the forced slot: the same special ready pose is taken
                    // from idle.
                    this.shotReady = true;
                    switch(Ball.level) {
                    case 0:
                        this.playerSprite.setSequence(27);
                        break;
                    case 1:
                        this.playerSprite.setSequence(27);
                        break;
                    case 2:
                        this.playerSprite.setSequence(24);
                        break;
                    case 3:
                        this.playerSprite.setSequence(24);
                        break;
                    default:
                        break;
                    }
                }

                // The rally layout stands on the slot line itself, without the −15 px offset used
                // while serving.
                this.playerY = courtPositions[this.courtZone][1];
                if(ShotTrajectory.phase == 3) {
                    if(this.shotReady) {
                        if(this.isBallInReach()) {
                            this.playSwingAnimation();
                            this.launchBall();
                        }
                    } else if(this.isBallInReach()) {
                        this.launchBall();
                    }
                }
                break;
            default:
                break;
            }
            break;
        // Serve state: the ball is held at (168, 145) every frame and the player slides between
        // slots exactly as in tutorial step 3.
        case 99:
            Ball.x = 168;
            Ball.y = 145;
            if(this.playerX > courtPositions[this.courtZone][0]) {
                this.playerSprite.setSequence(15);
                this.playerSprite.resetFrame();
                this.playerX -= 20;
                if(this.playerX <= courtPositions[this.courtZone][0]) {
                    this.playerX = courtPositions[this.courtZone][0];
                    this.playerSprite.setSequence(13);
                    this.playerSprite.resetFrame();
                }
            }

            if(this.playerX < courtPositions[this.courtZone][0]) {
                this.playerSprite.setSequence(15);
                this.playerX += 20;
                if(this.playerX >= courtPositions[this.courtZone][0]) {
                    this.playerX = courtPositions[this.courtZone][0];
                    this.playerSprite.setSequence(13);
                }
            }

            cameraX = 40;
            this.playerY = courtPositions[this.courtZone][1] - 15;
            break;
        // Start-up state: once Ball.state reaches 102 the player takes the serve pose, the ball is
        // moved off-screen, leftover specials are cleared and serving begins.
        case 100:
            if(Ball.state == 102) {
                this.playerSprite.setSequence(13);
                this.playerSprite.resetFrame();
                MainCanvas.instance.fieldSprite.ballY = 300;
                MainCanvas.instance.fieldSprite.ballX = -10;
                MainCanvas.instance.fieldSprite.ballY = -20;
                ShotTrajectory.secondStageSuper = false;
                ShotTrajectory.firstStageSuper = false;
                gameState = 99;
            }
            break;
        // Rally state. Each frame clears the charge aura, applies any pending special, counts a
        // held swing key, moves toward the chosen slot and returns a reachable ball.
        case 102:
            charging = false;
            // The forced slot and swing depend on Ball.level. swingTimer 30 falls in the 20–39
            // tier; for example, level 2 gives swingMode 1, and computeShotParams then picks spot
            // 4 at speed 40 over 28 frames.
            if((ShotTrajectory.firstStageSuper || ShotTrajectory.secondStageSuper) && !ShotTrajectory.inFlight) {
                switch(Ball.level) {
                case 0:
                    this.courtZone = 0;
                    swingMode = 2;
                    this.swingTimer = 30;
                    this.shotSpeed = 60;
                    this.shotFrames = 28;
                    ShotTrajectory.chargedShot = false;
                    break;
                case 1:
                    this.courtZone = 1;
                    swingMode = 2;
                    this.swingTimer = 30;
                    this.shotSpeed = 80;
                    this.shotFrames = 24;
                    break;
                case 2:
                    this.courtZone = 1;
                    swingMode = 1;
                    this.swingTimer = 30;
                    this.shotSpeed = 80;
                    this.shotFrames = 24;
                    ShotTrajectory.chargedShot = false;
                    break;
                case 3:
                    this.courtZone = 2;
                    swingMode = 1;
                    this.swingTimer = 30;
                    this.shotSpeed = 80;
                    this.shotFrames = 28;
                    ShotTrajectory.chargedShot = false;
                    break;
                default:
                    break;
                }
            }

            // A swing key held for 4 frames enters the charge state 103 and shows the aura;
            // releasing earlier clears counter in handleKeyReleased.
            if(this.swingQueued) {
                ++this.counter;
                if(this.counter >= 4) {
                    this.counter = 0;
                    gameState = 103;
                    charging = true;
                }
            }

            // Same dash-and-pose logic as tutorial step 11. The reversed test sends the player to
            // idle when no special is pending or a ball is already in flight.
            if(this.playerX > courtPositions[this.courtZone][0]) {
                this.playerSprite.setSequence(20);
                this.playerSprite.resetFrame();
                if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                    this.playerX -= 20;
                } else {
                    this.playerX -= 80;
                }

                if(this.playerX <= courtPositions[this.courtZone][0]) {
                    this.playerX = courtPositions[this.courtZone][0];
                    // Idle on arrival unless a special is pending with no ball in flight.
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper || ShotTrajectory.inFlight) {
                        this.playerSprite.setSequence(0);
                    } else if(this.playerSprite.sequenceIndex == 0 || this.playerSprite.sequenceIndex == 20 || this.playerSprite.sequenceIndex == 21) {
                        this.shotReady = true;
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(27);
                            break;
                        case 1:
                            this.playerSprite.setSequence(27);
                            break;
                        case 2:
                            this.playerSprite.setSequence(24);
                            break;
                        case 3:
                            this.playerSprite.setSequence(24);
                            break;
                        default:
                            break;
                        }
                    }

                    this.playerSprite.resetFrame();
                }
            } else if(this.playerX < courtPositions[this.courtZone][0]) {
                this.playerSprite.setSequence(21);
                if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                    this.playerX += 20;
                } else {
                    this.playerX += 80;
                }

                if(this.playerX >= courtPositions[this.courtZone][0]) {
                    this.playerX = courtPositions[this.courtZone][0];
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper || ShotTrajectory.inFlight) {
                        this.playerSprite.setSequence(0);
                    } else if(this.playerSprite.sequenceIndex == 0 || this.playerSprite.sequenceIndex == 20 || this.playerSprite.sequenceIndex == 21) {
                        this.shotReady = true;
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(27);
                            break;
                        case 1:
                            this.playerSprite.setSequence(27);
                            break;
                        case 2:
                            this.playerSprite.setSequence(24);
                            break;
                        case 3:
                            this.playerSprite.setSequence(24);
                            break;
                        default:
                            break;
                        }
                    }

                    this.playerSprite.resetFrame();
                }
            } else if((ShotTrajectory.firstStageSuper || ShotTrajectory.secondStageSuper) && this.playerSprite.sequenceIndex == 0 && !ShotTrajectory.inFlight) {
                // Standing still on the slot, a pending special switches idle to the special ready
                // pose.
                this.shotReady = true;
                switch(Ball.level) {
                case 0:
                    this.playerSprite.setSequence(27);
                    break;
                case 1:
                    this.playerSprite.setSequence(27);
                    break;
                case 2:
                    this.playerSprite.setSequence(24);
                    break;
                case 3:
                    this.playerSprite.setSequence(24);
                    break;
                default:
                    break;
                }
            }

            // Standing on the slot line keeps isBallInReach consistent, since the hit box is
            // measured from playerY.
            this.playerY = courtPositions[this.courtZone][1];
            // Auto-return in ball phase 3. With shotReady set, the swing animation runs and the
            // break skips the plain return below.
            if(ShotTrajectory.phase == 3) {
                if(this.shotReady) {
                    if(this.isBallInReach()) {
                        this.playSwingAnimation();
                        this.launchBall();
                    }
                    break;
                }

                if(this.isBallInReach()) {
                    this.launchBall();
                }
            }
            break;
        // Charge state. While the charge builds, the ball is returned only in the cases below.
        case 103:
            // When MainCanvas.lastKey equals -1000, a reachable ball is returned at once, with a
            // swing if shotReady is set.
            if(MainCanvas.lastKey == -1000) {
                if(this.shotReady) {
                    if(this.isBallInReach()) {
                        this.playSwingAnimation();
                        this.launchBall();
                    }
                    break;
                }

                if(this.isBallInReach()) {
                    this.launchBall();
                }
                break;
            }

            // Otherwise the charged return fires only when the ball's y is below 209, no ball is
            // in flight and the ball is in reach.
            if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight && this.isBallInReach()) {
                this.playSwingAnimation();
                this.launchBall();
            }
            break;
        // Counts hold frames for the score display; paint moves to the outro at 15.
        case 105:
        case 106:
            if(scoreSprite.sequenceIndex == 0) {
                ++this.scoreShowTimer;
            }
            break;
        // Win celebration. It uses the same spawn rules as state 97 but larger batches, 60 dust
        // pieces and 15 sparks, and it does not pan the camera.
        case 107:
            ++this.spawnTimer;
            ++this.phaseTimer;
            // drawResultScreen reads phaseTimer too and shows its panels from 100 frames on.
            if(this.phaseTimer % 1 == 0 && this.dustIndex < 60) {
                int kind = Math.abs(this.random.nextInt() % 3);
                int startX = Math.abs(this.random.nextInt() % 240);
                if(!this.dustEffects[this.dustIndex].visible) {
                    this.dustEffects[this.dustIndex].start(kind, startX, -20, 5);
                }

                ++this.dustIndex;
                if(this.dustIndex >= 60 && this.phaseTimer < 80) {
                    this.dustIndex = 0;
                }
            }

            if(this.spawnTimer % 8 == 0 && this.sparkIndex < 15) {
                int kind = Math.abs(this.random.nextInt() % 3);
                int startX = Math.abs(this.random.nextInt() % 240);
                if(!this.sparkEffects[this.sparkIndex].visible) {
                    this.sparkEffects[this.sparkIndex].start(kind + 3, startX, -20, 15);
                }

                ++this.sparkIndex;
                if(this.sparkIndex >= 15 && this.phaseTimer < 80) {
                    this.sparkIndex = 0;
                }
            }

            for(int i = 0; i < this.dustEffects.length; ++i) {
                if(this.dustEffects[i].visible) {
                    this.dustEffects[i].update();
                }
            }

            for(int i = 0; i < this.sparkEffects.length; ++i) {
                if(this.sparkEffects[i].visible) {
                    this.sparkEffects[i].update();
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Derives the arc height from the vertical distance between hit point and target, scaled by
     * 500 and divided by GeometryUtil.sinScaled(angle). If that division throws, including the
     * ArithmeticException from a zero sine, the height falls back to 70.
     */
    public void computeShotHeight(int angle) {
        try {
            // For example, ballY 250 and targetY 150 give a numerator of 100 × 500 = 50000 before
            // the division.
            this.shotHeight = (this.ballY - this.targetY) * 500 / GeometryUtil.sinScaled(angle);
        } catch (Exception e) {
            this.shotHeight = 70;
        }

        // A blasting shot is lifted 8 more, after either branch above.
        if(ShotTrajectory.blasting) {
            this.shotHeight += 8;
        }

    }

    /**
     * Handles a key press for the current gameState. In the rally it prepares swings and sets
     * swingQueued and shotReady, which update() consumes. It also starts special moves, moves the
     * player between slots and handles the menu and result keys.
     */
    public void handleKeyPressed(int keyCode) {
        // Input is ignored while the special-move curtain plays, so savedState cannot be
        // overwritten mid-slide.
        if(gameState == 109) {
            return;
        }

        // Taking the absolute value makes a negative key code match the same case as its positive
        // form.
        int key = Math.abs(keyCode);
        this.lastKeyCode = key;
        // Keys 117 and 42 set messageTimer to 349, so drawDialogue's next increment reaches 350
        // and the current host line advances at once.
        if(key == 117 || key == 42) {
            this.messageTimer = 349;
        }

        switch(gameState) {
        case 98:
            switch(introStep) {
            // Step 3: after both directions have been used, further moves are ignored until the
            // step changes.
            case 3:
                // This guard keeps courtZone fixed while the dialogue that ends the step is about
                // to open.
                if(this.leftHeld && this.rightHeld) {
                    break;
                }

                // A direction only counts as used when the move actually changes courtZone;
                // pressing toward the edge from slot 0 or 2 does nothing.
                switch(key) {
                case 3:
                case 102:
                    if(this.courtZone > 0) {
                        this.leftHeld = true;
                        --this.courtZone;
                    }
                    break;
                case 4:
                case 104:
                    if(this.courtZone < 2) {
                        this.rightHeld = true;
                        ++this.courtZone;
                    }
                    break;
                default:
                    break;
                }
                break;
            // Step 5: from serve pose 13 the key starts the serve swing, which paint launches.
            // From idle with no ball in flight it sets ready pose 8 and mode 3 for the return.
            case 5:
                switch(key) {
                case 5:
                case 103:
                    if(this.playerSprite.sequenceIndex == 13) {
                        this.playerSprite.setSequence(14);
                        this.playerSprite.resetFrame();
                    }

                    // This runs after the serve check, so one press cannot both start the serve
                    // and set the return pose.
                    if(!ShotTrajectory.inFlight && this.playerSprite.sequenceIndex == 0) {
                        swingMode = 3;
                        this.shotReady = true;
                        this.playerSprite.setSequence(8);
                        this.playerSprite.resetFrame();
                    }
                    break;
                default:
                    break;
                }
                break;
            // Step 7: keys 1/116 and 2/98 choose swing modes 1 and 2. They act only from idle and
            // snap the player onto the slot before setting the ready pose.
            case 7:
                switch(key) {
                case 1:
                case 116:
                    if(this.playerSprite.sequenceIndex == 0) {
                        swingMode = 1;
                        this.playerX = courtPositions[this.courtZone][0];
                        this.playerY = courtPositions[this.courtZone][1];
                        // Queueing and the ready pose both require no ball in flight, so a press
                        // during a rally changes the mode but does not swing.
                        if(!ShotTrajectory.inFlight) {
                            this.swingQueued = true;
                        }

                        if(!ShotTrajectory.inFlight) {
                            this.shotReady = true;
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                        }
                    }
                    break;
                case 2:
                case 98:
                    if(this.playerSprite.sequenceIndex == 0) {
                        swingMode = 2;
                        this.playerX = courtPositions[this.courtZone][0];
                        this.playerY = courtPositions[this.courtZone][1];
                        if(!ShotTrajectory.inFlight) {
                            this.swingQueued = true;
                        }

                        if(!ShotTrajectory.inFlight) {
                            this.shotReady = true;
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            // Step 9: keys are ignored while the dialogue is open, so a charge cannot start during
            // text.
            case 9:
                if(!transitioning) {
                    switch(key) {
                    case 1:
                    case 116:
                        if(this.playerSprite.sequenceIndex == 0) {
                            swingMode = 1;
                            this.playerX = courtPositions[this.courtZone][0];
                            this.playerY = courtPositions[this.courtZone][1];
                            // A charge is queued only while the ball's y is below 245, and the
                            // return is made ready only once it is past 209 and the charge is
                            // armed.
                            if(!ShotTrajectory.inFlight && MainCanvas.instance.fieldSprite.ballY < 245) {
                                this.swingQueued = true;
                            }

                            // Without an armed charge the press starts the hold count but does not
                            // mark a return.
                            if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight && this.shotArmed) {
                                this.shotReady = true;
                            }

                            // With a ball already in flight the follow-through 9 plays at once, as
                            // a visible miss-swing.
                            if(ShotTrajectory.inFlight) {
                                this.playerSprite.setSequence(9);
                                this.playerSprite.resetFrame();
                                break;
                            }

                            // The ready pose depends on slot and Ball.level. Slot 0 uses 8, 2,
                            // then 5 for levels 0, 1 and above. Slot 1 uses 11, 8, 2, then 5. Slot
                            // 2 uses 8 for level 2, 2 for level 3, and 11 otherwise. For example,
                            // slot 2 at level 3 gives pose 2, which playSwingAnimation turns into
                            // swing 3.
                            switch(this.courtZone) {
                            case 0:
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(5);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            case 1:
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(11);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 2:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(5);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            case 2:
                                switch(Ball.level) {
                                case 2:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 3:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(11);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    case 2:
                    case 98:
                        if(this.playerSprite.sequenceIndex == 0) {
                            swingMode = 2;
                            this.playerX = courtPositions[this.courtZone][0];
                            this.playerY = courtPositions[this.courtZone][1];
                            if(!ShotTrajectory.inFlight && MainCanvas.instance.fieldSprite.ballY < 245) {
                                this.swingQueued = true;
                            }

                            if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight && this.shotArmed) {
                                this.shotReady = true;
                            }

                            if(ShotTrajectory.inFlight) {
                                this.playerSprite.setSequence(9);
                                this.playerSprite.resetFrame();
                                break;
                            }

                            switch(this.courtZone) {
                            case 0:
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(5);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            case 1:
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(11);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 2:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(5);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            case 2:
                                switch(Ball.level) {
                                case 2:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 3:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(11);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    case 5:
                    case 103:
                        if(this.playerSprite.sequenceIndex == 0) {
                            swingMode = 3;
                            this.playerX = courtPositions[this.courtZone][0];
                            this.playerY = courtPositions[this.courtZone][1];
                            if(!ShotTrajectory.inFlight) {
                                this.swingQueued = true;
                            }

                            if(!ShotTrajectory.inFlight && this.shotArmed) {
                                this.shotReady = true;
                            }

                            if(ShotTrajectory.inFlight) {
                                this.playerSprite.setSequence(9);
                                this.playerSprite.resetFrame();
                                break;
                            }

                            switch(this.courtZone) {
                            case 0:
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(5);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            case 1:
                                switch(Ball.level) {
                                case 0:
                                    this.playerSprite.setSequence(11);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 1:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 2:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(5);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            case 2:
                                switch(Ball.level) {
                                case 2:
                                    this.playerSprite.setSequence(8);
                                    this.playerSprite.resetFrame();
                                    break;
                                case 3:
                                    this.playerSprite.setSequence(2);
                                    this.playerSprite.resetFrame();
                                    break;
                                default:
                                    this.playerSprite.setSequence(11);
                                    this.playerSprite.resetFrame();
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            // Step 11: key 109 releases the special only with a full left half and no ball in
            // flight. It saves the state for the curtain, starts the second stage and empties the
            // bar.
            case 11:
                switch(key) {
                case 109:
                    // superReleased tells update() the move was used, which completes the step
                    // together with powerReady.
                    if(!ShotTrajectory.inFlight && powerLeft >= 40) {
                        this.superReleased = true;
                        this.savedState = gameState;
                        gameState = 109;
                        ShotTrajectory.secondStageSuper = true;
                        powerFill = 0;
                        powerRight = 0;
                        powerLeft = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        // Serve state: the player can change slot or start the serve only while in serve pose 13,
        // so input during the swing is ignored.
        case 99:
            switch(key) {
            case 3:
            case 102:
                // Slot changes only update courtZone; update() slides the player there over the
                // next frames.
                if(this.playerSprite.sequenceIndex == 13 && this.courtZone > 0) {
                    --this.courtZone;
                }
                break;
            case 4:
            case 104:
                if(this.playerSprite.sequenceIndex == 13 && this.courtZone < 2) {
                    ++this.courtZone;
                }
                break;
            case 5:
            case 103:
                // The serve swing 14 is launched by paint when it reaches a frame with bounds.
                if(this.playerSprite.sequenceIndex == 13) {
                    this.playerSprite.setSequence(14);
                    this.playerSprite.resetFrame();
                }
                break;
            // Key 6 calls changeScene(99, 117, false) and resets the menu choice; key 7 pauses.
            case 6:
                MainCanvas.instance.changeScene(99, 117, false);
                MainCanvas.menuChoice = 0;
                break;
            case 7:
                MainCanvas.sceneId = MainCanvas.SCENE_PAUSE;
                break;
            default:
                break;
            }
            break;
        // Rally keys. The swing keys snap the player to the slot, queue a charge and set the ready
        // pose; update() then returns the ball when it comes within reach.
        case 102:
            // Keys other than 7 and 6 are ignored while the sprite is in sequence 16 or 18; 18 is
            // the loss pose set when the opponent reaches 21.
            if(this.playerSprite.sequenceIndex != 16 && this.playerSprite.sequenceIndex != 18) {
                switch(key) {
                case 1:
                case 116:
                    swingMode = 1;
                    // Snapping to the slot line makes the hit box match the one isBallInReach
                    // tests.
                    this.playerX = courtPositions[this.courtZone][0];
                    this.playerY = courtPositions[this.courtZone][1];
                    if(!ShotTrajectory.inFlight) {
                        this.swingQueued = true;
                    }

                    // shotReady is true only when the ball's y is past 209 and no ball is in
                    // flight; otherwise it is cleared, so an early press plays the swing at
                    // release instead.
                    if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight) {
                        this.shotReady = true;
                    } else {
                        this.shotReady = false;
                    }

                    // With a ball in flight the follow-through plays at once and the ready pose is
                    // skipped.
                    if(ShotTrajectory.inFlight) {
                        this.playerSprite.setSequence(9);
                        this.playerSprite.resetFrame();
                        break;
                    }

                    // The ready pose uses the same slot and Ball.level table as tutorial step 9.
                    switch(this.courtZone) {
                    case 0:
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 1:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(5);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    case 1:
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(11);
                            this.playerSprite.resetFrame();
                            break;
                        case 1:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 2:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(5);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    case 2:
                        switch(Ball.level) {
                        case 2:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 3:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(11);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                case 98:
                    swingMode = 2;
                    this.playerX = courtPositions[this.courtZone][0];
                    this.playerY = courtPositions[this.courtZone][1];
                    if(!ShotTrajectory.inFlight) {
                        this.swingQueued = true;
                    }

                    if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight) {
                        this.shotReady = true;
                    } else {
                        this.shotReady = false;
                    }

                    if(ShotTrajectory.inFlight) {
                        this.playerSprite.setSequence(9);
                        this.playerSprite.resetFrame();
                        break;
                    }

                    switch(this.courtZone) {
                    case 0:
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 1:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(5);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    case 1:
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(11);
                            this.playerSprite.resetFrame();
                            break;
                        case 1:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 2:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(5);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    case 2:
                        switch(Ball.level) {
                        case 2:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 3:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(11);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 3:
                case 102:
                    // Slot changes are accepted only from idle, so a swing cannot be dragged
                    // across the court.
                    if(this.courtZone > 0 && this.playerSprite.sequenceIndex == 0) {
                        --this.courtZone;
                    }
                    break;
                case 4:
                case 104:
                    if(this.courtZone < 2 && this.playerSprite.sequenceIndex == 0) {
                        ++this.courtZone;
                    }
                    break;
                // Keys 5/103 give swing mode 3, which computeShotParams handles as its single-tier
                // default case.
                case 5:
                case 103:
                    swingMode = 3;
                    this.playerX = courtPositions[this.courtZone][0];
                    this.playerY = courtPositions[this.courtZone][1];
                    if(!ShotTrajectory.inFlight) {
                        this.swingQueued = true;
                    }

                    if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight) {
                        this.shotReady = true;
                    } else {
                        this.shotReady = false;
                    }

                    if(ShotTrajectory.inFlight) {
                        this.playerSprite.setSequence(9);
                        this.playerSprite.resetFrame();
                        break;
                    }

                    switch(this.courtZone) {
                    case 0:
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 1:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(5);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    case 1:
                        switch(Ball.level) {
                        case 0:
                            this.playerSprite.setSequence(11);
                            this.playerSprite.resetFrame();
                            break;
                        case 1:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 2:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(5);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    case 2:
                        switch(Ball.level) {
                        case 2:
                            this.playerSprite.setSequence(8);
                            this.playerSprite.resetFrame();
                            break;
                        case 3:
                            this.playerSprite.setSequence(2);
                            this.playerSprite.resetFrame();
                            break;
                        default:
                            this.playerSprite.setSequence(11);
                            this.playerSprite.resetFrame();
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                // Key 109 starts a special. The coin path below and the bar path above it are
                // mutually exclusive on skillCoins.
                case 109:
                    if(gameState != 109) {
                        // With no skill coins the move is paid for from the rage bar.
                        if(MainCanvas.skillCoins <= 0) {
                            // A full left half with no ball in flight starts a special and counts
                            // it in smashCount, which computeScore rewards.
                            if(!ShotTrajectory.inFlight && powerLeft >= 40) {
                                this.savedState = gameState;
                                ++this.smashCount;
                                gameState = 109;
                                // Both halves full: second-stage special, 5 points, bar emptied.
                                // The percentage in hitChances[stage][9] decides whether
                                // superWillBreak is set.
                                if(powerRight >= 40) {
                                    ShotTrajectory.secondStageSuper = true;
                                    MainCanvas.score += 5;
                                    powerFill = 0;
                                    powerRight = 0;
                                    powerLeft = 0;
                                    // abs of nextInt() % 100 gives 0–99, so a table value p sets
                                    // the flag with a p-percent chance.
                                    if(Math.abs(this.random.nextInt() % 100) < MainCanvas.instance.ballSprite.hitChances[MainCanvas.currentStage][9]) {
                                        ShotTrajectory.superWillBreak = true;
                                    }
                                    break;
                                }

                                // Only the left half full: first-stage special, 2 points, chance
                                // from hitChances[stage][8].
                                ShotTrajectory.firstStageSuper = true;
                                MainCanvas.score += 2;
                                // The right half's charge moves down into the left half. For
                                // example, powerRight 12 becomes powerLeft 12 and powerFill 12,
                                // and powerRight becomes 0.
                                powerLeft = powerRight;
                                powerFill = powerRight;
                                powerRight = 0;
                                if(Math.abs(this.random.nextInt() % 100) < MainCanvas.instance.ballSprite.hitChances[MainCanvas.currentStage][8]) {
                                    ShotTrajectory.superWillBreak = true;
                                }
                                break;
                            }

                            // Pressing with a partly filled left half and no ball in flight sets
                            // MainCanvas.sceneId to 121.
                            if(!ShotTrajectory.inFlight && powerLeft < 40) {
                                MainCanvas.sceneId = 121;
                            }
                            break;
                        }

                        // Coin path, used only with no ball in flight.
                        if(!ShotTrajectory.inFlight) {
                            // During a blast with blastCount below 1 the method returns, which
                            // also skips the key 7 and 6 checks below.
                            if(ShotTrajectory.blasting && MainCanvas.instance.fieldSprite.blastCount < 1) {
                                return;
                            }

                            // A coin starts a second-stage special only when one is not already
                            // active, and the count is saved at once.
                            if(MainCanvas.skillCoins > 0) {
                                if(!ShotTrajectory.secondStageSuper) {
                                    ShotTrajectory.secondStageSuper = true;
                                    --MainCanvas.skillCoins;
                                    MainCanvas.saveData();
                                    // Spending the last coin empties the bar, since paint pinned
                                    // it to full only while coins remained.
                                    if(MainCanvas.skillCoins == 0) {
                                        powerLeft = 0;
                                        powerRight = 0;
                                    }

                                    this.savedState = gameState;
                                    ++this.smashCount;
                                    MainCanvas.score += 5;
                                    gameState = 109;
                                    if(Math.abs(this.random.nextInt() % 100) < MainCanvas.instance.ballSprite.hitChances[MainCanvas.currentStage][9]) {
                                        ShotTrajectory.superWillBreak = true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            // Pause and leave are checked for every key in the rally, even while the loss pose
            // blocks the other keys.
            if(key == 7) {
                MainCanvas.sceneId = MainCanvas.SCENE_PAUSE;
            }

            if(key == 6) {
                MainCanvas.instance.changeScene(102, 117, false);
                MainCanvas.menuChoice = 0;
            }
            break;
        // Charge state: each press of a swing key adds 5 to swingTimer and sets the mode. For
        // example, 4 presses from 0 give 20 (middle tier) and 8 give 40 (full tier).
        case 103:
            switch(key) {
            case 1:
            case 116:
                // update() and handleKeyReleased decide when the charged return fires.
                this.swingTimer += 5;
                swingMode = 1;
                break;
            case 2:
            case 98:
                this.swingTimer += 5;
                swingMode = 2;
                break;
            case 5:
            case 103:
                this.swingTimer += 5;
                swingMode = 3;
                break;
            case 6:
                MainCanvas.instance.changeScene(103, 117, false);
                MainCanvas.menuChoice = 0;
                break;
            case 7:
                MainCanvas.sceneId = MainCanvas.SCENE_PAUSE;
                break;
            default:
                break;
            }
            break;
        // Result screen keys are accepted only once resultTick reaches 148, the frame on which the
        // grade appears.
        case 107:
            // drawResultScreen increments resultTick once per paint, so this delay is measured in
            // drawn frames.
            if(this.resultTick >= 148) {
                switch(key) {
                case 6:
                    // Key 6 continues only when battleMusicPlaying is false, the same condition
                    // under which the continue button is drawn.
                    if(!MainCanvas.battleMusicPlaying) {
                        this.sparkIndex = 0;
                        this.dustIndex = 0;
                        this.phaseTimer = 0;
                        this.spawnTimer = 0;
                        this.playerSprite.loopsRemaining = -1;
                        // The result images are released here; drawResultScreen reloads them while
                        // scoreImage is null.
                        this.scoreImage = null;
                        this.gradeImages[0] = null;
                        this.gradeImages[1] = null;
                        this.gradeImages[2] = null;
                        this.gradeImages[3] = null;
                        this.winImage = null;
                        this.failImage = null;
                        ++MainCanvas.currentStage;
                        // After stage index 4 the game changes to scene 108; otherwise it awards
                        // 10 points and changes to scene 107 for the next stage.
                        if(MainCanvas.currentStage >= 5) {
                            MainCanvas.instance.changeScene(101, 108, false);
                        } else {
                            MainCanvas.score += 10;
                            MainCanvas.instance.changeScene(101, 107, false);
                        }

                        Ball.opponentScore = 0;
                        playerScore = 0;
                    }
                    break;
                // Key 7 releases the same images and returns to scene 119 without advancing the
                // stage.
                case 7:
                    this.sparkIndex = 0;
                    this.dustIndex = 0;
                    this.phaseTimer = 0;
                    this.spawnTimer = 0;
                    this.playerSprite.loopsRemaining = -1;
                    this.scoreImage = null;
                    this.gradeImages[0] = null;
                    this.gradeImages[1] = null;
                    this.gradeImages[2] = null;
                    this.gradeImages[3] = null;
                    this.winImage = null;
                    this.failImage = null;
                    MainCanvas.instance.changeScene(101, 119, false);
                    Ball.opponentScore = 0;
                    playerScore = 0;
                    break;
                default:
                    break;
                }
            }
            break;
        // Fail screen: only key 7 works, after 70 frames and only while battleMusicPlaying. In the
        // other case drawFailScreen moves to the continue state at 70 frames.
        case 108:
            if(this.resultTick >= 70) {
                switch(key) {
                case 7:
                    // Scores are cleared so the next match starts at 0–0.
                    if(MainCanvas.battleMusicPlaying) {
                        MainCanvas.instance.changeScene(101, 119, false);
                        Ball.opponentScore = 0;
                        playerScore = 0;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        // Continue screen: key 6 spends a battle coin and key 7 gives up.
        case 110:
            switch(key) {
            case 6:
                // A coin is spent and saved before the restart. With no coins, the break inside
                // this block is skipped and sceneId becomes 118 instead.
                if(MainCanvas.battleCoins > 0) {
                    MainCanvas.battleCoins--;
                    MainCanvas.saveData();
                    if(!MainCanvas.battleMusicPlaying) {
                        this.sparkIndex = 0;
                        this.dustIndex = 0;
                        this.phaseTimer = 0;
                        this.spawnTimer = 0;
                        this.playerSprite.loopsRemaining = -1;
                        this.countdown = 0;
                        this.resultSubTick = 0;
                        this.bgImage = null;
                        this.renImage = null;

                        for(int i = 0; i < 10; ++i) {
                            this.xuguanDigitImages[i] = null;
                        }

                        MainCanvas.bgMusicRussia.stop();
                        MainCanvas.instance.changeScene(101, 99, false);
                        Ball.opponentScore = 0;
                        playerScore = 0;
                    }
                    break;
                }

                // Reached only when battleCoins is zero or less.
                MainCanvas.sceneId = 118;
                break;
            // Giving up releases the continue images and returns to scene 119 with both scores
            // cleared.
            case 7:
                this.sparkIndex = 0;
                this.dustIndex = 0;
                this.phaseTimer = 0;
                this.spawnTimer = 0;
                this.playerSprite.loopsRemaining = -1;
                this.countdown = 0;
                this.resultSubTick = 0;
                this.bgImage = null;
                this.renImage = null;

                for(int i = 0; i < 10; ++i) {
                    this.xuguanDigitImages[i] = null;
                }

                MainCanvas.instance.changeScene(101, 119, false);
                Ball.opponentScore = 0;
                playerScore = 0;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles a key release. Releasing a swing key ends the hold count. If the ball is low and
     * free it marks a return for update() to play; otherwise it plays the follow-through at once
     * as a visible swing.
     */
    public void handleKeyReleased(int keyCode) {
        int key = Math.abs(keyCode);
        if(gameState == 98) {
            switch(introStep) {
            // Step 7: any release clears the hold count and queue.
            case 7:
                this.counter = 0;
                this.swingQueued = false;
                // A low ball with nothing in flight marks the return, with the mode of the
                // released key, and leaves the hit to update().
                if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight) {
                    switch(key) {
                    case 1:
                    case 116:
                        this.shotReady = true;
                        swingMode = 1;
                        break;
                    case 2:
                    case 98:
                        this.shotReady = true;
                        swingMode = 2;
                        break;
                    default:
                        break;
                    }
                    break;
                }

                // Otherwise the follow-through plays at once.
                switch(key) {
                case 1:
                case 116:
                    swingMode = 1;
                    this.playSwingAnimation();
                    break;
                case 2:
                case 98:
                    swingMode = 2;
                    this.playSwingAnimation();
                    break;
                default:
                    break;
                }
                break;
            // Step 9: releasing after the charge is armed returns to ready pose 8 unless a ball is
            // in flight. Releasing before then cancels the attempt.
            case 9:
                // An armed charge survives the release, so swingTimer keeps growing in paint until
                // the return.
                if(this.shotArmed) {
                    if(ShotTrajectory.inFlight) {
                        break;
                    }
                    this.playerSprite.setSequence(8);
                    this.playerSprite.resetFrame();
                    break;
                }

                // Releasing before 7 frames clears the charge state and returns to idle.
                this.shotReady = false;
                this.swingQueued = false;
                this.counter = 0;
                this.playerSprite.setSequence(0);
                this.playerSprite.resetFrame();
                break;
            default:
                break;
            }
        }

        // Rally state: same rule as step 7, and keys 5/103 also choose mode 3.
        if(gameState == 102) {
            this.counter = 0;
            this.swingQueued = false;
            // The 209 threshold matches the one used at press time, so press and release agree on
            // whether the ball is low enough.
            if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight) {
                switch(key) {
                case 1:
                case 116:
                    this.shotReady = true;
                    swingMode = 1;
                    break;
                case 2:
                case 98:
                    this.shotReady = true;
                    swingMode = 2;
                    break;
                case 5:
                case 103:
                    this.shotReady = true;
                    swingMode = 3;
                    break;
                default:
                    break;
                }
            } else {
                // Ball not yet low: the follow-through from the current ready pose plays at once.
                switch(key) {
                case 1:
                case 116:
                    swingMode = 1;
                    this.playSwingAnimation();
                    break;
                case 2:
                case 98:
                    swingMode = 2;
                    this.playSwingAnimation();
                    break;
                case 5:
                case 103:
                    swingMode = 3;
                    this.playSwingAnimation();
                    break;
                default:
                    break;
                }
            }
        }

        // Leaving the charge: the aura is hidden and the hold count cleared. The state stays 103
        // until paint sees the swing finish and sets 102.
        if(gameState == 103) {
            this.counter = 0;
            this.swingQueued = false;
            charging = false;
            // A low, free ball only marks the return, so update() can still fire it with the
            // accumulated swingTimer.
            if(MainCanvas.instance.fieldSprite.ballY > 209 && !ShotTrajectory.inFlight) {
                this.shotReady = true;
            } else {
                switch(key) {
                case 1:
                case 116:
                    swingMode = 1;
                    this.playSwingAnimation();
                    break;
                case 2:
                case 98:
                    swingMode = 2;
                    this.playSwingAnimation();
                    break;
                case 5:
                case 103:
                    swingMode = 3;
                    this.playSwingAnimation();
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Returns the ball from its current position. The hit point is taken 20 px above the ball.
     * computeShotParams then picks target, speed, frames and height from the charge before the
     * launch, and the charge is cleared afterward.
     */
    public void launchBall() {
        this.ballX = MainCanvas.instance.fieldSprite.ballX;
        // The hit point must be set before computeShotParams, because the angle and height it
        // computes are measured from ballX and ballY.
        this.ballY = MainCanvas.instance.fieldSprite.ballY - 20;
        ShotTrajectory.phase = 2;
        // swingTimer is read inside this call and only zeroed after the launch, so the charge tier
        // applies to this shot.
        this.computeShotParams();
        ShotTrajectory.inFlight = true;
        ballActive = true;
        MainCanvas.instance.fieldSprite.launch(this.shotHeight, this.shotSpeed, shotAngle, this.ballX, this.ballY, this.shotFrames);
        ShotTrajectory.boosted = false;
        // Clearing shotReady prevents update() from firing a second return off the same swing.
        this.shotReady = false;
        this.swingTimer = 0;
    }

    /**
     * Fills the three bonus rows shown on the result and fail screens.
     */
    private void computeScore() {
        if(playerScore > Ball.opponentScore) {
            this.marginBonus = (playerScore - Ball.opponentScore) * 300;
        } else {
            this.marginBonus = 0;
        }

        this.smashBonus = this.smashCount * 1500;
        if(Ball.opponentScore == 0) {
            this.cleanSheetBonus = 5000;
        } else {
            this.cleanSheetBonus = 0;
        }

        // For example, a 21–15 win with 2 specials gives 6 × 300 = 1800, plus 2 × 1500 = 3000,
        // plus 0, for a total of 4800.
        this.totalScore = this.marginBonus + this.smashBonus + this.cleanSheetBonus;
    }

    /**
     * Draws the score digits over the score animation's hold sequence, with the opponent on the
     * right and the player on the left.
     */
    public void drawPlayerScore(Graphics g) {
        // The separator sits at x 110 when both scores have one digit and moves 4 px right when
        // either has two.
        if(Ball.opponentScore < 10 && playerScore < 10) {
            g.drawImage(this.digitImages[10], 110, 168, 0);
        } else {
            g.drawImage(this.digitImages[10], 114, 168, 0);
        }

        // The opponent's score is left-aligned from x 142; each single-digit case draws
        // digitImages of that value.
        switch(Ball.opponentScore) {
        case 0:
            g.drawImage(this.digitImages[0], 142, 150, 0);
            break;
        case 1:
            g.drawImage(this.digitImages[1], 142, 150, 0);
            break;
        case 2:
            g.drawImage(this.digitImages[2], 142, 150, 0);
            break;
        case 3:
            g.drawImage(this.digitImages[3], 142, 150, 0);
            break;
        case 4:
            g.drawImage(this.digitImages[4], 142, 150, 0);
            break;
        case 5:
            g.drawImage(this.digitImages[5], 142, 150, 0);
            break;
        case 6:
            g.drawImage(this.digitImages[6], 142, 150, 0);
            break;
        case 7:
            g.drawImage(this.digitImages[7], 142, 150, 0);
            break;
        case 8:
            g.drawImage(this.digitImages[8], 142, 150, 0);
            break;
        case 9:
            g.drawImage(this.digitImages[9], 142, 150, 0);
            break;
        // Two-digit scores draw the tens at x 142 and the units one digit width plus 2 px to the
        // right, using the width of digit 1 for the step.
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            g.drawImage(this.digitImages[Ball.opponentScore / 10], 142, 150, 0);
            g.drawImage(this.digitImages[Ball.opponentScore % 10], 142 + this.digitImages[1].getWidth() + 2, 150, 0);
            break;
        // Scores above 21 are shown as a single 9.
        default:
            g.drawImage(this.digitImages[9], 142, 150, 0);
            break;
        }

        switch(playerScore) {
        case 0:
            g.drawImage(this.digitImages[0], 65, 150, 0);
            break;
        case 1:
            g.drawImage(this.digitImages[1], 65, 150, 0);
            break;
        case 2:
            g.drawImage(this.digitImages[2], 65, 150, 0);
            break;
        case 3:
            g.drawImage(this.digitImages[3], 65, 150, 0);
            break;
        case 4:
            g.drawImage(this.digitImages[4], 65, 150, 0);
            break;
        case 5:
            g.drawImage(this.digitImages[5], 65, 150, 0);
            break;
        case 6:
            g.drawImage(this.digitImages[6], 65, 150, 0);
            break;
        case 7:
            g.drawImage(this.digitImages[7], 65, 150, 0);
            break;
        case 8:
            g.drawImage(this.digitImages[8], 65, 150, 0);
            break;
        case 9:
            g.drawImage(this.digitImages[9], 65, 150, 0);
            break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            // The player's units digit stays at x 65 and the tens digit goes to its left. For
            // example, 15 draws 1 at 65 − width − 2 and 5 at 65.
            g.drawImage(this.digitImages[playerScore / 10], 65 - this.digitImages[1].getWidth() - 2, 150, 0);
            g.drawImage(this.digitImages[playerScore % 10], 65, 150, 0);
            break;
        default:
            g.drawImage(this.digitImages[9], 65, 150, 0);
            break;
        }

    }

    /**
     * Draws the win screen. A dimming overlay, the celebration pieces, banner and score panel
     * appear once phaseTimer reaches 100. Each bonus row and the grade then appear at fixed
     * resultTick values, and handleKeyPressed only accepts keys once the grade is shown.
     */
    public void drawResultScreen(Graphics g) {
        // The ball is parked off-screen so nothing of the rally shows through.
        MainCanvas.instance.fieldSprite.ballY = -40;
        MainCanvas.instance.fieldSprite.ballX = -40;
        // The images are loaded while scoreImage is null, since the key handlers release them when
        // the screen is left.
        if(this.scoreImage == null) {
            try {
                this.scoreImage = Image.createImage("/tongji/score.png");
                this.gradeImages[0] = Image.createImage("/tongji/A.png");
                this.gradeImages[1] = Image.createImage("/tongji/B.png");
                this.gradeImages[2] = Image.createImage("/tongji/C.png");
                this.gradeImages[3] = Image.createImage("/tongji/D.png");
                this.winImage = Image.createImage("/tongji/win.png");
                this.failImage = Image.createImage("/tongji/fail.png");
            } catch (IOException e) {
            }
        }

        // resultTick advances once per drawn frame and times the reveals below.
        ++this.resultTick;
        // Four copies of the overlay at x −40/120 and y 70/190 cover the play area.
        if(this.phaseTimer >= 100) {
            g.setClip(-40, -70, 500, 500);
            g.drawImage(overlayImage, -40, 70, 0);
            g.drawImage(overlayImage, 120, 70, 0);
            g.drawImage(overlayImage, -40, 190, 0);
            g.drawImage(overlayImage, 120, 190, 0);
        }

        for(int i = 0; i < this.dustEffects.length; ++i) {
            this.dustEffects[i].paint(g);
        }

        for(int i = 0; i < this.sparkEffects.length; ++i) {
            this.sparkEffects[i].paint(g);
        }

        if(this.phaseTimer >= 100) {
            g.setClip(-40, -70, 500, 500);
            g.drawImage(this.winImage, 40, 117, 2|1);
            g.drawImage(this.scoreImage, 120, 170, 2|1);
            // The rows appear 8 frames apart: margin at 116, specials at 124, clean sheet at 132
            // and total at 140.
            if(this.resultTick >= 116) {
                this.drawNumberRight(g, 210, 86, this.marginBonus);
            }

            if(this.resultTick >= 124) {
                this.drawNumberRight(g, 213, 126, this.smashBonus);
            }

            if(this.resultTick >= 132) {
                this.drawNumberRight(g, 188, 165, this.cleanSheetBonus);
            }

            if(this.resultTick >= 140) {
                this.drawNumberRight(g, 179, 209, this.totalScore);
            }

            // The grade appears at frame 148, the same frame from which keys 6 and 7 are accepted.
            if(this.resultTick >= 148) {
                // The grade comes from the point difference: 0–1 gives image 3, 2 gives image 2,
                // 3–4 give image 1, and 5 or any other value gives image 0.
                switch(playerScore - Ball.opponentScore) {
                case 0:
                case 1:
                    g.drawImage(this.gradeImages[3], 150, 270, 2|1);
                    break;
                case 2:
                    g.drawImage(this.gradeImages[2], 150, 270, 2|1);
                    break;
                case 3:
                case 4:
                    g.drawImage(this.gradeImages[1], 150, 270, 2|1);
                    break;
                // Differences of 5 or more share the default branch.
                case 5:
                case 6:
                case 7:
                default:
                    g.drawImage(this.gradeImages[0], 150, 270, 2|1);
                    break;
                }
            }

            // The continue button is drawn only when battleMusicPlaying is false, matching the
            // key-6 rule in handleKeyPressed.
            if(!MainCanvas.battleMusicPlaying) {
                g.drawImage(this.continueImage, -40, 285, 0);
            }

            g.drawImage(backImage, 237, 285, 0);
        }

    }

    /**
     * Draws the loss screen with the same panel layout but faster reveals. It preloads the
     * continue-screen images and, after 70 frames, either stays here or moves to the continue
     * state, depending on battleMusicPlaying.
     */
    public void drawFailScreen(Graphics g) {
        ++this.resultTick;
        // The same lazy load as the result screen, since both screens share scoreImage and
        // gradeImages.
        if(this.scoreImage == null) {
            try {
                this.scoreImage = Image.createImage("/tongji/score.png");
                this.gradeImages[0] = Image.createImage("/tongji/A.png");
                this.gradeImages[1] = Image.createImage("/tongji/B.png");
                this.gradeImages[2] = Image.createImage("/tongji/C.png");
                this.gradeImages[3] = Image.createImage("/tongji/D.png");
                this.winImage = Image.createImage("/tongji/win.png");
                this.failImage = Image.createImage("/tongji/fail.png");
            } catch (IOException e) {
            }
        }

        g.setClip(-70, -70, 400, 400);
        g.drawImage(overlayImage, -40, 70, 0);
        g.drawImage(overlayImage, 120, 70, 0);
        g.drawImage(overlayImage, -40, 190, 0);
        g.drawImage(overlayImage, 120, 190, 0);
        g.drawImage(this.failImage, 40, 117, 2|1);
        g.drawImage(this.scoreImage, 120, 170, 2|1);
        // The rows appear 8 frames apart starting at 20: margin, specials, clean sheet, and total
        // at 44.
        if(this.resultTick >= 20) {
            this.drawNumberRight(g, 210, 86, this.marginBonus);
        }

        if(this.resultTick >= 28) {
            this.drawNumberRight(g, 213, 126, this.smashBonus);
        }

        if(this.resultTick >= 36) {
            this.drawNumberRight(g, 188, 165, this.cleanSheetBonus);
        }

        if(this.resultTick >= 44) {
            this.drawNumberRight(g, 178, 209, this.totalScore);
        }

        // The grade is always image 3 here, shown at frame 52.
        if(this.resultTick >= 52) {
            g.drawImage(this.gradeImages[3], 150, 270, 2|1);
        }

        // The continue images are loaded before they are needed, so state 110 can draw on its
        // first frame.
        if(this.bgImage == null) {
            try {
                this.bgImage = Image.createImage("/xuguan/bg.png");
                this.renImage = Image.createImage("/xuguan/ren.png");

                for(int i = 0; i < 10; ++i) {
                    this.xuguanDigitImages[i] = Image.createImage("/xuguan/" + i + ".png");
                }
            } catch (Exception e) {
            }
        }

        // From frame 70 the screen makes its choice on every frame.
        if(this.resultTick >= 70) {
            this.countdown = 0;
            // With battleMusicPlaying, the screen stays and only resets the effect and countdown
            // counters; handleKeyPressed then accepts key 7.
            if(MainCanvas.battleMusicPlaying) {
                this.sparkIndex = 0;
                this.dustIndex = 0;
                this.phaseTimer = 0;
                this.spawnTimer = 0;
                this.playerSprite.loopsRemaining = -1;
                this.countdown = 0;
                this.resultSubTick = 0;
            } else {
                // A second load attempt before switching, covering a failed first attempt.
                if(this.bgImage == null) {
                    try {
                        this.bgImage = Image.createImage("/xuguan/bg.png");
                        this.renImage = Image.createImage("/xuguan/ren.png");

                        for(int i = 0; i < 10; ++i) {
                            this.xuguanDigitImages[i] = Image.createImage("/xuguan/" + i + ".png");
                        }
                    } catch (Exception e) {
                    }
                }

                // Otherwise play moves to the continue screen, whose countdown starts at 0.
                gameState = 110;
            }
        }

        // In this case the loss pose and back button stay on screen.
        if(MainCanvas.battleMusicPlaying) {
            this.playerSprite.setSequence(18);
            MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
            g.drawImage(backImage, 237, 285, 0);
        }

    }

    /**
     * Draws the continue screen with a 10-step countdown. When it expires, the screen clears the
     * scores, releases its images and returns to the menu.
     */
    public void drawXuguanScreen(Graphics g) {
        // The countdown is frozen while paused.
        if(MainCanvas.sceneId != MainCanvas.SCENE_PAUSE) {
            ++this.resultSubTick;
            // Every 10 frames the countdown rises by 1.
            if(this.resultSubTick >= 10) {
                ++this.countdown;
                this.resultSubTick = 0;
                // Past 9, about 100 frames after the screen opened, the match is abandoned and the
                // menu opens.
                if(this.countdown > 9) {
                    Ball.opponentScore = 0;
                    playerScore = 0;
                    this.countdown = 0;
                    this.resultSubTick = 0;
                    this.sparkIndex = 0;
                    this.dustIndex = 0;
                    this.phaseTimer = 0;
                    this.spawnTimer = 0;
                    this.playerSprite.loopsRemaining = -1;
                    this.bgImage = null;
                    this.renImage = null;

                    for(int i = 0; i < 10; ++i) {
                        this.xuguanDigitImages[i] = null;
                    }

                    MainCanvas.instance.changeScene(101, MainCanvas.SCENE_MENU, false);
                }
            }
        }

        // The area is cleared to black first, so no leftover content shows through the background.
        g.setClip(-70, -70, 400, 400);
        g.setColor(0);
        g.fillRect(-40, 70, 320, 240);
        g.drawImage(this.bgImage, -40, 70, 0);
        // The left 120×240 of the background is drawn again at x 80 with transform 2
        // (Sprite.TRANS_MIRROR), forming a mirrored right half.
        g.drawRegion(this.bgImage, 0, 0, 120, 240, 2, 80, 70, 0);
        g.drawImage(this.renImage, 31, 120, 0);
        // The digit counts down from 9: countdown 3 shows 6.
        g.drawImage(this.xuguanDigitImages[9 - this.countdown % 10], 190, 140, 0);
        // The continue button is drawn only when battleMusicPlaying is false, as on the result
        // screen.
        if(!MainCanvas.battleMusicPlaying) {
            g.drawImage(this.continueImage, -40, 285, 0);
        }

        g.drawImage(backImage, 237, 285, 0);

        // Two images stored on MainCanvas are loaded the first time either is missing.
        try {
            if(MainCanvas.instance.imageZaizhan == null || MainCanvas.instance.imageChenghao == null) {
                MainCanvas.instance.imageZaizhan = Image.createImage("/zaizhan.png");
                MainCanvas.instance.imageChenghao = Image.createImage("/chenghao.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        g.drawImage(MainCanvas.instance.imageZaizhan, 5, 75, 0);
        g.drawImage(MainCanvas.instance.imageChenghao, 30, 80, 0);
        // The battle coin count is drawn left-aligned beside its label.
        this.drawNumberLeft(g, 47, 80, MainCanvas.battleCoins);
    }

    /**
     * Plays the special-move curtain: a scrolling backdrop, a portrait sliding in from the left,
     * and black bars above and below. When the portrait reaches x 60, it restores the state saved
     * when the move started and resets the portrait for next time.
     */
    public void drawSlideCurtain(Graphics g) {
        // Two copies 240 px apart make the backdrop loop. Its offset steps −40, −55, … −190, then
        // wraps to −40 on the 11th step.
        g.drawImage(this.smashBackdrop, this.slideOffsetX, 107, 0);
        g.drawImage(this.smashBackdrop, this.slideOffsetX + 240, 107, 0);
        // The portrait is drawn before the bars so they cut its top and bottom edges cleanly.
        g.drawImage(this.smashPortrait, this.slideX, 103, 0);
        // The 37-px black bars at the top and bottom of the 240-px area give a letterbox look.
        g.setColor(0);
        g.fillRect(-40, 70, 320, 37);
        g.fillRect(-40, 273, 320, 37);
        // The portrait moves fast (30 px) until it reaches x 30, then slowly (5 px). From −210
        // that is 8 fast steps to 30 and 6 slow steps to 60, so the slide lasts 14 frames.
        if(this.slideX < 30) {
            this.slideX += 30;
        } else {
            this.slideX += 5;
        }

        // Restoring savedState hands control back to the rally (or tutorial) that started the
        // move.
        if(this.slideX >= 60) {
            gameState = this.savedState;
            this.slideX = -210;
        }

        // The backdrop keeps its offset between uses and only wraps at −200.
        this.slideOffsetX -= 15;
        if(this.slideOffsetX <= -200) {
            this.slideOffsetX = -40;
        }

    }

    /**
     * Draws the scoreboard in the top-left corner: two board tiles, the player's flag and score on
     * top, and the opponent's flag and score below.
     */
    private void drawFlagBanner(Graphics g) {
        g.setClip(-40, -70, 500, 500);
        // The board image is drawn twice, one tile per player row.
        g.drawImage(this.jifenpaiImage, -40, 78, 0);
        g.drawImage(this.jifenpaiImage, -40, 126, 0);
        g.drawImage(this.chinaFlag, -40, 81, 0);
        // Two-digit scores are split into tens and units, with the units one digit width to the
        // right.
        if(playerScore < 10) {
            g.drawImage(this.countryDigitImages[playerScore], -10, 85, 0);
        } else if(playerScore >= 10) {
            g.drawImage(this.countryDigitImages[playerScore / 10], -10, 85, 0);
            g.drawImage(this.countryDigitImages[playerScore % 10], -10 + this.countryDigitImages[1].getWidth(), 85, 0);
        }

        // The opponent's single digit sits 2 px further right than the other digits.
        if(Ball.opponentScore < 10) {
            g.drawImage(this.countryDigitImages[Ball.opponentScore], -8, 133, 0);
        } else if(Ball.opponentScore >= 10) {
            g.drawImage(this.countryDigitImages[Ball.opponentScore / 10], -10, 133, 0);
            g.drawImage(this.countryDigitImages[Ball.opponentScore % 10], -10 + this.countryDigitImages[1].getWidth(), 133, 0);
        }

        // The tutorial always shows flag 0; matches show the flag for currentStage, one per stage
        // index 0–4.
        if(MainCanvas.inTutorial) {
            g.drawImage(this.countryFlags[0], -40, 130, 0);
        } else {
            g.drawImage(this.countryFlags[MainCanvas.currentStage], -40, 130, 0);
        }

    }

    /**
     * Draws the host dialogue panel and advances it. In the tutorial the panel slides in, shows
     * introLines[introStep] for 350 frames, then moves to the next step; step 12 slides the panel
     * out and ends the tutorial. In matches it shows the stage's commentary line.
     */
    private void drawDialogue(Graphics g) {
        g.setClip(-100, -100, 500, 500);
        // In the tutorial state the panel sits at y 128 over a dimmed court; otherwise it sits
        // lower at y 208 without the dimming.
        if(gameState == 98) {
            // Freezing the player and ball frames keeps the court still behind the text.
            this.playerSprite.frameIndex = 0;
            Ball.sprite.frameIndex = 3;
            g.drawImage(overlayImage, -40, 70, 0);
            g.drawImage(overlayImage, 120, 70, 0);
            g.drawImage(overlayImage, -40, 190, 0);
            g.drawImage(overlayImage, 120, 190, 0);
            g.drawImage(this.hostImage, this.wipeOffset - 40, 120, 0);
            g.setColor(0);
            g.fillRect(this.wipeOffset + 40, 128, 240, 108);
            g.setColor(16777215);
            g.fillRect(this.wipeOffset + 40, 130, 240, 2);
            g.fillRect(this.wipeOffset + 40, 230, 240, 2);
            g.setColor(2174015);
            g.fillRect(this.wipeOffset + 40, 232, 240, 6);
            MainCanvas.instance.decorSprite.update();
            MainCanvas.instance.decorSprite.paint(g, this.wipeOffset + 260, 210);
        } else {
            // Match layout: the same panel parts 80 px lower.
            g.drawImage(this.hostImage, this.wipeOffset - 40, 200, 0);
            g.setColor(0);
            g.fillRect(this.wipeOffset + 40, 208, 240, 108);
            g.setColor(16777215);
            g.fillRect(this.wipeOffset + 40, 210, 240, 2);
            g.fillRect(this.wipeOffset + 40, 310, 240, 2);
            g.setColor(2174015);
            g.fillRect(this.wipeOffset + 40, 312, 240, 6);
            MainCanvas.instance.decorSprite.update();
            MainCanvas.instance.decorSprite.paint(g, this.wipeOffset + 260, 290);
        }

        // The text is drawn in white on the black panel.
        g.setFont(smallFont);
        g.setColor(16777215);
        // The tutorial shows the line for the current introStep.
        if(MainCanvas.inTutorial) {
            this.drawWrappedText(g, this.introLines[introStep]);
            // Step 12 is the closing line: after 350 frames the panel slides out 30 px per frame.
            if(introStep == 12) {
                ++this.messageTimer;
                if(this.messageTimer >= 350) {
                    this.wipeOffset -= 30;
                    // From 0 the panel reaches −300 after 10 frames, which passes −290. The
                    // tutorial is then saved as done, every tutorial flag is cleared, the ball is
                    // moved away, the music is switched and the scene changes to the menu.
                    if(this.wipeOffset <= -290) {
                        // Saving here, before changeScene below, stores the finished tutorial even
                        // if the scene change is interrupted.
                        MainCanvas.saveData();
                        MainCanvas.inTutorial = false;
                        ShotTrajectory.firstStageSuper = ShotTrajectory.secondStageSuper = false;
                        this.leftHeld = this.rightHeld = false;
                        this.shotLaunched = false;
                        this.hitFlagAlt = this.hitFlag = false;
                        this.shotArmed = false;
                        this.superReleased = false;
                        MainCanvas.instance.fieldSprite.ballY = -30;
                        MainCanvas.instance.fieldSprite.ballX = -30;
                        this.wipeOffset = 0;
                        if(MainCanvas.musicOnFlag) {
                            MainCanvas.bgMusicStage.stop();
                            MainCanvas.bgMusicMain.play(false);
                        }

                        MainCanvas.instance.changeScene(97, MainCanvas.SCENE_MENU, false);
                        this.messageTimer = 0;
                    }
                }
            } else {
                // Other steps slide the panel in 40 px per frame until it reaches 0.
                if(this.wipeOffset < 0) {
                    this.wipeOffset += 40;
                }

                // After 350 frames the next line is shown, unless a skip key has pushed the timer
                // to 349.
                ++this.messageTimer;
                if(this.messageTimer >= 350) {
                    ++introStep;
                    // Steps 3, 5, 7, 9 and 11 are interactive. Entering one closes the dialogue
                    // (transitioning false) and restarts its timers, so update() then runs that
                    // step's check.
                    if(introStep == 3 || introStep == 5 || introStep == 7 || introStep == 9 || introStep == 11) {
                        endingPending = true;
                        this.endTimer = 0;
                        this.waitTimer = 0;
                        transitioning = false;
                        // Steps 9 and 11 fill both halves to 40, the starting charge their lessons
                        // need.
                        if(introStep == 11 || introStep == 9) {
                            powerLeft = 40;
                            powerRight = 40;
                        }
                    }

                    this.messageTimer = 0;
                }
            }
        } else {
            // Match commentary: the line for currentStage is wrapped to the screen width minus 95.
            ++this.dialogueTick;
            Ball.sprite.frameIndex = 2;
            // The line is wrapped again on every frame the dialogue is drawn.
            this.wrappedLines = GeometryUtil.splitText(this.commentLines[MainCanvas.currentStage], MainCanvas.screenWidth - 95, '\n', MainCanvas.instance.textRenderer);

            for(int i = 0; i < this.wrappedLines.length; ++i) {
                int textX = 42;
                // Lines are 16 px apart and centred in the 108-px panel. With 3 lines, (108 − 4 ×
                // 16) / 2 = 22, so they sit at y 233, 249 and 265.
                int textY = 211 + i * 16 + (108 - (this.wrappedLines.length + 1) * 16) / 2;
                g.setClip(-100, -100, 500, 500);
                MainCanvas.instance.textRenderer.drawStringDirection(this.wrappedLines[i], g, textX, textY, 16777215, 0);
            }
        }

    }

    /**
     * Wraps one tutorial line to the screen width minus 100 and draws it in the panel, following
     * the panel as it slides.
     */
    private void drawWrappedText(Graphics g, String text) {
        // The result is stored in wrappedLines, the same field the commentary branch uses.
        this.wrappedLines = GeometryUtil.splitText(text, MainCanvas.screenWidth - 100, '\n', MainCanvas.instance.textRenderer);

        for (int i = 0; i < this.wrappedLines.length; ++i) {
            int textX = 42 + this.wipeOffset;
            // The same centring as the commentary, but on the upper panel. For example, 2 lines
            // give (108 − 48) / 2 = 30, so they sit at y 158 and 174.
            int textY = 128 + i * 16 + (108 - (this.wrappedLines.length + 1) * 16) / 2;
            MainCanvas.instance.textRenderer.drawStringDirection(this.wrappedLines[i], g, textX, textY, 16777215, 0);
        }

    }

    /**
     * Draws a number right-aligned at x, placing each higher digit 10 px further left and drawing
     * only as many digits as the value has, up to five.
     */
    public void drawNumberRight(Graphics g, int x, int y, int value) {
        // The chained remainders reduce to value % 10, the units digit. For example, 4800 draws 0
        // at x, 0 at x − 10, 8 at x − 20 and 4 at x − 30.
        g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 % 10], x, y, 0);
        // Each extra digit is drawn only when the value reaches its place, so there are no leading
        // zeros.
        if(value > 9) {
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 / 10], x - 10, y, 0);
        }

        if(value > 99) {
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 / 100], x - 20, y, 0);
        }

        if(value > 999) {
            g.drawImage(this.smallDigitImages[value % 10000 / 1000], x - 30, y, 0);
        }

        if(value > 9999) {
            g.drawImage(this.smallDigitImages[value / 10000], x - 40, y, 0);
        }

    }

    /**
     * Draws a number left-aligned at x, choosing one branch by magnitude and stepping each
     * following digit 10 px right. For example, 12 draws 1 at x and 2 at x + 10. Values below 0
     * match no branch and draw nothing.
     */
    public void drawNumberLeft(Graphics g, int x, int y, int value) {
        if(value <= 9 && value >= 0) {
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 % 10], x, y, 0);
        }

        if(value > 9 && value <= 99) {
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 / 10], x, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 % 10], x + 10, y, 0);
        }

        if(value > 99 && value <= 999) {
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 / 100], x, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 / 10], x + 10, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 % 10], x + 20, y, 0);
        }

        if(value > 999 & value <= 9999) {
            g.drawImage(this.smallDigitImages[value % 10000 / 1000], x, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 / 100], x + 10, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 / 10], x + 20, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 % 10], x + 30, y, 0);
        }

        if(value > 9999) {
            g.drawImage(this.smallDigitImages[value / 10000], x, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 / 1000], x + 10, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 / 100], x + 20, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 / 10], x + 30, y, 0);
            g.drawImage(this.smallDigitImages[value % 10000 % 1000 % 100 % 10], x + 40, y, 0);
        }

    }

    /**
     * Turns a ready pose into its follow-through: 2→3, 5→6, 8→9, 11→12, and the special poses
     * 24→26 and 27→29. Any other sequence is left unchanged, so calling this outside a ready pose
     * does nothing. paint returns each follow-through to idle when it ends.
     */
    public void playSwingAnimation() {
        switch(this.playerSprite.sequenceIndex) {
        case 2:
            this.playerSprite.setSequence(3);
            this.playerSprite.resetFrame();
            break;
        case 5:
            this.playerSprite.setSequence(6);
            this.playerSprite.resetFrame();
            break;
        case 8:
            this.playerSprite.setSequence(9);
            this.playerSprite.resetFrame();
            break;
        case 11:
            this.playerSprite.setSequence(12);
            this.playerSprite.resetFrame();
            break;
        case 24:
            this.playerSprite.setSequence(26);
            this.playerSprite.resetFrame();
            break;
        case 27:
            this.playerSprite.setSequence(29);
            this.playerSprite.resetFrame();
            break;
        // Sequences with no follow-through, such as idle 0, pass through unchanged.
        default:
            break;
        }

    }

    /**
     * Tests whether the ball touches the player's hit box. The box is the current frame's bounds
     * offset by the player's position, and the ball is a 6×6 square centred on the ball's
     * position.
     */
    public boolean isBallInReach() {
        try {
            // The hit box moves with the animation frame, so reach depends on the pose as well as
            // the slot.
            return GeometryUtil.intersects(this.playerX + this.playerSprite.currentFrame.bounds.x, this.playerY + this.playerSprite.currentFrame.bounds.y, this.playerSprite.currentFrame.bounds.width, this.playerSprite.currentFrame.bounds.height, MainCanvas.instance.fieldSprite.ballX - 3, MainCanvas.instance.fieldSprite.ballY - 3, 6, 6);
        } catch (Exception e) {
            // Any exception while reading the frame or testing counts as out of reach.
            return false;
        }
    }

    /**
     * Chooses a return shot from Ball.level (0–3), swingMode (1, 2, or anything else) and the
     * swingTimer tier (40 or more, 20–39, below 20). It sets shotType as an index into
     * GeometryUtil.spotCoords, plus speed and frames. Each return also feeds the rage bar: the
     * left half first, then the right half capped at 40. The left half is not clamped; any value
     * of 40 or more counts as full.
     */
    public void computeShotParams() {
        switch(Ball.level) {
        // Level 0. For example, swingMode 1, swingTimer 45 and powerLeft 38 give spot 0, speed 40
        // over 32 frames, powerLeft 42, and both flags set.
        case 0:
            switch(swingMode) {
            case 1:
                // The full tier gives the longest flight and the most charge. Below full, the left
                // half gains 3 in the middle tier and 1 in the lowest tier.
                if(this.swingTimer >= 40) {
                    shotType = 0;
                    this.shotSpeed = 40;
                    this.shotFrames = 32;
                    // Once the left half is full, gains go to the right half and stop at 40.
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 4;
                    }

                    ShotTrajectory.scored = true;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    shotType = 0;
                    ShotTrajectory.scored = true;
                    this.shotSpeed = 40;
                    this.shotFrames = 28;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 3;
                    }

                    ShotTrajectory.scored = true;
                    ShotTrajectory.chargedShot = false;
                } else {
                    // Uncharged swings aim at a different spot with a shorter flight.
                    shotType = 1;
                    this.shotSpeed = 40;
                    this.shotFrames = 24;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            // Mode 2 at level 0 uses speed 100. The full tier aims at spot 8 on stage 4 and spot 9
            // otherwise.
            case 2:
                if(this.swingTimer >= 40) {
                    // Stage index 4 uses different spots in several branches below.
                    if(MainCanvas.currentStage == 4) {
                        shotType = 8;
                    } else {
                        shotType = 9;
                    }

                    this.shotSpeed = 100;
                    this.shotFrames = 34;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 4;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    shotType = 8;
                    this.shotSpeed = 100;
                    this.shotFrames = 32;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 3;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 6;
                    this.shotSpeed = 100;
                    this.shotFrames = 30;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            // Mode 3 and any other mode: one tier regardless of charge, spot 2.
            default:
                shotType = 2;
                this.shotSpeed = 40;
                this.shotFrames = 24;
                if(powerLeft >= 40) {
                    powerRight += 4;
                    if(powerRight > 40) {
                        powerRight = 40;
                    }
                } else {
                    powerLeft += 4;
                }

                ShotTrajectory.scored = false;
                ShotTrajectory.chargedShot = false;
                break;
            }
            break;
        // Level 1. In the tutorial, when no special is active, charged swings use gentler settings
        // and feed no rage.
        case 1:
            switch(swingMode) {
            case 1:
                if(this.swingTimer >= 40) {
                    // During a special the full tier still aims as normal, but the bar gains
                    // nothing, because the move has just emptied it.
                    if(MainCanvas.inTutorial && !ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        shotType = 2;
                        this.shotSpeed = 40;
                        this.shotFrames = 24;
                    } else {
                        if(MainCanvas.currentStage == 4) {
                            shotType = 2;
                        } else {
                            shotType = 1;
                        }

                        this.shotSpeed = 40;
                        this.shotFrames = 32;
                        // The same no-gain rule during specials appears in the full tier of every
                        // level.
                        if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                            if(powerLeft >= 40) {
                                powerRight += 6;
                                if(powerRight > 40) {
                                    powerRight = 40;
                                }
                            } else {
                                powerLeft += 4;
                            }
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    // The middle tier checks only inTutorial, not the special flags.
                    if(MainCanvas.inTutorial) {
                        shotType = 2;
                        this.shotSpeed = 40;
                        this.shotFrames = 24;
                    } else {
                        if(MainCanvas.currentStage == 4) {
                            shotType = 2;
                        } else {
                            shotType = 1;
                        }

                        this.shotSpeed = 40;
                        this.shotFrames = 28;
                        if(powerLeft >= 40) {
                            powerRight += 4;
                            if(powerRight > 40) {
                                powerRight = 40;
                            }
                        } else {
                            powerLeft += 3;
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 2;
                    this.shotSpeed = 40;
                    this.shotFrames = 24;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            case 2:
                if(this.swingTimer >= 40) {
                    // Mode 2 at level 1 follows the same tutorial rule at speed 80.
                    if(MainCanvas.inTutorial && !ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        shotType = 6;
                        this.shotSpeed = 80;
                        this.shotFrames = 24;
                    } else {
                        if(MainCanvas.currentStage == 4) {
                            shotType = 8;
                        } else {
                            shotType = 9;
                        }

                        this.shotSpeed = 80;
                        this.shotFrames = 32;
                        if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                            if(powerLeft >= 40) {
                                powerRight += 6;
                                if(powerRight > 40) {
                                    powerRight = 40;
                                }
                            } else {
                                powerLeft += 4;
                            }
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    if(MainCanvas.inTutorial) {
                        shotType = 6;
                        this.shotSpeed = 80;
                        this.shotFrames = 24;
                    } else {
                        shotType = 8;
                        this.shotSpeed = 80;
                        this.shotFrames = 28;
                        if(powerLeft >= 40) {
                            powerRight += 4;
                            if(powerRight > 40) {
                                powerRight = 40;
                            }
                        } else {
                            powerLeft += 3;
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 6;
                    this.shotSpeed = 80;
                    this.shotFrames = 24;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            default:
                // The default mode at level 1 aims at spot 3 from slot 0 and spot 4 from the other
                // slots.
                if(this.courtZone == 0) {
                    shotType = 3;
                } else {
                    shotType = 4;
                }

                this.shotSpeed = 40;
                this.shotFrames = 18;
                if(powerLeft >= 40) {
                    powerRight += 4;
                    if(powerRight > 40) {
                        powerRight = 40;
                    }
                } else {
                    powerLeft += 4;
                }

                ShotTrajectory.scored = false;
                ShotTrajectory.chargedShot = false;
                break;
            }
            break;
        // Level 2: mode 1 moves from spot 3 to spot 4 to spot 2 as the charge rises.
        case 2:
            switch(swingMode) {
            case 1:
                // swingTimer 50 from a tutorial special lands in this tier.
                if(this.swingTimer >= 40) {
                    shotType = 2;
                    this.shotSpeed = 40;
                    this.shotFrames = 32;
                    // No bar gain while a special is active.
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        if(powerLeft >= 40) {
                            powerRight += 6;
                            if(powerRight > 40) {
                                powerRight = 40;
                            }
                        } else {
                            powerLeft += 4;
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    shotType = 4;
                    this.shotSpeed = 40;
                    this.shotFrames = 28;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 3;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 3;
                    this.shotSpeed = 40;
                    this.shotFrames = 24;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            // Mode 2 at level 2: both charged tiers use spot 8 on stage 4 and spot 9 otherwise,
            // differing only in frames.
            case 2:
                if(this.swingTimer >= 40) {
                    if(MainCanvas.currentStage == 4) {
                        shotType = 8;
                    } else {
                        shotType = 9;
                    }

                    this.shotSpeed = 40;
                    this.shotFrames = 32;
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        if(powerLeft >= 40) {
                            powerRight += 6;
                            if(powerRight > 40) {
                                powerRight = 40;
                            }
                        } else {
                            powerLeft += 4;
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    if(MainCanvas.currentStage == 4) {
                        shotType = 8;
                    } else {
                        shotType = 9;
                    }

                    this.shotSpeed = 40;
                    this.shotFrames = 28;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 3;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 8;
                    this.shotSpeed = 40;
                    this.shotFrames = 24;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            // The default mode at level 2 aims at spot 5.
            default:
                shotType = 5;
                this.shotSpeed = 40;
                this.shotFrames = 24;
                if(powerLeft >= 40) {
                    powerRight += 4;
                    if(powerRight > 40) {
                        powerRight = 40;
                    }
                } else {
                    powerLeft += 4;
                }

                ShotTrajectory.scored = false;
                ShotTrajectory.chargedShot = false;
                break;
            }
            break;
        // Level 3: the fastest returns, speed 100 for modes 1 and 2.
        case 3:
            switch(swingMode) {
            case 1:
                if(this.swingTimer >= 40) {
                    // Stages 3 and 4 use spot 2 instead of spot 1 in the full tier, and spot 4
                    // instead of spot 2 in the middle tier.
                    if(MainCanvas.currentStage != 4 && MainCanvas.currentStage != 3) {
                        shotType = 1;
                    } else {
                        shotType = 2;
                    }

                    this.shotSpeed = 100;
                    this.shotFrames = 34;
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        if(powerLeft >= 40) {
                            powerRight += 6;
                            if(powerRight > 40) {
                                powerRight = 40;
                            }
                        } else {
                            powerLeft += 4;
                        }
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    if(MainCanvas.currentStage != 4 && MainCanvas.currentStage != 3) {
                        shotType = 2;
                    } else {
                        shotType = 4;
                    }

                    this.shotSpeed = 100;
                    this.shotFrames = 32;
                    if(powerLeft >= 40) {
                        powerRight += 4;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 3;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 4;
                    this.shotSpeed = 100;
                    this.shotFrames = 30;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            // Mode 2 at level 3 aims both charged tiers at spot 10 and sets ShotTrajectory.scored.
            case 2:
                if(this.swingTimer >= 40) {
                    shotType = 10;
                    this.shotSpeed = 100;
                    this.shotFrames = 32;
                    if(!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        if(powerLeft >= 40) {
                            powerRight += 6;
                            if(powerRight > 40) {
                                powerRight = 40;
                            }
                        } else {
                            powerLeft += 4;
                        }
                    }

                    // Only this level sets scored in its charged mode-2 tiers; level 0 sets it in
                    // its mode-1 charged tiers.
                    ShotTrajectory.scored = true;
                    ShotTrajectory.chargedShot = true;
                } else if(this.swingTimer >= 20 && this.swingTimer < 40) {
                    shotType = 10;
                    this.shotSpeed = 100;
                    this.shotFrames = 28;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        powerLeft += 3;
                    }

                    ShotTrajectory.scored = true;
                    ShotTrajectory.chargedShot = false;
                } else {
                    shotType = 9;
                    this.shotSpeed = 100;
                    this.shotFrames = 28;
                    if(powerLeft >= 40) {
                        powerRight += 2;
                        if(powerRight > 40) {
                            powerRight = 40;
                        }
                    } else {
                        ++powerLeft;
                    }

                    ShotTrajectory.scored = false;
                    ShotTrajectory.chargedShot = false;
                }
                break;
            // The default mode at level 3 aims at spot 6.
            default:
                shotType = 6;
                this.shotSpeed = 40;
                this.shotFrames = 28;
                if(powerLeft >= 40) {
                    powerRight += 4;
                    if(powerRight > 40) {
                        powerRight = 40;
                    }
                } else {
                    powerLeft += 4;
                }

                ShotTrajectory.scored = false;
                ShotTrajectory.chargedShot = false;
                break;
            }
            break;
        default:
            break;
        }

        // The target is looked up after the switch, so every branch only needs to set shotType.
        // Ball.level values outside 0–3 keep the previous shotType.
        this.targetX = GeometryUtil.spotCoords[shotType][0];
        this.targetY = GeometryUtil.spotCoords[shotType][1];
        // The angle from hit point to target uses negated y values, as in the serve code, so
        // upward on screen is positive.
        shotAngle = ShotTrajectory.angleBetween(this.targetX, -this.targetY, this.ballX, -this.ballY);
        // The height comes last because it needs the new target and angle; on any error it falls
        // back to 70.
        this.computeShotHeight(shotAngle);
    }
}
