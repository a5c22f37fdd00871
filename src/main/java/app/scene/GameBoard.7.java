package app.scene;

import engine.core.gfx.Primitives;
import engine.core.sys.Dialogs;
import engine.core.sys.Game;
import engine.core.sys.Menu;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game board screen: the in-game menu, the round and result screens, the effect overlay,
// and the turn logic that follows a round.
public final class GameBoard {
    public static boolean[] flags = new boolean[6];
    private static boolean enabled = true;

    private Cell[] items;
    private Card[] chests;
    private Slot[] aiPlayers;

    private int state;
    private int phase;
    private int phase2;
    private int phase3;
    private boolean busy;
    private boolean confirmed;
    private int menuIndex;
    private int charIndex;
    private int lastKey = -1;
    private int blinkFrame;
    private int helpShown;
    private boolean won;
    private int kittyScore;
    private int loseScore;
    private int addend;
    private int cursor2;
    private int lastMouse;
    private int scrollY;
    private int animTimer;
    private int kittyCount;
    private int observed;
    private int observed2;
    private int bonusC;
    private int bonusD;
    private int gold = 0;
    private boolean effectActive;
    private int effectType;
    private int effectFrame;
    private boolean actionPending;
    private int actionType;
    private Menu textBox = new Menu();
    private boolean active = true;
    private SpriteRenderer deck;
    private Board board;
    private GameHost config;
    private int column;
    private int actionTimer;
    private int dragX;
    private int turnStep;
    private int[] bubbleX;
    private int[] bubbleY;
    private int[] bubbleW;
    private int[][] savedHands;
    private int[] columnPositions;
    private int[] highlightPos;
    private int[] offsets;

    private void drawMenu(Graphics gfx) {
        int w = Math.min(150, 240);
        int h = Math.min(160, 320);

        drawPanelFrame(gfx, 120 - w / 2, 160 - h / 2, w, h);

        int i;
        for(i = 0; i < 4; ++i) {
            GameHost.drawClip(Resources.ImageBank.get(19), 120, 113 + i * 25, 0, i * 19, 90, 19, 17);
        }

        // blinkFrame alternates 0 and 1 so the two arrows beside the selected entry step in and
        // out by one pixel.
        drawArrow(gfx, 65 + this.blinkFrame, 113 + this.menuIndex * 25 + 1, 17, 1);
        drawArrow(gfx, 175 - this.blinkFrame, 113 + this.menuIndex * 25 + 1, 17, 0);

        ++this.blinkFrame;
        this.blinkFrame %= 2;
        // Keys are ignored while a dialog is open. A confirmed return ends the session in mode 1
        // before the round is reset.
        if (!Dialogs.isOpen()) {
            if (Dialogs.isConfirmed()) {
                Dialogs.close();
                if (this.config.mode == 1) {
                    this.finishSession();
                }

                this.resetRound();
                GameHost.changeScreen(20);
            }

            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    GameHost.playSound("press");

                    // A helpShown value of 1 sends the player to state 9 without waiting.
                    // Otherwise the menu moves on to state 11.
                    if (this.helpShown == 1) {
                        this.setPendingState(9, false);
                        return;
                    }

                    this.setPendingState(11, true);
                    return;
                case -6:
                case -5:
                case 53:
                    GameHost.playSound("press");

                    switch (this.menuIndex) {
                        case 0:
                            if (this.helpShown == 1) {
                                this.setPendingState(9, false);
                                return;
                            }

                            this.setPendingState(11, true);
                            return;
                        case 1:
                            this.setPendingState(27, true);
                            return;
                        case 2:
                            this.setPendingState(50, true);
                            return;
                        case 3:
                            // The dialog's answer is handled on a later frame through isConfirmed
                            // above.
                            Dialogs.show("是否返回主菜单？", "是", "否");
                        default:
                            return;
                    }
                case -2:
                case '8':
                    if (Config.soundEnabled) {
                        GameHost.playSound("bubble");
                    }

                    // The selection wraps around between 0 and 3 in both directions.
                    ++this.menuIndex;
                    if (this.menuIndex > 3) {
                        this.menuIndex = 0;
                    }
                    break;
                case -1:
                case '2':
                    if (Config.soundEnabled) {
                        GameHost.playSound("bubble");
                    }

                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 3;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Decides whether the player's side takes the round's reward. A pending direct action always
     * counts as a win. Otherwise the side that holds the dealer (even dealer = seats 0 and 2) is
     * the "first" side, and the result is true when that side did not come out ahead.
     */
    private boolean checkWin() {
        if (this.actionPending) {
            System.out.println("directWin");
            return true;
        } else {
            boolean firstWin;
            // At 80 or more points the non-dealer side reached the threshold, so the first side
            // wins only when the dealer is odd; below 80 the comparison flips.
            if (this.board.points >= 80) {
                firstWin = (this.board.dealer & 1) == 0;
            } else {
                firstWin = (this.board.dealer & 1) != 0;
            }

            return !firstWin;
        }
    }

    private void drawResult(Graphics g) {
        int y = 70;
        drawPanelFrame(g, 45, 70, 150, 180);
        int pointLevel = 0;
        if (!this.confirmed) {
            pointLevel = Math.max(0, this.actionTimer - 10);
        }

        Resources.ResultAssets.get(pointLevel);
        y += 13;
        if (this.actionTimer < 13 && !this.confirmed || this.confirmed) {
            for(int i = 0; i < 8; ++i) {
                g.drawImage(Resources.ResultAssets.current, 67 + i % 4 * 28 + 11, 83 + i / 4 * 35, 17);
            }
        }

        if (this.actionTimer == 13 && !this.confirmed) {
            drawSequence(g, 4, this.board.kittyCards, 8, 66, 83, 28, false, true, true, 35);
        }

        y += 70;
        ++this.actionTimer;
        if (this.actionTimer > 13) {
            this.actionTimer = 13;
            ++this.dragX;
            if (this.dragX == 10) {
                int chunkHigh = 0;
                // Kitty points are added only when the last trick was won by a seat on the team
                // opposite the dealer.
                if ((this.board.dealer & 1) != (this.column & 1)) {
                    chunkHigh = this.board.countPoints(this.column, false, 2);
                }

                this.loseScore = this.board.points;
                this.addend = chunkHigh;
            }

            if (this.dragX > 10) {
                g.setColor(1446028);
                g.drawString("" + this.loseScore + " + " + this.addend + " = " + (this.loseScore + this.addend), 120, y, 17);
                if (this.dragX == 11) {
                    // Guarded by dragX == 11 so the addend is added to the points exactly once,
                    // even though this runs on every frame.
                    this.board.points += this.addend;
                }
            }
        }

        // The result screen is driven by frames. actionTimer counts up to 13 while the kitty is
        // revealed, then dragX counts the frames of each later step: 10 records the sum, 11
        // applies it, 30 pays the reward, and past 31 (21 outside mode 1) a key press is accepted.
        int score;
        if (this.config.mode == 1) {
            if (this.dragX > 20) {
                y += Game.lineHeight;
                g.drawString("获得奖励", 120, y, 17);
            }

            if (this.dragX == 30) {
                // Below twice pointUnit the score is 3 for no points, 2 below one unit and 1
                // otherwise. From twice pointUnit upward it turns negative by one per full unit
                // above that line. An odd dealer flips the sign.
                if (this.board.points < this.board.pointUnit << 1) {
                    if (this.board.points == 0) {
                        score = 3;
                    } else if (this.board.points < this.board.pointUnit) {
                        score = 2;
                    } else {
                        score = 1;
                    }
                } else {
                    score = -((this.board.points - (this.board.pointUnit << 1)) / this.board.pointUnit);
                }

                if ((this.board.dealer & 1) != 0) {
                    score = -score;
                }

                this.kittyCount = score;
                if (this.config.mode == 1) {
                    if (this.checkWin()) {
                        if (this.actionPending) {
                            score = this.actionType;
                        } else {
                            score = this.kittyCount;
                        }

                        // A score of 0 still pays at level 1, so a won round never pays nothing
                        // for that reason.
                        int level = Math.abs(score);
                        if (level == 0) {
                            level = 1;
                        }

                        // The reward scales with the stake of the current room
                        switch (this.charIndex) {
                            case 0:
                                // Example at level 2: room 0 pays 2 * 20 / 10 = 4, room 1 pays 40,
                                // room 2 pays 400 and room 3 pays 2000. Any other room index pays
                                // 0.
                                score = level * 20 / 10;
                                break;
                            case 1:
                                score = level * 20;
                                break;
                            case 2:
                                score = level * 20 * 10;
                                break;
                            case 3:
                                score = level * 20 * 50;
                                break;
                            default:
                                score = 0;
                        }

                        // An active third item on player 0 doubles the reward. This is applied
                        // after the room scaling.
                        if (this.aiPlayers[0].getItems()[2].isActive()) {
                            score *= 2;
                        }

                        this.cursor2 = score;
                        // Gold is saved straight away so the reward survives leaving the game
                        // before the screen closes.
                        this.gold += this.cursor2;
                        this.saveIngots();
                        Game.save();
                    } else {
                        this.cursor2 = 0;
                    }
                } else {
                    this.cursor2 = 0;
                }
            }

            if (this.dragX > 30) {
                y += Game.lineHeight;
                g.setColor(16711680);
                g.drawString(this.cursor2 == 0 ? "无" : this.cursor2 + "元宝", 120, y, 17);
            }
        }

        if (this.dragX > (this.config.mode == 1 ? 31 : 21)) {
            int count = 2;
            int cx = 120;
            int cy = 237;
            Image image;
            if ((image = Resources.ImageBank.get(14)) != null) {
                int sw = image.getWidth() / count;
                int sh = image.getHeight();
                Primitives.drawRegion(image, cx, cy, this.scrollY / 2 * sw, 0, sw, sh, 33);
                ++this.scrollY;
                this.scrollY %= 4;
            }

            // Both timers are reset here so the next result screen starts its animation from the
            // first frame.
            if (Game.keyCode == 53 || Game.keyCode == -5) {
                this.actionTimer = 0;
                this.dragX = 0;
                if (this.actionPending) {
                    this.won = true;
                } else {
                    this.won = this.checkWin();
                }

                if (this.config.mode == 1 && this.won) {
                    this.setPendingState(41, true);
                } else {
                    this.setPendingState(40, true);
                }
            }

        }
    }

    private static void drawSparkle(Graphics g, int x, int y, int step) {
        // Cycles through three tiles, shifting frames 1 and 2 right by one pixel.
        int frame = step % 3;
        Resources.TileAssets.get(frame + 2);
        g.drawImage(Resources.TileAssets.current, x + (frame > 0 ? 1 : 0), y, 33);
    }

    // Stages 0-3 draw a single frame; later stages scatter two kinds of sparks around (x, y).
    private static void drawBurst(Graphics g, int x, int y, int stage) {
        if (stage <= 3) {
            g.drawImage(Resources.TileAssets.get(stage + 11), x, y - (stage == 3 ? 9 : 0), 33);
            return;
        }
        switch (stage) {
            case 4:
                Resources.TileAssets.get(15);
                g.drawImage(Resources.TileAssets.current, x - 53, y - 71, 20);
                g.drawImage(Resources.TileAssets.current, x - 37, y - 63, 20);
                g.drawImage(Resources.TileAssets.current, x - 60, y - 30, 20);
                g.drawImage(Resources.TileAssets.current, x + 39, y - 37, 20);
                Resources.TileAssets.get(16);
                g.drawImage(Resources.TileAssets.current, x - 78, y - 38, 20);
                g.drawImage(Resources.TileAssets.current, x + 18, y - 42, 20);
                g.drawImage(Resources.TileAssets.current, x + 33, y - 74, 20);
                g.drawImage(Resources.TileAssets.current, x + 60, y - 53, 20);
                return;
            case 5:
                Resources.TileAssets.get(15);
                g.drawImage(Resources.TileAssets.current, x - 66, y - 53, 20);
                g.drawImage(Resources.TileAssets.current, x - 34, y - 68, 20);
                g.drawImage(Resources.TileAssets.current, x - 60, y - 11, 20);
                g.drawImage(Resources.TileAssets.current, x + 20, y - 12, 20);
                Resources.TileAssets.get(16);
                g.drawImage(Resources.TileAssets.current, x - 46, y - 27, 20);
                g.drawImage(Resources.TileAssets.current, x + 14, y - 53, 20);
                g.drawImage(Resources.TileAssets.current, x + 40, y - 28, 20);
                g.drawImage(Resources.TileAssets.current, x + 48, y - 18, 20);
                return;
            case 6:
                Resources.TileAssets.get(15);
                g.drawImage(Resources.TileAssets.current, x - 27, y - 35, 20);
                g.drawImage(Resources.TileAssets.current, x - 73, y - 12, 20);
                g.drawImage(Resources.TileAssets.current, x - 34, y + 14, 20);
                g.drawImage(Resources.TileAssets.current, x + 41, y + 11, 20);
                Resources.TileAssets.get(16);
                g.drawImage(Resources.TileAssets.current, x - 34, y - 10, 20);
                g.drawImage(Resources.TileAssets.current, x + 20, y - 1, 20);
                g.drawImage(Resources.TileAssets.current, x + 32, y - 25, 20);
                g.drawImage(Resources.TileAssets.current, x + 20, y + 26, 20);
                return;
            case 7:
                Resources.TileAssets.get(15);
                g.drawImage(Resources.TileAssets.current, x - 22, y - 2, 20);
                g.drawImage(Resources.TileAssets.current, x - 45, y + 11, 20);
                g.drawImage(Resources.TileAssets.current, x + 44, y + 34, 20);
                Resources.TileAssets.get(16);
                g.drawImage(Resources.TileAssets.current, x - 21, y + 35, 20);
                g.drawImage(Resources.TileAssets.current, x + 14, y - 2, 20);
                g.drawImage(Resources.TileAssets.current, x + 8, y + 26, 20);
                return;
            case 8:
                Resources.TileAssets.get(15);
                g.drawImage(Resources.TileAssets.current, x - 15, y + 19, 20);
                g.drawImage(Resources.TileAssets.current, x + 14, y + 40, 20);
                Resources.TileAssets.get(16);
                g.drawImage(Resources.TileAssets.current, x - 37, y + 40, 20);
                g.drawImage(Resources.TileAssets.current, x + 37, y + 33, 20);
                return;
            case 9:
                Resources.TileAssets.get(15);
                g.drawImage(Resources.TileAssets.current, x - 28, y + 55, 20);
                Resources.TileAssets.get(16);
                g.drawImage(Resources.TileAssets.current, x + 8, y + 50, 20);
                break;
            default:
                break;
        }
    }

    private void drawRound(Graphics gfx) {
        this.drawBackground(gfx);
        this.drawRows(gfx);
        int i;
        if (this.animTimer > 10) {
            // Slide the played cards towards the centre over three frames
            if (3 - (this.animTimer - 10) >= 0) {
                for(i = 0; i < 4; ++i) {
                    int a = (120 - (this.columnPositions[i] & 0xffff)) * (this.animTimer - 10) / 3;
                    int b = (190 - (this.columnPositions[i] >> 16)) * (this.animTimer - 10) / 3;
                    this.drawColumn(i, gfx, a, b);
                }
            }
        } else {
            this.drawColumns(gfx);
        }

        if (this.animTimer > 13) {
            int dropWait = 3;
            int dropRise = 10;
            int dropTimer = 10;
            // After a wait of 3 frames past frame 10, a sprite flies over 10 frames from (120,
            // 190) to (216, 20). Each of its 3 frames has an x/y pair in offsets.
            i = 120 + 96 * (this.animTimer - dropTimer - dropWait) / dropRise;
            int b = 190 + -170 * (this.animTimer - dropTimer - dropWait) / dropRise;
            int flip = this.animTimer % 3;
            Resources.ImageBank.get(flip + 43);
            gfx.drawImage(Resources.ImageBank.current, this.offsets[flip << 1] + i, this.offsets[(flip << 1) + 1] + b, 3);
        }

        ++this.animTimer;
        // A nonzero lastMouse adds 10 frames before the trick is played.
        if (this.animTimer > 13 + (this.lastMouse == 0 ? 0 : 10)) {
            this.board.play(this.column, true);
            // An empty hand for the playing seat ends the round. A seat on the dealer's side goes
            // straight to state 16, while the other side gets a transition first.
            if (this.board.handSizes[this.column] <= 0) {
                this.turnStep = 0;
                if ((this.column & 1) == (this.board.dealer & 1)) {
                    this.setPendingState(16, true);
                } else {
                    this.beginTransition(0, 16);
                }

                if (GameHost.hintMode) {
                    this.board.countPoints(this.column, false, 1);
                    this.board.countPoints(this.column, false, 0);
                    this.board.countPoints(this.column, false, 3);
                    if ((this.column & 1) == (this.board.dealer & 1)) {
                        if (this.lastMouse != 0 && this.lastMouse != 10) {
                            return;
                        }
                    } else if (this.lastMouse != 0 && this.lastMouse != 5 && this.lastMouse >= 10 && this.lastMouse < 20) {
                    }
                }

                return;
            } else {
                // The previous hands are kept as a reference to the array, not a copy. The hands
                // are then re-sorted for the next trick.
                this.savedHands = this.board.hands;
                for(i = 0; i < 4; ++i) {
                    this.board.sortHand(i);
                }

                this.setPendingState(11, true);
            }
        }
    }

    private void drawBackground(Graphics g) {
        fillBackground(g, 11777265);
        g.drawImage(Resources.BoardAssets.get(0 + this.charIndex), this.observed, this.observed2, 20);
        this.aiPlayers[2].drawFront(120 + this.bonusC, 152 + this.bonusD, (byte) 1);
        this.aiPlayers[1].drawBack(240 + this.bonusC, 207 + this.bonusD, (byte) 2);
        this.aiPlayers[3].drawBack(-7 + this.bonusC, 207 + this.bonusD, (byte) 0);
        g.drawImage(Resources.BoardAssets.get(12 + this.charIndex), 0, 320, 36);
        this.aiPlayers[1].drawFront(240 + this.bonusC, 207 + this.bonusD, (byte) 2);
        this.aiPlayers[3].drawFront(-7 + this.bonusC, 207 + this.bonusD, (byte) 0);
        // The dealer marker is skipped in these states and when there is no dealer (-1).
        if (this.state != 5 && this.state != 7 && this.state != 18 && this.state != 27 && this.state != 50 && this.board.dealer != -1) {
            g.drawImage(Resources.ImageBank.get(59), this.highlightPos[this.board.dealer << 1], this.highlightPos[(this.board.dealer << 1) + 1], 20);
        }

        if (this.config.mode == 1) {
            g.drawImage(Resources.ImageBank.get(25), 26, 3, 17);
            drawNumber(g, Resources.ImageBank.get(30), 7, this.gold, 26, 20, 17);
        }

        g.drawImage(Resources.ImageBank.get(56), 210, 1, 17);
        int suit = this.board.trumpSuit;
        if (suit >= 0 && suit <= 3) {
            Game.drawClip(this.deck.sprites.get(7), 193, 8, suit * 7, 0, 7, 8);
        }

        int y = this.board.level - this.board.levelBase;
        // Suits 1 and 3 draw the level digit in the tinted variant
        boolean tinted = this.board.trumpSuit != 0 && this.board.trumpSuit != 2;
        Game.drawClip(this.deck.sprites.getVariant(8, (byte) (tinted ? 4 : -1), 100), 221 + 2, 8, 0, y << 3, 6, 8);

        int i;
        if (this.effectActive) {
            i = 0;
            int py = 0;
            switch (this.effectType) {
                case 0:
                    i = 196;
                    py = 11;
                    break;
                case 1:
                    i = 224;
                    py = 10;
                    break;
                case 2:
                    i = 210;
                    py = 27;
                    break;
            }

            int img = GameHost.effectFrames[this.effectFrame % 4];
            g.drawImage(Resources.ImageBank.get(img + 53), i, py, 3);
            ++this.effectFrame;
            // The overlay plays 8 frames, running through the 4-entry frame table twice, and then
            // switches itself off.
            if (this.effectFrame > 7) {
                this.effectFrame = 0;
                this.effectActive = false;
            }
        }

        drawNumber(g, Resources.ImageBank.get(29), 5, this.board.points, 210, 23, 17);
    }

    private void startEffect(int id) {
        this.effectType = id;
        this.effectActive = true;
        this.effectFrame = 0;
    }

    /**
     * Ends a round: clears trump, moves the dealer and raises the winning team's level. Example
     * with pointUnit 40: 120 points is two units above the 80 line, so the dealer moves on by one
     * seat and the new dealer's team gains (120 - 80) / 40 = 1 level.
     */
    private void advanceTurn() {
        this.board.trumpSuit = -1;
        // A direct action skips the point count. An even dealer keeps the deal in the same team,
        // gains one level and passes to the partner two seats on. An odd dealer passes to the next
        // seat without a level change.
        if (this.actionPending) {
            if ((this.board.dealer & 1) == 0) {
                this.board.teamLevels[this.board.dealer & 1]++;
                this.board.dealer += 2;
                this.board.dealer %= 4;
            } else {
                this.board.dealer++;
                this.board.dealer %= 4;
            }
        } else if (this.board.points >= this.board.pointUnit << 1) {
            this.board.dealer++;
            this.board.dealer %= 4;
            this.board.teamLevels[this.board.dealer & 1] += (this.board.points - (this.board.pointUnit << 1)) / this.board.pointUnit;
            int levelGain;
            if ((levelGain = (this.board.points - (this.board.pointUnit << 1)) / this.board.pointUnit) > 3) {
            }
        } else {
            this.board.dealer += 2;
            this.board.dealer %= 4;
            if (this.board.points >= this.board.pointUnit) {
                this.board.teamLevels[this.board.dealer & 1]++;
            } else if (this.board.points > 0) {
                this.board.teamLevels[this.board.dealer & 1] += 2;
            } else {
                this.board.teamLevels[this.board.dealer & 1] += 3;
            }
        }

        // Levels run 0..12. In mode 1 each pass beyond 12 takes off 13 and adds 1 back, so 14
        // becomes 2, and kittyScore counts one lap: +1 for the even team, -1 for the odd team.
        // Other modes leave the level above 12.
        if (this.board.teamLevels[this.board.dealer & 1] > 12) {
            switch (this.config.mode) {
                case 1:
                    // Wrap levels past the top, counting each lap in kittyScore
                    while(this.board.teamLevels[this.board.dealer & 1] > 12) {
                        this.kittyScore += (this.board.dealer & 1) == 0 ? 1 : -1;
                        this.board.teamLevels[this.board.dealer & 1] -= 13;
                        this.board.teamLevels[this.board.dealer & 1]++;
                    }
                    break;
                default:
                    break;
            }
        }

        // board.level is always derived from the dealer team's level, so it must be set after the
        // dealer and teamLevels above have settled.
        this.board.level = this.board.teamLevels[this.board.dealer & 1] + this.board.levelBase;
        // Points are cleared only after they have been used for the level changes above.
        this.board.points = 0;
    }

    /**
     * Only players 1 to 3 are stored, at index player - 1. A negative value clears only bubbleX.
     * Otherwise the low 16 bits go into bubbleX, and the value 257 marks bubbleW with -1.
     */
    private void setPlayerValue(int player, int value) {
        if (player >= 1 && player <= 3) {
            --player;
            this.bubbleX[player] = 0;
            if (value > -1) {
                this.bubbleX[player] = value & 0xffff;
            }

            if (value > -1) {
                this.bubbleY[player] = 0;
                if (value == 257) {
                    this.bubbleW[player] = -1;
                } else {
                    this.bubbleW[player] = 0;
                }

            }
        }
    }
}
