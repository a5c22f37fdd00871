package app.scene;

import javax.microedition.lcdui.Graphics;

import engine.core.ui.Dialogs;
import engine.core.ui.Game;
import engine.core.ui.Menu;

/**
 * Scene controller for the menu and table screens. State changes are queued with setPendingState
 * and only take effect in onStateChanged, so a frame always finishes in the state it started in.
 */
public final class GameBoard {
   private int state;
   /**
    * -1 means no change is queued. onStateChanged checks for a value of at least 0, so any state
    * number used must be non-negative.
    */
   private int pendingState = -1;
   private int prevState = -1;
   /**
    * When this is false, the next applied change skips both the cleanup of the state being left
    * and the setup of the new one, then sets it back to true.
    */
   private boolean stateChanged = true;
   private int actionTimer;
   private Board board;
   private int column;
   private int kittyCount;
   private int lastMouse;
   private int animTarget;
   private int effectReturn;
   private boolean won;
   private int focus;
   private int bobPhase;
   private int anim;
   private int counter;
   private int idleTicks;
   private int dragX;
   private int lastKey = -1;
   private static boolean enabled = true;
   private boolean active = true;
   private int scrollY;
   private int pendingKey;
   private boolean menuOpen;
   private boolean helpOpen;
   private int playerCount = 3;
   private int maxRounds = 6;
   private Slot[] characters;
   private Slot[] aiPlayers;
   private int gameMode;
   private int bankerSeat;
   private byte[] teamSlots;
   private Menu textBox = new Menu();
   private int charIndex;
   private int[][] cardGrid;
   private Card[] chests;
   private CommandBar config;
   private Cell[] items;
   private int gold = 0;
   private int lastItemIndex;
   private int phase;
   private int phase2;
   private int buttonIndex;
   private int animTimer;
   private int cardChoice = -1;
   private int cursorIndex;
   private int charCursor;
   private int buttonCount;
   private int bonusCount;
   private int bidStep;
   private int bonusA;
   private int bonusB;
   private int bonusC;
   private int bonusD;
   private int fanTotal;
   private int animCount;
   private int activeMenu;
   private int confirmState;
   private int claimX;
   private int claimY;
   public static boolean flags[] = new boolean[6];
   private int lastScene;
   private boolean ready;
   private boolean busy;
   private int step;
   private int scrollOffset;

   // Stores the transition target and switches to state 28.
   private void beginTransition(int scene, int effect) {
      // counter is reset so the transition in state 28 starts from its first frame.
      this.counter = 0;
      this.animTarget = scene;
      this.effectReturn = effect;
      this.setPendingState(28, true);
   }

   public final void release() {
   }

   // Draws the current menu screen and handles its keys.
   public final void drawFrame() {
      // States 29, 30 and 31 draw and handle input here. Every other state is passed to render.
      switch (this.state) {
         case 31:
            Graphics g = Game.graphics;
            fillBackground(g, 0);
            g.drawImage(Resources.fontAssets.get(0), 0, 0, 20);
            drawLevelIcon(g);
            drawPanelFrame(g, 53, 85, 135, 120);
            g.drawImage(Resources.fontAssets.get(7), 120, 103, 17);
            // The two arrows move one pixel inward and outward together as gameMode/2 alternates
            // between even and odd. This gives a small pulse.
            drawTileFrame(g, 80 + this.gameMode / 2 % 2, 106 + this.charIndex * 21, 17, 1);
            drawTileFrame(g, 160 - this.gameMode / 2 % 2, 106 + this.charIndex * 21, 17, 0);
            int charCount = Resources.characterNames.length;
            // The description text is rebuilt only when the selection changes, not on every frame.
            // bankerSeat is set to -1 on entry to 31, which forces the first build.
            if (this.bankerSeat != this.charIndex) {
               this.bankerSeat = this.charIndex;
               this.textBox.setText(Resources.characterInfo[this.charIndex]);
               this.textBox.setSize(240, Game.scale * 10);
            }

            drawRect(0, 320 - Game.scale * 5, 240, Game.scale * 3 + 10, 16777215, 70);
            g.setClip(0, 320 - Game.scale * 5 + 5, 240, Game.scale * 3);
            // Here gameMode works as a scroll offset. It moves the text up by 2 pixels per frame
            // inside the clipped strip.
            this.textBox.draw(0, 320 - Game.scale * 5 + 5 - this.gameMode + Game.scale * 3, null, 0, 20);
            g.setClip(0, 0, 240, 320);
            this.gameMode += 2;
            // The scroll wraps once the text, plus three lines of margin, has fully passed the
            // strip.
            if (this.gameMode > Game.scale * (this.textBox.itemCount + 3)) {
               this.gameMode = 0;
            }

            CommandBar.setLeftLabel("确定");
            CommandBar.setRightLabel("返回");
            if (!Dialogs.isOpen()) {
               // Confirming the zero-gold prompt gives 5 gold, saves it, and resets the game.
               if (Dialogs.isConfirmPressed()) {
                  Dialogs.close();
                  this.gold += 5;
                  this.saveIngots();
                  Game.reset();
               }

               switch(CommandBar.pollKey(Game.keyState)) {
                  case -7:
                     this.setPendingState(30, true);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // A stage can be entered only when gold covers its cost. Free help is offered
                     // only when the player has exactly 0 gold.
                     if (this.gold < StageCosts.costs[this.charIndex]) {
                        if (this.gold == 0) {
                           Dialogs.showConfirm("元宝不足，是否领取救助金5元宝？", "是", "否");
                        } else {
                           Dialogs.showMessage("对不起，元宝不足", 16);
                        }

                        // Setting keyState to 268435455 fills the key mask, so the key that opened
                        // the dialog is not handled again in the next frame.
                        Game.keyState = 268435455;
                     } else {
                        // Font assets are released before the game starts, and state 2 then runs
                        // initGame.
                        Resources.fontAssets.release();
                        this.setPendingState(2, true);
                     }
                     break;
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                     this.gameMode = 0;
                     ++this.charIndex;
                     // Selection wraps in both directions. For example, with 4 characters, index 3
                     // plus one gives 0, and 0 minus one gives 3.
                     if (this.charIndex > charCount - 1) {
                        this.charIndex = 0;
                     }
                     break;
                  case -3:
                  case -1:
                  case 50:
                  case 52:
                     this.gameMode = 0;
                     --this.charIndex;
                     if (this.charIndex < 0) {
                        this.charIndex = charCount - 1;
                     }
               }
            }
            break;
         case 30:
            g = Game.graphics;
            fillBackground(g, 0);
            g.drawImage(Resources.fontAssets.get(0), 0, 0, 20);
            drawLevelIcon(g);
            drawPanelFrame(g, 55, 220, 130, 46);
            Game.drawRegion(Resources.fontAssets.get(8), 75, 233, 0, this.fanTotal * 19, 90, 19);
            int x = 0;
            int y = 0;
            int frameIndex = 0;
            // fanTotal picks one of four highlighted areas. Any value outside 0 to 3 leaves
            // frameIndex at 0 and the position at 0,0.
            switch (this.fanTotal) {
               case 0:
                  x = 85;
                  y = 18;
                  frameIndex = 3;
                  break;
               case 1:
                  x = 16;
                  y = 91;
                  frameIndex = 4;
                  break;
               case 2:
                  x = 91;
                  y = 146;
                  frameIndex = 6;
                  break;
               case 3:
                  x = 165;
                  y = 101;
                  frameIndex = 5;
            }

            // bonusCount cycles through 0 to 5, so the highlight shows for 3 frames out of every 6
            // and blinks.
            if (this.bonusCount < 3) {
               g.drawImage(Resources.fontAssets.get(frameIndex), x, y, 20);
            }

            ++this.bonusCount;
            this.bonusCount %= 6;
            CommandBar.setLeftLabel("确定");
            CommandBar.setRightLabel("返回");
            switch(CommandBar.pollKey(Game.keyState)) {
               case -7:
                  CommandBar.hideAfter(20);
                  break;
               case -6:
               case -5:
               case 53:
                  switch (this.fanTotal) {
                     case 0:
                        this.setPendingState(31, true);
                        return;
                     case 1:
                        this.lastScene = 30;
                        this.setPendingState(33, true);
                        return;
                     case 2:
                        this.phase2 = 30;
                        this.setPendingState(32, true);
                        this.lastItemIndex = -1;
                        return;
                     case 3:
                        this.setPendingState(29, true);
                  }

                  return;
               case -4:
               case 54:
                  this.fanTotal = 3;
                  break;
               case -3:
               case 52:
                  this.fanTotal = 1;
                  break;
               case -2:
               case 56:
                  this.fanTotal = 2;
                  break;
               case -1:
               case 50:
                  this.fanTotal = 0;
            }

            return;
         case 29:
            g = Game.graphics;
            fillBackground(g, 0);
            CommandBar.drawBar(g, false);
            g.drawImage(Resources.boardAssets.get(4), 0, 320, 36);
            drawLevelIcon(g);
            g.drawImage(Resources.menuAssets.get(12), 120, 180, 33);
            g.setColor(16777215);
            g.setClip(20, 0, 200, 320);

            for(int i = 0; i < 5; ++i) {
               // Five cards from the ring of 8 characters are shown centred on maxRounds+2. For
               // example, maxRounds 7 shows indices 7, 0, 1, 2 and 3. The selected card is the
               // centre one (i == 2), and idleTicks shifts the row during a slide.
               this.characters[(this.maxRounds + i) % 8].draw(g, 120 + (i - 2) * 75 + this.idleTicks, 290 + (i == 2 ? this.bobPhase : 0), 33, i != 2);
               if (i == 2 && !this.characters[(this.maxRounds + i) % 8].isReady()) {
                  g.drawImage(Resources.menuAssets.get(2), 120, 319, 33);
               }
            }

            ++this.bobPhase;
            this.bobPhase %= 3;
            g.setClip(0, 0, 240, 320);
            g.drawImage(Resources.menuAssets.get(0), 240 - (this.helpOpen ? 1 : 5), 270, 24);
            Game.drawImageMirror(Resources.menuAssets.get(0), this.menuOpen ? 1 : 5, 270, 20);

            for(int i = 0; i < 4; ++i) {
               this.aiPlayers[i].draw(g, i != 0 && i != 2 ? (i == 1 ? 239 : 1) : 120, 4 + (i == 0 ? 200 : (i != 1 && i != 3 ? 80 : 150)), i != 0 && i != 2 ? (i == 1 ? 40 : 36) : 33, (byte)(i == 0 ? 3 : (i == 1 ? 2 : (i == 2 ? 1 : 0))));
               CommandBar.drawCell(Resources.menuAssets.get(1), i != 0 && i != 2 ? (i == 3 ? 33 : 207) : 120, i == 0 ? 200 : (i != 1 && i != 3 ? 80 : 150), i == this.pendingKey ? Resources.menuAssets.knob.getWidth() / 2 : 0, 0, Resources.menuAssets.knob.getWidth() / 2, 24, 17);
               CommandBar.drawCell(Resources.menuAssets.get(13), i != 0 && i != 2 ? (i == 3 ? 33 : 207) : 120, 4 + (i == 0 ? 200 : (i != 1 && i != 3 ? 80 : 150)), 0, i << 4, 45, 16, 17);
            }

            if (this.menuOpen) {
               // A slide moves 15 pixels per frame. After 5 frames (75 pixels, one card spacing),
               // the ring index steps and the offset resets.
               this.idleTicks -= 15;
               if (this.idleTicks <= -75) {
                  this.idleTicks = 0;
                  this.menuOpen = false;
                  ++this.maxRounds;
                  if (this.maxRounds > 7) {
                     this.maxRounds = 0;
                  }
               }
            }

            if (this.helpOpen) {
               this.idleTicks += 15;
               if (this.idleTicks >= 75) {
                  this.idleTicks = 0;
                  this.helpOpen = false;
                  --this.maxRounds;
                  if (this.maxRounds < 0) {
                     this.maxRounds = 7;
                  }
               }
            }

            CommandBar.setLeftLabel(this.config.mode == 1 ? "确定" : "开局");
            CommandBar.setRightLabel("返回");
            // Input is ignored while a slide runs or a dialog is open, so the ring index cannot
            // change in the middle of an animation.
            if (!this.menuOpen && !this.helpOpen && !Dialogs.isOpen()) {
               if (Dialogs.isConfirmPressed()) {
                  Dialogs.close();
                  this.setPendingState(33, true);
                  this.lastScene = 29;
                  this.focus = 0;
               }

               switch(CommandBar.pollKey(Game.keyState)) {
                  case -7:
                     if (this.config.mode == 1) {
                        this.setPendingState(30, true);
                        for(int i = 0; i < this.aiPlayers.length; ++i) {
                           this.aiPlayers[i] = this.characters[this.teamSlots[i]];
                        }
                     } else {
                        CommandBar.hideAfter(20);
                     }
                     break;
                  case -6:
                     if (this.config.mode == 1) {
                        this.setPendingState(30, true);
                        this.saveSlots();
                        Game.reset();
                     } else {
                        this.setPendingState(4, true);
                     }
                     break;
                  case -5:
                  case 53:
                     boolean isReady = this.characters[(this.maxRounds + 2) % 8].isReady();
                     // A character that is not ready may still fill seats 1 to 3. Only the
                     // player's own seat (pendingKey 0) needs a ready character.
                     if (this.pendingKey != 0 || isReady) {
                        byte look = this.characters[(this.maxRounds + 2) % 8].getLook();

                        // Before placing the pick, any seat already holding the same look takes
                        // the current seat's character instead, so looks stay unique. Seat 0 can
                        // only give it up if what it receives is ready.
                        for(int i = 0; i < this.aiPlayers.length; ++i) {
                           if (this.aiPlayers[i].getLook() == look) {
                              if (i != 0 || this.aiPlayers[this.pendingKey].isReady()) {
                                 this.aiPlayers[i] = this.aiPlayers[this.pendingKey];
                                 break;
                              }

                              Dialogs.showMessage("本家已选择此角色。", 20);
                              return;
                           }
                        }

                        this.aiPlayers[this.pendingKey] = this.characters[(this.maxRounds + 2) % 8];
                        ++this.pendingKey;
                        // After seat 3, the cursor goes back to seat 0 and the frame returns
                        // early.
                        if (this.pendingKey > 3) {
                           this.pendingKey = 0;
                           return;
                        }
                        break;
                     }

                     if (this.config.mode == 0) {
                        Dialogs.showMessage("该角色尚未开启，不能作为本家使用，请到开心农场模式下开启。", 20);
                     } else {
                        Dialogs.showConfirm("该角色尚未开启，不能作为本家使用，是否到升级中心进行角色开启？", "是", "否");
                        // charCursor keeps the ring index of the locked character, for the unlock
                        // flow reached through state 33.
                        this.charCursor = (this.maxRounds + 2) % 8;
                     }
                     break;
                  case -4:
                  case 54:
                     this.helpOpen = true;
                     // playerCount wraps within 0 to 7 alongside the ring index.
                     this.playerCount = this.playerCount == 7 ? 0 : this.playerCount + 1;
                     break;
                  case -3:
                  case 52:
                     this.menuOpen = true;
                     this.playerCount = this.playerCount == 0 ? 7 : this.playerCount - 1;
                     break;
                  case -2:
                  case 56:
                     ++this.pendingKey;
                     if (this.pendingKey > 3) {
                        this.pendingKey = 0;
                     }

                     new StringBuffer().append("roleIndex = ").append(this.pendingKey).toString();
                     break;
                  case -1:
                  case 50:
                     --this.pendingKey;
                     if (this.pendingKey < 0) {
                        this.pendingKey = 3;
                     }

                     new StringBuffer().append("roleIndex = ").append(this.pendingKey).toString();
               }
            }
            break;
         default:
            this.render();
      }

   }

   // Applies a pending state: cleans up after the state left, then sets up the new one.
   public final void onStateChanged() {
      // A switch requested during setup (for example 3 queuing 4, or 9 queuing 10) is not applied
      // in this call. It waits in pendingState for the next call.
      if (this.pendingState >= 0) {
         this.prevState = this.state;
         this.state = this.pendingState;
         this.pendingState = -1;
         // A suppressed change only swaps state. Assets of the state being left stay loaded and
         // the fields of the new state are not reset.
         if (!this.stateChanged) {
            this.stateChanged = true;
         } else {
            // Cleanup is keyed on the state being left. It runs before the setup of the new state,
            // so setup can reload what cleanup released.
            switch (this.prevState) {
               case 28:
                  // The bonus fields are used only by the transition and are cleared when it ends.
                  this.bonusA = this.bonusB = this.bonusC = this.bonusD = 0;
                  break;
               case 29:
                  Resources.menuAssets.release();
                  Resources.uiAssets.release();
                  Resources.boardAssets.release();
                  break;
               case 32:
                  Resources.sounds.release();
                  break;
               case 41:
                  if (this.chests != null) {
                     for(int i = 0; i < this.chests.length; ++i) {
                        this.chests[i] = null;
                     }

                     this.chests = null;
                  }
                  break;
            }

            // Setup for states without a case here leaves every field as it was.
            switch (this.state) {
               case 2:
                  CommandBar.clear();
                  this.initGame();
                  break;
               case 3:
                  this.setPendingState(4, true);
                  CommandBar.reset();
                  this.setPlayerValue(1, 1026);
                  this.setPlayerValue(2, 1026);
                  this.setPlayerValue(3, 1026);
                  this.actionTimer = 0;
                  this.dragX = 0;
                  break;
               case 4:
                  this.actionTimer = 0;
                  this.dragX = 0;
                  CommandBar.setTitle(difficultyTag(this.charIndex));

                  for(int i = 0; i < this.aiPlayers.length; ++i) {
                     this.aiPlayers[i].setLook((byte)0);
                  }

                  if (this.config.mode == 1 && !flags[4]) {
                     Dialogs.showMessage("使用道具可以获得各色心想事成的好牌。", -1);
                     flags[4] = true;
                     Game.playEffect(1, 1457, 4);
                  }
                  break;
               case 5:
                  this.setPlayerValue(1, 257);
                  this.setPlayerValue(2, 257);
                  this.setPlayerValue(3, 257);
                  this.cursorIndex = -1;
                  break;
               case 6:
                  this.actionTimer = 0;
                  this.dragX = 0;
                  this.animCount = 0;

                  for(int i = 1; i < 4; ++i) {
                     this.clearBubble(1);
                  }
                  break;
               case 7:
                  this.actionTimer = 0;
                  this.dragX = 0;
                  if (this.board.lastWinner == -1) {
                     this.column = this.board.currentSeat - 1;
                     if (this.board.currentSeat == -1) {
                        this.column = -1;
                     }
                  } else {
                     this.column = this.board.lastWinner;
                  }

                  this.advanceSeat();
                  break;
               case 8:
                  this.animCount = this.board.roundBonus + 1;

                  for(int i = 1; i < 4; ++i) {
                     this.clearBubble(1);
                  }
                  break;
               case 9:
                  if (this.board.currentSeat == -1) {
                     this.board.currentSeat = this.board.lastWinner;
                  }

                  this.board.advanceDeal();
                  // When the deal comes back to seat 0, no further state is queued. Control stays
                  // in state 9 until the player acts.
                  if (this.board.currentSeat == 0) {
                     return;
                  }

                  this.setPendingState(10, true);
                  break;
               case 10:
                  // Under rule set 0 every seat deals a round. Under rule set 1 only seat 0 does.
                  if (Board.ruleSet == 0) {
                     this.board.dealRound();
                  }

                  if (Board.ruleSet == 1 && this.board.currentSeat == 0) {
                     this.board.dealRound();
                  }

                  this.board.sortHand();
                  this.board.setSeatState(0);

                  for(int i = 1; i < 4; ++i) {
                     this.clearBubble(1);
                  }

                  if (CommandBar.hasBonus && this.config.mode != 0) {
                     this.setPendingState(36, true);
                  } else {
                     this.setPendingState(11, true);
                  }

                  this.cursorIndex = 0;
                  this.scrollOffset = 0;
                  this.buttonCount = 0;
                  this.bidStep = 0;
                  this.column = this.board.currentSeat;

                  // Bids are reset for all four seats before bidding starts, so no bid carries
                  // over from the previous hand.
                  for(int i = 0; i < 4; ++i) {
                     this.board.seatBids[i] = this.board.defaultBid;
                  }
                  break;
               case 11:
                  break;
               case 12:
                  this.lastMouse = this.board.scoreFor(this.column, false);
                  // Seats of the same parity are partners, so no score is shown against a partner.
                  // For example, columns 1 and 3 both give parity 1.
                  if (this.column % 2 == this.board.currentSeat % 2) {
                     this.lastMouse = 0;
                  }

                  this.animTimer = 0;
                  break;
               case 13:
                  enabled = false;
                  this.actionTimer = 0;
                  this.dragX = 0;
                  this.board.setTurn(4);
                  break;
               case 16:
                  this.actionTimer = 0;
                  this.dragX = 0;
                  this.setPendingState(13, true);
                  break;
               case 18:
                  this.actionTimer = 0;
                  this.dragX = 0;

                  for(int i = 1; i < 4; ++i) {
                     this.clearBubble(i);
                  }
                  break;
               case 20:
                  this.actionTimer = 0;
                  this.dragX = 0;
                  if (this.board.currentSeat == -1) {
                     this.board.currentSeat = 0;
                  }

                  // Only the values 0 to 3 are requested, which map to the four suits. The -1 and
                  // 4 branch gives the no-trump text.
                  this.board.dealerRole = Game.randomRange(0, 3);
                  this.board.lastWinner = this.board.currentSeat;
                  StringBuffer buffer = new StringBuffer().append("随机亮主为");
                  String suit = "";
                  switch (this.board.dealerRole) {
                     case -1:
                     case 4:
                        suit = "无主！";
                        break;
                     case 0:
                        suit = "方片！";
                        break;
                     case 1:
                        suit = "梅花！";
                        break;
                     case 2:
                        suit = "红桃！";
                        break;
                     case 3:
                        suit = "黑桃！";
                        break;
                  }
                  Dialogs.showMessage(buffer.append(suit).toString(), -1);
                  break;
               case 26:
                  break;
               case 27:
                  CommandBar.levelTag = difficultyTag(this.charIndex);
                  break;
               case 28:
                  break;
               case 29:
                  CommandBar.setTitle("choosemap");
                  // This records each seat's look on entry to 29. Leaving with -7 in mode 1
                  // restores the seats from this record.
                  this.teamSlots = new byte[4];

                  for(int i = 0; i < this.teamSlots.length; ++i) {
                     this.teamSlots[i] = this.aiPlayers[i].getLook();
                  }
                  break;
               case 30:
                  CommandBar.setTitle("choosemap");
                  break;
               case 31:
                  this.bankerSeat = -1;
                  this.gameMode = 0;
                  this.charIndex = 0;
                  break;
               case 32:
                  break;
               case 33:
                  this.activeMenu = -1;
                  break;
               case 36:
                  Dialogs.showConfirm("不同的角色有不同的技能，是否使用当前角色的技能？", "是", "否");
                  this.confirmState = 100;
                  break;
               case 37:
                  this.cardChoice = -1;
                  break;
               case 38:
                  this.buttonIndex = 0;
                  break;
               case 39:
                  this.phase = 1;
                  break;
               case 40:
                  CommandBar.setRange(0, 6);
                  this.anim = 0;
                  if (this.won) {
                     CommandBar.playCue("win");
                     this.aiPlayers[1].setLook((byte)4, true);
                     this.aiPlayers[3].setLook((byte)4, true);
                     this.aiPlayers[2].setLook((byte)5, true);
                  } else {
                     CommandBar.playCue("lose");
                     this.aiPlayers[1].setLook((byte)5, true);
                     this.aiPlayers[3].setLook((byte)5, true);
                     this.aiPlayers[2].setLook((byte)4, true);
                  }

                  new StringBuffer().append("LevelUP = ").append(this.kittyCount).toString();
                  break;
               case 41:
                  // Three chests are created on entry and cleared on exit from 41, so the array is
                  // non-null only while in state 41.
                  this.chests = new Card[3];

                  for(int i = 0; i < this.chests.length; ++i) {
                     this.chests[i] = new Card((byte)this.charIndex);
                  }

                  if (this.config.mode == 1 && !flags[5]) {
                     Dialogs.showMessage("恭喜闯入砸宝箱环节，五百万元宝大奖等你拿哦~\\你有一次砸取机会，快来试试手气吧！", -1);
                     flags[5] = true;
                     Game.playEffect(1, 1457, 5);
                  }
                  break;
               case 42:
                  this.claimX = 0;
                  this.claimY = 0;
                  CommandBar.setScroll(120, -75, 160, 2, 12);
                  break;
               case 50:
                  this.config.panel.offsetX = 0;
                  this.config.panel.offsetY = 0;
                  break;
               default:
                  return;
            }

         }
      }
   }
}
