/*
 * Simulates a ball's flight as a chain of up to three parabolic arcs and draws it with its trail,
 * ground shadow, landing effect and special-shot effects. launch sets up one arc; computeOffsets,
 * computeLine and computePeak must run in that order, because each reads values the previous one
 * wrote. update, which tick wraps, moves progress by speed each frame. When an arc ends, update
 * either launches the next arc (phase 1 to 2 to 3) or, after phase 3, settles the rally by
 * changing scores, power and sprite states held in other classes. paint only reads the positions
 * update leaves behind, and many fields are static and shared with the canvas and ball classes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShotTrajectory {
    Image ballImage;
    Image boostImage;
    public Animation fireAnimation;
    private String[] fireImageNames = { "/portrait/fire.png" };
    private String[] fireCrdNames = { "/portrait/fire.crd" };
    public Animation blastAnimation;
    private String[] blastImageNames = {
          "/zhadan.png", "/zhadan2.png", "/zhadan3.png"
    };
    private String[] blastCrdNames = { "/zhadan.crd" };
    /**
     * Ten images indexed by blastCount in drawBlast, so blastCount must stay within 0..9.
     */
    private Image[] blastNumberImages;
    /**
     * Counts painted blast frames; every ninth one resets it to 0 and lowers blastCount by one.
     */
    public int frameTick;
    public int blastCount;
    public Animation bounceAnimation;
    private String[] bounceImageNames = { "/chudi.png" };
    private String[] bounceCrdNames = { "/chudi.crd" };
    /**
     * True from a landing until the bounce animation reaches its last frame in paint.
     */
    private boolean bounceActive;
    private int bounceX;
    private int bounceY;
    Image shadowImage;
    /**
     * update overwrites both coordinates every frame, so these starting values only matter before
     * the first update.
     */
    int shadowX = 50;
    int shadowY = 60;
    int ballX;
    int ballY;
    /**
     * Ball position at progress == range for the current arc, written by computeLine and read by
     * computePeak; static, so every instance shares it.
     */
    public static int landingX;
    public static int landingY;
    /**
     * Where a straight line along angle meets y = 305; computePeak derives it from the landing
     * point.
     */
    public static int peakX;
    public static int peakY;
    int originX;
    int originY;
    /**
     * Progress value at which the current arc ends; launch starts progress at -range, so an arc
     * covers 2*range units of progress.
     */
    int range;
    int nextRange;
    /**
     * Arc number 1 to 3 of the current shot; update moves it forward at each landing and sets it
     * back to 1 after the third arc, and paint also sets it to 1 when a blast ends.
     */
    public static int phase;
    /**
     * Progress units moved per update. Being static, the division by 3 at the second in-flight
     * landing lasts until the next launch passes a new speed.
     */
    public static int speed = 2;
    // Shadow line, slope scaled by 10000
    double slope;
    /**
     * The shadow line's y at x = 0 in plain pixels; update multiplies it by 10000 so it matches
     * slope's scale.
     */
    double intercept;
    /**
     * Chooses the direction of travel: true counts progress up to range, false counts it down
     * toward range.
     */
    public static boolean inFlight;
    public static boolean chargedShot;
    public static boolean firstStageSuper;
    public static boolean secondStageSuper;
    public static boolean superWillBreak;
    /**
     * Read only when a rally ends. The in-flight branch of update gives the opponent a point when
     * it is set, while the other branch gives the player a point.
     */
    public static boolean scored;

    public static boolean boosted;
    public static boolean blasting;
    /**
     * Position along the current arc, from -range toward range; the vertical term of the arc is
     * progress squared over 4*height.
     */
    int progress;
    int height;
    int angle;
    /**
     * Set by computeOffsets so that the ball sits exactly at the origin when progress == -range.
     */
    int offsetX;
    int offsetY;
    int baseX;
    /**
     * Arc term progress*progress/(4*height). It is 0 at progress 0 and largest at both ends, so
     * the ball is highest on screen mid-arc.
     */
    int arcHeight;
    /**
     * Four points on the current arc just behind the ball, recomputed at the end of every update
     * and drawn as the plain or boosted trail.
     */
    public int[][] trailPoints;
    /**
     * Arc term for each entry of trailPoints, kept so trailPoints[i][1] can be built from it.
     */
    public int[] trailArcY;
    Image[] ballFrames;
    /**
     * The ball's last four positions, newest first, shifted by shiftTrail; paint draws the fire
     * trail from these points.
     */
    public int[][] trailHistory;
    Image[] fireFrames;
    Image[] boostFrames;
    /**
     * Incremented once each time a rally ends, in update or at the end of a blast in paint.
     */
    int shotCount;

    /**
     * Builds the three effect animations, then loads every still image. The trail arrays are
     * always allocated, even when an image fails to load.
     */
    public ShotTrajectory() {
        fireAnimation = new Animation(fireImageNames, fireCrdNames[0], null);
        blastAnimation = new Animation(blastImageNames, blastCrdNames[0], null);
        bounceAnimation = new Animation(bounceImageNames, bounceCrdNames[0], null);
        ballFrames = new Image[4];
        fireFrames = new Image[4];
        boostFrames = new Image[4];
        blastNumberImages = new Image[10];
        // If any createImage call throws IOException, the images after it stay null and the
        // constructor carries on.
        try {
            ballImage = Image.createImage("/ball.png");
            boostImage = Image.createImage("/portrait/gaosu.png");
            shadowImage = Image.createImage("/ball_shadow.png");
            ballFrames[0] = Image.createImage("/ball_1.png");
            ballFrames[1] = Image.createImage("/ball_2.png");
            ballFrames[2] = Image.createImage("/ball_3.png");
            ballFrames[3] = Image.createImage("/ball_5.png");
            fireFrames[0] = Image.createImage("/portrait/fire_1.png");
            fireFrames[1] = Image.createImage("/portrait/fire_2.png");
            fireFrames[2] = Image.createImage("/portrait/fire_3.png");
            fireFrames[3] = Image.createImage("/portrait/fire_4.png");
            boostFrames[0] = Image.createImage("/portrait/gaosu_0.png");
            boostFrames[1] = Image.createImage("/portrait/gaosu_1.png");
            boostFrames[2] = Image.createImage("/portrait/gaosu_2.png");
            boostFrames[3] = Image.createImage("/portrait/gaosu_3.png");
            // Loads ten images from a numbered path, one for each value blastCount can take.
            for (int i = 0; i < 10; ++i) {
                blastNumberImages[i] = Image.createImage(new StringBuffer().append("/zhadan/").append(i).append(".png").toString());
            }
        }
        catch (IOException e) {
        }
        trailPoints = new int[4][2];
        trailArcY = new int[4];
        trailHistory = new int[4][2];
    }

    /**
     * Starts one arc from (originX, originY) and overwrites the static speed, so a later call
     * changes the pace of every arc. height must be nonzero, because arcHeight divides by
     * 4*height.
     */
    public void launch(final int range, final int height, final int angle, final int originX, final int originY, final int speed) {
        ShotTrajectory.speed = speed;
        this.range = range;
        this.originX = originX;
        this.originY = originY;
        // Both branches start the arc at progress -range; together with computeOffsets, this
        // places the ball exactly at the origin.
        if (ShotTrajectory.phase == 2) {
            progress = -range;
        } else {
            progress = -range;
        }
        this.height = height;
        this.angle = angle;
        // At launch this is range squared over 4*height. For example, range 40 and height 50 give
        // 1600/200 = 8.
        arcHeight = progress * progress / (4 * this.height);
        // computeLine needs the offsets to find the landing point, and computePeak needs the
        // landing point that computeLine stores.
        computeOffsets();
        computeLine();
        computePeak();
    }

    // Advances the ball along its arc; each phase ends with a bounce that starts the next arc
    public void update() {
        // The shadow keeps the ball's x and takes y from the straight line between origin and
        // landing point. For example, slope 5000 and intercept 90 at ballX 60 give (300000 +
        // 900000)/10000 = 120.
        shadowX = ballX;
        shadowY = (int)((slope * ballX + intercept * 10000.0) / 10000.0);
        if (ShotTrajectory.inFlight) {
            // Progress can overshoot range by up to speed - 1 units; the else branch clamps it
            // back to range on the next call.
            if (progress < range) {
                progress += speed;
            } else {
                progress = range;
                shadowX = ballX;
                shadowY = ballY;
                for (int i = 0; i < 4; ++i) {
                    trailPoints[i][0] = ballX;
                    trailPoints[i][1] = ballY;
                }
                switch (ShotTrajectory.phase) {
                // First landing: the bounce effect starts at the landing point, and a new arc
                // three times as long begins from there.
                case 1: {
                    originX = ballX;
                    originY = ballY;
                    bounceActive = true;
                    bounceX = ballX;
                    bounceY = ballY;
                    nextRange = range * 3;
                    launch(nextRange, height, angle, originX, originY, speed);
                    // phase is set after launch returns, so launch still sees phase 1 for this
                    // arc.
                    ShotTrajectory.phase = 2;
                    break;
                }
                // Second landing: the third arc is half as long and two thirds as high, and speed
                // drops to a third. For example, speed 6 becomes 2, and speed 2 becomes 0 through
                // integer division.
                case 2: {
                    originX = ballX;
                    originY = ballY;
                    bounceActive = true;
                    bounceX = ballX;
                    bounceY = ballY;
                    nextRange = range / 2;
                    speed /= 3;
                    ShotTrajectory.phase = 3;
                    // A blast only starts here once blastCount has counted down to 0; paint then
                    // plays blast sequence 1 and settles the point when it ends.
                    if (ShotTrajectory.blasting && blastCount == 0) {
                        blastAnimation.setSequence(1);
                        blastAnimation.resetFrame();
                        Ball.sprite.setSequence(13);
                        Ball.sprite.resetFrame();
                    }
                    launch(nextRange, height * 2 / 3, angle, originX, originY, speed);
                    break;
                }
                case 3: {
                    // In the tutorial, the third landing only re-arms the power state and restarts
                    // the phase, with no scoring.
                    if (MainCanvas.inTutorial) {
                        PingPongCanvas.endingPending = false;
                        PingPongCanvas.powerReady = true;
                        ShotTrajectory.phase = 1;
                        break;
                    }
                    ShotTrajectory.phase = 1;
                    ShotTrajectory.blasting = false;
                    MainCanvas.instance.ballSprite.blasted = false;
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            trailPoints[i][j] = -10;
                        }
                    }
                    // Opponent point: the score drops by 7 but never below 0. Power is taken from
                    // the right bar once the left bar holds at least 40, otherwise from the left
                    // bar, and both bars are clamped at 0.
                    if (ShotTrajectory.scored) {
                        ++Ball.opponentScore;
                        MainCanvas.score -= 7;
                        if (MainCanvas.score < 0) {
                            MainCanvas.score = 0;
                        }
                        ++shotCount;
                        if (PingPongCanvas.powerLeft >= 40) {
                            PingPongCanvas.powerRight -= 8;
                        } else {
                            PingPongCanvas.powerLeft -= 8;
                        }
                        if (PingPongCanvas.powerLeft < 0) {
                            PingPongCanvas.powerLeft = 0;
                        }
                        if (PingPongCanvas.powerRight < 0) {
                            PingPongCanvas.powerRight = 0;
                        }
                        Ball.sprite.frameIndex = 0;
                        Ball.sprite.setSequence(7);
                        Ball.sprite.resetFrame();
                        Ball.sprite.loopsRemaining = 0;
                        Ball.state = 106;
                        MainCanvas.instance.heroSprite.playerSprite.setSequence(18);
                        MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
                        ShotTrajectory.secondStageSuper = false;
                        ShotTrajectory.firstStageSuper = false;
                        // Moves the ball off the top of the screen while Ball.state 106 plays out.
                        ballY = -40;
                        PingPongCanvas.charging = false;
                        break;
                    }
                    ++PingPongCanvas.playerScore;
                    MainCanvas.score += 10;
                    ++shotCount;
                    // Power is only gained when neither super stage is set. The right bar is
                    // capped at 40, while the left bar grows by 4 with no cap here.
                    if (!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                        if (PingPongCanvas.powerLeft >= 40) {
                            PingPongCanvas.powerRight += 10;
                            if (PingPongCanvas.powerRight > 40) {
                                PingPongCanvas.powerRight = 40;
                            }
                        } else {
                            PingPongCanvas.powerLeft += 4;
                        }
                    }
                    // Parks the ball off screen; ballY is set again to -40 below, so the -20 never
                    // takes effect.
                    ballX = -10;
                    ballY = -20;
                    Ball.sprite.frameIndex = 0;
                    Ball.sprite.setSequence(8);
                    Ball.sprite.loopsRemaining = 0;
                    Ball.state = 105;
                    MainCanvas.instance.heroSprite.playerSprite.setSequence(16);
                    MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
                    ballY = -40;
                    ShotTrajectory.firstStageSuper = false;
                    ShotTrajectory.secondStageSuper = false;
                    PingPongCanvas.charging = false;
                    break;
                }
                }
            }
        }
        else if (progress > range) {
            progress -= speed;
        } else {
            progress = range;
            shadowX = ballX;
            shadowY = ballY;
            for (int i = 0; i < 4; ++i) {
                trailPoints[i][0] = ballX;
                trailPoints[i][1] = ballY;
            }
            switch (ShotTrajectory.phase) {
            // First landing in this direction: the next arc doubles range. With a negative range
            // this makes the arc longer, for example -30 becomes -60.
            case 1: {
                originX = ballX;
                originY = ballY;
                nextRange = 2 * range;
                launch(nextRange, height, angle, originX, originY, speed);
                ShotTrajectory.phase = 2;
                break;
            }
            case 2: {
                originX = ballX;
                originY = ballY;
                // Second landing: range*4/5 shrinks the arc (for example -50 becomes -40), the
                // height is halved, and speed is left unchanged.
                nextRange = range * 4 / 5;
                ShotTrajectory.phase = 3;
                if (ShotTrajectory.blasting && blastCount == 0) {
                    blastAnimation.setSequence(1);
                    blastAnimation.resetFrame();
                    MainCanvas.instance.heroSprite.playerSprite.setSequence(30);
                    MainCanvas.instance.heroSprite.playerSprite.resetFrame();
                }
                launch(nextRange, height / 2, angle, originX, originY, speed);
                break;
            }
            case 3: {
                if (MainCanvas.inTutorial) {
                    // While the hero's shot is armed, phase stays at 3, so every later update
                    // re-enters this case with progress at range until the flag clears.
                    if (MainCanvas.instance.heroSprite.shotArmed) {
                        break;
                    }
                    PingPongCanvas.endingPending = false;
                    ShotTrajectory.phase = 1;
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            trailPoints[i][j] = -10;
                        }
                    }
                    MainCanvas.instance.heroSprite.shotReady = false;
                    MainCanvas.instance.heroSprite.swingQueued = false;
                    MainCanvas.instance.heroSprite.counter = 0;
                    MainCanvas.instance.heroSprite.playerSprite.setSequence(0);
                    MainCanvas.instance.heroSprite.playerSprite.resetFrame();
                    PingPongCanvas.charging = false;
                    PingPongCanvas.skipRequested = true;
                    break;
                } else {
                    ShotTrajectory.phase = 1;
                    ShotTrajectory.blasting = false;
                    MainCanvas.instance.ballSprite.blasted = false;
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            trailPoints[i][j] = -10;
                        }
                    }
                    // Player point: the score rises by 10, and power rises by 15 on the right bar
                    // (capped at 40) or by 10 on the left bar.
                    if (ShotTrajectory.scored) {
                        ++PingPongCanvas.playerScore;
                        MainCanvas.score += 10;
                        ++shotCount;
                        if (PingPongCanvas.powerLeft >= 40) {
                            PingPongCanvas.powerRight += 15;
                            if (PingPongCanvas.powerRight > 40) {
                                PingPongCanvas.powerRight = 40;
                            }
                        } else {
                            PingPongCanvas.powerLeft += 10;
                        }
                        ballX = -10;
                        ballY = -20;
                        Ball.state = 105;
                        MainCanvas.instance.heroSprite.playerSprite.setSequence(16);
                        MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
                        ballY = -40;
                        PingPongCanvas.charging = false;
                        break;
                    } else {
                        // Opponent point, settled the same way as in the in-flight branch.
                        ++Ball.opponentScore;
                        MainCanvas.score -= 7;
                        if (MainCanvas.score < 0) {
                            MainCanvas.score = 0;
                        }
                        ++shotCount;
                        if (PingPongCanvas.powerLeft >= 40) {
                            PingPongCanvas.powerRight -= 8;
                        } else {
                            PingPongCanvas.powerLeft -= 8;
                        }
                        if (PingPongCanvas.powerLeft < 0) {
                            PingPongCanvas.powerLeft = 0;
                        }
                        if (PingPongCanvas.powerRight < 0) {
                            PingPongCanvas.powerRight = 0;
                        }
                        Ball.sprite.frameIndex = 0;
                        Ball.sprite.setSequence(7);
                        Ball.sprite.resetFrame();
                        Ball.sprite.loopsRemaining = 0;
                        Ball.state = 106;
                        MainCanvas.instance.heroSprite.playerSprite.setSequence(18);
                        MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
                        ballY = -40;
                        PingPongCanvas.charging = false;
                        break;
                    }
                }
            }
            }
        }
        // Positions are rebuilt after any relaunch above, so they use the new arc's offsets and
        // progress.
        baseX = 0;
        arcHeight = progress * progress / (4 * height);
        // Runs before ballX and ballY are recomputed, so trailHistory[0] holds the previous
        // frame's position.
        shiftTrail();
        // Projects progress along the angle through the cos and sin helpers, divided by 1000, then
        // adds the arc term to y so the path curves.
        ballX = baseX + GeometryUtil.cosScaled(angle) * progress / 1000 + offsetX;
        ballY = arcHeight - GeometryUtil.sinScaled(angle) * progress / 1000 + offsetY;
        // Trail samples lie 5, 10, 15 and 20 progress units behind the ball, on the same parabola.
        if (ShotTrajectory.inFlight) {
            trailArcY[0] = (progress - 5) * (progress - 5) / (4 * height);
            trailPoints[0][0] = baseX + GeometryUtil.cosScaled(angle) * (progress - 5) / 1000 + offsetX;
            trailPoints[0][1] = trailArcY[0] - GeometryUtil.sinScaled(angle) * (progress - 5) / 1000 + offsetY;
            trailArcY[1] = (progress - 10) * (progress - 10) / (4 * height);
            trailPoints[1][0] = baseX + GeometryUtil.cosScaled(angle) * (progress - 10) / 1000 + offsetX;
            trailPoints[1][1] = trailArcY[1] - GeometryUtil.sinScaled(angle) * (progress - 10) / 1000 + offsetY;
            trailArcY[2] = (progress - 15) * (progress - 15) / (4 * height);
            trailPoints[2][0] = baseX + GeometryUtil.cosScaled(angle) * (progress - 15) / 1000 + offsetX;
            trailPoints[2][1] = trailArcY[2] - GeometryUtil.sinScaled(angle) * (progress - 15) / 1000 + offsetY;
            trailArcY[3] = (progress - 20) * (progress - 20) / (4 * height);
            trailPoints[3][0] = baseX + GeometryUtil.cosScaled(angle) * (progress - 20) / 1000 + offsetX;
            trailPoints[3][1] = trailArcY[3] - GeometryUtil.sinScaled(angle) * (progress - 20) / 1000 + offsetY;
        } else {
            trailArcY[0] = (progress + 5) * (progress + 5) / (4 * height);
            trailPoints[0][0] = baseX + GeometryUtil.cosScaled(angle) * (progress + 5) / 1000 + offsetX;
            trailPoints[0][1] = trailArcY[0] - GeometryUtil.sinScaled(angle) * (progress + 5) / 1000 + offsetY;
            trailArcY[1] = (progress + 9) * (progress + 9) / (4 * height);
            trailPoints[1][0] = baseX + GeometryUtil.cosScaled(angle) * (progress + 9) / 1000 + offsetX;
            trailPoints[1][1] = trailArcY[1] - GeometryUtil.sinScaled(angle) * (progress + 9) / 1000 + offsetY;
            trailArcY[2] = (progress + 13) * (progress + 13) / (4 * height);
            trailPoints[2][0] = baseX + GeometryUtil.cosScaled(angle) * (progress + 13) / 1000 + offsetX;
            trailPoints[2][1] = trailArcY[2] - GeometryUtil.sinScaled(angle) * (progress + 13) / 1000 + offsetY;
            trailArcY[3] = (progress + 17) * (progress + 17) / (4 * height);
            trailPoints[3][0] = baseX + GeometryUtil.cosScaled(angle) * (progress + 17) / 1000 + offsetX;
            trailPoints[3][1] = trailArcY[3] - GeometryUtil.sinScaled(angle) * (progress + 17) / 1000 + offsetY;
        }
    }

    /**
     * Solves update's position formulas for the offsets at the current progress. With progress
     * -range, ballX works out to originX and ballY to originY.
     */
    public void computeOffsets() {
        offsetX = originX - GeometryUtil.cosScaled(angle) * progress / 1000;
        offsetY = originY + GeometryUtil.sinScaled(angle) * progress / 1000 - arcHeight;
    }

    /**
     * Halves the launch progress (-range/2), steps back from the landing point along the angle by
     * that amount, then slides along the same direction until y reaches 305. arcHalf is added and
     * then subtracted, so dHeight is just absY - 305. height must be at least 3, and
     * sinScaled(angle) must be nonzero, or the integer divisions throw.
     */
    public void computePeak() {
        final int progressHalf = progress / 2;
        final int arcHalf = progressHalf * progressHalf / (4 * (height / 3));
        final int absX = landingX - GeometryUtil.cosScaled(angle) * progressHalf / 1000;
        final int absY = landingY + GeometryUtil.sinScaled(angle) * progressHalf / 1000;
        final int dHeight = arcHalf + absY - arcHalf - 305;
        final int dx = dHeight * 1000 / GeometryUtil.sinScaled(angle);
        peakX = absX + GeometryUtil.cosScaled(angle) * dx / 1000;
        peakY = 305;
    }

    /**
     * Evaluates the ball's position at progress == range, stores it as the landing point, and fits
     * the shadow line through the origin and that point. slope is scaled by 10000 with integer
     * arithmetic; for example, origin (20,100) and landing (120,150) give -500000/-100 = 5000.
     */
    public void computeLine() {
        arcHeight = range * range / (4 * height);
        final int px1 = ShotTrajectory.landingX = baseX + GeometryUtil.cosScaled(angle) * range / 1000 + offsetX;
        final int py1 = ShotTrajectory.landingY = arcHeight - GeometryUtil.sinScaled(angle) * range / 1000 + offsetY;
        try {
            // When originX equals the landing x, the integer division throws ArithmeticException
            // and the tangent helper supplies the slope instead.
            slope = (originY - py1) * 10000 / (originX - px1);
        }
        catch (Exception e) {
            slope = GeometryUtil.tanScaled(angle);
        }
        try {
            // Integer form of the y-intercept: the same example gives (3000 - 12000)/-100 = 90,
            // and 0.5*20 + 90 = 100 matches originY.
            intercept = (originX * py1 - px1 * originY) / (originX - px1);
        }
        catch (Exception e) {
            intercept = py1 - slope * px1;
        }
    }

    /**
     * Converts the arcTan2 result from radians to whole degrees, truncating toward zero. Negative
     * angles are shifted by 180, so opposite directions fold together and the result lies in
     * 0..180; for example, -135 becomes 45.
     */
    public static int angleBetween(final int x0, final int y0, final int x1, final int y1) {
        final int angle = (int)(GeometryUtil.arcTan2(y1 - y0, x1 - x0) * 180.0 / 3.141592653589793);
        if (angle < 0) {
            return angle + 180;
        }
        return angle;
    }

    /**
     * Per-frame step. After moving the ball, it switches the backdrop's wang animation to sequence
     * 1 when the backdrop is hit during a second-stage super shot. Checking for sequence 0 or 2
     * keeps the animation from restarting while it already plays sequence 1.
     */
    public void tick() {
        update();
        if (MainCanvas.instance.backdropSprite.isHit() && ShotTrajectory.inFlight && ShotTrajectory.secondStageSuper && (MainCanvas.instance.backdropSprite.wang.sequenceIndex == 0 || MainCanvas.instance.backdropSprite.wang.sequenceIndex == 2)) {
            MainCanvas.instance.backdropSprite.wang.setSequence(1);
            MainCanvas.instance.backdropSprite.wang.resetFrame();
        }
    }

    /**
     * Draws in layers: trail, shadow, landing effect, then the ball or its effect. Only x is
     * shifted by cameraX, so the view scrolls horizontally only. The 0x1 | 0x2 anchor is HCENTER |
     * VCENTER.
     */
    public void paint(final Graphics g) {
        // Trails are hidden in game states 105, 99 and 106, in ball states 105 and 106, and during
        // a blast.
        if (PingPongCanvas.gameState != 105 && PingPongCanvas.gameState != 99 && PingPongCanvas.gameState != 106 && Ball.state != 106 && Ball.state != 105 && !ShotTrajectory.blasting) {
            if (ShotTrajectory.chargedShot) {
                // The plain trail shows unless a super stage is active while in flight; in that
                // case, fire images follow the recorded trailHistory instead.
                if (!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper || !ShotTrajectory.inFlight) {
                    // Ball sprite sequence 6 hides both the trail and the ball image.
                    if (Ball.sprite.sequenceIndex != 6) {
                        for (int i = 0; i < 4; ++i) {
                            g.drawImage(ballFrames[i], trailPoints[i][0] - PingPongCanvas.cameraX, trailPoints[i][1], 0x1 | 0x2);
                        }
                    }
                }
                else {
                    for (int i = 0; i < 4; ++i) {
                        g.drawImage(fireFrames[i], trailHistory[i][0] - PingPongCanvas.cameraX, trailHistory[i][1], 0x1 | 0x2);
                    }
                }
            }
            else if (!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper || !ShotTrajectory.inFlight) {
                if (Ball.sprite.sequenceIndex != 6) {
                    if (ShotTrajectory.boosted) {
                        for (int i = 0; i < 4; ++i) {
                            g.drawImage(boostFrames[i], trailPoints[i][0] - PingPongCanvas.cameraX, trailPoints[i][1], 0x1 | 0x2);
                        }
                    }
                    else {
                        // A normal shot draws only two trail images, ballFrames[2] and [3], at the
                        // two closest samples.
                        for (int i = 0; i < 2; ++i) {
                            g.drawImage(ballFrames[i + 2], trailPoints[i][0] - PingPongCanvas.cameraX, trailPoints[i][1], 0x1 | 0x2);
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < 4; ++i) {
                    g.drawImage(fireFrames[i], trailHistory[i][0] - PingPongCanvas.cameraX, trailHistory[i][1], 0x1 | 0x2);
                }
            }
        }
        if (PingPongCanvas.gameState != 105 && PingPongCanvas.gameState != 99 && PingPongCanvas.gameState != 106 && Ball.state != 106 && Ball.state != 105) {
            if (ShotTrajectory.blasting) {
                // During a blast the shadow is placed relative to the ball and not on the shadow
                // line. Each branch clips to a 12 by 8 area so only part of the shadow image
                // shows.
                g.setClip(ballX - 3 - PingPongCanvas.cameraX, ballY + 14, 12, 8);
                g.drawImage(shadowImage, ballX + 14 - PingPongCanvas.cameraX, ballY + 18, 0x1 | 0x2);
            }
            else {
                g.setClip(shadowX - 6 - PingPongCanvas.cameraX, shadowY - 4, 12, 8);
                g.drawImage(shadowImage, shadowX - 11 - PingPongCanvas.cameraX, shadowY, 0x1 | 0x2);
            }
        }
        if (bounceActive) {
            bounceAnimation.update();
            bounceAnimation.paint(g, bounceX - PingPongCanvas.cameraX, bounceY);
            if (bounceAnimation.frameIndex >= bounceAnimation.currentSequence.frameIndices.length - 1) {
                bounceActive = false;
            }
        }
        if (PingPongCanvas.gameState != 105 && PingPongCanvas.gameState != 106 && Ball.state != 106 && Ball.state != 105) {
            // Widens the clip again after the shadow's small clip, so the ball and its effects can
            // draw past it.
            g.setClip(-70, -70, 400, 400);
            if (ShotTrajectory.inFlight && (ShotTrajectory.secondStageSuper || ShotTrajectory.firstStageSuper)) {
                fireAnimation.update();
                fireAnimation.paint(g, ballX - PingPongCanvas.cameraX, ballY);
            }
            else {
                if (Ball.sprite.sequenceIndex != 6) {
                    if (ShotTrajectory.boosted) {
                        g.drawImage(boostImage, ballX - PingPongCanvas.cameraX, ballY, 0x1 | 0x2);
                    }
                    else if (ShotTrajectory.blasting) {
                        // White flash on the first frame of the blast
                        if (blastAnimation.sequenceIndex == 1 && blastAnimation.frameIndex == 0) {
                            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.setColor(16777215);
                            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        }
                        blastAnimation.update();
                        blastAnimation.paint(g, ballX - PingPongCanvas.cameraX, ballY);
                        // In scene 103 the counter freezes, so blastCount stops falling.
                        if (MainCanvas.sceneId != 103) {
                            ++frameTick;
                            if (frameTick >= 9) {
                                if (blastCount > 0) {
                                    --blastCount;
                                }
                                frameTick = 0;
                            }
                        }
                        drawBlast(g);
                        // When blast sequence 1 shows its last frame, the point is settled here
                        // instead of in update. inFlight decides the winner: the player scores if
                        // it is set, otherwise the opponent does.
                        if (blastAnimation.sequenceIndex == 1 && blastAnimation.frameIndex >= blastAnimation.currentSequence.frameIndices.length - 1) {
                            ShotTrajectory.phase = 1;
                            for (int i = 0; i < 4; ++i) {
                                for (int j = 0; j < 2; ++j) {
                                    trailPoints[i][j] = -10;
                                }
                            }
                            if (ShotTrajectory.inFlight) {
                                ++PingPongCanvas.playerScore;
                                MainCanvas.score += 10;
                                ++shotCount;
                                if (!ShotTrajectory.firstStageSuper && !ShotTrajectory.secondStageSuper) {
                                    if (PingPongCanvas.powerLeft >= 40) {
                                        PingPongCanvas.powerRight += 10;
                                        if (PingPongCanvas.powerRight > 40) {
                                            PingPongCanvas.powerRight = 40;
                                        }
                                    }
                                    else {
                                        PingPongCanvas.powerLeft += 4;
                                    }
                                }
                                ballX = -10;
                                ballY = -20;
                                Ball.sprite.frameIndex = 0;
                                Ball.sprite.setSequence(13);
                                Ball.sprite.loopsRemaining = 0;
                                Ball.state = 105;
                                MainCanvas.instance.heroSprite.playerSprite.setSequence(16);
                                MainCanvas.instance.heroSprite.playerSprite.loopsRemaining = 0;
                                ballY = -40;
                                ShotTrajectory.firstStageSuper = false;
                                ShotTrajectory.secondStageSuper = false;
                                PingPongCanvas.charging = false;
                            }
                            else {
                                ++Ball.opponentScore;
                                MainCanvas.score -= 7;
                                if (MainCanvas.score < 0) {
                                    MainCanvas.score = 0;
                                }
                                ++shotCount;
                                if (PingPongCanvas.powerLeft >= 40) {
                                    PingPongCanvas.powerRight -= 8;
                                }
                                else {
                                    PingPongCanvas.powerLeft -= 8;
                                }
                                if (PingPongCanvas.powerLeft < 0) {
                                    PingPongCanvas.powerLeft = 0;
                                }
                                if (PingPongCanvas.powerRight < 0) {
                                    PingPongCanvas.powerRight = 0;
                                }
                                Ball.sprite.frameIndex = 0;
                                Ball.sprite.setSequence(7);
                                Ball.sprite.resetFrame();
                                Ball.sprite.loopsRemaining = 0;
                                Ball.state = 106;
                                ballY = -40;
                                PingPongCanvas.charging = false;
                            }
                            // Returns the blast animation to sequence 0, so the end-of-blast check
                            // does not fire again on the next frame.
                            blastAnimation.setSequence(0);
                            blastAnimation.resetFrame();
                            ShotTrajectory.blasting = false;
                            MainCanvas.instance.ballSprite.blasted = false;
                        }
                    }
                    else {
                        // Ordinary ball image, drawn when no boost, blast or super effect applies.
                        g.drawImage(ballImage, ballX - PingPongCanvas.cameraX, ballY, 0x1 | 0x2);
                    }
                }
            }
        }
    }

    /**
     * Shifts the four-slot history down by one, dropping the oldest entry, and stores the current
     * ball position at the front.
     */
    public void shiftTrail() {
        trailHistory[3][0] = trailHistory[2][0];
        trailHistory[3][1] = trailHistory[2][1];
        trailHistory[2][0] = trailHistory[1][0];
        trailHistory[2][1] = trailHistory[1][1];
        trailHistory[1][0] = trailHistory[0][0];
        trailHistory[1][1] = trailHistory[0][1];
        trailHistory[0][0] = ballX;
        trailHistory[0][1] = ballY;
    }

    /**
     * Draws the image for the current blastCount at a fixed screen position, anchored at its
     * top-left corner.
     */
    private void drawBlast(final Graphics g) {
        g.drawImage(blastNumberImages[blastCount], 88, 158, 0);
    }
}
