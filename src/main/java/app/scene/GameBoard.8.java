package app.scene;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

import framework.core.util.Game;
import framework.core.util.Menu;

public final class GameBoard {
   public static boolean[] flags = new boolean[6];
   private int[][] grid;
   private int ingot = 0;
   private int phase;
   private Cell[] cells;
   private StatusBar[] statusBars;
   private int ruleChoice = -1;
   private Slot[] allSlots;
   private Slot[] seatSlots;
   private int viewX;
   private int viewY;
   private int frame;
   private boolean ruleMenuOpen;
   private int selection;
   private int pendingState = -1;
   private int currentState = -1;
   private boolean pendingFlag = true;
   private GameCanvas canvas;
   private Menu menu = new Menu();
   private int menuIndex;
   private static boolean firstRun = true;
   private boolean active = true;
   private int cursor;
   private int opponentLevel;
   private int elapsed;
   private int[] colorBreaks;
   private byte[] lineLengths;
   private int textColor;
   private int accentColor;
   private String bubbleText;
   private String separator;
   private int lineHeight;
   private SpriteRenderer renderer;
   private Board board;
   private int chatTimer;
   private int trickStep;
   private int currentPlayer;
   private int points;
   private int playedCount;
   private int bonusPoints;
   private int penaltyPoints;
   private int roundScore;
   private int bottomScore;
   private int winnerSeat;
   private int turnCount;
   private int playedInTrick;
   private int[] playTypes;
   private boolean[] aiChoices;
   private int[] chatDelay;
   private int[] chatStart;
   private int[] chatEnd;
   private int[] bubbleState;
   private int[] bubbleStage;
   private int[] seatScores;
   private int[] seatWins;
   private int streak;
   // Bubble anchor per seat, packed as x << 16 | y.
   private int[] bubbleAnchors;

   private void showBubble(int seat, String text, int kind) {
      if(!GameCanvas.chatEnabled) {
         return;
      }
      if(text != null && GameCanvas.chatEnabled) {
         if(seat < 1 || seat > 3) {
            return;
         }

         // Seats 1..3 are converted to the 0-based index of the three bubble arrays.
         --seat;
         // Only one bubble shows at a time, so every other seat's bubble is hidden first.
         for(int i = 0; i < 3; ++i) {
            this.hideBubble(i + 1);
         }

         // Resets the idle counter so idle chat waits a full period after any bubble.
         this.chatTimer = 0;
         this.bubbleState[seat] = 1;
         this.bubbleText = text;
         String label = "";
         if(Board.textMode == 0) {
            select:
            switch(kind) {
            case 0:
               switch(this.board.trumpSuit) {
               case -1:
                  label = "\u65e0\u4e3b";
                  break;
               case 0:
                  label = "\u65b9\u7247";
                  break;
               case 1:
                  label = "\u6885\u82b1";
                  break;
               case 2:
                  label = "\u7ea2\u6843";
                  break;
               case 3:
                  label = "\u9ed1\u6843";
                  break;
               default:
                  break;
               }
               break;
            case 1:
               if(this.playedInTrick == 0) {
                  String leadLabel;
                  // currentPlayer - playedInTrick + 4, mod 4, is the seat that led the trick; +4
                  // keeps the operand non-negative, e.g. player 1 with 3 played gives (1-3+4)%4 =
                  // 2.
                  switch(this.playTypes[(this.currentPlayer - this.playedInTrick + 4) % 4]) {
                  case 1:
                     int suit = this.board.leadSuit;
                     String suitLabel = "";
                     switch(suit) {
                     case -1:
                     case 4:
                        suitLabel = "\u8c03\u4e3b\uff01";
                        break;
                     case 0:
                        suitLabel = "\u65b9\u7247\uff01";
                        break;
                     case 1:
                        suitLabel = "\u6885\u82b1\uff01";
                        break;
                     case 2:
                        suitLabel = "\u7ea2\u6843\uff01";
                        break;
                     case 3:
                        suitLabel = "\u9ed1\u6843\uff01";
                        break;
                     default:
                        break;
                     }
                     // A lead in the trump suit is announced like a trump lead whatever its suit
                     // label was.
                     if(suit == this.board.trumpSuit) {
                        suitLabel = "\u8c03\u4e3b\uff01";
                     }
                     leadLabel = suitLabel;
                     break;
                  case 2:
                  case 3:
                     leadLabel = "\u7529\u724c\uff01";
                     break;
                  // A pair or tractor lead sets the label directly and leaves the outer switch,
                  // skipping the assignment from leadLabel below.
                  case 4:
                     label = this.board.comboSize > 2?"\u62d6\u62c9\u673a\uff01":"\u5bf9\u5b50\uff01";
                     break select;
                  case 11:
                     leadLabel = "\u8c03\u4e3b\uff01";
                     break;
                  case 14:
                     leadLabel = this.board.comboSize > 2?"\u4e3b\u62d6\uff01":"\u4e3b\u5bf9\uff01";
                     break;
                  // Unknown lead types leave the outer switch with label still empty, so no label
                  // is inserted.
                  default:
                     break select;
                  }

                  label = leadLabel;
                  break;
               }

               switch(this.playTypes[this.currentPlayer]) {
               case -1:
                  label = "\u968f\u724c\uff01";
                  break;
               case 1:
                  label = "\u8ddf\u4f60\uff01";
                  break;
               case 2:
               case 3:
                  label = "\u968f\u5566\uff01";
                  break;
               case 4:
                  label = this.board.comboSize > 2?"\u62d6\u62c9\u673a\uff01":"\u5bf9\u5b50\uff01";
                  break;
               case 11:
                  label = this.board.leadSuit != -1?"\u4e3b\u6740\uff01":"\u8ddf\u4f60\uff01";
                  break;
               case 14:
                  label = this.board.leadSuit != -1?"\u4e3b\u6740\uff01":"\u8ddf\u4f60\uff01";
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }

         // Compared by reference, not equality: only a literal "@" text with no label for the play
         // hides the bubble instead of showing it.
         if(this.bubbleText == "@" && label == "") {
            this.hideBubble(seat + 1);
            return;
         }

         // Wraps the label in separators so extractColorBreaks later marks it as a separately
         // coloured segment inside the bubble text.
         if(label != "") {
            label = '|' + label + '|';
         }

         // The "@" placeholder in a chat line is swapped for the play label, or removed when there
         // is none.
         this.bubbleText = replace(this.bubbleText, "@", label);
         this.separator = "|";
         // Must run before wrapLines: extraction strips the separators from bubbleText, so the
         // wrapped lengths match the text that is drawn.
         this.colorBreaks = this.extractColorBreaks();
         this.lineLengths = Menu.wrapLines(this.bubbleText, 115, 6);
         this.bubbleStage[seat] = 0;
      }
   }

   private void hideBubble(int seat) {
      if(seat >= 1 && seat <= 3) {
         --seat;
         this.bubbleState[seat] = -1;
         this.bubbleStage[seat] = 0;
      }
   }

   private void updateIdleChat() {
      if(!GameCanvas.chatEnabled) {
         return;
      } else {
         ++this.chatTimer;
         // Idle chat starts only after 160 ticks with no bubble on any of the three seats.
         if(this.chatTimer >= 160 && this.bubbleState[1] == -1 && this.bubbleState[2] == -1 && this.bubbleState[0] == -1) {
            int seat = 1000;
            // random(0, 1000) < 1000 holds unless random returns 1000, so a chat line is nearly
            // always chosen once the wait is over.
            if(Game.random(0, seat) < seat) {
               seat = Game.random(1, 3);
               this.seatSlots[seat].setMood((byte)(Game.random(0, 1) == 0?1:2));
               String line = this.pickLine(0, seat);
               this.showBubble(seat, line, 0);
            }
         }

      }
   }

   private String pickLine(int kind, int seat) {
      String line = null;
      switch(kind) {
      case 0:
         line = this.seatSlots[seat].getLine((byte)1);
         break;
      case 1:
         if(Game.random(0, 10) < 2) {
            line = ChatText.extras[Game.random(0, ChatText.extras.length - 1)];
         } else if(this.board.lastWinner == -1) {
            line = ChatText.lines[Game.random(2, 5)];
         } else if(this.board.lastWinner == seat) {
            line = ChatText.lines[Game.random(2, 3)];
         } else {
            line = ChatText.lines[Game.random(4, 5)];
         }
         break;
      case 2:
         line = ChatText.lines[6];
         break;
      case 3:
         line = ChatText.lines[8];
         break;
      case 4:
         line = ChatText.lines[7];
         break;
      case 5:
         line = this.seatSlots[seat].getLine((byte)5);
         break;
      case 6:
         if(Game.random(0, 5) < 3) {
            line = this.seatSlots[seat].getLine((byte)3);
         } else {
            line = this.seatSlots[seat].getLine((byte)4);
         }
         break;
      case 7:
         line = ChatText.lines[Game.random(9, 10)];
         break;
      case 8:
         this.seatSlots[seat].setMood((byte)5);
         line = this.seatSlots[seat].getLine((byte)5);
         break;
      case 9:
         this.seatSlots[seat].setMood((byte)4);
         line = this.seatSlots[seat].getLine((byte)4);
         break;
      default:
         break;
      }

      return line;
   }

   private void drawBubbles(Graphics g) {
      if(!GameCanvas.chatEnabled) {
         return;
      } else {
         for(int seat = 0; seat < 3; ++seat) {
            if(this.bubbleState[seat] > -1) {
               int stage = this.bubbleStage[seat];
               int index = seat + 1;
               int[] origin;
               if(index >= 1 && index <= 3) {
                  --index;
                  int width = 120;
                  int x = this.bubbleAnchors[index] >> 16;
                  int y = this.bubbleAnchors[index] & 0xffff;
                  // lineLengths[0] holds the line count; each line takes 22 pixels plus 4 pixels
                  // of padding, e.g. 2 lines give height 48.
                  int height = this.lineLengths[0] * 22 + 4;
                  // A one-line bubble shrinks to its text width plus 8 instead of the fixed 120.
                  if(this.lineLengths[0] == 1) {
                     width = GameCanvas.textWidth(this.bubbleText) + 8;
                  }

                  // Seat index 0 is anchored at its right edge, so the bubble extends leftward
                  // from the anchor.
                  if(index == 0) {
                     x -= width;
                  }

                  // Half-grown bubble while it pops up.
                  if(stage == 1) {
                     width /= 2;
                     height /= 2;
                     x += width;
                     y += height;
                  }

                  // Stage 0 draws no body; stage 1 draws the half-size frame and text appears only
                  // from stage 2.
                  if(stage > 0) {
                     // Three overlapping translucent rectangles leave the 9-pixel corners open for
                     // the rounded corner images drawn below.
                     fillTranslucentRect(x, y + 9, width, height - 18, 16777215, 75);
                     fillTranslucentRect(x + 9, y, width - 18, 9, 16777215, 75);
                     fillTranslucentRect(x + 9, y + height - 9, width - 18, 9, 16777215, 75);
                     g.setColor(0);
                     g.drawLine(x, y + 8, x, y + height - 8);
                     g.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
                     g.drawLine(x + 8, y, x + width - 8, y);
                     g.drawLine(x + 8, y + height - 1, x + width - 8, y + height - 1);
                     g.setColor(9226751);
                     g.drawLine(x + 1, y + 8, x + 1, y + height - 8);
                     g.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
                     g.drawLine(x + 8, y + 1, x + width - 8, y + 1);
                     g.drawLine(x + 8, y + height - 2, x + width - 8, y + height - 2);
                     Resources.imageBank.load(16, (byte)-1, 75);
                     GameCanvas.drawRegion(g, Resources.imageBank.image, x, y, 0, 0, 9, 9);
                     GameCanvas.drawRegion(g, Resources.imageBank.image, x, y + height - 9, 0, 9, 9, 9);
                     GameCanvas.drawRegion(g, Resources.imageBank.image, x + width - 9, y, 9, 0, 9, 9);
                     GameCanvas.drawRegion(g, Resources.imageBank.image, x + width - 9, y + height - 9, 9, 9, 9, 9);
                  }

                  // Tail image per seat; seat 0 uses the flipped tail at the right side of the
                  // bubble.
                  switch(index) {
                  case 0:
                     Resources.imageBank.load(17, (byte)-1, 75);
                     Game.drawFlipped(Resources.imageBank.image, x + width - 5 - 12, y + height - 2, 20);
                     break;
                  case 1:
                     Resources.imageBank.load(18, (byte)-1, 75);
                     g.drawImage(Resources.imageBank.image, x + 5, y + height - 2, 20);
                     break;
                  case 2:
                     Resources.imageBank.load(17, (byte)-1, 75);
                     g.drawImage(Resources.imageBank.image, x + 5, y + height - 2, 20);
                     break;
                  default:
                     break;
                  }

                  origin = new int[]{x, y};
               } else {
                  origin = null;
               }

               // origin is set whenever this is reached, because index is always 1..3 here.
               if(this.bubbleStage[seat] > 1) {
                  int textX = origin[0] + 4;
                  int textY = origin[1] + 4;
                  boolean primary = true;
                  int breakIndex = 0;
                  int lineStart = 0;

                  // Entry 0 of lineLengths is the count; entries 1..count are per-line character
                  // lengths, so line n starts at the sum of entries 1..n.
                  for(int line = 0; line < this.lineLengths[0]; ++line) {
                     int drawX = textX;
                     if(line == 0) {
                        lineStart = 0;
                     } else {
                        lineStart += this.lineLengths[line];
                     }

                     // The last line runs to the end of the text; the end is also clamped to the
                     // text length.
                     int lineEnd = line + 1 >= this.lineLengths[0]?this.bubbleText.length():lineStart + this.lineLengths[line + 1];
                     if(lineEnd >= this.bubbleText.length()) {
                        lineEnd = this.bubbleText.length();
                     }

                     // Alternate colours at each break between the line's segments.
                     int pos = lineStart;
                     // colorBreaks and primary carry over between lines, so a coloured segment can
                     // continue on the next line.
                     for(; this.colorBreaks.length > breakIndex && lineEnd > this.colorBreaks[breakIndex]; ++breakIndex) {
                        g.setColor(primary?this.textColor:this.accentColor);
                        primary = !primary;
                        String part = this.bubbleText.substring(pos, this.colorBreaks[breakIndex]);
                        g.drawString(part, drawX, textY + this.lineHeight * line, 20);
                        pos = this.colorBreaks[breakIndex];
                        drawX += GameCanvas.textWidth(part);
                     }

                     if(pos < lineEnd) {
                        g.setColor(primary?this.textColor:this.accentColor);
                        g.drawString(this.bubbleText.substring(pos, lineEnd), drawX, textY + this.lineHeight * line, 20);
                     }
                  }
               }
            }
         }

      }
   }

   // Replaces each occurrence of the one-character target.
   private static String replace(String text, String target, String replacement) {
      int index;
      // Rescans from the start after each replacement, so a replacement containing the target
      // would never end; each match drops exactly one character.
      for(index = text.indexOf(target); index > -1; index = text.indexOf(target)) {
         text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + 1, text.length())).toString();
      }

      return text;
   }

   // Strips the separators from the bubble text and returns where each one stood.
   private int[] extractColorBreaks() {
      int count = 0;
      int pos = 0;

      // First pass only counts separators, so the result array is sized exactly.
      do {
         if((pos = this.bubbleText.indexOf(this.separator, pos)) > -1) {
            ++count;
            ++pos;
         }
      } while(pos > -1);

      int[] breaks = new int[count];
      pos = 0;
      String stripped = "";

      int i;
      for(i = 0; i < count; ++i) {
         breaks[i] = this.bubbleText.indexOf(this.separator, pos);
         stripped = stripped + this.bubbleText.substring(pos, breaks[i]);
         pos = breaks[i] + 1;
      }

      this.bubbleText = stripped + this.bubbleText.substring(pos, this.bubbleText.length());

      for(i = 0; i < count; ++i) {
         // Each earlier separator removed shifts later positions left by one; e.g. "a|bc|d" gives
         // raw 1 and 4, stored as 1 and 3 in "abcd".
         breaks[i] -= i;
      }

      return breaks;
   }

   /**
    * Drops table objects and bubble arrays; methods that read them must not run until startGame or
    * resetBubbles sets them up again.
    */
   private void releaseTable() {
      this.setPendingState(2, true);
      this.board = null;
      this.renderer = null;
      this.playTypes = null;
      this.chatDelay = null;
      this.chatStart = null;
      this.chatEnd = null;
      this.bubbleState = null;
      this.bubbleStage = null;
   }

   public final void resetBubbles() {
      this.chatDelay = new int[3];
      this.chatStart = new int[3];
      this.chatEnd = new int[3];
      this.bubbleState = new int[3];
      this.bubbleStage = new int[3];

      for(int i = 0; i < 3; ++i) {
         this.bubbleState[i] = -1;
         this.bubbleStage[i] = 0;
      }

   }

   private void startGame() {
      this.grid = new int[5][5];
      this.ruleChoice = -1;
      this.board = new DefaultBoard();

      int i;
      for(i = 0; i < this.board.levels.length; ++i) {
         this.board.levels[i] = 0;
      }

      this.renderer = new SpriteRenderer(Resources.sprites);
      this.chatTimer = 0;
      this.trickStep = 0;
      this.currentPlayer = 0;
      this.points = 0;
      this.playedCount = 0;
      this.bonusPoints = 0;
      this.penaltyPoints = 0;
      this.roundScore = 0;
      this.bottomScore = 0;
      this.winnerSeat = 0;
      this.turnCount = 0;
      this.playedInTrick = 0;
      this.elapsed = 0;
      this.playTypes = new int[4];

      for(i = 0; i < 4; ++i) {
         this.playTypes[i] = -1;
      }

      this.chatDelay = new int[3];
      this.chatStart = new int[3];
      this.chatEnd = new int[3];
      this.bubbleState = new int[3];
      this.bubbleStage = new int[3];

      for(i = 0; i < 3; ++i) {
         this.bubbleState[i] = -1;
         this.bubbleStage[i] = 0;
      }

      // hideBubble takes 1-based seats, so index 0 is ignored here and only seats 1 and 2 are
      // cleared again.
      for(i = 0; i < 3; ++i) {
         this.hideBubble(i);
      }

      this.seatScores = new int[4];

      for(i = 0; i < this.seatScores.length; ++i) {
         this.seatScores[i] = 0;
      }

      this.seatWins = new int[4];

      for(i = 0; i < this.seatWins.length; ++i) {
         this.seatWins[i] = 0;
      }

      this.streak = 0;
      Calendar.getInstance();

      for(i = 0; i < this.seatSlots.length; ++i) {
         this.seatSlots[i].setMood((byte)0);
      }

      // Mode 0 starts fresh with random seats and level 3; mode 1 continues a saved match from
      // storage; mode 2 only sets the ingot.
      switch(this.canvas.gameMode) {
      case 0:
         this.setPendingState(29, true);
         this.ingot = 5;
         this.assignRandomSeats();
         this.opponentLevel = Game.random(0, 3);
         this.board.dealer = 0;
         this.streak = 0;
         this.board.currentLevel = 3;

         for(i = 0; i < 2; ++i) {
            // Both team levels are stored relative to levelBase so that level + levelBase gives 3.
            this.board.levels[i] = 3 - this.board.levelBase;
         }
         return;
      case 1:
         this.setPendingState(3, true);
         GameCanvas.setProfile(profileName(this.opponentLevel));
         this.board.dealer = (byte)Game.load(1393, 0);

         for(i = 0; i < 2; ++i) {
            this.board.levels[i] = Game.load(1409, i);
         }

         // The current level comes from the dealer's team (dealer & 1) plus levelBase.
         this.board.currentLevel = this.board.levels[this.board.dealer >= -1?this.board.dealer & 1:this.board.levels[0]] + this.board.levelBase;
         this.streak = Game.load(1441, 0);
         return;
      case 2:
         this.setPendingState(3, true);
         this.ingot = 5;
         break;
      default:
         break;
      }
   }

   private void applyRule() {
      // A negative ruleChoice means no rule was chosen; the board still resets with rule 0 below.
      if(this.ruleChoice >= 0) {
         switch(this.ruleChoice) {
         case 0:
            this.board.setRule(1, 2, 5);
            break;
         case 1:
            this.board.setRule(1, 2, 10);
            break;
         case 2:
            this.board.setRule(1, 2, 13);
            break;
         case 3:
            this.board.setRule(1, 2, 14);
            break;
         case 4:
            this.board.setRule(6, 0, 0);
            break;
         case 5:
            this.board.setRule(1, 4, 5);
            break;
         case 6:
            this.board.setRule(1, 4, 10);
            break;
         case 7:
            this.board.setRule(1, 4, 13);
            break;
         case 8:
            this.board.setRule(1, 4, 14);
            break;
         case 9:
            this.board.setRule(2, 0, 0);
            break;
         case 10:
            this.board.setRule(1, 8, 5);
            break;
         case 11:
            this.board.setRule(1, 8, 10);
            break;
         case 12:
            this.board.setRule(1, 8, 13);
            break;
         case 13:
            this.board.setRule(1, 8, 14);
            break;
         case 14:
            this.board.setRule(3, 0, 0);
            break;
         case 15:
            this.board.setRule(4, 0, 0);
            break;
         case 16:
            this.board.setRule(5, 0, 0);
            break;
         default:
            break;
         }
      }

      this.ruleChoice = -1;
      this.ruleMenuOpen = false;
      this.board.reset();
      this.board.setRule(0, 0, 0);
      this.setPendingState(5, true);
      this.playedCount = 0;
      this.currentPlayer = this.board.dealer;
      // A negative dealer, e.g. before one is decided, makes seat 0 play first.
      if(this.currentPlayer < 0) {
         this.currentPlayer = 0;
      }

      this.aiChoices = new boolean[5];

      for(int i = 0; i < this.aiChoices.length; ++i) {
         this.aiChoices[i] = Game.random(0, 1) == 0;
      }

      this.trickStep = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         // playTypes are set to 0 for the new hand, where startGame set them to -1.
         this.playTypes[i] = 0;
      }

      for(i = 0; i < this.seatSlots.length; ++i) {
         this.seatSlots[i].setMood((byte)0);
         // hideBubble is 1-based, so slot index 0 is skipped and seat 3 is not hidden by this
         // loop.
         this.hideBubble(i);
      }

   }

   /**
    * Returns null for a level outside 0..3.
    */
   private static String profileName(int level) {
      switch(level) {
      case 0:
         return "zhuanye";
      case 1:
         return "dashi";
      case 2:
         return "cainiao";
      case 3:
         return "gaoshou";
      default:
         return null;
      }
   }

   public static int storedByte(int first, int second) {
      return (byte)Game.load(49, 0);
   }

   public final void restore() {
      switch(this.canvas.gameMode) {
      case 0:
         return;
      case 1:
         this.ingot = Game.load(196, 0);
         int unset = 0;

         for(int i = 0; i < this.seatSlots.length; ++i) {
            // Seat ids are stored under key 1329; counts the seats whose stored id is 0.
            if(Game.load(1329, i) == 0) {
               ++unset;
            }
         }

         // More than one seat stored as 0 means no saved seating.
         boolean saved = unset <= 1;

         for(int i = 0; i < this.seatSlots.length; ++i) {
            if(saved) {
               // Stored ids are used as indexes into allSlots, so they must lie within its length.
               this.seatSlots[i] = this.allSlots[Game.load(1329, i)];
            }
         }

         if(!saved) {
            this.assignRandomSeats();
         }

         new StringBuffer().append("ingot = ").append(this.ingot).toString();
         break;
      default:
         break;
      }
   }

   private void saveCells() {
      this.saveIngot();

      for(int i = 0; i < this.cells.length; ++i) {
         Game.save(this.cells[i].getValue(), 1025, i);
      }

   }

   private void saveSlotFlags() {
      this.saveIngot();

      for(int i = 0; i < this.allSlots.length; ++i) {
         Game.save(this.allSlots[i].isAvailable()?1:0, 257, i);
      }

   }

   private void saveSlotItems() {
      for(int i = 0; i < this.allSlots.length; ++i) {
         for(int j = 0; j < this.allSlots[i].getItems().length; ++j) {
            // Item flags are stored in one flat range: slot i, item j lands at i * itemCount + j,
            // assuming every slot has the same item count.
            Game.save(this.allSlots[i].getItems()[j].isUnlocked()?1:0, 385, i * this.allSlots[i].getItems().length + j);
         }
      }

   }

   private void saveSeats() {
      for(int i = 0; i < this.seatSlots.length; ++i) {
         Game.save(this.seatSlots[i].getId(), 1329, i);
      }

   }

   private void saveIngot() {
      Game.save(this.ingot, 196, 0);
   }

   /**
    * Only mode 1 keeps a match across sessions; the keys written here are those startGame reads
    * back for that mode.
    */
   private void saveMatch() {
      switch(this.canvas.gameMode) {
      case 1:
         this.saveIngot();
         Game.save(this.board.dealer, 1393, 0);

         for(int i = 0; i < 2; ++i) {
            Game.save(this.board.levels[i], 1409, i);
         }

         Game.save(this.streak, 1441, 0);
         // Commit runs after every value is written, so a saved match holds all its values
         // together.
         Game.commit();
         break;
      default:
         break;
      }
   }

   private void checkTrickReset() {
      // Clears the trick counter once seats 1..3 all have empty hands; seat 0 is not checked.
      if(this.playedInTrick != 0) {
         boolean empty = true;

         for(int i = 1; i < 4; ++i) {
            if(this.board.handSize(i) != 0) {
               empty = false;
               break;
            }
         }

         if(empty) {
            this.playedInTrick = 0;
         }

      }
   }
}
