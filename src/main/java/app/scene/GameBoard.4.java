package app.scene;

import engine.base.core.Dialogs;
import engine.base.core.Game;
import engine.base.core.Menu;
import engine.base.res.UiSprites;
import javax.microedition.lcdui.Graphics;
import assets.FontAssets;
import assets.ImageBank;
import assets.TileAssets;

public final class GameBoard {
	private Menu textBox = new Menu();
	private CommandBar config;
	private Slot[] aiPlayers;
	private Slot[] characters;
	private Cell[] items;
	private Card[] chests;

	public static boolean[] flags = new boolean[6];
	private static boolean debugMode;
	private int[][] cardGrid;
	private int[][] bobOffsets;
	private int prevState = -1;
	private int state;
	private int confirmState;
	private int claimX;
	private int claimY;
	private int cursor;
	private int page;
	private int descScroll;
	private int phase;
	private int blink;
	private int focus;
	private int bounce;
	private int counter;
	private int chestCursor;

	private int bgColor;
	private boolean musicOn;
	private int anim;
	private int gold = 0;

	private boolean confirmed;
	private boolean actionPending;
	private int actionType;
	private int level;
	private int lastScene;
	private int backState;
	private int returnState;
	private boolean busy;
	private int nextState = -1;
	private boolean enabled = true;
	private int posY;
	private boolean ready = true;
	private int charIndex;
	private int charCursor;
	private int hintTile;
	private int activeSubMenu;
	private int activeMenu;
	private int effectId;
	private int effectReturn;
	private int returnMode;
	private int scrollOffset;
	private boolean won;
	private int bonusA;
	private int bonusB;
	private int bonusC;
	private int bonusD;
	private Board board;
	private int column;
	private int cursorIndex;
	private int turnDelay;
	private int animCount;

	private void render() {
		switch (this.state) {
			case 3:
				drawIntro(Game.graphics);
				break;
			case 4:
				drawIntro(Game.graphics);
				break;
			case 5:
				drawDealing(Game.graphics);
				paintBubbles(Game.graphics);
				drawHighlight(Game.graphics);
				break;
			case 6:
				drawBackground(Game.graphics);
				drawDeck(Game.graphics, this.animCount, false);
				drawRows(Game.graphics);
				this.animCount++;
				// The deal animation shows one more stock card per frame and moves to play once
				// every card of the stock has been drawn.
				if (this.animCount > this.board.stockCount) {
					setPendingState(7, true);
				}
				break;
			case 7: {
				Graphics g = Game.graphics;
				drawBackground(g);
				drawDeck(g, this.board.stockCount, false);
				drawRows(g);
				drawPlayerInfo(g);
				if (this.column == 0) {
					handleInput();
					drawTurnPrompt(g);
					g.drawImage(ImageBank.load(28), 239, 319, 40);
				} else {
					// A computer turn spans ten frames: the move is made on the first frame and
					// the turn ends on the tenth, which gives the player time to see the play.
					this.turnDelay++;
					if (this.turnDelay == 1) {
						int player = this.board.currentPlayer;
						// canPlay is checked so a column that cannot play still passes its turn
						// after the delay instead of stalling.
						if (this.board.canPlay(this.column)) {
							playTurn(player, this.column);
						}
					}
					if (this.turnDelay >= 10) {
						this.turnDelay = 0;
						endTurn();
					}
				}
				paintBubbles(Game.graphics);
				drawHighlight(Game.graphics);
				break;
			}
			case 8:
				drawBackground(Game.graphics);
				drawDeck(Game.graphics, this.animCount, false);
				drawRows(Game.graphics);
				// Counting back down gathers the stock away one card per frame before the
				// bottom-card selection screen opens.
				this.animCount--;
				if (this.animCount <= 0) {
					setPendingState(9, true);
					// The cursor and scroll are reset here because the selection screen indexes
					// hands[0] with cursorIndex on its first frame.
					this.cursorIndex = 0;
					this.scrollOffset = 0;
				}
				break;
			case 9: {
				handleInput();
				drawBackground(Game.graphics);
				drawRows(Game.graphics);
				positionCursor(Game.graphics);
				paintBubbles(Game.graphics);
				if (this.board.dealer == 0) {
					int height = (Game.lineHeight << 1) + 30;
					int top = 235 - height;
					drawPanelFrame(Game.graphics, 40, top, 160, height);
					Game.graphics.setColor(0);
					Game.graphics.drawString("请选择8张底牌", 120, top + 15, 17);
					int selected = 0;
					for (int i = 0; i < this.board.hands[0].length; i++) {
						// A negative entry in the human hand marks a card already picked for the
						// bottom pile, so counting negatives gives the number chosen so far.
						if (this.board.hands[0][i] < 0) {
							selected++;
						}
					}
					Game.graphics.drawString("已选择" + selected + "张", 120, top + 15 + Game.lineHeight, 17);
				}
				drawBottomBar();
				// The highlight is drawn only while the cursor rests on a card not yet picked;
				// picked slots hold negative values.
				if (this.board.hands[0][this.cursorIndex] >= 0) {
					drawHighlight(Game.graphics);
				}
				break;
			}
			case 11:
				drawBackground(Game.graphics);
				drawPlayerMenu(Game.graphics);
				drawRows(Game.graphics);
				positionCursor(Game.graphics);
				if (!debugMode) {
					drawColumns(Game.graphics);
				}
				paintBubbles(Game.graphics);
				if (this.column == 0) {
					drawBottomBar();
					// holding * swaps in every player's cards
					if (Game.keyPressed == 42) {
						if (!debugMode) {
							// The real shown-cards table is parked in cardGrid on the first frame
							// only, so repeated frames with the key held do not overwrite it with
							// bobOffsets.
							cardGrid = board.shownCards;
							board.shownCards = bobOffsets;
							debugMode = true;
						}
						drawColumns(Game.graphics);
					}
					// Releasing the key restores the parked table; debugMode is static, so it must
					// be cleared here or the swap would persist into later boards.
					if (Game.releasedKey == 42) {
						debugMode = false;
						board.shownCards = cardGrid;
					}
					if (board.hands[0][cursorIndex] >= 0) {
						drawHighlight(Game.graphics);
					}
				}
				break;
			case 12:
				drawResult(Game.graphics);
				drawPlayerMenu(Game.graphics);
				paintBubbles(Game.graphics);
				break;
			case 13:
				drawBackground(Game.graphics);
				drawLevelIntro(Game.graphics);
				break;
			case 16:
				drawBackground(Game.graphics);
				break;
			case 18:
				drawBackground(Game.graphics);
				drawMenu(Game.graphics);
				CommandBar.drawBar(Game.graphics, 15);
				break;
			case 20:
				// 268435455 stands for "no key"
				if (Game.keyCode != 268435455) {
					setPendingState(8, true);
				}
				break;
			case 24: {
				drawBackground(Game.graphics);
				Graphics g = Game.graphics;
				switch (CommandBar.mapKey(Game.keyCode)) {
					case -7:
					case -6:
					case -5:
					case 53:
						// returnMode 1 goes back to bottom-card selection without the transition
						// flag; any other value returns to the play screen.
						if (this.returnMode == 1) {
							setPendingState(9, false);
							break;
						}
						setPendingState(11, true);
						break;
				}
				// players above 3 mean the stock pile, laid out in rows of 13
				int player = 4;
				int count = player > 3 ? this.board.stockCount : this.board.handCounts[player];
				if (count > 0) {
					int card = this.board.startCard;
					// Rows are the count divided by 13 and rounded up, e.g. 27 cards give 3 rows,
					// the last holding 27 - 2 * 13 = 1 card.
					int rows = count / 13 + (count % 13 == 0 ? 0 : 1);
					// Each extra row lifts the first row by 10 pixels so the stack stays centred
					// around y 126 as rows are added 20 pixels apart.
					int rowY = 126 - 10 * (rows - 1);
					for (int row = rows - 1; row >= 0; row--) {
						// drawCards returns the next card index, which is chained into the
						// following row so rows continue through the pile.
						card = drawCards(g, player, card, row == rows - 1 ? count - row * 13 : 13, 120, rowY, 15, true,
								false, false, 0);
						rowY += 20;
					}
				}
				break;
			}
			case 27:
				drawBackground(Game.graphics);
				this.config.barPanel.draw(Game.graphics, false);
				switch (Game.keyCode) {
					case -7:
						this.config.close();
						setPendingState(18, true);
						break;
				}
				break;
			case 28: {
				Graphics g = Game.graphics;
				System.out.println("effectID===========================================" + this.effectId);
				switch (this.effectId) {
					case 0: {
						drawBackground(g);
						int spread = 0;
						int frame = -1;
						// Each counter step is one frame: the two halves start 70 pixels apart,
						// close in and overshoot slightly, while frames 3 to 5 show an overlay
						// tile.
						switch (this.counter) {
							case 0:
								spread = 70;
								frame = -1;
								break;
							case 1:
								spread = 10;
								frame = -1;
								break;
							case 2:
								spread = 0;
								frame = -1;
								break;
							case 3:
								spread = -5;
								frame = 0;
								break;
							case 4:
								spread = 0;
								frame = 1;
								break;
							case 5:
								spread = 5;
								frame = 2;
								break;
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
								spread = 5;
								frame = -1;
								break;
						}
						TileAssets.loadTile(21);
						CommandBar.drawRegion(TileAssets.image, 120 - spread, 194, 0, 0, 49, 48, 24);
						CommandBar.drawRegion(TileAssets.image, spread + 120, 194, 49, 0, 49, 48, 20);
						if (frame > -1) {
							TileAssets.loadTile(frame + 5);
							g.drawImage(TileAssets.image, 120, 219, 3);
						}
						this.counter++;
						// The effect runs eleven frames, counter 0 to 10, before returning to
						// effectReturn.
						if (this.counter > 10) {
							setPendingState(this.effectReturn, true);
						}
						break;
					}
					case 1:
						drawBackground(g);
						drawRows(g);
						drawColumns(g);
						switch (this.counter) {
							case 0:
							case 2:
								g.setColor(16777215);
								g.fillRect(0, 0, 240, 320);
								break;
							case 4:
							case 5:
							case 6:
								// Counters 4 to 6 step through tiles 24 to 26; from 7 to 10 the
								// tile alternates between 27 and 26 on odd and even frames.
								TileAssets.loadTile(24 + (this.counter - 4));
								g.drawImage(TileAssets.image, 120, 160, 3);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
								TileAssets.loadTile(26 + this.counter % 2);
								g.drawImage(TileAssets.image, 120, 160, 3);
								break;
						}
						this.counter++;
						if (this.counter > 10) {
							setPendingState(this.effectReturn, true);
							nextTurn();
						}
						break;
					case 2:
						drawBackground(g);
						drawRows(g);
						drawColumns(g);
						// The bonus offsets toggle every other frame to make the screen shake;
						// they are cleared on odd frames so the board settles back.
						if (this.counter % 2 == 0) {
							this.bonusA = this.effectId << 1;
							this.bonusB = this.effectId << 1;
							if (this.effectId == 3) {
								this.bonusC = 2;
								this.bonusD = 2;
							}
							if (this.effectId == 4) {
								this.bonusC = 6;
								this.bonusD = 6;
							}
						} else {
							this.bonusA = 0;
							this.bonusB = 0;
							this.bonusC = 0;
							this.bonusD = 0;
						}
						this.counter++;
						if (this.counter > 10) {
							setPendingState(this.effectReturn, true);
							nextTurn();
						}
						break;
					case 3:
					case 4: {
						drawBackground(g);
						drawRows(g);
						drawColumns(g);
						// The sprite slides in from the right in about 65-pixel steps, 317, 252,
						// 186, reaching the centre at 120 from counter 3 on.
						int offsetX = 317;
						if (this.counter == 1) {
							offsetX = 252;
						}
						if (this.counter == 2) {
							offsetX = 186;
						}
						if (this.counter >= 3) {
							offsetX = 120;
						}
						g.drawImage(UiSprites.effects.frame(7), offsetX + this.bonusA, 160, 3);
						if (this.counter == 4) {
							fillScreen(g, 16777215);
						}
						if (this.counter >= 5) {
							g.drawImage(TileAssets.loadTile(17), 120, 160, 3);
						}
						if (this.counter >= 6) {
							this.bonusA = 3;
							this.bonusC = 3;
							if (this.counter % 2 == 0) {
								this.bonusA = -this.bonusA;
								this.bonusC = -this.bonusC;
							} else {
								this.bonusA = 0;
								this.bonusB = 0;
								this.bonusC = 0;
								this.bonusD = 0;
							}
						}
						this.counter++;
						// This effect lasts fourteen frames, counter 0 to 13, longer than the
						// other effects.
						if (this.counter > 13) {
							setPendingState(this.effectReturn, true);
							nextTurn();
						}
						break;
					}
				}
				break;
			}
			case 32: {
				Graphics g = Game.graphics;
				drawShop(g);
				if (this.page > 0) {
					Game.drawClip(ImageBank.load(4), 4, 150, 0, 0, 28, 20);
				}
				if (this.page < 2) {
					Game.drawClip(ImageBank.load(4), 210, 150, 28, 0, 28, 20);
				}
				CommandBar.setLeftLabel("确定");
				CommandBar.setRightLabel("返回");
				switch (CommandBar.mapKey(Game.keyCode)) {
					case -7:
						if (this.backState == 4) {
							FontAssets.release();
						}
						setPendingState(this.backState, true);
						saveSeats();
						Game.resetInput();
						break;
					case -6:
					case -5:
					case 53:
						if (this.backState == 30) {
							setPendingState(39, true);
							break;
						}
						setPendingState(38, true);
						break;
					case -4:
					case 54:
						this.descScroll = 0;
						this.cursor++;
						if (this.cursor > 5) {
							this.cursor = 0;
						}
						break;
					case -3:
					case 52:
						this.descScroll = 0;
						this.cursor--;
						if (this.cursor < 0) {
							this.cursor = 5;
						}
						break;
					case -2:
					case -1:
					case 50:
					case 56:
						this.descScroll = 0;
						// With two rows of three items, adding 3 modulo 6 moves the cursor to the
						// same column in the other row, so up and down act alike.
						this.cursor = (3 + this.cursor) % 6;
						break;
					case 35:
						this.page++;
						// The shop has three pages, 0 to 2; paging past either end is clamped and
						// leaves the description scroll as it was.
						if (this.page > 2) {
							this.page = 2;
							break;
						}
						this.descScroll = 0;
						break;
					case 42:
						this.page--;
						if (this.page < 0) {
							this.page = 0;
							break;
						}
						this.descScroll = 0;
						break;
				}
				break;
			}
			case 33: {
				Graphics g = Game.graphics;
				fillScreen(g, 0);
				g.drawImage(FontAssets.loadPanel(2), 0, 0, 20);
				drawLevelIcon(g);
				drawPanelFrame(g, 20, 30, 200, 260);
				// The frames nudge one pixel outward on alternate frames because bounce cycles
				// between 0 and 1.
				drawTileFrame(g, 50 - this.bounce, this.focus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 0);
				drawTileFrame(g, 190 + this.bounce, this.focus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 1);
				int otherFocus = 1 - this.focus;
				drawTileBack(g, 50, otherFocus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 0);
				drawTileBack(g, 190, otherFocus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 1);
				this.bounce++;
				this.bounce %= 2;
				this.characters[this.charCursor].draw(g, 120, 45, 17, !this.characters[this.charCursor].isUnlocked());
				boolean unlocked = this.characters[this.charCursor].isUnlocked();
				boolean learned = this.characters[this.charCursor].getSkills()[this.hintTile].isLearned();
				g.setColor(learned ? 275764 : 9669758);
				g.drawString(this.characters[this.charCursor].getSkills()[this.hintTile].getName(), 120, 95, 17);
				int textY = 30 + Game.lineHeight + 75;
				g.setColor(275764);
				if (this.focus == 0) {
					if (unlocked) {
						g.drawString("已开启", 120, textY, 17);
					} else {
						g.drawString("角色开启：" + this.characters[this.charCursor].getPrice(), 120, textY, 17);
					}
				} else {
					// The description is laid out again only when the character or skill changes,
					// using charCursor + hintTile as the key.
					if (this.activeSubMenu != this.charCursor + this.hintTile) {
						this.activeSubMenu = this.charCursor + this.hintTile;
						this.textBox.setText("说明：" + this.characters[this.charCursor].getSkills()[this.hintTile].getDescription());
						this.textBox.layout(170, Game.lineHeight * 10);
					}
					if (learned) {
						g.drawString("已开启", 33, textY, 20);
					} else {
						g.drawString("技能开启：" + this.characters[this.charCursor].getSkills()[this.hintTile].getCost(), 33, textY, 20);
						g.drawString("消耗胶囊：" + this.characters[this.charCursor].getSkills()[this.hintTile].getCapsules(), 33, textY + Game.lineHeight, 20);
					}
					g.setClip(33, textY + (Game.lineHeight << 1), 174, Game.lineHeight * 3);
					// Once the text exceeds three lines it scrolls up two pixels per frame and
					// wraps after its full height plus three lines.
					this.textBox.draw(33, textY + (Game.lineHeight << 1) - (this.textBox.lineCount > 3 ? this.activeMenu - Game.lineHeight * 3 : 0), null, 0, 20);
					this.activeMenu += 2;
					if (this.activeMenu >= (3 + this.textBox.lineCount) * Game.lineHeight) {
						this.activeMenu = 0;
					}
					g.setClip(0, 0, 240, 320);
				}
				g.setColor(16711680);
				g.drawImage(ImageBank.load(24), 90, 274 - (Game.lineHeight - 13) / 2, 33);
				g.drawString("x", 120, 274, 33);
				g.drawString("" + this.items[18].count(), 140, 275, 33);
				CommandBar.setLeftLabel("开启");
				CommandBar.setRightLabel("返回");
				// Focus is clamped to 1 because only the character row, 0, and the skill row, 1,
				// exist here.
				if (this.focus > 1) {
					this.focus = 1;
				}
				if (!Dialogs.isOpen()) {
					if (Dialogs.isConfirmed()) {
						Dialogs.close();
						if (this.focus == 0) {
							if (this.gold < this.characters[this.charCursor].getPrice()) {
								Dialogs.showMessage("元宝不足。", 15);
							} else {
								Dialogs.showMessage("开启成功。", 15);
								this.gold -= this.characters[this.charCursor].getPrice();
								this.characters[this.charCursor].setUnlocked(true);
							}
						} else if (this.gold >= this.characters[this.charCursor].getSkills()[this.hintTile].getCost() && this.items[18].count() >= this.characters[this.charCursor].getSkills()[this.hintTile].getCapsules()) {
							Dialogs.showMessage("开启成功。", 15);
							this.gold -= this.characters[this.charCursor].getSkills()[this.hintTile].getCost();
							this.items[18].remove(this.characters[this.charCursor].getSkills()[this.hintTile].getCapsules());
							this.characters[this.charCursor].getSkills()[this.hintTile].setLearned(true);
						} else {
							// When both are short, the gold message is shown, since gold is
							// checked first.
							Dialogs.showMessage(this.gold < this.characters[this.charCursor].getSkills()[this.hintTile].getCost() ? "元宝不足。" : "技能胶囊不足，技能胶囊可以砸宝箱获得。", 15);
						}
					}
					switch (CommandBar.mapKey(Game.keyCode)) {
						case -7:
							// Leaving the screen reloads seat 0 from the characters array so
							// changes made here are carried into the seat.
							byte index = this.aiPlayers[0].getIndex();
							this.aiPlayers[0] = this.characters[index];
							if (this.lastScene == 37) {
								FontAssets.release();
								setPendingState(37, true);
							} else {
								setPendingState(30, true);
							}
							saveHands();
							saveCardFlags();
							Game.resetInput();
							break;
						case -6:
						case -5:
						case 53:
							switch (this.focus) {
								case 0:
									if (!unlocked) {
										Dialogs.showConfirm("开启当前人物？", "是", "否");
									} else {
										Dialogs.showMessage("已开启。", 15);
									}
									break;
								case 1:
									if (!unlocked) {
										Dialogs.showMessage("请先开启人物。", 15);
									} else if (!learned) {
										Dialogs.showConfirm("开启当前技能？", "是", "否");
									} else {
										Dialogs.showMessage("已开启。", 15);
									}
									break;
							}
							break;
						case -4:
						case 54:
							this.activeMenu = 0;
							switch (this.focus) {
								case 0:
									this.charCursor++;
									// The character cursor wraps over eight entries, 0 to 7.
									if (this.charCursor > 7) {
										this.charCursor = 0;
									}
									break;
								case 1:
									this.hintTile++;
									if (this.hintTile > this.characters[this.charCursor].getSkills().length - 1) {
										this.hintTile = 0;
									}
									break;
							}
							break;
						case -3:
						case 52:
							this.activeMenu = 0;
							switch (this.focus) {
								case 0:
									this.charCursor--;
									if (this.charCursor < 0) {
										this.charCursor = 7;
									}
									break;
								case 1:
									this.hintTile--;
									if (this.hintTile < 0) {
										this.hintTile = this.characters[this.charCursor].getSkills().length - 1;
									}
									break;
							}
							break;
						case -2:
						case -1:
						case 50:
						case 56:
							this.focus = 1 - this.focus;
							this.activeMenu = 0;
							break;
					}
				}
				break;
			}
			case 35:
				drawBackground(Game.graphics);
				drawRows(Game.graphics);
				drawItems(Game.graphics);
				break;
			case 36:
				drawBackground(Game.graphics);
				drawRows(Game.graphics);
				if (!Dialogs.isOpen()) {
					if (Dialogs.isConfirmed()) {
						Dialogs.close();
						// confirmState 100 asks whether to use the skill hint; 101 asks whether to
						// switch the hint feature off.
						if (this.confirmState == 100) {
							this.busy = false;
							this.returnState = 36;
							setPendingState(37, true);
							this.confirmState = 0;
						} else if (this.confirmState == 101) {
							setPendingState(11, true);
							this.confirmState = 0;
							CommandBar.skillHints = false;
							Game.saveSetting((byte) 0, 1);
							Game.resetInput();
						}
					}
					if (Dialogs.isDeclined()) {
						Dialogs.close();
						if (this.confirmState == 100) {
							// Declining the first question asks the second, and the break keeps
							// the new dialog open this frame.
							Dialogs.showConfirm("是否关闭技能提醒功能，您可以随时在游戏设置重新开启此功能。", "是", "否");
							this.confirmState = 101;
							break;
						} else if (this.confirmState == 101) {
							setPendingState(11, true);
							this.confirmState = 0;
						}
					}
				}
				break;
			case 37:
				drawBackground(Game.graphics);
				drawFrame(Game.graphics);
				switch (Game.keyPressed) {
					case -4:
					case -3:
					case 52:
					case 54:
						drawTileGroups(Game.graphics, 0);
						break;
				}
				break;
			case 38:
				drawButtons(Game.graphics);
				break;
			case 39: {
				Graphics g = Game.graphics;
				drawShop(g);
				CommandBar.setLeftLabel("确定");
				CommandBar.setRightLabel("返回");
				drawPanelFrame(g, 30, 110, 180, 100);
				g.setColor(0);
				g.drawString("数量", 120, 123, 17);
				g.drawString("" + this.phase, 120, 145, 17);
				drawTileFrame(g, 80 - this.blink, 145, 17, 0);
				drawTileFrame(g, 160 + this.blink, 145, 17, 1);
				// Items are indexed as page * 6 + cursor, e.g. page 1 cursor 2 is item 8; the
				// total is unit price times quantity.
				g.drawString("总价：" + this.items[(this.page * 6) + this.cursor].price() * this.phase, 120, 167, 17);
				this.blink++;
				this.blink %= 2;
				if (!Dialogs.isOpen()) {
					if (Dialogs.isConfirmed()) {
						Dialogs.close();
						this.gold -= this.items[(this.page * 6) + this.cursor].price() * this.phase;
						this.items[(this.page * 6) + this.cursor].add(this.phase);
						setPendingState(32, true);
						Dialogs.showMessage("购买成功！", 20);
					}
					switch (CommandBar.mapKey(Game.keyCode)) {
						case -7:
							setPendingState(32, true);
							break;
						case -6:
						case -5:
						case 53:
							if (this.gold < this.items[(this.page * 6) + this.cursor].price() * this.phase) {
								Dialogs.showMessage("元宝不足！", 20);
								break;
							} else {
								Dialogs.showConfirm("确认购买？", "是", "否");
								break;
							}
						case -4:
						case 54:
							this.phase++;
							// The purchase quantity is kept between 1 and 99.
							if (this.phase > 99) {
								this.phase = 99;
							}
							break;
						case -3:
						case 52:
							this.phase--;
							if (this.phase < 1) {
								this.phase = 1;
							}
							break;
					}
				}
				break;
			}
			case 40: {
				Graphics g = Game.graphics;
				drawBackground(g);
				if (this.won) {
					// Until popImage reports the pop-in animation finished, the rest of the screen
					// and input are skipped.
					if (!CommandBar.popImage(Game.graphics, TileAssets.loadTile(29), 120, 190, 3)) {
						break;
					}
					g.drawImage(TileAssets.loadTile(28), 120, 174, 33);
					drawPattern(g, 120, 174, anim / 2);
				} else {
					if (!CommandBar.popImage(Game.graphics, TileAssets.loadTile(23), 120, 190, 3)) {
						break;
					}
					g.drawImage(TileAssets.loadTile(22), 120, 190, 3);
					drawMarker(g, 64, 223, anim / 2);
					drawMarker(g, 120, 188, anim / 2 + 1);
					drawMarker(g, 180, 211, anim / 2 + 2);
				}
				anim++;
				// Key input is taken only after 25 frames so the result animation cannot be
				// skipped by a held key.
				if (anim > 25) {
					CommandBar.setLeftLabel("继续");
					CommandBar.setRightLabel("退出");
					if (!Dialogs.isOpen()) {
						switch (Game.keyCode) {
							case -7:
								if (this.config.mode == 0 || this.config.mode == 2) {
									resetRound();
									CommandBar.select(20);
								} else if (this.config.mode == 1) {
									advanceTurn();
									saveSeats();
									saveState();
									this.actionPending = false;
									this.actionType = 0;
									this.confirmed = false;
									setPendingState(30, true);
								}
								break;
							case -6:
							case -5:
							case 53:
								if (this.config.mode == 1) {
									// Continuing in mode 1 requires enough gold for the entry fee
									// of the current character index.
									if (this.gold < JoinConfirmScene.entryFees[this.charIndex]) {
										Dialogs.showMessage("你的元宝不足以支付报名费了。", 15);
										break;
									} else {
										advanceTurn();
										saveSeats();
										saveState();
										this.actionPending = false;
										this.actionType = 0;
										this.confirmed = false;
										setPendingState(4, true);
										break;
									}
								} else if (this.config.mode == 0) {
									advanceTurn();
									startRound();
									CommandBar.open(createMatch(this.charIndex));
									break;
								} else {
									setPendingState(4, true);
									break;
								}
						}
					}
				}
				break;
			}
			case 41: {
				Graphics g = Game.graphics;
				drawBackground(g);

				drawPanelFrame(g, 35, 102, 170, 116);
				g.drawImage(TileAssets.loadTile(1), 47, 114, 20);

				int chestCount = this.chests.length;
				for (int chestIdx = 0; chestIdx < chestCount; ++chestIdx) {
					this.chests[chestIdx].paint(60 + chestIdx * 45, 172);
				}

				// bgColor doubles as the chest-opening frame counter; the cursor sprite is drawn
				// only for its first six frames.
				if (this.bgColor <= 5) {
					int cursorX = 74 + this.chestCursor * 47;
					int frame = this.bgColor;
					if (frame > 2) {
						frame = 2;
					}
					TileAssets.loadTile(frame + 18);
					g.drawImage(TileAssets.image, cursorX - (frame == 1 ? 7 : (frame == 2 ? 31 : 0)), 132 + (frame == 1 ? 5 : (frame == 2 ? 19 : 0)), 20);
				}

				CommandBar.setLeftLabel("开启");
				CommandBar.setRightLabel("跳过");

				if (this.musicOn) {
					++this.bgColor;
					// The chest opens on frame 2, the burst pattern starts after frame 4, and the
					// reward is granted after frame 15.
					if (this.bgColor == 2) {
						this.chests[this.chestCursor].open();
					}
					if (this.bgColor > 4) {
						drawPattern(g, 60 + this.chestCursor * 45 + 15, 187, this.bgColor - 2);
					}
					if (this.bgColor > 15) {
						this.bgColor = 0;
						this.musicOn = false;
						String string = null;
						int itemIndex = this.chests[this.chestCursor].rewardItem();
						int amount = this.chests[this.chestCursor].rewardAmount();
						// A reward item of -1 means gold rather than an entry in items.
						if (itemIndex == -1) {
							string = amount + "元宝";
							this.gold += amount;
						} else {
							string = this.items[itemIndex].name() + "*" + amount;
							this.items[itemIndex].add(amount);
						}
						Dialogs.showMessage("恭喜您获得|" + string + "|", -1);
						// confirmState 30 makes the next frame, once the message closes, go to the
						// result screen if a chest was opened.
						this.confirmState = 30;
					}
					return;
				}

				if (!Dialogs.isOpen()) {
					if (this.confirmState == 30) {
						this.confirmState = 0;
						int opened = 0;
						for (int i = 0; i < this.chests.length; i++) {
							if (this.chests[i].isOpened()) {
								++opened;
							}
						}
						if (opened > 0) {
							setPendingState(40, true);
						}
						return;
					}

					switch (Game.keyCode) {
						case -7:
							setPendingState(40, true);
							break;
						case -6:
						case -5:
						case 53:
							int opened = 0;
							for (int i = 0; i < this.chests.length; i++) {
								if (this.chests[i].isOpened()) {
									++opened;
								}
							}
							// Only one chest may be opened per round; a chest counted as opened
							// blocks further choices.
							if (opened > 0) {
								Dialogs.showMessage("每次只能开启1个宝箱。", 15);
							} else {
								if (!this.chests[this.chestCursor].isOpened()) {
									this.musicOn = true;
								}
							}
							break;
						case -4:
						case 54:
							++this.chestCursor;
							if (this.chestCursor > chestCount - 1) {
								this.chestCursor = 0;
							}
							break;
						case -3:
						case 52:
							--this.chestCursor;
							if (this.chestCursor < 0) {
								this.chestCursor = chestCount - 1;
							}
							break;
					}
				}
				break;
			}
			case 42: {
				Graphics g = Game.graphics;
				drawBackground(Game.graphics);
				drawRows(Game.graphics);
				positionCursor(Game.graphics);
				drawColumns(Game.graphics);
				if (this.claimY == 0) {
					// The claim sequence has three steps kept in claimY: the pop-in image, the
					// burst pattern, then the reward panel.
					if (CommandBar.popImageCentered(Game.graphics, TileAssets.loadTile(0), 3)) {
						this.claimX++;
						if (this.claimX >= 8) {
							CommandBar.animFrame = 0;
							int frame = (this.claimX - 8) / 2;
							if (frame > 1) {
								frame = 1;
							}
							g.drawImage(TileAssets.loadTile(frame + 8), 120, 142, 3);
						}
						if (this.claimX > 10) {
							this.claimY = 1;
							this.claimX = 0;
						}
					}
				} else if (this.claimY == 1) {
					drawPattern(g, 120, 150, claimX / 2 + 1);
					this.claimX++;
					if (this.claimX >= 15) {
						this.claimY = 2;
						this.claimX = 0;
						this.textBox.setText("恭喜您鸿运当头，得到系统奖励的|100元宝|。");
						this.textBox.layout(150, Game.lineHeight << 2);
					}
				} else if (this.claimY == 2) {
					// The panel height grows with the laid-out text, one line per text line plus a
					// title line, and is centred on y 160.
					int height = (this.textBox.lineCount + 1) * Game.lineHeight + 35;
					int top = 160 - height / 2;
					drawPanelFrame(g, 30, top, 180, height);
					g.setColor(255);
					g.drawString("天降大奖", 120, top + 13, 17);
					int textY = top + (Game.lineHeight + 15);
					this.textBox.draw(120, textY, null, 0, 17);
					switch (Game.keyCode) {
						case -6:
						case -5:
						case 53:
							// The 100 gold is added only when the panel is dismissed, matching the
							// amount stated in the message.
							this.gold += 100;
							setPendingState(11, true);
							break;
					}
				}
				break;
			}
			case 50:
				drawBackground(Game.graphics);
				this.config.barPanel.drawDetail(Game.graphics);
				switch (Game.keyCode) {
					case -7:
						setPendingState(18, true);
						break;
				}
				break;
			default:
				break;
		}
	}

}
