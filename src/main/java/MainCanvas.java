/*
 * Runs the whole game as one full-screen scene state machine keyed by the integer sceneId. A
 * thread started in the constructor loops about every 80 ms. Each pass advances per-scene logic in
 * run() (splash timer, match simulation, victory particles) and then calls repaint() and
 * serviceRepaints(), so paint() runs once per frame; paint() also advances many scenes itself
 * (story scrolling, intro CG, loading bar, menu confirm countdown). keyPressed and keyReleased
 * route input by scene. changeScene frees the old scene through setSceneResources, loads the new
 * one through loadSceneImages and only then sets sceneId, but many transitions assign sceneId
 * directly and skip both steps. Coin counts and purchase progress live in static fields saved to a
 * record store. SMS and platform payment callbacks (onResult, onResponse) update those fields and
 * switch scenes. hideNotify parks the game in scene 91 and restores music on the next key.
 */
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements InfoListener,Runnable,Callback{ 
	 /**
	  * Set by keyPressed for codes 3 and 4 in the play scene and cleared by keyReleased. While
	  * either is set, run() counts holdTicks and re-fires keyPressed each time the count passes 3
	  * (every 4th frame, about 320 ms), which gives held direction keys an auto-repeat.
	  */
	 boolean pressedUp;      
    boolean pressedDown;    
    int holdTicks;   //长按计数调节速度
    /**
     * Picks how the frame loop waits out the rest of its 80 ms budget. When true it spins on
     * Thread.yield(); when false it sleeps 40 ms per check, so a frame can overrun by up to that
     * much. drawPressAnyKey sets it back to true.
     */
    public static boolean sleepWhenIdle = true;
    public static int blockSize = 64;
    public static int blockSizeAlt = 41;
    /**
     * Tip under the shop list when menuChoice is 1; retryTipText below is shown when menuChoice is
     * 0.
     */
    private String battleTipText = "可以随时随地使用超级必杀技！";
    private String retryTipText = "能够从失败的关卡原地复活，然后继续比赛。";
    /**
     * Indexed by menuChoice in offer scene 124: 0 and 1 are the two coin packs, 2 is the full
     * unlock. Entry 2 is overwritten there on every paint to match SmsSender.mode and
     * purchaseStage.
     */
    private String[] shopMessages = {
        "  只需2元，即可得到49个再战币，赶快再战吧！短信计费：需支付信息费2元，需发送1条短信，2元/条（不含通信费）。Q点计费：需支付20Q点。",
        "  只需2元，即可获得9个必杀币，短信计费：需支付信息费2元，需发送1条短信，2元/条（不含通信费）。Q点计费：需支付20Q点。",
        "  开启所有模式，迎战世界5大顶尖高手，赶快激活吧！需支付信息费4元，需发送1条短信，4元/条（不含通信费）。"
    };
    /**
     * Number of completed unlock payments. It is saved as a single byte. onResult adds one per
     * successful SMS unlock, and onResponse jumps it to 2 on a platform payment. When it equals
     * purchaseStageMax, noMoreBattleCoins is set. The constructor sets purchaseStageMax to 2 when
     * SmsSender.mode is 0 (two messages) and to 1 otherwise.
     */
    public static byte purchaseStage = 0;
    public static byte purchaseStageMax = 2;
    /**
     * Index of the first menu entry on screen. The menu shows 5 of the 9 entries in menuOrder, so
     * this runs 0..4 and the chosen entry is menuRowIndex + menuPageOffset.
     */
    private int menuPageOffset = 0;
    final int buttonHeight;
    final int buttonWidth;
    Image imageZaizhan;
    Image imageShop;
    Image imageNuqi;
    Image imageChenghao;
    /**
     * Shared selection index for the purchase flow: 0 and 1 are the shop's two coin types, 2 the
     * unlock. Shop scene 117, offer scene 124, payment scene 126 and both payment callbacks read
     * it, so it must stay unchanged from the shop choice until the callback arrives.
     */
    static byte menuChoice = 0;
    static int lastScene = 0;
    /**
     * Both flags are saved. noMoreBattleCoins becomes true once the unlock purchase completes.
     * noMoreSkillCoins becomes true whenever offer scene 124 is left by either soft key. Scene 100
     * reads both to decide whether to divert to the unlock offer before a match.
     */
    public static boolean noMoreBattleCoins = false;
    public static boolean noMoreSkillCoins = false;
    /**
     * Highlighted payment method in scene 126, clamped to 0..1: 0 queues SMS sends, 1 calls the
     * platform pay API. It also tells onResponse whether a reply belongs to a payment.
     */
    private int ratingChoice = 0;
    private final String[] payOptionLabels = {"1、短信支付","2、Q点支付"};
    String loadingText="加载中。。。。";
    /**
     * Rewritten in place rather than replaced. keyPressed in scene 127 compares its whole text
     * with the success and failure strings written by onResult, so those literals must stay
     * identical in both places.
     */
    private static StringBuffer smsStatusText = new StringBuffer("短信发送中...");
    /**
     * Starts at -2. Set to 124 when the payment-method screen is opened from the offer screen;
     * both payment callbacks act only while it holds 124. Scene 126's back key returns to the
     * scene it names.
     */
    static byte pendingScene = -2;
    /**
     * Only some scenes have named ids; the rest appear as bare numbers in the switches: 0
     * recommendations, 91 resume after hideNotify, 92 story text, 94 music prompt, 95 cover, 96
     * intro CG, 97 tutorial match, 99 and 100 opponent intro, 102 loading bar, 104 help, 105
     * credits, 106 sound settings, 107 selection animation, 113 short loading text, 115 info
     * dialog, 118 and 121 out-of-coin dialogs, 119 score upload, 120 ranking, 122 network wait,
     * 123 payment result, 124 offer text, 126 payment method, 127 SMS status.
     */
    static final int SCENE_SPLASH=93;
    static final int SCENE_MENU=98;//游戏菜单
    static final int SCENE_PLAY=101;
    static final int SCENE_PAUSE=103;
    static final int SCENE_GAMECOMPLETE=108;//战斗完毕胜利
    static final int SCENE_BUY=117;//商店界面
    public static int menuOffset = 0;
    /**
     * Start at 3 each and are then overwritten by loadData if a saved record exists. Purchases add
     * 49 battle coins, 9 skill coins, or 3 and 9 together for each unlock step, and saveData runs
     * after every change.
     */
    public static int battleCoins = 3;
    public static int skillCoins = 3;
    private StringBuffer loadingBuffer = new StringBuffer("加载中...");
    /**
     * Set when the ranking request starts. run() counts loadingTimer once per frame and clears the
     * flag after 300 frames (about 24 s at 80 ms per frame). If scene 122 still shows the initial
     * loading text at that point, the text becomes the failure message, and any key then returns
     * to the menu.
     */
    private static boolean loadingTimeoutActive = false;
    private int loadingTimer = 0;
    private int rankScrollOffset=0;
	/**
	 * Capped to 10000 whenever scene 119 paints; uploading is offered only while it is between 1
	 * and 10000 inclusive.
	 */
	public static int  score=0;
    /**
     * Saved flag, true until tutorial scene 97 is first loaded. tutorialPendingAtStart is copied
     * once in the constructor after loadData, so during the first run the tutorial shows no skip
     * button and ignores the exit key, and later runs allow both.
     */
    private static boolean tutorialPending = true;
    private static boolean tutorialPendingAtStart = true;
    /**
     * Assigned in the constructor; static helpers and drawing code reach textRenderer and the
     * sprites through it.
     */
    static MainCanvas instance;
    /**
     * Fixed at 320x240 in the constructor instead of being read from the Canvas. Most layout uses
     * these values, while drawBuyMenu and the recommendation page call getWidth and getHeight.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * sceneId is the current scene. returnSceneId is where help, settings and the shop go back to.
     * savedSceneId is the scene hideNotify interrupted, which scene 91 restores.
     */
    public static int sceneId;
    public static int returnSceneId;
    public static int savedSceneId;
    String urlHint = "http://portal.example/gamecms/go/jpgd";
    Image splashImage;
    Image menuBackground;
    Image menuArrowImage;
    Image menuBg2Image;
    Image menuTextImage;
    Image queDingImage;
    Image qiupaiImage;
    Image menuTouming;
    Image menuTouming2Image;
    Image texie1Image;
    Image texie2Image;
    /**
     * Horizontal position of the portrait on story pages 3 and 4. It slides 5 px per frame, right
     * to 42 on page 3 and left to 48 on page 4. Entering scene 92 starts it at -screenWidth.
     */
    int portraitX;
    Image loadBackground;
    Image logoImage;
    Image loadBar1;
    Image loadBar2;
    /**
     * Frame counter for loading scene 102; the bar segments and the lazy sprite creation are keyed
     * to its value. Entering SCENE_PLAY resets it.
     */
    private int loadFrame;
    /**
     * Highlighted visible menu row, 0..4. arrowFlip toggles every menu frame to jiggle the paddle
     * cursors. blinkFlag and holdCounter drive the 8-frame confirm blink, and menu input is
     * ignored until that countdown ends.
     */
    private int menuRowIndex;
    private boolean arrowFlip;
    private boolean blinkFlag;
    private int holdCounter;
    /**
     * Played in scenes 99 and 100 with its sequence set to currentStage. It is created lazily and
     * released when scene 100 is left.
     */
    Animation introAnimation;
    String[] introAnimFiles = { "/VS.png" };
    String[] introAnimCrd = { "/VS.crd" };
    Animation selectAnimation;
    String[] selectImagePaths = { "/mainmenu/chose_1.png", "/mainmenu/chose_2.png", "/mainmenu/chose_3.png", "/mainmenu/chose_4.png" };
    String[] selectCrdPaths = { "/mainmenu/chose.crd" };
    Image vsImage;
    /**
     * Frames spent in scene 100; speech bubbles appear at fixed counts (6 and 19) and the scene
     * moves on at 37.
     */
    private int animTick;
    /**
     * Stage index 0..4 used to pick dialogLines, tipLines, the animation sequences and the stage
     * background, so those arrays need one entry per stage.
     */
    public static int  currentStage;//战斗关卡
    PingPongCanvas heroSprite;//主角
    ShotTrajectory fieldSprite;//球路轨迹
    Ball ballSprite;//球
    BackgroundScene backdropSprite;//画面效果
    public static int  lastKey;//上一次按的键
    Image stageBackground;//关卡背景
    private int pauseMenuIndex;
    private boolean confirmMenuOpen;
    long frameStartMillis;
    int introScrollPos = 0;
    /**
     * One pair per stage. [0] is drawn in the top bubble of scene 100 from tick 6, [1] in the
     * bottom bubble from tick 19.
     */
    private String[][] dialogLines = {
        {
        	"哟-哟-高卢雄鸡最喜爱浪漫的乒乓球",
            "华而不实的东西终究会倒在我的脚下",
        },
        {
			"其实，乒乓球..是我们韩国人发明的",
            "你们的祖先一定还顺便创造了地球",
        },
            {
                "小子，一会你会知道什么是力量与速度的结合",
                "呵呵，听说右手接球是你的弱点，那你输定了"
            },
            {
                "小帅哥，姐姐让你看看，美女是怎样玩球球的，嗯哼...",
                "来吧..我希望你有这个能耐"
            },
        {
            "让我用炸弹向你展示男人火一般的激情吧",
            "小心点，别一不小心毁了自家铺子"
        }
    };
    /**
     * Loading-screen hint shown by scene 102, one per stage, indexed by currentStage.
     */
    private String[] tipLines = {
        "小提示：用2和8键回球，可以吊左、右两边。",
        "小提示：按住2、8键蓄力击球，可让球速变得飞快。",
        "小提示：面对快球选手，要注意保持移动。",
        "小提示：注意必杀有两段，二段必杀威力更大，不容易被拆破。",
        "小提示：用5键攻击，可以更快的积攒怒气值。"
    };
    public static boolean inTutorial;
    /**
     * Scratch array shared by many scenes and rebuilt on each paint; no scene may rely on its
     * value from a previous frame.
     */
    String[] wrappedLines;
    /**
     * Vertical start that centres the current story page. Scrolling text stops rising there, and
     * the first confirm press jumps scrollY to it.
     */
    private int wrapTopY;
    private int cursorTick = 0;
    /**
     * largeFont supplies character widths for wrapText and line spacing for dialogs and help even
     * where the text itself is drawn with smallFont.
     */
    static Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font largeFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Bitmap font loaded from resource "/PPQ" in the constructor; a load failure is ignored and
     * the font is used anyway.
     */
    BitmapFont textRenderer;
    /**
     * One track per context: main for menu and related screens, menu for the intro CG, stage for
     * the tutorial, Russia for matches, Cx for later story pages. hideNotify and scene 91 choose
     * which to stop and resume from the scene id. Leaving scene 97 sets bgMusicMenu and
     * bgMusicStage to null, and hideNotify guards against that.
     */
    public static SoundPlayer bgMusicMain = new SoundPlayer("/bg.mid", "audio/midi", true); //bg.mid
    public static SoundPlayer bgMusicMenu = new SoundPlayer("/bg2.mid", "audio/midi", false); //bg2.mid
    public static SoundPlayer bgMusicStage = new SoundPlayer("/beach.mid", "audio/midi", true); //beach.mid
    public static SoundPlayer bgMusicRussia = new SoundPlayer("/Russia.mid", "audio/midi", true); //Russia.mid
	public static SoundPlayer bgMusicCx = new SoundPlayer("/play_cx.mid", "audio/midi", true); //play_cx.mid

    /**
     * A horizontal strip of 30-px cells; drawSoundSettings shows single cells by clipping.
     */
    private Image soundIcon;
    /**
     * The user's music choice. hideNotify forces it false while the game is hidden and keeps the
     * old value in musicWasPlaying. soundToggleState is flipped by settings row 1.
     */
    public static boolean musicOnFlag;
    public static boolean soundToggleState;
    /**
     * Settings row that receives the confirm key; it also moves the highlight bar down 45 px per
     * row. The back key resets it to 0.
     */
    private int settingsRow;
    Image fengmianImage;
    Image renyiImage;
    /**
     * Frame selector for the cover's 4-frame strip. After the first frame it counts
     * 0,1,2,3,2,1,0,... with blinkDirection giving the counting direction.
     */
    int blinkStep;
    boolean blinkDirection;
    Image cgBackground;
    Image cgLayer1;
    Image cgLayer2;
    Image cgLayer3;
    Image cgLayer4;
    Image cgLayer5;
    Image skyImage;
    Animation decorSprite;
    String[] keyStarFiles ={ "/key_star.png" } ;
    String[] keyStarCrd = { "/key_star.crd" } ;
    /**
     * Frame counter for intro CG scene 96. Entering the scene sets it to -15 so the first 15
     * frames fade in; the scene ends at 276.
     */
    int cgTick;
    /**
     * Shared by two scenes. In story scene 92 it counts down 2 per frame from 260 and serves as
     * both text position and page timer. In CG scene 96 it starts at 60 and pans the background up
     * 3 per frame to -349.
     */
    int scrollY;
    Image skipButtonImage;
    /**
     * Six pages of story scene 92, selected by storyIndex 0..5.
     */
    private String[] storyLines = {"  2126年，世界末日没有到来，但是中国乒乓球霸主地位却迎来了它的末日。",
        "  在2126世乒赛上，中国队不仅颗粒无收，而且还创纪录的无缘4强。\n  与此同时，俄罗斯、韩国、法国等国进步飞速，瓜分了所有奖牌，成了乒坛的新霸主。",
        "一年以后…",
        "一位16岁的东方少年横空出世，震惊乒坛。",
        "  他不仅囊括了青年锦标赛所有冠军，还在众多热身赛中将一些世界高手斩落马下。",
        "  神奇少年被中国球迷喻为“红色之星”并破格入选了国家集训队。\n  但凭他一己之力能否击败各路豪强，不负众望的为中国夺回失去已久的世界冠军呢？"};
    private int storyIndex;
    /**
     * Paginated by drawHelpPages using wrapText; the explicit newlines force line breaks.
     */
    private String helpText="左方向键或者4键：向左移动\n右方向键或者6键：向右移动\n“确定”键或者5键：发球和中路击球\n上方向键和2键：攻击左路\n下方向键和8键：攻击右路\n0键：施放超必杀技能\n长按“确定”、上、下键：大力回球\n左软键：“确定”功能\n右软键：“返回”或“系统菜单”功能\n若在游戏中退出，则不保存当前进度\nQQ积分规则：\n玩家每得分一次，QQ积分加10分；每失分一次，QQ积分减7分，QQ积分为0时则不再减分；每通过一关，QQ积分加10分；每使用一段必杀一次，QQ积分加2分；每使用二段必杀一次，QQ积分加5分；每取得完胜一次，QQ积分加10；QQ积分上限为10000分！";
    private String endingText="  在2126届世乒赛上，中国队终于夺回了失去已久的世界冠军。此后，中国凭借神奇少年的努力，又夺得了多个世界锦标赛的冠军，重新站到了世界乒坛的霸主位置上。愿中国乒乓球长盛不衰，也祝愿中国其他体育领域能涌现出更多的“红色之星”。";
    /**
     * Ending text position. It starts at screenHeight+10 when the victory scene loads and rises 2
     * px per frame to 80, and the back key works only once it equals 80.
     */
    private int endingScrollY;
    private String creditsText="北京示例科技有限公司\nSTUDIO版权所有\n客服电话:\n010-55550100 \n邮箱：service@mail.example";

    private Random random;
    /**
     * Index of the last CG overlay flashed; the next flash is remapped to differ from it.
     */
    private int lastCgIndex;
    public static boolean battleMusicPlaying;
    /**
     * saveData and loadData both force this true, so after the first save or load the skip buttons
     * of the story and CG scenes show and their skip key works.
     */
    private static boolean tutorialShown = true;
    private Image tongguanImage;
    private Image fanhuiImage;
    /**
     * Confetti pools of 120 and 20 pieces, allocated on entering the victory scene and nulled on
     * leaving it.
     */
    private PaperPieceEffect[] leftParticles;
    private PaperPieceEffect[] rightParticles;
    private int leftParticleIndex;
    private int rightParticleIndex;
    private int particleTick;
    /**
     * Victory scene frame count. Confetti shows below 105; from 105 on the ending text scrolls
     * instead.
     */
    private int winTick;
    int loadTick;
    int loadDots;
    private static boolean musicWasPlaying = false;
    private int introTick;
    static String[] wrappedTextLines;
	public Image recommendImage;
    /**
     * Parallel lookup: row i of phoneModels lists model names for brand i of phoneBrands. The
     * download key finds the row whose entry equals Gateway.appDescription.
     */
    String[] phoneBrands = { "Nokia", "Motorola", "Sonyericsson","Panasonicx","LG" };
    int brandIndex = 0;
    String[][] phoneModels = { { "N73", "N5500", "N6101", "N6230i", "N7210", "N7260", "N7370", "N7610" }, { "C650", "E2", "E398", "E680", "K1", "L6", "L7", "V600","E6" }, { "K300C",
            "K506", "K700C", "K790", "S700", "W958C" }, { "X800" }, { "KG90n" } };
    int modelBrandIndex = 0;
    /**
     * Frames to wait before the recommendation text starts scrolling. scrollDelayLeft counts it
     * down once and is never refilled, so the pause happens only on the first visit.
     */
    private int scrollDelay = 20;
    private int scrollDelayLeft = scrollDelay;
    int downloadTick;
    public int recommendIndex = 0; //推荐游戏序号
    public int hintOffset = 0;
    /**
     * Top of the recommendation description; it moves up 1 px per frame after the delay and
     * restarts at screenHeight-20.
     */
    public int downloadTextY=150;
    public int downloadAreaHeight=0;
    public int lineHeight=0;
    Image[] menuImages = new Image[5];
    public String[] downloadLines = null ;
    public String[] gameDescriptions = {"在美轮美奂的场景中尽情的攫取各种金银财宝，成为富甲一方的大海盗吧！",
                                        "这是一个弱肉强食的世界，拿出你的勇气，登上食物链的顶端吧！",
                                        "驾驶四种飞行器来争夺空中之王的头衔，带您回味童年的乐趣。",
                                        "小说与游戏的完美结合，让您随主角秦羽一起大战3界，上天入地，自由翱翔！",
                                        "一位平凡少年偶然间得到了一件价值连城的宝贝，由此开启了一段充满传奇色彩的人生旅程！",
                                        "精选历届大赛的顶级作品，快男超女一网打尽，史无前例的劲爆音乐游戏！",
                                        "在南非世界杯上过关斩将，与强队一决雌雄，体会万夫莫敌的爽快感觉！",
                                        "精美的画面,丰富的关卡,繁多的武器装备,还有超多可控制的角色!来创造属于自己的战争篇章吧！",
                                        "免费下载（不含通信费），游戏过程中会收取部分功能费具体资费游戏中会提示确认！"};
    public String descriptionText=gameDescriptions[0]+gameDescriptions[8];
    /**
     * Parallel with recommendCodes: index i gives the shown name and the resource id sent with the
     * download request. The left/right keys keep recommendIndex within 0..4.
     */
    String[] recommendNames = { "黄金矿工-索马里海盗", "疯狂吞食鱼","3D玩具飞行棋", "星辰变-四九天劫", "哥是传说-小宝外传"
    		,"快男音乐狂潮","功夫足球-精武英雄","苍魔幻世录"};
    String[] recommendCodes = { "MA2010100800003","MA2010082700013","MA2010111200006","MA2010080300076","MA2010101400006"
    		,"MA2010110200002","MA2010102800214","MA2010090200006"};
    /**
     * Maps each menu position to a row of the menu sprite sheet; its length (9) also fixes how far
     * menuPageOffset can page.
     */
    byte[] menuOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    private int rowsPerPage;
    private int pageIndex;
    private int pageCount;
    int firstRowOnPage;
    int lastRowOnPage;
    private SmsSender payBridge = new SmsSender();
    /**
     * Ranking rows parsed in onResponse. Each row is one record split on '|'; field 0 fills the
     * score column and field 1 the name column.
     */
    private String[][] rankRows;
    private String infoText;
    private String paymentResultText;

    /**
     * Sets the fixed screen size, loads the bitmap font and sound icon, restores saved progress
     * and starts the frame thread. The thread starts last so that run() and paint() see every
     * field initialised.
     */
    public MainCanvas() {
        buttonHeight=38;
        buttonWidth=154;
        instance = this;
        // Full-screen mode hides the softkey bar, so the game draws its own soft key labels in
        // every scene.
        setFullScreenMode(true);
        // Actual screen dimensions
        screenWidth = 320 ;
        screenHeight = 240;
        textRenderer = new BitmapFont();
        try {
            // A missing font file is swallowed here; later text calls still use textRenderer.
            textRenderer.load("/PPQ");
        } catch (IOException e) {
        }
        textRenderer.setSpacing(2, 2);

        // Start of the startup chain: splash, music prompt 94, cover 95, intro CG 96, story 92,
        // loading text 113, tutorial 97, then the main menu.
        MainCanvas.sceneId = SCENE_SPLASH;//从这开始
        inTutorial = false;
        currentStage = 2;
        random = new Random();
        
        this.decorSprite = new Animation(this.keyStarFiles, this.keyStarCrd[0], null);
        try {
            soundIcon = Image.createImage("/sound.png");
        } catch (IOException e) {

        }
        // The unlock takes two SMS payments in mode 0 and one otherwise; purchaseStageMax is the
        // count that completes it.
        if(SmsSender.mode==0)
        	MainCanvas.purchaseStageMax=2;
        else
        	MainCanvas.purchaseStageMax=1;
        // loadData must run before the next line so the snapshot reflects the saved flag rather
        // than the field default.
        MainCanvas.loadData();
        MainCanvas.tutorialPendingAtStart = MainCanvas.tutorialPending;
        new Thread(this).start();
    }
    /**
     * Draws the current scene and, for many scenes, also advances its animation counters and
     * triggers the next scene, because run() calls repaint and serviceRepaints once per frame.
     * Scenes without a case draw nothing.
     */
    protected void paint(Graphics graphics) {
         // 场景序列
        switch (sceneId) {
        	// Recommendation page; drawRecommendPage clears the screen itself.
        	case 0:
        		graphics.setColor(0xffffff);
				drawRecommendPage(graphics);
				break;
        	case 91:{
        		drawPressAnyKey(graphics);
        	}
        		break;

        	// Story pages. Each page wraps its text, lets scrollY fall 2 px per frame and moves to
        	// the next page once scrollY passes a threshold, so the thresholds set each page's
        	// length.
        	case 92: {

        		graphics.setColor(0);

        		graphics.fillRect(0, 0, screenWidth, screenHeight);

        		switch (storyIndex) {

        		// Example: with 3 wrapped lines, wrapTopY = (240 - 2*12*2) >> 1 = 96. The lines
        		// sit 24 px apart and rise from scrollY=260 until the first reaches 96. Afterwards
        		// scrollY keeps falling as a timer, and the page ends at 80 after 90 frames.
        		case 0:
        			 this.scrollY = this.scrollY - 2;
        			wrappedLines=GeometryUtil.splitText(storyLines[0], MainCanvas.screenWidth-40, '\n', textRenderer);
        			wrapTopY = (MainCanvas.screenHeight - ((wrappedLines.length-1) * 12) * 2) >> 1;

        			for (int i = 0; i < wrappedLines.length; i++)
        			{
        				int y = this.scrollY;
        				if (y < wrapTopY) y = wrapTopY;
        				textRenderer.drawStringDirection(wrappedLines[i], graphics, 20, y + 12 * i * 2, 0xffffff,0);
        			}
        			// The overlay is blitted several times over the same bands on top of the text;
        			// the repeat count decides how strongly those bands are covered.
        			graphics.drawImage(this.menuTouming2Image, 0, 278, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 278, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 283, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 283, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 286, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 286, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 289, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 289, 0);
        			if (this.scrollY<=80)
        			{
        				wrappedLines=null;
        				storyIndex =1;
        				this.scrollY = 260;
        			}
        			break;

        		case 1:
        			this.scrollY = this.scrollY - 2;
        			wrappedLines=GeometryUtil.splitText(storyLines[1], MainCanvas.screenWidth-40, '\n', textRenderer);
        			wrapTopY = (MainCanvas.screenHeight- ((wrappedLines.length-1) * 12) * 2) >> 1;
        			for (int i = 0; i < wrappedLines.length; i++)
        			{
        				int y = this.scrollY;
        				if (y < wrapTopY) y = wrapTopY;
        				textRenderer.drawStringDirection(wrappedLines[i], graphics, 20, y + 12 * i * 2, 0xffffff, 0);
        			}
        			graphics.drawImage(this.menuTouming2Image, 0, 278, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 0, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 278, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 0, 0);
        			// Page 1 runs longer: it ends only when scrollY reaches 10, 125 frames after
        			// starting at 260.
        			if (this.scrollY<=10)
        			{
        				wrappedLines=null;
        				storyIndex=2;
        				this.scrollY = 260;
        			}
        			break;

        		// A single centred line that lasts 30 frames (260 down to 200). Leaving it swaps
        		// menu music for bgMusicCx when music is on, the same switch the confirm key
        		// makes.
        		case 2:
        			this.scrollY = this.scrollY - 2;
        			textRenderer.drawStringDirection(storyLines[2], graphics, (MainCanvas.screenWidth-textRenderer.stringWidth(storyLines[2])) >> 1, 110, 0xffffff,0);
        			if (this.scrollY<=200)
        			{
        				wrappedLines=null;
        				storyIndex =3;
        				this.scrollY = 260;
        				if(musicOnFlag){
        					bgMusicMenu.stop();
        					bgMusicCx.play(false);
        				}
        			}
        			break;

        		// The portrait slides in from portraitX (-screenWidth on entering the scene) at 5
        		// px per frame and stops at 42, while the text stays fixed near the bottom.
        		case 3:
                	 graphics.setClip(0, 0, MainCanvas.screenWidth , MainCanvas.screenHeight);
                	graphics.drawImage(texie1Image, portraitX, -3, 0);
        			this.scrollY = this.scrollY - 2;
        			portraitX += 5;
        			if (portraitX>=42)
        				portraitX = 42;
        			wrappedLines= GeometryUtil.splitText(storyLines[3], MainCanvas.screenWidth-40, '\n', textRenderer);
        			for (int i = 0; i < wrappedLines.length; i++) {
        				textRenderer.drawStringDirection(wrappedLines[i], graphics, 20, 210 + i * 12 * 2, 0xffffff, 0);
        			}
        			if (this.scrollY<=90)
        			{
        				wrappedLines=null;
        				storyIndex = 4;
        				this.scrollY = 260;
        				// Starts page 4's portrait off the right edge so it slides left to 48.
        				portraitX = MainCanvas.screenWidth;
        			}
                    graphics.setClip(0, 0, MainCanvas.screenWidth , MainCanvas.screenHeight);
        			break;

        		case 4:
                	 graphics.setClip(0, 0, MainCanvas.screenWidth , MainCanvas.screenHeight);
        			graphics.drawImage(texie2Image, portraitX, -3, 0);
        			this.scrollY = this.scrollY - 2;
        			portraitX -= 5;
        			if (portraitX<=48)
        				portraitX = 48;
        			wrappedLines= GeometryUtil.splitText(storyLines[4], MainCanvas.screenWidth-40, '\n', textRenderer);
        			for (int i = 0; i < wrappedLines.length; i++) {
        				textRenderer.drawStringDirection(wrappedLines[i], graphics, 20, 200 + i * 12 * 2, 0xffffff, 0);
        			}
        			if (this.scrollY<=90)
        			{
        				wrappedLines=null;
        				storyIndex = 5;
        				this.scrollY = 260;
        			}
                    graphics.setClip(0, 0, MainCanvas.screenWidth , MainCanvas.screenHeight);
        			break;

        		// The last page ends at scrollY -40 (150 frames) and goes to loading scene 113,
        		// which then starts the tutorial.
        		case 5:

        			this.scrollY = this.scrollY - 2;
        			wrappedLines= GeometryUtil.splitText(storyLines[5], MainCanvas.screenWidth-40, '\n', textRenderer);
        			wrapTopY = (MainCanvas.screenHeight -((wrappedLines.length-1) * 12) * 2) >> 1;
        			for (int i = 0; i < wrappedLines.length; i++) {
        				int y = this.scrollY;
        				if (y < wrapTopY) y = wrapTopY;
        				textRenderer.drawStringDirection(wrappedLines[i], graphics, 20, y + 12 * i * 2, 0xffffff, 0);
        			}
        			graphics.drawImage(this.menuTouming2Image, 0, 278, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 0, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 278, 0);
        			graphics.drawImage(this.menuTouming2Image, 0, 0, 0);
        			if (this.scrollY<=-40)
        			{
        				changeScene(92,113,false);
        			}
        			break;

        		default:
        			break;
        		}

        		// The skip button appears only when tutorialShown is true and the image exists.
        		// The image is loaded when scene 96 is entered.
        		if ((tutorialShown)&&(skipButtonImage != null))
        			graphics.drawImage(skipButtonImage, 238, 260, Graphics.RIGHT|Graphics.BOTTOM);
        	}
        		break;
        	// run() switches splashImage between two images on a 20-tick timer; this case only
        	// centres whichever one is set, on white.
        	case SCENE_SPLASH:{  		
        		if (splashImage != null) {
                    if (introTick >= 20) {
                    	graphics.setColor(0xffffff);
                    } else {
                    	graphics.setColor(0xffffff);
                    }
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
        	}
        		break;
        	// Music prompt: the left label matches key 6 (music on) and the right label key 7
        	// (music off) in keyPressed.
        	case 94:{
        		graphics.setColor(0x00);
        		graphics.fillRect(0,0, screenWidth, screenHeight);
        		textRenderer.drawStringDirection("是否开启音乐？", graphics,(MainCanvas.screenWidth-textRenderer.stringWidth("是否开启音乐？")) / 2, MainCanvas.screenHeight/2,0xffffff,0);
        		textRenderer.drawStringDirection("是", graphics,13,MainCanvas.screenHeight-27,0xffffff,0);
        		textRenderer.drawStringDirection("否", graphics, MainCanvas.screenWidth -textRenderer.stringWidth("否")-13, MainCanvas.screenHeight-27,0xffffff,0);
        	}
        		break;
        	// Shows frame blinkStep of a 4-frame vertical strip. The clip is one quarter of the
        	// image high, and the image is shifted up by blinkStep quarters. The clip also rises 1
        	// px per step, so the picture bobs while it cycles.
        	case 95:
        		if(blinkDirection){
        			blinkStep++;
        			if(blinkStep>2)
        				blinkDirection=false;
        		}else{
        			blinkStep--;
        			if(blinkStep<1)
        				blinkDirection=true;
        		}
        		graphics.drawImage(fengmianImage, 0, 0,0);
        		graphics.setClip((screenWidth-renyiImage.getWidth())>>1, screenHeight-renyiImage.getHeight()/4-8-blinkStep, renyiImage.getWidth(),renyiImage.getHeight()/4);
        		graphics.drawImage(renyiImage,(screenWidth-renyiImage.getWidth())>>1 , screenHeight-(renyiImage.getHeight()/4)-8-blinkStep-blinkStep*renyiImage.getHeight()/4, 0);
        		break;
        	// The CG art is laid out for a 240-wide area shifted 40 px right and 40 px up; the
        	// black bands drawn at the end letterbox it.
        	case 96:{
        		graphics.setColor(0x00);
        		graphics.fillRect(0,0, screenWidth, screenHeight);
        		graphics.translate(40, -40);
        		cgTick++;
        		// The background starts panning at tick 70 and stops at -349 without overshooting,
        		// e.g. -348 - 3 = -351 is clamped to -349.
        		if(cgTick>=70&& this.scrollY>-349)
        		{
        			this.scrollY=this.scrollY-3;
        			if(this.scrollY<-349)
        			{
        				this.scrollY=-349;
        			}
        		}
        		graphics.drawImage(cgBackground,0, this.scrollY, 0);
        		// Layers 1 and 2 flicker on every 6th and 4th tick, giving the scene a flashing
        		// effect.
        		if(cgTick>0&&cgTick%6==0)
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        		if (cgTick > 0 && cgTick % 4 == 0)
        			graphics.drawImage(cgLayer2,35,  this.scrollY+47, 0);
        		// During the first 15 frames cgTick is negative. Each band is covered |cgTick|
        		// times, 15 times on the first frame and once at -1, which fades the scene in.
        		if(cgTick<0 )
        		{
        			for(int i=0;i<Math.abs(cgTick);i++)
        			{
        				for(int a=0;a<5;a++)
        					graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        			}
        		}
        	
        		// At the fixed ticks 22, 32, 34, 36, 40, 45 and 47, plus every 6th tick from 54 to
        		// 78 below, one of three overlays flashes with the sky image.
        		if(cgTick ==22 )
        		{
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2,35,  this.scrollY+47, 0);
        			// nextInt()%3 lies in -2..2, so abs() gives 0..2. A repeat of the previous
        			// index is remapped (0 to 1, 1 to 0, 2 to 1); e.g. last 2 and draw 2 gives 1.
        			int ran=Math.abs(random.nextInt()%3);
        			if(ran == lastCgIndex){

        				switch (lastCgIndex) {
        				case 0:
        					ran=1;
        					break;
        				case 1:
        					ran=0;
        					break;
        				case 2:
        					ran=1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3,38, this.scrollY, 0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4,159, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93, 0);
        				break;
        			}
        			graphics.drawImage( skyImage, 0, 60, 0);
        			lastCgIndex = ran;
        		}
        		if(cgTick ==32 )
        		{
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2,35,  this.scrollY+47, 0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3,38, this.scrollY, 0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4,159, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93, 0);
        				break;
        			}
        			graphics.drawImage( skyImage, 0, 60, 0);
        			lastCgIndex = ran;
        		}
        		if(cgTick ==34 )
        		{
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2,35,  this.scrollY+47, 0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3,38, this.scrollY, 0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4,159, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93, 0);
        				break;
        			}
        			graphics.drawImage( skyImage, 0, 60, 0);
        			lastCgIndex = ran;
        		}
        		if(cgTick ==36 )
        		{
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2,35,  this.scrollY+47, 0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3, 38, this.scrollY, 0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4, 15+144, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93, 0);
        				break;
        			}
        			graphics.drawImage( skyImage, 0, 60, 0);
        			lastCgIndex = ran;
        		}
        		if(cgTick ==40 )
        		{
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2,35,  this.scrollY+47, 0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3, 38, this.scrollY, 0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4, 159, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5, 126, this.scrollY+93,  0);
        				break;
        			}
        			graphics.drawImage(skyImage, 0, 60, 0);
        			lastCgIndex = ran;
        		}
        		if(cgTick ==45 )
        		{
        			graphics.drawImage(cgLayer1, 95, this.scrollY+75,  0);
        			graphics.drawImage(cgLayer2, 35, this.scrollY+47,  0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3,38, this.scrollY,  0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4,159, this.scrollY,  0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93,  0);
        				break;
        			}
        			graphics.drawImage(skyImage, 0, 60,  0);
        			lastCgIndex = ran;
        		}
        		if(cgTick ==47)
        		{
        			graphics.drawImage(cgLayer1, 95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2, 35, this.scrollY+47, 0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3,38, this.scrollY, 0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4,159, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93,0);
        				break;
        			}
        			graphics.drawImage(skyImage, 0, 60, 0);
        			lastCgIndex = ran;
        		}
        		// The periodic flashes cover ticks 54, 60, ..., 78. The sky image is skipped only
        		// at tick 80, which is not a multiple of 6, so it is always drawn here.
        		if(cgTick>50 && cgTick%6==0&&cgTick<=80 )
        		{
        			graphics.drawImage(cgLayer1,95, this.scrollY+75, 0);
        			graphics.drawImage(cgLayer2,35, this.scrollY+47, 0);
        			int ran=Math.abs(random.nextInt()%3);
        			if (ran == lastCgIndex)
        			{
        				switch (lastCgIndex) {
        				case 0:
        					ran = 1;
        					break;
        				case 1:
        					ran = 0;
        					break;
        				case 2:
        					ran = 1;
        					break;
        				}
        			}
        			switch (ran) {
        			case 0:
        				graphics.drawImage(cgLayer3,38, this.scrollY,  0);
        				break;
        			case 1:
        				graphics.drawImage(cgLayer4,144+15, this.scrollY, 0);
        				break;
        			case 2:
        				graphics.drawImage(cgLayer5,126, this.scrollY+93,  0);
        				break;
        			}
        			if (cgTick<80) graphics.drawImage(skyImage, 0, 60,  0);
        			lastCgIndex = ran;
        		}

        		// From tick 262 each further tick adds one more pass of covering strips: 1 pass at
        		// 262, 14 at 275. This fades the scene out before the switch to the story at 276.
        		if(cgTick>=262)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=263)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=264)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=265)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=266)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=267)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=268)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=269)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=270)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=271)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=272)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=273)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=274)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=275)
        		{
        			for(int a=0;a<5;a++)
        				graphics.drawImage(menuTouming2Image, 0, 60+ a * 42, 0);
        		}
        		if(cgTick>=276)
        		{
        			// Only the cleanup for 96 runs here; the story scene then starts from the
        			// scrollY and storyIndex values that this cleanup resets.
        			changeScene(96, 92, false);
        		}

        		// Letterbox bands in the translated coordinates, covering the 60 px above and
        		// below the 200-px picture.
        		graphics.setColor(0);
        		graphics.fillRect(0, 0, 240, 60);
        		graphics.fillRect(0, 260, 240, 60);
        		if ((tutorialShown)&&(skipButtonImage != null))
        			graphics.drawImage(skipButtonImage, 279, 280, Graphics.RIGHT|Graphics.BOTTOM);
        	}
        		break;
        	// Tutorial match. run() does the simulation; this case only composes background,
        	// effects, trajectory and players at the camera offset.
        	case 97:{
                graphics.translate(40, -70);

                //生成背景
                graphics.drawImage(stageBackground, -PingPongCanvas.cameraX, 0,0);

                backdropSprite.paint(graphics);

                // The trajectory shows in state 99, or otherwise only while no ball is in play and
                // no power shot is ready.
                if (PingPongCanvas.gameState==99) {
                	fieldSprite.paint(graphics);
                }
                else if ((!PingPongCanvas.ballActive)&&(!PingPongCanvas.powerReady)) {
                	fieldSprite.paint(graphics);
                }

                heroSprite.paint(graphics);
                // The skip button appears only on runs after the first, matching the key-7 check
                // in keyPressed.
                if ((skipButtonImage != null)&&(!MainCanvas.tutorialPendingAtStart)) {
                	graphics.setClip(-70, -70, 500, 500);
					graphics.drawImage(skipButtonImage, 278, 308, Graphics.RIGHT|Graphics.BOTTOM);
                }
        	}
        		break;
        	// Confirm handling is delayed. The select key sets holdCounter to 8, each paint counts
        	// down and toggles the blink, and the entry menuRowIndex+menuPageOffset runs when the
        	// count reaches 0, 8 frames (about 640 ms) after the press.
        	case SCENE_MENU:
        		arrowFlip = !arrowFlip;
        		if (holdCounter > 0) {
        			holdCounter--;
        			blinkFlag = !blinkFlag;
        			if (holdCounter == 0) {
        				switch (menuRowIndex+menuPageOffset) {
        				case 0:
        					// 开始游戏
        					bgMusicMain.stop();
        					battleMusicPlaying = false;
        					// Goes to the selection animation rather than straight into a match;
        					// battleMusicPlaying is cleared first, and scene 100 reads it later.
        					changeScene(SCENE_MENU, 107, false);
        					cursorTick = 0;
        					break;
        				case 1:
        					returnSceneId = SCENE_MENU;
        					Gateway.mboxClient.openPage(1,10);
        					break;
        				case 2:
        					// The ranking request is asynchronous. The buffer is reset to exactly
        					// the text that run() checks, the timeout is armed, and onResponse
        					// moves to ranking scene 120 when data arrives.
        					loadingBuffer.delete(0, loadingBuffer.length());
        					loadingBuffer.append("加载中...");
        					MainCanvas.loadingTimeoutActive = true;
                            sceneId = 122;
                            try {
								Gateway.mboxClient.requestData(2005);
							}catch (Exception e) {
								e.printStackTrace();
							}
                            break;
                        case 3:
                        	returnSceneId=SCENE_MENU;
                       	 	sceneId =104;
                        	break;
                        case 4:
                        	returnSceneId = SCENE_MENU;
                    		sceneId = 106;
                    		break;
                        case 5:
                        	sceneId=105;
                    		break;	
                    	case 6:
                    		// The image for the current recommendIndex is loaded before the scene
                    		// switch so the first paint can show it.
                    		loadRecommendImage();
                    		sceneId=0;
                    		break;
                    	case 7:
                    		returnSceneId=SCENE_MENU;
                    		Gateway.instance.openUrl(Gateway.gameCenterUrl);
                    		break;
                    	case 8:
                    		Gateway.exit();
                    		break;
        				}
        			}
        		}
        		if(menuBackground!=null){
        			graphics.drawImage(menuBackground, 0, 0,0);
        		}
        		int menuImgOffsetX = 0;
        		if(menuBg2Image!=null){
        			menuImgOffsetX=(screenWidth-menuBg2Image.getWidth())/2;
        		}
        		int menuImgOffsetY = 27;
        		if(menuArrowImage!=null){
        			// The same arrow image marks the bottom edge; its top-left 15x11 region,
        			// rotated 180 degrees, marks the top edge.
        			graphics.drawImage(menuArrowImage,(screenWidth-menuArrowImage.getWidth())/2,screenHeight-menuArrowImage.getHeight()-4 , 0);
        			graphics.drawRegion(menuArrowImage, 0, 0, 15, 11, Sprite.TRANS_ROT180, (screenWidth-menuArrowImage.getWidth())/2, 4, 0);
        		}
        		if(menuBg2Image!=null){
        			drawMenuImages(graphics,menuBg2Image,menuImgOffsetX,menuImgOffsetY);
        		}
        		if(menuTouming!=null){
        			// The bar moves 37 px per row; during the confirm countdown a second copy is
        			// drawn on alternate frames to blink it.
        			graphics.drawImage(menuTouming,0,22+menuRowIndex*37, 0);     //文字闪烁效果
        			if (blinkFlag&&(holdCounter>0)) {
        				graphics.drawImage(menuTouming,0,22+menuRowIndex*37,0);
        			}
        		}

        		if(qiupaiImage!=null){
        			// arrowFlip alternates each frame, shifting both paddles 2 px apart and back.
        			// The left paddle is a mirrored 24x24 region of the same image.
        			if(arrowFlip){
        				graphics.drawImage(qiupaiImage, 276,25+ menuRowIndex*37, 0);
        				graphics.drawRegion(qiupaiImage, 0, 0, 24, 24, Sprite.TRANS_MIRROR, 11,25+ menuRowIndex*37, 0);
        			}
        			else{
        				graphics.drawImage(qiupaiImage, 278, 25+menuRowIndex*37, 0);
        				graphics.drawRegion(qiupaiImage, 0, 0, 24, 24, Sprite.TRANS_MIRROR, 9, 25+menuRowIndex*37, 0);
        			}
        		}
        		// The clip window covers the highlighted row. menuTextImage is a strip of 32-px
        		// rows, and the offsets put row (menuRowIndex+menuPageOffset) under the window.
        		// Example: row 2, offset 1 gives clip y 103 and image y 27+12-32=7, so image row
        		// 96/32 = 3 shows.
        		graphics.setClip(menuImgOffsetX, menuImgOffsetY+menuRowIndex*38, 154, 32);
        		if(menuTextImage!=null){
        			graphics.drawImage(menuTextImage, menuImgOffsetX, menuImgOffsetY+menuRowIndex*6-menuPageOffset*32, 0);
        		}
        		if(queDingImage!=null){
        			graphics.drawImage(queDingImage, 2, 209, 0);
        		}
        		break;
        	// Plays the intro animation once. On its last frame the text spacing is zeroed for the
        	// speech bubbles and the scene moves to 100.
        	case 99:
        		graphics.setColor(0);
        		graphics.fillRect(0, 0, screenWidth, screenHeight);
        		introAnimation.update();
        		introAnimation.paint(graphics, 153, 118);
        		if (introAnimation.frameIndex >= introAnimation.currentSequence.frameIndices.length - 1) {
        			animTick = 0;
        			textRenderer.setSpacing(0, 0);
        			changeScene(99, 100, false);
        		}
        		break;
        	case 100:
                animTick++;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                introAnimation.update();
                introAnimation.paint(graphics, 153, 118);

                // Top bubble from tick 6 to 37. One wrapped line is centred vertically at y 16;
                // two lines start at 6 and are 16 px apart.
                if(animTick >= 6&&animTick <=37) {
                	graphics.setClip(100,3, 221, 52);
                    graphics.drawImage(vsImage, 100, 3, 0);
                    wrappedLines = GeometryUtil.splitText(dialogLines[currentStage][0], 200,(char) 0xa, MainCanvas.instance.textRenderer );
                   
                    for (int i = 0; i < wrappedLines.length; i++) {
                        int textX =107;
                        int textY =0;
                        if(wrappedLines.length>1)
                     		   textY =6+i*16; 
                    	else
                    		textY =16+i*16;
                        textRenderer.drawStringDirection(wrappedLines[i], graphics, textX, textY,0,0);
                    }
                   
                    graphics.setClip(0, 0, 320,240);
                }

                // Bottom bubble from tick 19 to 37, the player's reply, with the same one-line and
                // two-line placement moved down to y 213 and 203.
                if(animTick >= 19&&animTick <=37) {
                	graphics.setClip(0,193, 221, 52);
                    graphics.drawImage(vsImage, 0, 140, 0);
                    wrappedLines = GeometryUtil.splitText(dialogLines[currentStage][1], 200,(char) 0xa, MainCanvas.instance.textRenderer);
                    for (int i = 0; i < wrappedLines.length; i++) {
                        int textX = 7; 
                        int textY=0;
                    	if(wrappedLines.length>1)
                 		   textY =203+i*16; 
                    	else
                    		textY =213+i*16;
                        textRenderer.drawStringDirection(wrappedLines[i], graphics, textX, textY,0,0);
                    }
                    graphics.setClip(0, 0, 320,240);
                }
                
                // At tick 37, unless battleMusicPlaying is set, the match can be replaced by the
                // unlock offer (menuChoice 2, scene 124). This happens when neither coin flag is
                // set and the stage is 1 or more, or when only noMoreSkillCoins is set. Otherwise
                // spacing is restored and loading scene 102 starts.
                if (animTick >= 37) {  	
                    if (!battleMusicPlaying) {
                        if (currentStage >= 1&&!noMoreBattleCoins&&!noMoreSkillCoins) {
                            menuChoice = 2;
                            sceneId = 124;
                            return;
                        }
                        if (currentStage >= 0&&!noMoreBattleCoins&&noMoreSkillCoins) {
                            menuChoice = 2;
                            sceneId = 124;
                            return;
                        }
                    }
                    textRenderer.setSpacing(2, 2);
                    changeScene(100, 102, false);
                }
        		break;
        	case SCENE_PLAY:{

                graphics.translate(40, -70);

                //生成背景
                graphics.drawImage(stageBackground, -PingPongCanvas.cameraX, 0, 0);
                backdropSprite.paint(graphics);

                // As in the tutorial scene, but here the trajectory shows whenever the ball is
                // inactive, regardless of power state.
                if (PingPongCanvas.gameState == 99) {
                	fieldSprite.paint(graphics);
                } else {
                    if (!PingPongCanvas.ballActive) {
                    	fieldSprite.paint(graphics);
                    }
                }
                heroSprite.paint(graphics);
                //显示怒气值,必杀数
                if(PingPongCanvas.gameState != 110
                		&& PingPongCanvas.gameState != 108
                		&& PingPongCanvas.gameState != 107
                		&& PingPongCanvas.gameState != 109)
                {
                	if ((imageNuqi != null)&&(imageChenghao!=null)){
                		graphics.drawImage(imageNuqi,180,70, 0);
                    	graphics.drawImage(imageChenghao,205,75, 0);
                	}
                	if(heroSprite!=null)
                    	heroSprite.drawNumberLeft(graphics, 220, 75, MainCanvas.skillCoins);
                	graphics.setColor(0xffffffff);
                }
        		break;}
        	// The loading bar has 8 slots at 30-px pitch, and a segment fills every 5 frames from
        	// frame 9. Ball, trajectory, hero and backdrop are created at frames 14, 19, 29 and
        	// 34, each only if still null, so construction is spread over separate frames. At 49
        	// the match starts, and loadSceneImages for SCENE_PLAY needs ballSprite and heroSprite
        	// to exist by then.
        	case 102:
        		loadFrame++;
        		graphics.drawImage(loadBackground, 0, 0, 0);
        		// The left 160 px of the background are drawn again mirrored at x 160, making a
        		// symmetric full-width image from a half-width asset.
        		graphics.drawRegion(loadBackground, 0, 0, 160, 240, Sprite.TRANS_MIRROR, 160, 0, 0);
        		graphics.drawImage(logoImage, 160, 100, Graphics.VCENTER | Graphics.HCENTER);
                wrappedLines = GeometryUtil.splitText(tipLines[currentStage],  screenWidth - 20,(char) 0xa, textRenderer);
                for (int i = 0; i < wrappedLines.length; i++) {
                    // Centres each tip line inside the width less a 20-px margin: (320 - w + 20)
                    // >> 1.
                    int textX = (screenWidth - textRenderer.stringWidth(wrappedLines[i]) + 20) >> 1;
                    textRenderer.drawText( graphics, wrappedLines[i], textX, 170 + i * 16, 0x9e3e1d, 0xffea00);
                }
        		for (int i=0;i<8;i++){
        			graphics.drawImage(loadBar2, 35+30*i, 215, 0);
        		}
        		if(loadFrame>=9){
        			graphics.drawImage(loadBar1, 37, 217, 0);    			
        		}
        		if(loadFrame>=14){
        			graphics.drawImage(loadBar1, 37+30, 217, 0);
        			if (ballSprite == null) {
                        ballSprite = new Ball();
                    }
        		}
        		if(loadFrame>=19){
        			graphics.drawImage(loadBar1, 67+30, 217, 0);
        			if (fieldSprite == null) {
                    	fieldSprite = new ShotTrajectory();
                    }
        		}
        		if(loadFrame>=24){
        			graphics.drawImage(loadBar1, 97+30, 217, 0);
        		}
        		if(loadFrame>=29){
        			graphics.drawImage(loadBar1, 127+30, 217, 0);
        			if (heroSprite == null) {
                        heroSprite = new PingPongCanvas();
                    }
        		}
        		if(loadFrame>=34){
        			graphics.drawImage(loadBar1, 157+30, 217, 0);
        			if (backdropSprite == null) {
                        backdropSprite = new BackgroundScene();
                    }
        		}
        		if(loadFrame>=39){
        			graphics.drawImage(loadBar1, 187+30, 217, 0);
        		}
        		if(loadFrame>=44){
        			graphics.drawImage(loadBar1, 217+30, 217, 0);
        		}
        		if(loadFrame>=49){
        			changeScene(102, SCENE_PLAY, false);
        		}
        		break;
        	// Pause screen: the frozen match is drawn, then four overlays, then a panel of five
        	// nested rectangles forming a border. In translated coordinates the panel starts at
        	// x=(320>>3)-40=0 and y=120 and is 240x155; each of the six rows is 19 px high at a
        	// 25-px pitch.
        	case SCENE_PAUSE:
        		graphics.translate(40, -70);
                graphics.drawImage(stageBackground, -PingPongCanvas.cameraX, 0, 0);

                backdropSprite.paint(graphics);

                fieldSprite.paint(graphics);

                heroSprite.paint(graphics);
                graphics.setClip(-70, -70, 500, 500);
                graphics.drawImage(PingPongCanvas.overlayImage,-40, 70, 0);
                graphics.drawImage(PingPongCanvas.overlayImage,120, 70, 0);
                graphics.drawImage(PingPongCanvas.overlayImage,-40, 190, 0);
                graphics.drawImage(PingPongCanvas.overlayImage,120, 190, 0);
                
                // draw outer border
                graphics.setColor(0x0);
                graphics.fillRect((screenWidth>>3)-40, screenHeight >> 1, screenWidth - ((screenWidth >> 3) * 2), 155);
                graphics.setColor(0x2a9bf5);
                graphics.fillRect((screenWidth>>3)-40+2, (screenHeight >> 1) + 2, screenWidth - ((screenWidth >> 3) * 2) - 4, 155 - 4);

                // draw inner border
                graphics.setColor(0x027cdd);
                graphics.fillRect((screenWidth>>3)-40+3, (screenHeight >> 1) + 3, screenWidth - ((screenWidth >> 3) * 2) - 6, 155 - 6);

                graphics.setColor(0x261a35);
                graphics.fillRect((screenWidth>>3)-40+5, (screenHeight >> 1) + 5, screenWidth - ((screenWidth >> 3) * 2) - 10, 155 - 10);

                graphics.setColor(0x242141);
                graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) + 7, screenWidth - ((screenWidth >> 3) * 2) - 14, 155 - 14);

                if (pauseMenuIndex == 0) {
                    graphics.setColor(0x4d4c76);
                    graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) + 9, screenWidth - ((screenWidth >> 3) * 2) - 14, 19);
                    textRenderer.drawText( graphics, "商  店", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("商  店")) / 2, (screenHeight >> 1) + 13, 0xad4420, 0xffff00);
                } else {
                	textRenderer.drawText( graphics, "商  店", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("商  店")) / 2, (screenHeight >> 1) + 13, 0x4c6ece, 0xffffff);
                }

                if (pauseMenuIndex == 1) {
                    graphics.setColor(0x4d4c76);
                    graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) + 34, screenWidth - ((screenWidth >> 3) * 2) - 14, 19);
                    textRenderer.drawText( graphics, "返 回 游 戏", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("返 回 游戏")) / 2, (screenHeight >> 1) + 38, 0xad4420, 0xffff00);
                } else {
                	textRenderer.drawText( graphics, "返 回 游 戏", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("返 回 游戏")) / 2, (screenHeight >> 1) + 38, 0x4c6ece, 0xffffff);
                }

                if (pauseMenuIndex == 2) {
                    graphics.setColor(0x4d4c76);
                    graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) + 59, screenWidth - ((screenWidth >> 3) * 2) - 14, 19);
                    textRenderer.drawText( graphics, "游 戏 设 置", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("游 戏 设置")) / 2, (screenHeight >> 1) + 63, 0xad4420, 0xffff00);
                } else {
                	textRenderer.drawText( graphics, "游 戏 设 置", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("游 戏 设置")) / 2, (screenHeight >> 1) + 63, 0x4c6ece, 0xffffff);
                }

                if (pauseMenuIndex == 3) {
                    graphics.setColor(0x4d4c76);
                    graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) + 84, screenWidth - ((screenWidth >> 3) * 2) - 14, 19);
                    textRenderer.drawText( graphics, "游 戏 帮 助", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("返 回 游戏")) / 2, (screenHeight >> 1)+ 88, 0xad4420, 0xffff00);
                } else {
                	textRenderer.drawText( graphics, "游 戏 帮 助", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("返 回 游戏")) / 2, (screenHeight >> 1) + 88, 0x4c6ece, 0xffffff);
                }

                if (pauseMenuIndex == 4) {
                    graphics.setColor(0x4d4c76);
                    graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) +109, screenWidth - ((screenWidth >> 3) * 2) - 14, 19);
                    textRenderer.drawText( graphics, "联 网 挑 战", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("联 网 挑战")) / 2, (screenHeight >> 1)+113, 0xad4420, 0xffff00);
                } else {
                	textRenderer.drawText( graphics, "联 网 挑 战", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("联 网 挑战")) / 2, (screenHeight >> 1) +113, 0x4c6ece, 0xffffff);
                }

                if (pauseMenuIndex == 5) {
                    graphics.setColor(0x4d4c76);
                    graphics.fillRect((screenWidth>>3)-40+7, (screenHeight >> 1) + 134, screenWidth - ((screenWidth >> 3) * 2) - 14, 19);
                    textRenderer.drawText( graphics, "回 主 菜 单", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("返 回 游戏")) / 2, (screenHeight >> 1) + 138, 0xad4420, 0xffff00);
                } else {
                	textRenderer.drawText( graphics, "回 主 菜 单", (screenWidth>>3)-40+7 + (screenWidth - ((screenWidth >> 3) * 2)-14 - textRenderer.stringWidth("返 回 游戏")) / 2, (screenHeight >> 1) + 138, 0x4c6ece, 0xffffff);
                }
                
                // The return-to-menu confirmation draws over the middle of the panel; its labels
                // match key 6 (yes, via the select case) and key 7 (no).
                if ( confirmMenuOpen) {
                    graphics.setColor(0x2a9bf5);
                    graphics.fillRect(-40, (screenHeight >> 1)+48, screenWidth, 2);
                    graphics.fillRect(-40, (screenHeight >> 1)+110, screenWidth, 2);
                    graphics.setColor(0);
                    graphics.fillRect(-40, (screenHeight >> 1)+50, screenWidth, 60);

                    textRenderer.drawOutlinedText("是否回主菜单？", graphics, ((screenWidth - textRenderer.stringWidth("是否回主菜单？")) >> 1)-40, (screenHeight >> 1)+60, 
                    		0xffffff, 0);
                    textRenderer.drawOutlinedText("是", graphics, -35, (screenHeight >> 1)+95,0xffffff,0);
                    textRenderer.drawOutlinedText("否", graphics, screenWidth-textRenderer.stringWidth("否")-45, (screenHeight >> 1)+95, 0xffffff,0);
                }
        		break;
        	// Help text is paged by pageIndex, which keyPressed changes with keys 3 and 4.
        	case 104:
        		 drawFrame(graphics);
                 drawHelpPages(graphics);
				break;
        	case 105:
                drawFrame(graphics);
                // Credits use wrapText with a fixed 240-px width; the newlines in creditsText
                // force the breaks.
                wrappedLines = GeometryUtil.wrapText(creditsText, 240);
                for (int i = 0; i < wrappedLines.length; i++) {
                    int textX = 20;
                    int textY = 21 + i * 16;
                    graphics.setColor(0x92ff);
                    instance.textRenderer.drawStringDirection(wrappedLines[i], graphics, textX, textY, 0x92ff,0);
                }
				break;
        	case 106:
				drawFrame(graphics);
				drawSoundSettings(graphics);
				graphics.drawImage(PingPongCanvas.confirmImage,4, 217, 0);
				break;
        	// Plays the selection animation once. At the last frame loopsRemaining is set to -1
        	// and the intro animation scene 99 follows.
        	case 107:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                selectAnimation.update();
                selectAnimation.paint(graphics, 156, 134);
                if (selectAnimation.frameIndex >= selectAnimation.currentSequence.frameIndices.length - 1) {
                	selectAnimation.loopsRemaining = -1;
        			changeScene(107, 99, false);
        		}
				break;
        	case SCENE_GAMECOMPLETE:
        		 graphics.setColor(0);
                 graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(tongguanImage, screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);

        			// For the first 105 frames the congratulation text and confetti show; after
        			// that the screen darkens and the ending text scrolls up to y 80.
        			if (winTick<105){
        				textRenderer.drawOutlinedText("恭喜你已通关", graphics, (screenWidth-textRenderer.stringWidth("恭喜你已通关"))>>1, screenHeight-30,0xffdd280c, 0x0);
        			}

        			if(winTick<105){
        				for(int i=0;i<leftParticles.length;i++)
        		    	{
        		    		leftParticles[i].paint(graphics);
        		    	}

        		    	for(int i=0;i<rightParticles.length;i++)
        		    	{
        		    		rightParticles[i].paint(graphics);
        		    	}
        			}else{
                         for (int i = 0; i < 7; i++) {
                        	 i++;
                             graphics.drawImage(PingPongCanvas.overlayImage, 0, 0, 0);
                             graphics.drawImage(PingPongCanvas.overlayImage, 160, 0, 0);
                             graphics.drawImage(PingPongCanvas.overlayImage, 0, 120, 0);
                             graphics.drawImage(PingPongCanvas.overlayImage, 160, 120, 0);
                         }
        				endingScrollY-=2;
        		    	if(endingScrollY<80){
        		    		endingScrollY =80;
        		    	}
        		    	wrappedLines = GeometryUtil.splitText(endingText, MainCanvas.screenWidth - 40, '\n', textRenderer);

        		    	for (int i = 0; i < wrappedLines.length; i++)
        		    	{
        		    		int x = 20;
        		    		int y = this.endingScrollY + i * 16;
        		    		instance.textRenderer.drawStringDirection(wrappedLines[i], graphics, x, y,0xffffff,0);
        		    	}
        			}
        			
        			// The back icon appears only once the text has settled at 80, the same
        			// condition keyPressed checks.
        			if(endingScrollY==80){
        				graphics.drawImage(fanhuiImage, screenWidth-fanhuiImage.getWidth()-3, screenHeight-fanhuiImage.getHeight()-3, 0);
        			}
				break;
        	// Short loading text. One to three dots are appended based on loadDots % 4, and once
        	// loadDots passes 2 the tutorial scene 97 is loaded.
        	case 113:{
				graphics.setColor(0x0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);

                StringBuffer loadingLabel = new StringBuffer("加载中");
                if (loadTick % 3 == 0) loadDots++;
                for (int i = loadDots % 4; i > 0; i--)
                   loadingLabel.append(".");
                
                // Centred on the width of the dotless label so the text does not shift as dots are
                // added.
                int loadingTextX = (screenWidth - graphics.getFont().stringWidth("加载中")) >> 1;
                
                graphics.drawString(loadingLabel.toString(), loadingTextX, screenHeight >> 1, 0);
                if (loadDots > 2)
    		    {
    		    	changeScene(113, 97, false);
    		    }
				break;
        	}
        	case 115:
				drawDialog(graphics,"",infoText,"","返回");
				break;
        	case SCENE_BUY:
				drawShop(graphics);
				break;
        	case 118:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffffff);
                if(noMoreBattleCoins){
                    drawDialog( graphics, "", "您的再战币不足,请到商店进行购买。", "确定", "");
                }
                else
                	drawDialog( graphics, "", "您已没有再战币！", "确定", "");
				break;
        	case 119:
				// Scores over 10000 are clamped before display; a score of 0 or less gets the
				// message without the confirm label, so it cannot be uploaded.
				if(score >10000)//qq积分限制最大值
	            	score = 10000;
	            if(score>0&&score<=10000){
	            	drawDialog( graphics, "", "您现在的积分为："+score+"分。你可以免费上传QQ游戏积分参与排名(不含通信费)，与本游戏的其他玩家和QQ好友进行挑战，还有机会赢取游戏奖励，进入游戏论坛查看更多详细PK战况！是否上传？", "确定", "返回");
	            }
	            else{
	            	drawDialog( graphics, "", "您现在的积分为："+score+"分。当积分大于0时才可以上传积分参与排名，与本游戏的其他玩家和QQ好友进行挑战，还有机会赢取游戏奖励，进入游戏论坛查看更多详细PK战况！", "", "返回");
	            }
        		break;
	        // Ranking table. Rows are 2 px taller than the small font, clipped to a window of
	        // whole rows, ((240-115)/fh)*fh px high, and shifted by rankScrollOffset. At most 10
	        // rows are drawn even if more were received.
	        case 120:{
			    graphics.setColor(0xf7b707);
			    graphics.fillRect(0, 0, screenWidth, screenHeight);

			    String rankTitle = "排行榜";
				drawOutlinedText( graphics, rankTitle, (screenWidth - graphics.getFont().stringWidth(rankTitle)) / 2, 12, 0x0, 0xffd000);

			    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			    int fontHeight = graphics.getFont().getHeight() + 2;
			    int charWidth = graphics.getFont().stringWidth("国");
			    
			    graphics.setColor(0xffffff);
			    graphics.drawString("排名", 20, 55, 0);
			    graphics.drawString("玩家姓名", 120, 55, 0);
			    graphics.drawString("积分", 290, 55, 0);

			    if (rankRows != null) {
			    	for (int i = 0; i < 10; i++) {
			    		if (i < rankRows.length) {
			    			// The clip is set inside the loop; it is only reset after the loop,
			    			// before the footer labels are drawn.
			    			graphics.setClip(0, 75, screenWidth, ((screenHeight - 115) / fontHeight) * fontHeight);
			    			graphics.drawString("" + (i + 1), 20 + charWidth, 75 + i * fontHeight + rankScrollOffset, Graphics.TOP | Graphics.HCENTER);
			    			graphics.drawString(rankRows[i][1], 120 + charWidth * 2, 75 + i * fontHeight + rankScrollOffset, Graphics.TOP | Graphics.HCENTER);
			    			graphics.drawString(rankRows[i][0], 290 + charWidth, 75 + i * fontHeight + rankScrollOffset, Graphics.TOP | Graphics.HCENTER);
			    		}
			    	}
			    }

			    graphics.setClip(0, 0, screenWidth, screenHeight);
			    drawOutlinedText( graphics, "进入挑战专区", 0, screenHeight - 20, 0xff0000, 0xffd000);
			    drawOutlinedText( graphics, "返回", screenWidth - charWidth * 2, screenHeight - 20, 0x50D0,0xffffff);
				break;
	        }
        	// Same layout as scene 118, but the dialog text names skill coins. The message choice
        	// tests noMoreBattleCoins here too.
        	case 121:
			    graphics.setColor(0x0);
			    graphics.fillRect(0, 0, screenWidth, screenHeight);
			    graphics.setColor(0xffffffff);
				if(noMoreBattleCoins){
					drawDialog( graphics, "", "您的必杀币不足,请到商店进行购买。", "确定", "");
				}
				else
					drawDialog( graphics, "", "您已没有必杀币！", "确定", "");
				break;
        	// Shows loadingBuffer, which run() replaces with the failure text when the timeout
        	// expires.
        	case 122:
        		 graphics.setColor(0x0);
                 graphics.fillRect(0, 0, screenWidth, screenHeight);
                 graphics.setColor(0xffffff);
                 graphics.drawString(loadingBuffer.toString(), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
				break;
        	case 123:
        		 drawFrame( graphics);
        		 graphics.setColor(0x92ff);
                 graphics.setFont(smallFont);
                 // The x position is computed with largeFont widths while the text is drawn in
                 // smallFont.
                 graphics.drawString( paymentResultText, (screenWidth - largeFont.stringWidth(paymentResultText)) / 2, screenHeight / 2, Graphics.LEFT | Graphics.BOTTOM);
				break;
        	// Offer text for the item in menuChoice. For the unlock, the message is rebuilt each
        	// frame to match how many messages the current mode needs and whether one has already
        	// been sent.
        	case 124:
        		 drawFrame( graphics);
             	graphics.drawImage(PingPongCanvas.confirmImage, 3,209, 0);
                if(menuChoice==2){
                	if(purchaseStage == 0)
                	{
                		if(SmsSender.mode==0)
                			shopMessages[2] = "只需4元，立即开启所有模式，迎战世界5大顶尖高手，赶快激活吧！短信计费：需支付信息费4元，需发送2条短信，2元/条（不含通信费）。Q点计费：需支付40Q点";
                		else
                			shopMessages[2] = "只需4元，立即开启所有模式，迎战世界5大顶尖高手，赶快激活吧！短信计费：需支付信息费4元，需发送1条短信，4元/条（不含通信费）。Q点计费：需支付40Q点";
                	}else if(purchaseStage == 1)
                		shopMessages[2] = "只需4元，立即开启所有模式，迎战世界5大顶尖高手，赶快激活吧！短信计费：需支付信息费4元，需发送2条短信，2元/条（不含通信费）。已发送1条，还需1条。Q点计费：需支付20Q点";
                }
                 
                // Lines are 25 px apart starting a quarter of the way down.
                wrappedLines = GeometryUtil.splitText(shopMessages[menuChoice], MainCanvas.screenWidth - 40, '\n', textRenderer);
               
                for (int i = 0; i < wrappedLines.length; i++)
                {
                    int x = 20;
                    int y = MainCanvas.screenHeight/4 + i * 25;
                    graphics.setColor(0x92ff);
                    instance.textRenderer.drawStringDirection(wrappedLines[i], graphics, x, y, 0x92ff,0);
                }
				break;
        	case 126:
        		drawBuyMenu(graphics);
				break;
        	// SMS progress. The text is replaced by onResult when the send finishes.
        	case 127:{
        		drawFrame(graphics);
        		String smsMessage = smsStatusText.toString();
        		graphics.setColor(0x92ff);
	            graphics.setFont(smallFont);
                graphics.drawString(smsMessage, (screenWidth - smallFont.stringWidth(smsMessage)) / 2, screenHeight / 2,Graphics.LEFT | Graphics.BOTTOM);
				break;
        	}
        	default:
        		break;
		}
    }
    /**
     * Frame loop, running forever on its own thread. It updates the loading timeout, runs the
     * per-scene simulation, paints synchronously, then waits until 80 ms have passed since the
     * frame started.
     */
    public void run() {
        while (true) {
        	frameStartMillis = System.currentTimeMillis();
            
            // Counts frames while a network wait is armed; 300 frames is about 24 s at the 80 ms
            // frame budget.
            if(loadingTimeoutActive){
                loadingTimer++;
                if (loadingTimer > 300) {
                	loadingTimeoutActive = false;
                  loadingTimer = 0;
                }
            }
            
            // The text is replaced only if it still reads the initial loading text, so a response
            // that arrives first is not overwritten.
            if ((MainCanvas.sceneId == 122)&&(!MainCanvas.loadingTimeoutActive)
					&&(loadingBuffer.toString().equals("加载中..."))){
				loadingBuffer.delete(0, loadingBuffer.length());
				loadingBuffer.append("联网失败，任意键返回");
			}

            switch (sceneId) {
                // Shows the first image for 20 ticks and the second until 40, reloading it from
                // the resource each tick. At 40 the music prompt follows and the image is dropped.
                case SCENE_SPLASH:
                	introTick++;
                	try {
                        if (introTick < 20) {
                        	introScrollPos += 20;
                        	splashImage= Image.createImage("/sp.png");
                        } else if (introTick >= 20&&introTick<=40) {
                        	introScrollPos += 20;
                            splashImage=Image.createImage("/HKN.png");
                        }
                    } catch (IOException e) {
                    }
                	if (introTick >= 40) {
                		changeScene(SCENE_SPLASH,94,false);
                		splashImage=null;
                	}
                    break;
                // Tutorial simulation. Every step sits in its own try/catch because an exception
                // escaping run() would end the frame thread and freeze the game.
                case 97:
                	try{
                		if(PingPongCanvas.gameState != 109 && PingPongCanvas.endingPending)
                			fieldSprite.tick();
                	}catch (Exception e2) {
                	}
                	try{
                	// In game state 103 the last pressed key is fed to the hero every frame.
                	// keyReleased sets lastKey to -1000, which ends that input.
                	if(PingPongCanvas.gameState == 103){
                		heroSprite.handleKeyPressed(lastKey);
                	}
                	}catch (Exception e1) {
                	}
                	try{
                		heroSprite.update();
                	}catch (Exception e1) {
                	}
                	// The ball chases the landing point only while a shot is in flight, no point
                	// has been scored, no super shot is active and the ball is not in states 100,
                	// 101, 105 or 106.
                	if(ShotTrajectory.inFlight
                			&&Ball.state!=105
                			&&Ball.state!=106
                			&&Ball.state!=100
                			&&Ball.state!=101
                			&&PingPongCanvas.gameState != 106
                			&&!ShotTrajectory.scored&&!ShotTrajectory.firstStageSuper&&!ShotTrajectory.secondStageSuper){
                		try{
                		ballSprite.runTo(ShotTrajectory.landingX,ShotTrajectory.landingY);
                		}catch (Exception e1) {
                		}
                	}
                	break;
                // Auto-repeat for held left and right: the key is re-sent every 4th frame, and
                // sending resets the count.
                case SCENE_PLAY:
                	if(pressedUp||pressedDown){
                		holdTicks++;
                	}
                	if(pressedUp&&holdTicks>3){
                		keyPressed(3);
                		holdTicks=0;
                	}
                	if(pressedDown&&holdTicks>3){
                		keyPressed(4);
                		holdTicks=0;
                	}
                	
                	try{
                	// The trajectory advances only outside the listed pause, intro and
                	// end-of-rally states of the game and the ball.
                	if(PingPongCanvas.gameState != 105
                			&&PingPongCanvas.gameState != 99
                			&&PingPongCanvas.gameState != 106
                			&&PingPongCanvas.gameState != 107
                			&&PingPongCanvas.gameState != 108
                			&&PingPongCanvas.gameState != 110
                			&&PingPongCanvas.gameState != 109
                			&&Ball.state != 106
                			&&Ball.state != 105
                			&&Ball.state != 100
                			&&Ball.state != 107)
                		{fieldSprite.tick();}
                	}catch (Exception e2) {
                	}
                	if(PingPongCanvas.gameState == 103){
                		heroSprite.handleKeyPressed(lastKey);
                	}
                	try{
                	heroSprite.update();}catch (Exception e1) {
                	}

                	// Unlike the tutorial, a super shot still lets the ball move when
                	// superWillBreak is set, meaning the super shot is broken and the ball keeps
                	// chasing the landing point.
                	if(ShotTrajectory.inFlight
                			&&Ball.state != 105
                			&&Ball.state != 106
                			&&Ball.state != 100
                			&&Ball.state != 101
                			&&Ball.state != 99
                			&&Ball.state != 107
                			&&PingPongCanvas.gameState != 106
                			&&PingPongCanvas.gameState != 107
                			&&!ShotTrajectory.scored
                			&&(!ShotTrajectory.firstStageSuper&&!ShotTrajectory.secondStageSuper||(ShotTrajectory.firstStageSuper||ShotTrajectory.secondStageSuper)&&ShotTrajectory.superWillBreak)){
                		try{
                			ballSprite.runTo(ShotTrajectory.landingX,ShotTrajectory.landingY);
                		}catch (Exception e1) {
                		}
                	}
                	break;
                // Confetti spawner. Left pieces use sequences 0..2 and spawn every frame; right
                // pieces use 3..5 and spawn every 8th frame.
                case SCENE_GAMECOMPLETE:
                	try{
					particleTick++;
			    	winTick++;
			    	
			    	// Before frame 80 the left index wraps at 40 and the right at 10, so only the
			    	// first slots cycle. From frame 80 the indices run on to 120 and 20 and then
			    	// stop spawning. A slot is restarted only if its piece is no longer visible.
			    	if(winTick%1==0&&leftParticleIndex<120){
			    		int pieceSequence=Math.abs(random.nextInt()%3);
			    		// Spawn x is 0..239, the width of the 240-px layout, and pieces start 20
			    		// px above the top edge.
			    		int pieceX=Math.abs(random.nextInt()%240);
			    		
			    		if(!leftParticles[leftParticleIndex].visible){
			    			leftParticles[leftParticleIndex].start(pieceSequence, pieceX, -20, 5);
			    		}
			    		
			    		leftParticleIndex++;
			    		if(leftParticleIndex>=40&&winTick<80){
			    			leftParticleIndex=0;
			    		}
			    	}
			    	if(particleTick%8==0&&rightParticleIndex<20){
			    		int pieceSequence = Math.abs(random.nextInt()%3);
			    		int pieceX = Math.abs(random.nextInt()%240);
			    		
			    		if(!rightParticles[rightParticleIndex].visible){
			    			rightParticles[rightParticleIndex].start(pieceSequence+3, pieceX, -20, 15);
			    		}
			    		
			    		rightParticleIndex++;
			    		if(rightParticleIndex>=10&&winTick<80){
			    			rightParticleIndex=0;
			    		}
			    	}
			    	
					// Only visible pieces are updated, so finished pieces cost nothing until a
					// slot is reused.
					for(int i=0;i<leftParticles.length;i++)
			    	{
			    		if(leftParticles[i].visible)
				    		leftParticles[i].update();
			    	}
			    	
			    	for(int i=0;i<rightParticles.length;i++)
			    	{
			    		if(rightParticles[i].visible)
				    		rightParticles[i].update();
			    	}
                	}catch (Exception e1) {
                	}
                    break;
                default:
                    break;
            }
            
            // serviceRepaints blocks until paint has run, so the state that paint advances moves
            // in step with the 80 ms loop.
            repaint();
            serviceRepaints();

            // Waits out the rest of the 80 ms frame; a frame that already took longer starts the
            // next one immediately.
            while (System.currentTimeMillis() - frameStartMillis < 80){
            	if(sleepWhenIdle) 
            		Thread.yield();
            	else
            		try
                    {
                        Thread.sleep(40L);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    } 
            }
        }
    }
    
    /**
     * Handles a key press for the current scene. The absolute value maps negative device codes to
     * positive ones; as used here 1/2 move up and down, 3/4 left and right, 5 fires, 6 is the left
     * soft key (confirm) and 7 the right soft key (back).
     */
    public void keyPressed(int keyCode) {
        lastKey = Math.abs(keyCode);
        switch(sceneId){
    	case 0:
    		switch(lastKey){
            case 3:
            // Left and right cycle through recommendations 0..4, wrapping at both ends, and load
            // the matching image each time.
            case Canvas.KEY_NUM4:
            	recommendIndex--;
            	if(recommendIndex<0)
            		recommendIndex=4;
           	 	loadRecommendImage();
            	break;
            case 4:
            case Canvas.KEY_NUM6:
            	recommendIndex++;
            	if(recommendIndex>4)
            		recommendIndex=0;
           	 	loadRecommendImage();
            	break;
            case 6:
            	// Looks up which brand lists the running model. The break only leaves the inner
            	// loop; if nothing matches, modelBrandIndex keeps its previous value, 0 at first.
            	for (int i = 0; i < phoneModels.length; i++) {
					for (int j = 0; j < phoneModels[i].length; j++) {
						if(Gateway.appDescription.equals(phoneModels[i][j])){
							modelBrandIndex=i;
							break;
						}
					}
				}
            	openDownloadUrl(recommendCodes[recommendIndex], phoneBrands[modelBrandIndex], Gateway.appDescription);
            	break;
            case 7:
            	clearRecommendImage();
                changeScene(0, SCENE_MENU, false);
                break;
    		}
    		break;
        // Resume screen: any key except code 11 restores the music flag saved by hideNotify,
        // restarts the track for the saved scene, and returns to that scene without reloading its
        // resources.
        case 91:
        	if(lastKey!=11){
        		musicOnFlag=musicWasPlaying;
        	    if(musicOnFlag){
        	    	switch(savedSceneId){
        	    		case 92:
        	    			// The story has music only from page 3 on, so earlier pages stay
        	    			// silent.
        	    			if(storyIndex>=3)
        	    				bgMusicCx.play(false);
        	    			break;
        	    		case 95:
				        case SCENE_MENU:
				        case 105:
				        case 109:
				        	bgMusicMain.play(false);
				        	break;
				        case 96:
				        	bgMusicMenu.play(false);
				        	break;
				        case 97:
				        	bgMusicStage.play(false);
				        	break;
				        case SCENE_PLAY:
				        case SCENE_PAUSE:
				        case SCENE_GAMECOMPLETE:
				        	bgMusicRussia.play(false);
				        	break;
				        case 104:
				        case 106:
				        	switch(returnSceneId){
				        		case SCENE_MENU:
				        			bgMusicMain.play(false);
				        			break;
				        		case SCENE_PLAY:	
				        		case SCENE_PAUSE:
				        			bgMusicRussia.play(false);
				        			break;
				        	}
				        	break;
        	    	}
        	    }
        	    sceneId=savedSceneId;      
        	}
             break;
        // The skip key goes straight to the tutorial; changeScene runs the cleanup written for
        // scene 96 rather than for 92.
        case 92:
        	if(tutorialShown&&lastKey == 7){
        		bgMusicMenu.stop();
				changeScene(96, 97, false);
        	}
        	switch (storyIndex) {
    		// On scrolling pages, the first confirm press snaps the text to its resting position
    		// and the second moves to the next page.
    		case 0:
    			if (lastKey == 103||lastKey == 5)
    			{
    				if (scrollY > wrapTopY)
    					scrollY = wrapTopY;
    				else
    				{
    					wrappedLines=null;
    					storyIndex =1;
    					scrollY = 260;
    				}
    			}
    			break;

    		case 1:
    			if (lastKey == 103||lastKey == 5)
    			{
    				if (scrollY> wrapTopY)
    					scrollY = wrapTopY;
    				else
    				{
    					wrappedLines=null;
    					storyIndex =2;
    					scrollY = 260;
    				}
    			}
    			break;

    		case 2:
    			if (lastKey == 103||lastKey == 5)
    			{
					wrappedLines=null;
					storyIndex =3;
					scrollY = 260;
					if(musicOnFlag){
    					bgMusicMenu.stop();
    					bgMusicCx.play(false);
    				}
    			}
    			break;

    		case 3:
    			if (lastKey == 103||lastKey == 5)
    			{
    				wrappedLines=null;
					storyIndex =4;
					scrollY = 260;
					// Pressing ahead lands the portraits at 2 and 8 instead of their slide-in
					// start positions. The paint clamps then carry them to 42 and 48 within a
					// couple of frames.
					portraitX = 2;
    			}
    			break;

    		case 4:
    			if (lastKey == 103||lastKey == 5)
    			{
    				wrappedLines=null;
					storyIndex =5;
					scrollY = 260;
					portraitX = 8;
    			}
    			break;

    		case 5:
    			if (lastKey == 103||lastKey == 5)
    			{
    				if (scrollY> wrapTopY)
    					scrollY = wrapTopY;
    				else
    				{
    					if(musicOnFlag)
    						bgMusicMenu.stop();
    					// Ends the story the same way the timer does, but also stops the menu
    					// music first.
    					changeScene(92, 113, false);
    				}
    			}
    			break;
    		}
        	break;
        case 94:
        	// Either answer moves on to the cover; only the music flag differs.
        	if(lastKey == 6){
        		musicOnFlag=true;
        		changeScene(94,95,false);
        	}
        	if(lastKey == 7){
        		musicOnFlag=false;
        		changeScene(94,95,false);
        	}
        	break;
        // Any key leaves the cover. If music is on, the main track is swapped for the menu track
        // that plays under the intro CG.
        case 95:
        	if(musicOnFlag){
        		bgMusicMain.stop();
        		bgMusicMenu.play(false);
        	}
    		changeScene(95,96,false);
        	break;
        case 96:
        	if(tutorialShown&&lastKey == 7){
        		bgMusicMenu.stop();
				changeScene(96,113, false);
        	}
        	break;
        case 97:
        	// Exits the tutorial only on runs after the first. The hero's input and shot flags are
        	// cleared, super shots are cancelled and the ball is moved off-screen before the
        	// switch to the menu.
        	if (lastKey == 7 && !tutorialPendingAtStart) {
            	inTutorial = false;
            	ShotTrajectory.secondStageSuper = false;
				ShotTrajectory.firstStageSuper = false;
            	heroSprite.leftHeld = false;
			    heroSprite.rightHeld = false;
			    heroSprite.shotLaunched = false;
			    heroSprite.hitFlag = false;
			    heroSprite.hitFlagAlt = false;
			    heroSprite.shotArmed = false;
			    heroSprite.superReleased = false;
				instance.fieldSprite.ballY = instance.fieldSprite.ballX= -30;
				heroSprite.shotType=0;
				if(musicOnFlag){
    				bgMusicStage.stop();
    				bgMusicMain.play(false);
    			}
				changeScene(97,MainCanvas.SCENE_MENU, false);
			}
        	// This also runs after the exit above. By then changeScene has nulled heroSprite, so
        	// the call throws and the catch absorbs it.
        	try{
				heroSprite.handleKeyPressed(lastKey);
			}catch (Exception e) {
			}
            break;
           
		case SCENE_MENU:
             switch (lastKey)
             {
                 case 1:
                 case 116:
                	 // Up and down are ignored while the confirm countdown runs, so the
                	 // highlighted row cannot change before its action fires.
                	 if (holdCounter == 0)
                     {
                         this.moveMenuUp();
                     }
                     break;
                 case 2:
                 case 98:
                     if (holdCounter == 0 )
                     {
                         this.moveMenuDown();
                     }
                     break;
                 case 5:
                 case 6:
                 case Canvas.KEY_NUM5:
                     if (holdCounter == 0)
                     {
                         holdCounter = 8;
                     }
                     break;
             }
             break;
        case SCENE_PLAY:
        	if (lastKey == 3) {
                pressedUp = true;
            } else	if (lastKey == 4) {
                pressedDown = true;
            }
        	// While a match intro is playing, only the star key is accepted; it ends the intro and
        	// resets the ball animation.
        	if (PingPongCanvas.transitioning) {
                if (lastKey == Canvas.KEY_STAR) {
                    PingPongCanvas.transitioning = false;
                    Ball.sprite.setSequence(0);
                    Ball.sprite.resetFrame();
                    heroSprite.dialogueTick = 0;
                }
                break;
            }
        	// Keys go to the hero unless the ball is in state 107 or the trajectory's blast
        	// animation is on sequence 1.
        	if ((Ball.state != 107) && (fieldSprite.blastAnimation.sequenceIndex != 1)) {
                heroSprite.handleKeyPressed(lastKey);
            }
        	break;
            
        case SCENE_PAUSE:
        	switch(lastKey){
        		case 1:
        		case 116:
        			// Moving is blocked while the confirmation is open, but the wrap check still
        			// runs, keeping the index in 0..5.
        			if(!confirmMenuOpen)
        				pauseMenuIndex--;
        			if(pauseMenuIndex<0){
        				pauseMenuIndex=5;
        			}
        			break;
        		case 2:
        		case 98:
        			if(!confirmMenuOpen)
        				pauseMenuIndex++;
        			if(pauseMenuIndex>5){
        				pauseMenuIndex=0;
        			}
        			break;
        		case 5:
        		case 6:
        		case Canvas.KEY_NUM5:
        			switch(pauseMenuIndex){
        				// The shop returns to the match; menuChoice is reset so the shop opens on
        				// its first item.
        				case 0:
        					returnSceneId=SCENE_PLAY;
        					changeScene(SCENE_PAUSE, SCENE_BUY, false);
	                		menuChoice=0;
        					break;
        				case 1:
        					sceneId=SCENE_PLAY;
        					pauseMenuIndex=0;
        					break;
        				case 2:
        					returnSceneId=SCENE_PLAY;
        					sceneId=106;
        					break;
        				case 3:
        					returnSceneId=SCENE_PLAY;
        					sceneId=104;
        					break;
        				case 4:
        					returnSceneId=SCENE_PLAY;
        					Gateway.mboxClient.openPage(1, 10);
        					break;
        				case 5:
        					// Returning to the menu needs two presses: the first opens the
        					// confirmation, the second confirms. Before leaving, the ball, shadow
        					// and trail points move to -400 so nothing from this match is drawn if
        					// the objects are reused.
        					if(confirmMenuOpen){
	        					instance.fieldSprite.ballY=instance.fieldSprite.ballX=-400;
	        					instance.heroSprite.playerX=PingPongCanvas.courtPositions[1][0];
	        					for (int i = 0; i < 4; i++) {
									for (int j = 0; j < 2; j++) {
										fieldSprite.trailHistory[i][j]=
											fieldSprite.trailPoints[i][j]=-400;
									}
								}
	        					fieldSprite.shadowX=
	        					fieldSprite.shadowY=-400;
	        					changeScene(SCENE_PAUSE, SCENE_MENU, false);
	        					pauseMenuIndex=0;
	        					confirmMenuOpen =false;
        					}
        					else{
        						confirmMenuOpen= true;
        					}
							break;
        			}
        			break;
        		case 7:
        			if(confirmMenuOpen)
        				confirmMenuOpen=false;
        			else{
	        			sceneId=SCENE_PLAY;
						pauseMenuIndex=0;
        			}
        			break;
        	}
        	break;
        case 104:
        	switch (lastKey) {
        		case 3:
        			// Pages run from 0 to pageCount, which drawHelpPages recomputes on every
        			// paint.
        			if (pageIndex > 0) {
        				pageIndex--;
        			}
        			break;
        		case 4:
        			if (pageIndex < pageCount) {
        				pageIndex++;
	            	}
        			break;
	            case 7: sceneId = returnSceneId;
	                    settingsRow = 0;
	                    break;
        	}
        	break;
        case 105:
        	if(lastKey == 7){
        		sceneId = SCENE_MENU;
        	}
        	break;
        case 106:
            switch (lastKey) {
                case 5:
                case 6:
                case KEY_NUM5:
                    // Row 0 toggles music and starts or stops only the track of the scene settings
                    // will return to; row 1 flips soundToggleState.
                    switch (settingsRow) {
                    	case 0:
        	                musicOnFlag=!musicOnFlag;
        	                if(musicOnFlag){
        	                	switch(returnSceneId){
        	        				case MainCanvas.SCENE_MENU:
        	        					bgMusicMain.play(false);
        	        					break;
        	        				case SCENE_PLAY:	
        	        					bgMusicRussia.play(false);
        	        					break;
        	        			}
        	                }
        	                else{
        	                	switch(returnSceneId){
        	        	    		case MainCanvas.SCENE_MENU:
        	        	    			bgMusicMain.stop();
        	        	    			break;
        	        	    		case SCENE_PLAY:	
        	        					bgMusicRussia.stop();
        	        	    			break;
        	        	    	}
        	                }
        	                break;
                        case 1:
                            soundToggleState = !soundToggleState;
        	                break;
                    }
                    break;
                case 7:sceneId = returnSceneId;
                		settingsRow = 0;
                    break;
            }
            break;
        case SCENE_GAMECOMPLETE:
			// The back key works only after the ending text has settled. It sets pendingScene to
			// 98 and opens score upload scene 119.
			if (lastKey == 7 && endingScrollY==80) {
				pendingScene = 98;
				changeScene(SCENE_GAMECOMPLETE, 119, false);
			}
			break;
        case 115:
        	 if(lastKey == 7){
                 changeScene(115, SCENE_MENU, false);
             }
        	 break;
        case SCENE_BUY: {
        	switch(lastKey){
        		case 1:
        		case 50: {
            		// The shop lists only two items, so menuChoice stays in 0..1 here; the unlock
            		// (2) is reached only through scene 100.
            		if (menuChoice > 0) menuChoice--;
            		break;
            	}
        		case 2:
        		case 56: {
            		if (menuChoice < 1) menuChoice++;
            		break;
            	}
        		case 6:
        			// The confirm key opens the offer text for the highlighted item; lastScene
        			// keeps the shop's id.
        			lastScene=sceneId;
    				sceneId=124;
        			break;
        		case 7:
        			// All three branches return to the match, whichever dialog led to the shop.
        			if(returnSceneId==118){
                		sceneId=SCENE_PLAY;
        			}
                	else if(returnSceneId==121){
                		sceneId=SCENE_PLAY;
        			}
        			else{
        				sceneId=SCENE_PLAY;
        			}
        			break;
        	}
        	break;
        }
        case 118:
        	switch (lastKey) {
        		case 6:
        			// When noMoreBattleCoins is set, confirm opens the pause screen on its shop
        			// entry with battle coins preselected; otherwise it returns to the menu.
        			if(noMoreBattleCoins){
        				returnSceneId=118;
        				sceneId = SCENE_PAUSE;
        				pauseMenuIndex=0;
        				menuChoice = 0;
        			}else
        				changeScene(118, SCENE_MENU, false);
        			break;
        	}
        	break;
        case 119:
        	// An upload is sent only for scores in 1..10000; the reply comes back through
        	// onResponse, which shows it in scene 115.
        	if(lastKey == 6 && score>0 && score<=10000){
        		Gateway.mboxClient.uploadScore(score,"",0,0,"","","");
        	}
        	if(lastKey == 7){
        		changeScene(119, SCENE_MENU, false);
			}
        	break;
        case 120:
        	if(lastKey == 7){
        		changeScene(120, SCENE_MENU, false);
        	}else if(lastKey == 6){
        		Gateway.mboxClient.openPage(1, 10);
        	}else if(lastKey == 2){
        		// Scrolls one row (largeFont height + 2) per press until the offset reaches
        		// -(rows+7)*rowHeight + screenHeight. Up returns toward 0 and stops there.
        		if(rankScrollOffset>-(rankRows.length+7)*(largeFont.getHeight()+2)+MainCanvas.screenHeight)
    		    	rankScrollOffset-=largeFont.getHeight()+2;
        	}
	         else if(lastKey == 1 && rankScrollOffset<0){
		         rankScrollOffset+=largeFont.getHeight()+2;
        	}
        	break;
        case 121:
        	switch (lastKey) {
        		case 6:
        			if(noMoreBattleCoins){
        				returnSceneId=121;
        				sceneId = SCENE_PAUSE;
        				pauseMenuIndex=0;
        				menuChoice = 1;
        			}
        			else
        				sceneId = SCENE_PLAY;
        			break;
        	}
        	break;
        case 122:
        	// A key is accepted only after the timeout has replaced the text with the failure
        	// message, and it returns to the menu.
        	if(loadingBuffer.toString().equals("联网失败，任意键返回")){
        		changeScene(120, SCENE_MENU, false);
        	}
        	break;
        case 123:
            if (lastKey == 7) {
            	// After an unlock payment: if more messages are still needed and one has been
            	// paid, the offer reappears for the next one; if none is paid yet, the menu
            	// follows; once complete, changeScene(125, 99) starts the opponent intro.
            	if (pendingScene == 124 && menuChoice == 2) {
            		if (purchaseStage < purchaseStageMax) {
            			if (purchaseStage > 0) {
            				sceneId = 124;
            			}else
            				changeScene(123, 98, false);
            			break;
            		}
            		changeScene(125, 99, false);
            		break;
            	}
                // Results of the coin purchases always return to the match.
                sceneId = SCENE_PLAY;
            }
            break;
        case 124:
        	 switch(lastKey){
        	// Both soft keys mark noMoreSkillCoins and save before leaving. Confirm goes to
        	// payment-method scene 126, and pendingScene 124 tells the callbacks that the payment
        	// came from here.
        	case 6:
        		noMoreSkillCoins=true;
				saveData();
				pendingScene = 124;
				sceneId = 126;
        		break;
        	case 7:
        		noMoreSkillCoins=true;
			    saveData();
				// Back returns to the shop for coin items, or to the menu for the unlock.
				switch (menuChoice) {
				case 0:
				case 1:
					changeScene(124, 117, false);
					menuChoice = 0;
					break;
				case 2:
					changeScene(124, 98, false);
					break;
				}
				break;
        	} 
			break;
        case 126:
        	switch (lastKey) {
        		// Up and down clamp ratingChoice to 0..1, so neither direction wraps.
        		case 1:
        			ratingChoice --;
        			if(ratingChoice<=0)
        			{
        				ratingChoice = 0;
        			}
        			break;
        		case 2:
        			ratingChoice ++;
        			if(ratingChoice>=1)
        			{
        				ratingChoice = 1;
        			}
        			break;
        		case 6:
        			// SMS payment. The scene switches to 127 before queueing, so the status screen
        			// is up when onResult rewrites its text. In mode 0 the unlock queues two
        			// sends.
        			if(ratingChoice==0){
        				if(pendingScene==124){
        					switch(menuChoice){
        						case 0:
        							smsStatusText.delete(0, smsStatusText.length());
        							smsStatusText.append("短信发送中...");
        							sceneId = 127;
        							SmsSender.queueSend("02","02",this);
        							break;
        						case 1:
        							smsStatusText.delete(0, smsStatusText.length());
        							smsStatusText.append("短信发送中...");
        							sceneId = 127;
        							SmsSender.queueSend("02","03",this);
        							break;
        						case 2:
        							smsStatusText.delete(0, smsStatusText.length());
        							smsStatusText.append("短信发送中...");
        							sceneId = 127;
        							if(SmsSender.mode==0){
        								SmsSender.queueSend("01","01",this);
        								SmsSender.queueSend("01","01",this);
        							}
        							else if(SmsSender.mode==1){
        								SmsSender.queueSend("01","01",this);
        							}
        							break;
        					}
        				}
        			}
        			else if(ratingChoice==1 && pendingScene==124){
        				switch(menuChoice){
        					case 0:
        					case 1:
        						Gateway.mboxClient.pay(1, 20, "416402" ,"", "");
        						break;
        					case 2:
        						if(SmsSender.mode==0&&purchaseStage==1)	
        							Gateway.mboxClient.pay(1, 20, "416401" ,"", "");
        						else 
        							Gateway.mboxClient.pay(1, 40, "416401" ,"", "");
        						break;
        				}
        			}
        			break;
        		case 7:
        			sceneId = pendingScene;
        			break;
        	}
        	break;
        // SMS status keys are accepted only once onResult has written a final text; until then any
        // key is ignored.
        case 127:{
			String statusText = smsStatusText.toString();
            // A failed unlock send returns to the menu; return skips the general handling below.
            if ((pendingScene == 124) && (menuChoice == 2) && (statusText.equals("发送失败，任意键返回"))) {
                changeScene(127, 98, false);
                return;
            }
            if ((pendingScene == 124) && (menuChoice == 2) && (statusText.equals("发送成功，任意键返回"))) {
                // A successful unlock step returns to the offer if more sends are needed and one
                // is paid, or starts the opponent intro once the stages are complete.
                if (purchaseStage < purchaseStageMax) {
                	if(purchaseStage>0){
                		sceneId = 124;
                	}
                } else {
                    changeScene(125, 99, false);
                }
                return;
            }
            // Coin purchases go back to the match. An unlock that reaches this point goes to
            // loading scene 102.
            if (statusText.equals("发送成功，任意键返回") || statusText.equals("发送失败，任意键返回")) {
            	if (menuChoice != 2) {
                    sceneId = SCENE_PLAY;
                } else {
                    sceneId = 102;
                }
            }
			break;
        }
            default:break;
    	}
    }
    
    /**
     * Releasing any key clears the held direction flags and the repeat counter in both match
     * scenes and tells the hero which key went up.
     */
    public void keyReleased(int keyCode) {
        lastKey = keyCode;
        switch (sceneId) {
        	case 97: 
            case SCENE_PLAY:
			      pressedUp=false;    
			      pressedDown=false;  
			      holdTicks =0;
			      heroSprite.handleKeyReleased(lastKey);
                  break;
        	default: break;
        }
    	// Replaces the released key with a sentinel so run() stops sending it to the hero every
    	// frame in game state 103.
    	lastKey = -1000;
    }
    
    /**
     * Full-screen panel built from five nested fills that form a coloured border. The back icon is
     * drawn unless the scene is 94 or 127.
     */
    private void drawFrame(Graphics graphics) {

	    graphics.setColor(0x0);
	    graphics.fillRect(0, 0, screenWidth, screenHeight);

	    graphics.setColor(0x2a9bf5);
	    graphics.fillRect(3, 3, screenWidth - 6, screenHeight - 6);

	    graphics.setColor(0x027cdd);
	    graphics.fillRect(4, 4, screenWidth - 8, screenHeight - 8);

	    graphics.setColor(0x261a35);
	    graphics.fillRect(6, 6, screenWidth - 12, screenHeight - 12);

	    graphics.setColor(0x242141);
	    graphics.fillRect(9, 9, screenWidth - 18, screenHeight - 18);

	    if ((sceneId != 94)&&(sceneId != 127)) {
	        graphics.drawImage(PingPongCanvas.backImage, 289 - 16, 209, 0);
	    }
	}
    /**
     * Shows single 30-px cells of soundIcon through clip windows by shifting the image left.
     * Example: the window at x 160 with the image at 160-180=-20 shows image x 180..210. The state
     * window at x 190 shows image x 120..150 when music is on (image at 70) and 150..180 when off
     * (image at 40).
     */
    private void drawSoundSettings(Graphics graphics) {
        graphics.setClip(8,screenHeight/2 - 61,304, 42);
        graphics.drawImage(menuTouming,0, screenHeight/2 - 61 + settingsRow * 45, 0);
        graphics.drawImage(menuTouming,menuTouming.getWidth(), screenHeight/2 - 61 + settingsRow * 45, 0);
        graphics.setClip(0, 0, 320,240);
        graphics.setClip(screenWidth / 2 - 60, screenHeight / 2 - 55, 60, 30);
        graphics.drawImage(soundIcon,screenWidth / 2 - 60, screenHeight / 2 - 55, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(screenWidth / 2, screenHeight / 2 - 55, 30, 30);
        graphics.drawImage(soundIcon, screenWidth / 2 - 180, screenHeight / 2 - 55, Graphics.TOP | Graphics.LEFT);
        if (musicOnFlag) {
            graphics.setClip(screenWidth / 2 + 30, screenHeight / 2 - 55, 30, 30);
            graphics.drawImage(soundIcon,screenWidth / 2 - 90, screenHeight / 2 - 55, Graphics.TOP | Graphics.LEFT);
        } else {
             graphics.setClip(screenWidth / 2 + 30, screenHeight / 2 - 55, 30, 30);
             graphics.drawImage(soundIcon, screenWidth / 2 - 120, screenHeight / 2 - 55, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 320,240);
    }
    /**
     * Rewrites the whole save as record 1. The store is opened, closed and deleted so the new
     * record always gets id 1, which loadData reads. Field order here must match loadData exactly.
     * Any failure is only printed.
     */
    public static void saveData() {
        try {
        	RecordStore.openRecordStore("PPQSMS", true).closeRecordStore();
            RecordStore.deleteRecordStore("PPQSMS");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytes);

            dataOut.writeInt (battleCoins);
            dataOut.writeInt (skillCoins);
            dataOut.writeBoolean(noMoreBattleCoins);
            dataOut.writeBoolean(noMoreSkillCoins);
            dataOut.writeByte(purchaseStage);
            // tutorialShown is forced true on every save, so every later load sees true.
            tutorialShown=true;
            dataOut.writeBoolean(tutorialShown);
            dataOut.writeBoolean(tutorialPending);

            RecordStore store = RecordStore.openRecordStore("PPQSMS", true);
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the fields saved by saveData in the same order. An empty store keeps the field
     * defaults. A read error prints a message and leaves any fields already read in place.
     */
    public static void loadData() {
        try {
            RecordStore store = RecordStore.openRecordStore("PPQSMS", true);
            if (store.getNumRecords() <= 0){
            	store.closeRecordStore();
            	return;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(bytes);
            battleCoins = dataIn.readInt();
            skillCoins = dataIn.readInt();
            noMoreBattleCoins=dataIn.readBoolean();
            noMoreSkillCoins=dataIn.readBoolean();
            purchaseStage= dataIn.readByte();
            tutorialShown=dataIn.readBoolean();
            tutorialPending=dataIn.readBoolean();
           
            // Overrides the stored value, so the skip buttons show on every launch after a save
            // exists.
            tutorialShown=true;
           
            dataIn.close();
            store.closeRecordStore();
            // Hints the VM to collect the read buffers; the saved data is already in the static
            // fields.
            System.gc();
        } catch (Exception e) {
            System.out.println ("LOAD ERROR");
        }
    }

    /**
     * Cleanup must run before loading so images from the old scene are freed first. sceneId
     * changes last, so paint keeps drawing the old scene until the new resources are in place. The
     * boolean argument is not read here.
     */
    public void changeScene(int currentScene, int nextScene, boolean resetGameState) {
        setSceneResources(currentScene, nextScene);
        loadSceneImages(nextScene);
        sceneId = nextScene;
    }

    /**
     * Frees the resources of the scene being left and resets its counters, then requests garbage
     * collection. Scenes without a case keep everything.
     */
    public void setSceneResources(int currentScene, int nextScene) {
        switch (currentScene) {

            // Leaving the story saves progress and resets the scrolling state shared with the CG
            // scene.
            case 92:
            	texie1Image=null;
            	texie2Image=null;
                tutorialShown = true;
                saveData();
				wrappedLines=null;
				storyIndex = 0;
				scrollY = 260;
				cgTick = 0;
				inTutorial=true;
                break;
            case SCENE_SPLASH:
            	introScrollPos = 0;
                break;
            case 94:
            	introTick=0;
            	break;
            case 95:
            	fengmianImage=null;
            	renyiImage=null;
                break;
            case 96:
				wrappedLines=null;
				storyIndex = 0;
				scrollY = 260;
				cgTick = 0;
				try {
                    bgMusicMenu.stop();
				} catch (Exception e) {
				}
				inTutorial=true;
                skyImage=null;
                cgBackground=null;
                cgBackground=null;
                cgLayer1=null;
                cgLayer2=null;
                cgLayer3=null;
                cgLayer4=null;
                cgLayer5=null;
                break;
            // Leaving the tutorial drops two music players entirely, so code that uses them later
            // must check for null, as hideNotify does.
            case 97:
            	bgMusicMenu.stop();
            	bgMusicMenu=null;
            	bgMusicStage.stop();
            	bgMusicStage=null;
            	stageBackground = null;
                ballSprite = null;
                heroSprite = null;
                fieldSprite = null;
                backdropSprite = null;
                currentStage = 0;
                releaseAnimationCache();//回收
                break;
            // The menu's own images are dropped. menuTouming is kept because settings and the shop
            // also draw it.
            case SCENE_MENU:
            	if(musicOnFlag){
        			bgMusicMain.stop();
        		}
            	menuArrowImage=null;
            	menuBackground=null;
            	menuBg2Image=null;
            	menuTextImage=null;
            	queDingImage=null;
            	qiupaiImage=null;
            	menuTouming2Image = null;
            	PingPongCanvas.introStep = 0;
                break;         
            case 99:
                releaseAnimationCache();
                break;
            // The intro animation is released and nulled; scenes 99 and 107 rebuild it when it is
            // null.
            case 100:
            	introAnimation.release();
                introAnimation = null;
                vsImage = null;
                break;
            // Leaving a match drops all match objects, so the next match must pass through loading
            // scene 102, which recreates them.
            case SCENE_PLAY:
            	PingPongCanvas.introStep = 0;
            	stageBackground = null;
                ballSprite = null;
                heroSprite = null;
                fieldSprite = null;
                backdropSprite = null;
                releaseAnimationCache();//回收
                imageNuqi=null;
                imageChenghao=null;
                break;
            case 107:
            	selectAnimation=null;
                releaseAnimationCache();
                break;
            // The confetti slots are nulled one by one and then the arrays, so the victory scene
            // must reallocate them on entry.
            case SCENE_GAMECOMPLETE:
            	try {
            		bgMusicRussia.stop();
            	} catch (Exception e) {
            	}

                tongguanImage=null;
                fanhuiImage=null;
                currentStage = 0;
                for(int i=0;i<leftParticles.length;i++)
    		    {
    		    	leftParticles[i]=null;
    		    }
    		    
    		    for(int i=0;i<rightParticles.length;i++)
    		    {
    		    	rightParticles[i]=null;
    		    }
    		    
    		    leftParticles=null;
    		    rightParticles=null;
    		    winTick=0;
    		    particleTick=0;
                break;
            case SCENE_BUY: //商店
            	imageZaizhan = null;
            	imageShop = null;
            	imageNuqi = null;
            	menuTouming = null;
            	break;
        }
        System.gc();
    }
    
    /**
     * Loads images and sets initial state for the scene being entered. Load errors are swallowed,
     * so a scene can start with null images.
     */
    void loadSceneImages(int nextScene) {
        switch (nextScene) {

            case 92:
            	// Puts the first portrait one screen-width off the left edge so it slides in on
            	// page 3.
            	portraitX =0-screenWidth;
            	try{
            		texie1Image = Image.createImage("/portrait/texie1.png");
            		texie2Image = Image.createImage("/portrait/texie2.png");
            	}catch (IOException e) {
				}
            	break;
            case 95: 
            	if(fengmianImage==null)
            	{
	            	try {
	            		fengmianImage=Image.createImage("/fengmian.png");
	            		renyiImage=Image.createImage("/renyi.png");
					} catch (IOException e) {
					}
            	}
            	break;
            case 96:
            	// The background pan starts at y 60. cgTick starts at -15, which drives the
            	// fade-in in paint.
            	scrollY = 60;
            	cgTick = -15;
            	try {
					skyImage=Image.createImage("/tiankong.png");
					cgBackground = Image.createImage("/CG.png");
                	cgLayer1=Image.createImage("/CG1.png");
                	cgLayer2=Image.createImage("/CG2.png");
                	cgLayer3=Image.createImage("/CG3.png");
                	cgLayer4 = Image.createImage("/CG4.png");
                	cgLayer5 = Image.createImage("/CG5.png");
                	skipButtonImage = Image.createImage("/game_tiaoguo.png");
                	menuTouming2Image = Image.createImage("/mainmenu/menu_touming2.png");
				} catch (IOException e) {
				}
            	break;
            case 97://关卡图片
            	// The tutorial flag is cleared and saved on entry, so a later run treats the
            	// tutorial as seen even if this one is abandoned.
            	tutorialPending = false;
            	MainCanvas.saveData();
            	try {
    				stageBackground=Image.createImage("/bg_3.png");
    			} catch (IOException e) {
    			}
                ballSprite = new Ball();
                heroSprite= new PingPongCanvas();
                fieldSprite = new ShotTrajectory();
                backdropSprite = new BackgroundScene();

                // The tutorial uses stage index 2 while it runs; leaving it resets currentStage to
                // 0.
                currentStage = 2;

                ballSprite.loadStage(0);
                Ball.sprite.setSequence(1);
                Ball.state = 100;

                PingPongCanvas.cameraScroll = 40;
                PingPongCanvas.cameraX = 40;
                PingPongCanvas.gameState = 97;
                heroSprite.playerSprite.setSequence(0);
                if(musicOnFlag){
                	bgMusicMenu.stop();
                	bgMusicCx.stop();
	    		}
                break;
            case SCENE_MENU:
            	try {
            		menuArrowImage=Image.createImage("/mainmenu/jiantou.png");
            		menuBackground = Image.createImage("/mainmenu/menu_bg.png");
            		menuBg2Image=Image.createImage("/mainmenu/menu_bg2.png");
            		menuTextImage=Image.createImage("/mainmenu/menu_wenzi.png");
    				menuTouming=Image.createImage("/mainmenu/menu_touming.png");
    				queDingImage=Image.createImage("/game_queding.png");
    				qiupaiImage=Image.createImage("/mainmenu/menu_qiupai.png");
    				// Scores are reset when entering the menu, inside the try, so a failed image
    				// load skips the reset.
    				PingPongCanvas.playerScore = 0;
    				Ball.opponentScore = 0;
    			} catch (IOException e) {
    			}

                currentStage = 0;
                if(musicOnFlag){
        			bgMusicRussia.stop();
        			bgMusicMain.play(false);
        		}
                break;
            case 99:
        		if (introAnimation == null) {
        			introAnimation = new Animation(introAnimFiles, introAnimCrd[0],null);
        		}
                // The intro animation plays the sequence for the current stage once; resetFrame
                // restarts it from frame 0.
                introAnimation.setSequence(currentStage);
                introAnimation.loopsRemaining = 0;
                introAnimation.resetFrame();
                break;
            case 100:
            	if (vsImage == null) {
            		try {
            			vsImage = Image.createImage("/VS_2.png");
            		} catch (IOException e) {
            		}
            	}
            	break;
            // The background is chosen by currentStage 0..4; if it is still loaded it is reused.
            // This case requires ballSprite and heroSprite to exist already, and scene 102 creates
            // them.
            case SCENE_PLAY://关卡背景图片
                if (stageBackground == null) {
                	try {
        				switch (currentStage) {
        					case 0 : stageBackground=Image.createImage("/bg_1.png");
        						break;
        					case 1 : stageBackground=Image.createImage("/bg_2.png");
        						break;
        					case 2 : stageBackground=Image.createImage("/bg_3.png");
        						break;
        					case 3 : stageBackground=Image.createImage("/bg_3.png");
        						break;
        					case 4 : stageBackground=Image.createImage("/bg_1.png");
        						break;
        				}
        			} catch (IOException e) {
        			}
                }
                
                PingPongCanvas.playerScore = 0;
                Ball.opponentScore = 0;

                inTutorial = false;

                ballSprite.loadStage(currentStage);

                // The match starts in state 100 with transitioning set, showing the intro that
                // only the star key ends.
                PingPongCanvas.gameState = 100;
                PingPongCanvas.transitioning = true;
                heroSprite.playerSprite.setSequence(0);

                loadFrame = 0;
                try {
                	imageNuqi=Image.createImage("/nuqi.png");
    				imageChenghao=Image.createImage("/chenghao.png");
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
           
               // Match music starts here; scene 107 stopped the menu tracks before.
               if(musicOnFlag)
    			   bgMusicRussia.play(false);
                break;
            case 102:  
            	// Frees the previous stage background so the loading screen's images fit in
            	// memory; SCENE_PLAY reloads the background afterwards.
            	stageBackground = null;
            	if(loadBackground==null){
            		try {
						loadBackground=Image.createImage("/portrait/load_bg.png");
						loadBar1=Image.createImage("/portrait/load_1.png");
						loadBar2=Image.createImage("/portrait/load_2.png");
						logoImage = Image.createImage("/portrait/pp_logo.png");
            		} catch (IOException e) {
					}
            	}
                break;
            // Creates the intro animation ahead of scene 99 and a fresh selection animation, both
            // set to the current stage's sequence.
            case 107:
            	if (introAnimation == null) {
            		introAnimation = new Animation(introAnimFiles, introAnimCrd[0],null);
            		introAnimation.setSequence(0);
                    introAnimation.loopsRemaining = 0;
                    introAnimation.resetFrame();
            	}
                introAnimation.setSequence(currentStage);
            	selectAnimation = new Animation(selectImagePaths,selectCrdPaths[ 0 ],null);
            	selectAnimation.loopsRemaining = 0;
            	selectAnimation.setSequence(currentStage);
            	if(musicOnFlag)
            	{
            			bgMusicMain.stop();
            			bgMusicRussia.stop();
            	}
            	cursorTick = 0;
                break;
            case SCENE_GAMECOMPLETE:
            	if(tongguanImage==null)
            	{
	        		try {
						tongguanImage=Image.createImage("/tongguan.png");
						fanhuiImage=Image.createImage("/game_fanhui.png");
					} catch (IOException e) {
					}
            	}
            	// New confetti pools on every entry, since leaving the scene nulls them; the
            	// ending text starts just below the screen.
            	leftParticles = new PaperPieceEffect[120];
        	    rightParticles = new PaperPieceEffect[20];
        	    
        	    for(int i=0;i<leftParticles.length;i++)
        	    {
        	    	leftParticles[i] = new PaperPieceEffect();
        	    }
        	    
        	    for(int i=0;i<rightParticles.length;i++)
        	    {
        		    rightParticles[i] = new PaperPieceEffect();
        	    }
        	    endingScrollY = screenHeight+10;
            	break;
            case SCENE_BUY://商店
            	try {
					imageZaizhan = Image.createImage("/zaizhan.png");
					imageShop = Image.createImage("/shop.png");
					imageNuqi = Image.createImage("/nuqi.png");
					menuTouming = Image.createImage("/mainmenu/menu_touming.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
            	break;
        }
    }

    /**
     * Shown by resume scene 91. It also sets sleepWhenIdle back to true, so the frame loop waits
     * by yielding.
     */
    private void drawPressAnyKey(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.setColor(0xffffff);
        graphics.drawString( "按任意键返回", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        sleepWhenIdle = true;
    }

    /**
     * Called when the canvas is hidden. Scenes 119, 122 and 126 (waiting on network or payment)
     * are left alone. Otherwise the scene is saved, musicWasPlaying records whether music was on,
     * the track for that scene is stopped, musicOnFlag is cleared and the game parks in scene 91
     * until a key is pressed.
     */
    public void hideNotify() {
    	if(sceneId==122||sceneId==119||sceneId==126) return;
        // The scene-91 check keeps a second hide from overwriting savedSceneId with 91.
        if (sceneId != 91) {
        	savedSceneId=sceneId;
            switch (savedSceneId) {
                case 92:
                	 if (bgMusicCx != null) {
                     	if(musicOnFlag){
                     		musicWasPlaying=true;
                     		bgMusicCx.stop();
                     	}else
                     		musicWasPlaying=false;
                     	musicOnFlag=false;
                     }
                	break;
                case SCENE_SPLASH:
                	// The splash has no music, so only the flag is kept.
                	musicWasPlaying=musicOnFlag;
                	break;
                case 95:
                case SCENE_MENU:
                case 105:
                case 109:
                	 if (bgMusicMain != null) {
                     	if(musicOnFlag){
                     		musicWasPlaying=true;
                     		bgMusicMain.stop();
                     	}else
                     		musicWasPlaying=false;
                     	musicOnFlag=false;
                     }
                	 break;
                 case 96:
                	 if (bgMusicMenu != null) {
                     	if(musicOnFlag){
                     		musicWasPlaying=true;
                     		bgMusicMenu.stop();
                     	}else
                     		musicWasPlaying=false;
                     	musicOnFlag=false;
                     }
                	 break;
                 case 97:
                	 if (bgMusicStage != null) {
                     	if(musicOnFlag){
                     		musicWasPlaying=true;
                     		bgMusicStage.stop();
                     	}else
                     		musicWasPlaying=false;
                     	musicOnFlag=false;
                     }
                	 break;
                case SCENE_PLAY:
                case SCENE_PAUSE:
                case SCENE_GAMECOMPLETE:
                	//存储恢复用
                	if (bgMusicRussia != null) {
                     	if(musicOnFlag){
                     		musicWasPlaying=true;
                     		bgMusicRussia.stop();
                     	}else
                     		musicWasPlaying=false;
                     	musicOnFlag=false;
                     }
                	break;
                case 104:
                case 106:
                	// Help and settings have no track of their own; the one stopped belongs to the
                	// scene they return to.
                	switch(returnSceneId){
        	    		case MainCanvas.SCENE_MENU:
        	                if (bgMusicMain != null) {
                             	if(musicOnFlag){
                             		musicWasPlaying=true;
                             		bgMusicMain.stop();
                             	}else
                             		musicWasPlaying=false;
                             	musicOnFlag=false;
                            }
        	    			break;
        	    		case SCENE_PLAY:	
        	    		case SCENE_PAUSE:
        	    			if (bgMusicRussia != null) {
                             	if(musicOnFlag){
                             		musicWasPlaying=true;
                             		bgMusicRussia.stop();
                             	}else
                             		musicWasPlaying=false;
                             	musicOnFlag=false;
                            }
        	    			break;
        	    	}
                	break;
            }
            sceneId = 91;
        }
    }

    // 释放动画共享的图片与数据缓存
    private void releaseAnimationCache() {
    	for(int i=0;i<((Animation.imageCache.length)-1);i++)
   		{
   			Animation.imageKeys[i]=null;
   			Animation.imageCache[i]=null;
   			Animation.dataKeys[i]=null;
   			Animation.dataCache[i]=null;
   		}
    	Animation.loadedImageCount=0;
    	Animation.loadedDataCount=0;
    }
    
    /**
     * Shop screen: panel, buy label, highlight bar on row 0 (y 73) or row 1 (y 113), both coin
     * icons and an info box whose tip depends on menuChoice.
     */
    public void drawShop(Graphics graphics) {
		drawFrame(graphics);
		graphics.drawImage(PingPongCanvas.buyImage, 3, 209, 0);
		
		graphics.setColor(0xffffffff);
		
		switch(menuChoice){
			case 0:
				// The highlight is clipped to a 20-px strip inside the frame, then the clip is
				// reset so the rest of the screen draws.
				graphics.setClip(7,73, MainCanvas.screenWidth - 12, 20);
				if(menuTouming!=null){
					graphics.drawImage(menuTouming,0,73, 0);
				}
				graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				break;
			case 1:
				graphics.setClip(7, 113, MainCanvas.screenWidth - 12, 20);
				if(menuTouming!=null){
					graphics.drawImage(menuTouming,0,113, 0);
				}
				graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				break;
		}
		
		if(imageShop!=null&&imageZaizhan!=null&&imageNuqi!=null){
			graphics.drawImage(imageShop,screenWidth>>1,20, Graphics.TOP|Graphics.HCENTER);
			graphics.drawImage(imageZaizhan,30,73, Graphics.TOP|Graphics.LEFT);
		    graphics.drawImage(imageNuqi,30,113, Graphics.TOP|Graphics.LEFT);
		}
		
		instance.textRenderer.drawStringDirection("再战币", graphics,50,75, 0xffffffff, 0);
		instance.textRenderer.drawStringDirection("必杀币", graphics,50, 115, 0xffffffff, 0);
		
		graphics.setColor(0x0);
		// The info box uses the same five nested fills as the pause panel, here 62 px high and
		// starting 20 px below the centre.
		graphics.fillRect((screenWidth>>3), (screenHeight >> 1)+20, screenWidth - ((screenWidth >> 3) * 2),62);
		graphics.setColor(0x2a9bf5);
		graphics.fillRect((screenWidth>>3)+2, (screenHeight >> 1) + 22, screenWidth - ((screenWidth >> 3) * 2) - 4,62- 4);

		// draw inner border
		graphics.setColor(0x027cdd);
		graphics.fillRect((screenWidth>>3)+3, (screenHeight >> 1) + 23, screenWidth - ((screenWidth >> 3) * 2) - 6,62- 6);

		graphics.setColor(0x261a35);
		graphics.fillRect((screenWidth>>3)+5, (screenHeight >> 1) + 25, screenWidth - ((screenWidth >> 3) * 2) - 10,62 - 10);

		graphics.setColor(0x242141);
		graphics.fillRect((screenWidth>>3)+7, (screenHeight >> 1) + 27, screenWidth - ((screenWidth >> 3) * 2) - 14,62- 14);
		
		 if(menuChoice==0){
	        wrappedLines = GeometryUtil.splitText(retryTipText, MainCanvas.screenWidth - 100, '\n', textRenderer);
	    	for (int i = 0; i < wrappedLines.length; i++)
	    	{
	    		int x =46;
	    		int y = 150+i*25;
	    		graphics.setColor(0xffffffff);
	    		instance.textRenderer.drawStringDirection(wrappedLines[i], graphics, x, y,0xffffffff,0);
	    	}
		}else{
			wrappedLines = GeometryUtil.splitText(battleTipText, MainCanvas.screenWidth - 100, '\n', textRenderer);
	    	for (int i = 0; i < wrappedLines.length; i++)
	    	{
	    		int x =46;
	    		int y = 150+i*25;
	    		graphics.setColor(0xffffffff);
	    		instance.textRenderer.drawStringDirection(wrappedLines[i], graphics, x, y,0xffffffff,0);
	    	}
		}
	}
    
    /**
     * Payment method screen. The two labels sit just above and just below the vertical centre, and
     * the selected one is red.
     */
    public void drawBuyMenu(Graphics graphics) {
        graphics.fillRect(0,0, this.getWidth(), this.getHeight());

        if(ratingChoice == 0){
        	graphics.setColor(0xff0000);
            graphics.drawString(payOptionLabels[0], this.getWidth()>>1,this.getHeight()>>1, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(0xffffff);
            graphics.drawString(payOptionLabels[1], this.getWidth()>>1,this.getHeight()>>1, Graphics.HCENTER | Graphics.TOP);
        } else if(ratingChoice == 1){
        	graphics.setColor(0xffffff);
            graphics.drawString(payOptionLabels[0], this.getWidth()>>1,this.getHeight()>>1, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(0xff0000);
            graphics.drawString(payOptionLabels[1], this.getWidth()>>1,this.getHeight()>>1, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(0xffffff);
        graphics.drawString("购买", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    /**
     * The first colour is drawn at the four 1-px offsets around (x, y), forming a halo, and the
     * second colour is drawn on top at (x, y). A null text draws nothing.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor) {
        if (text == null) return;
        graphics.setColor(fillColor);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Splits on a multi-character delimiter. Text after the last delimiter is dropped: "a#|b#|c"
     * gives {"a","b"}, "a#|b#|" gives {"a","b"}, and text with no delimiter gives an empty array.
     */
    public static String[] splitByString(String input, String delimiter) {
        Vector<String> tokens = new Vector<String>();
        char[] delimiterChars = delimiter.toCharArray();

        int position;
        while((position = input.indexOf(delimiter)) != -1) {
            tokens.addElement(input.substring(0, position));
            input = input.substring(position + delimiterChars.length, input.length());
        }

        String[] result = new String[tokens.size()];
        for(int i = 0; i < tokens.size(); i++)
            result[i] = tokens.elementAt(i);

        return result;
    }
    /**
     * Single-character version with the same rule: "120|name|" gives {"120","name"}, while
     * "120|name" gives only {"120"}.
     */
    public static String[] splitByChar(String input, char delimiter) {
        Vector<String> tokens = new Vector<String>();
        int position;
        while((position = input.indexOf(delimiter)) != -1) {
            tokens.addElement(input.substring(0, position));
            input = input.substring(position + 1, input.length());
        }

        String[] result = new String[tokens.size()];
        for(int i = 0; i < tokens.size(); i++)
            result[i] = tokens.elementAt(i);

        return result;
    }
    
    /**
     * Clears the screen and draws the message centred from y 30, with soft key labels bottom left
     * and bottom right. Lines are spaced by largeFont height though drawn in smallFont. The title
     * argument is not drawn.
     */
    public void drawDialog(Graphics g, String title, String message, String leftLabel, String rightLabel) {
        g.setColor(0); 
        g.fillRect(0, 0, screenWidth, screenHeight);
        int messageY = 30;
        g.setColor(0xffffff); 
        g.setFont(smallFont); 
        wrappedTextLines =wrapText(message, screenWidth - 20); 
        for (int i = 0; i < wrappedTextLines.length; i++) {
            g.drawString(wrappedTextLines[i], (screenWidth - smallFont.stringWidth(wrappedTextLines[i])) / 2, messageY + i * largeFont.getHeight(), 0);
        }
        int labelY = screenHeight - 2 - largeFont.getHeight(); 
        g.drawString(leftLabel, 2, labelY, Graphics.LEFT | Graphics.TOP); 
        g.drawString(rightLabel, screenWidth - 2 - largeFont.stringWidth(rightLabel), labelY, Graphics.LEFT | Graphics.TOP); 
    }
    
    /**
     * Wraps text by largeFont character widths. A trailing '\n' is appended so the last line is
     * always flushed. When the width reaches maxWidth, the line ends before the current character,
     * which starts the next line. Example with 12-px characters and maxWidth 30: after "ab" (24)
     * the 'c' makes 36, so "ab" is emitted and the new line starts at 'c' with width 12. A newline
     * ends its line and is dropped.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int startIndex = 0;
        int lineWidth = 0;
        Vector<String> lines = new Vector<String>();
        text = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < text.length(); i++) {
            int charWidth = largeFont.charWidth(text.charAt(i));
            lineWidth +=charWidth;
            if (lineWidth >= maxWidth|| text.charAt(i) == 0xA) {
            	 lines.addElement(new String(text.substring(startIndex, i)));
                 startIndex = i;
                 if (text.charAt(i) == 0xA)
                	 startIndex++;
                 lineWidth = text.charAt(i) == 0xA ? 0 : charWidth;
            }
        }
        String[] result = new String[lines.size()];
         for (int i = 0; i < lines.size(); i++) {
        	 result[i] = lines.elementAt(i);
         }
        return result;
    }
    
    /**
     * Drops the old image before loading "/tuijian/<index>.png"; if loading fails, the page shows
     * no image.
     */
    private void loadRecommendImage() {
    	clearRecommendImage();
    	try {
			recommendImage=Image.createImage("/tuijian/"+recommendIndex+".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    private void clearRecommendImage() {
    	recommendImage=null;
	}
    
    /**
     * Recommendation page. Each paint rewraps and scrolls the description, blinks the arrows every
     * 5 frames, and clips the description to the area below the image.
     */
    public void drawRecommendPage(Graphics graphics){
		updateDownloadText();//下载
		 graphics.setClip(0,0,screenWidth,screenHeight);
		 downloadTick++;
		 int previousRecommendX = 30;
		 int nextRecommendX = 190;
          graphics.setColor(0x0);
		  graphics.fillRect(0, 0, screenWidth, screenHeight);
		  graphics.setColor(0xe1db00);
		  int arrowLeftX;
          int arrowRightX;
          // The arrows move out 5 px for 5 frames of every 10.
          if (downloadTick%10<5) {
  			arrowLeftX=5;
  			arrowRightX=screenWidth-5;
          }else{
  			arrowLeftX=10;
  			arrowRightX=screenWidth-10;
          }
           graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
           graphics.setColor(0xff0000);
           graphics.drawString("<", arrowLeftX-5,10, 0);
           graphics.drawString(">", arrowRightX-3,10, 0);
           graphics.drawString(recommendNames[recommendIndex], screenWidth/2,10,Graphics.TOP| Graphics.HCENTER);
           
           graphics.setColor(0);
           lineHeight = graphics.getFont().getHeight();
           graphics.setClip(0, 0, screenWidth, screenHeight);
           
           int totalLines = downloadLines.length;
           graphics.setColor(0xfffffff);
           graphics.drawString("下载", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
           graphics.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            
            if(recommendImage!=null){
            	graphics.drawImage(recommendImage,screenWidth/2,30,Graphics.HCENTER | Graphics.TOP);
            	// The text window spans from 35 px below the image top to 25 px above the bottom;
            	// without an image no clip is set and the text can cover the whole screen.
            	downloadAreaHeight=getHeight()-30-recommendImage.getHeight()-25;
            	graphics.setClip(0, 35+recommendImage.getHeight(),screenWidth,downloadAreaHeight);
			}
            
            if(downloadLines!=null)
            {
            	for (int i = 0; i < totalLines; i++)
            	{
					graphics.drawString(downloadLines[i], screenWidth/2,downloadTextY+i*lineHeight,Graphics.TOP| Graphics.HCENTER);
            	}
     		}
    }
    
    /**
     * Rebuilds the description and its wrapped lines each frame. After the initial delay the text
     * moves up 1 px per frame, and once its last line passes above y 50 it restarts at
     * screenHeight-20. lineHeight comes from the previous paint.
     */
    public void updateDownloadText(){
    	descriptionText=null;
  	   descriptionText=gameDescriptions[recommendIndex]+gameDescriptions[8];
  	downloadLines=null;
  	   downloadLines = wrapText(descriptionText, getWidth()-40);
  	   if(scrollDelayLeft<=0){
          	downloadTextY--;
        	if((downloadTextY+(downloadLines.length*lineHeight))<50){
        		downloadTextY=screenHeight-20;
            }
      }
  	   else
  		   scrollDelayLeft--;
    }
    /**
     * Builds the download request from the resource id, brand and model and opens it through
     * Gateway.
     */
    public void openDownloadUrl(String resourceId,String manufacturer,String model){
		String url="http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+resourceId+"&chargeMethod=S&feeType=F"+"&brand="+manufacturer+"&series="+model;
		Gateway.instance.openUrl(url);
    } 
    /**
     * Draws the 5 visible entries starting at menuPageOffset, each as its sprite-sheet row from
     * menuOrder, 38 px apart. The clip is reset afterwards.
     */
    private void drawMenuImages(Graphics graphics,Image menuImage,int x,int y){
		for (int i = menuPageOffset; i < menuPageOffset+5; i++) {
				drawMenuItem(graphics,menuImage, x,y+(i-menuPageOffset)*38, menuOrder[i]);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
    /**
     * Clips to a 154x38 cell and shifts the sheet up id*38 so that only row id shows; e.g. id 3
     * draws the sheet at y-114.
     */
    private void drawMenuItem(Graphics graphics,Image menuImage,int x, int y, int id) {
		graphics.setClip(x, y, 154, 38);
		graphics.drawImage(menuImage,x,y-id*38,0);
	}
    /**
     * Moves the cursor down; at the last visible row it pages the list instead. At the very end it
     * wraps to the top: row 4 with offset 4 (9 entries, 5 shown) becomes row 0, offset 0.
     */
    private void moveMenuDown(){
		if(menuRowIndex<4){
			menuRowIndex++;
		}else{
			if(menuPageOffset<menuOrder.length-5){
					menuPageOffset++;
				}else if(menuPageOffset>=menuOrder.length-5){
					menuPageOffset=0;
					menuRowIndex=0;
				}
			}
		}
    
    /**
     * Mirror of moveMenuDown: at the top row it pages up, and at offset 0 it wraps to the last
     * page with the cursor on its bottom row (offset 4, row 4).
     */
    private void moveMenuUp(){
		if(menuRowIndex>0){
			menuRowIndex--;
		}else{
			if(menuPageOffset>0){
					menuPageOffset--;
				}else if(menuPageOffset<=0){
					menuPageOffset=menuOrder.length-5;
					menuRowIndex=4;
				}
			}
    }
    /**
     * Paginates the help text. rowsPerPage = (240-40)/largeFont height, and pageCount is the last
     * page index. Example with 10 rows per page: 23 lines give pageCount 2 and the label "1/3";
     * exactly 20 lines give 2-1=1 and "1/2". lastRowOnPage is clamped inside the loop so the last
     * page stops at the final line.
     */
    private void drawHelpPages(Graphics graphics){
		wrappedLines = wrapText(helpText, MainCanvas.screenWidth-20);
		rowsPerPage=(MainCanvas.screenHeight-40)/(largeFont.getHeight());
		pageCount=wrappedLines.length/rowsPerPage;
		if(wrappedLines.length%rowsPerPage==0)
			pageCount--;
		graphics.setFont(smallFont);
		graphics.setColor(0x92ff);
		firstRowOnPage=pageIndex*rowsPerPage;
		lastRowOnPage=pageIndex*rowsPerPage+rowsPerPage;
		for (int i = firstRowOnPage; i < lastRowOnPage; i++) {
			if(lastRowOnPage>wrappedLines.length)
				lastRowOnPage=wrappedLines.length;
			int x=(MainCanvas.screenWidth-smallFont.stringWidth(wrappedLines[i]))/2;
			int y=15+i % rowsPerPage*largeFont.getHeight();
			graphics.drawString(wrappedLines[i], x, y, 0);
		}
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		String tagString;
		tagString="←"+(pageIndex+1)+"/"+""+(pageCount+1)+"→";
		graphics.setColor(0xff0000);
		graphics.drawString(tagString, (MainCanvas.screenWidth-largeFont.stringWidth(tagString))/2, MainCanvas.screenHeight-30, 0);
    }

	/**
	 * SMS result callback. It acts only for payments started from offer scene 124, and writes the
	 * status text that scene 127's key handler compares. Success adds 49 battle coins, 9 skill
	 * coins, or for each unlock step advances purchaseStage and adds 3 and 9, then saves.
	 */
	public void onResult(boolean success) {
		if (pendingScene == 124) {
            switch (menuChoice) {
                case 0:
                    if (success) {
                        smsStatusText.delete(0, smsStatusText.length());
                        smsStatusText.append("发送成功，任意键返回");
                        battleCoins += 49;
					    MainCanvas.saveData();
                    } else {
                        smsStatusText.delete(0, smsStatusText.length());
                        smsStatusText.append("发送失败，任意键返回");
                    }
                    break;
                case 1:
                    if (success) {
                        smsStatusText.delete(0, smsStatusText.length());
                        smsStatusText.append("发送成功，任意键返回");
                        skillCoins += 9;
					    MainCanvas.saveData();
                    } else {
                        smsStatusText.delete(0, smsStatusText.length());
                        smsStatusText.append("发送失败，任意键返回");
                    }
                    break;
                case 2:
                    if (success) {
                        smsStatusText.delete(0, smsStatusText.length());
                        smsStatusText.append("发送成功，任意键返回");
                        purchaseStage = (byte) (purchaseStage + 1);
                        if (purchaseStage == purchaseStageMax) {
                        	noMoreBattleCoins = true;
                        }
                        battleCoins += 3;
                        skillCoins += 9;
    					MainCanvas.saveData();
                    } else {
                        smsStatusText.delete(0, smsStatusText.length());
                        smsStatusText.append("发送失败，任意键返回");
                    }
                    break;
            }
        }
	}

	/**
	 * Platform response callback. Code 0 means success. For score upload scene 119 the message is
	 * shown in scene 115. For ranking scene 122 it is parsed into rankRows and scene 120 opens.
	 * For a platform payment in scene 126 the purchase is credited when pendingScene is 124 and
	 * the message is shown in scene 123. Errors show the message only for the upload and the
	 * payment.
	 */
	public void onResponse(int event, ResponseInfo response) {

        if (response.getCode() == 0) {
            if(sceneId == 119){
            	infoText=response.getMessage();
				sceneId=115;
            }
	        else if (sceneId == 122) {
                // Records are separated by "#|" and fields by '|'. Each record is expected to end
                // with its delimiter, since splitByString and splitByChar both drop unterminated
                // text.
                String[] rankEntries = MainCanvas.splitByString(response.getMessage(), "#|");
                rankRows = null;
                rankRows = new String[rankEntries.length][2];
                for(int i = 0; i < rankEntries.length; i++) {
                	rankRows[i] = MainCanvas.splitByChar(rankEntries[i], '|');
                }
                sceneId = 120;
            }
            else if((sceneId == 126)&&(ratingChoice == 1)){
                paymentResultText=response.getMessage();
                if (pendingScene == 124) {
                    switch (menuChoice) {
                        case 0:
	                        battleCoins += 49;
	                        break;
	                    case 1:
	                        skillCoins += 9;
	                        break;
	                    case 2:
	                        // A platform payment completes the unlock at once, setting
	                        // purchaseStage straight to 2. It finishes the unlock only when
	                        // purchaseStageMax is also 2 (mode 0).
	                        purchaseStage = (byte) 2;
	                        if(purchaseStage == purchaseStageMax){
	                        	noMoreBattleCoins = true;
	                        }
	                        break;
                    }
					MainCanvas.saveData();
                }
				sceneId = 123;
            }
        }
        else{
        	 if(sceneId == 119){
             	infoText=response.getMessage();
 				sceneId=115;
             }else if((sceneId == 126)&&(ratingChoice == 1)){
                 paymentResultText=response.getMessage();
 				sceneId = 123;
             }
        }
	}  
}
