package app.scene;

import javax.microedition.lcdui.Graphics;

import game.shared.media.MediaCache;
import game.shared.system.Dialogs;
import game.shared.system.Game;

public final class GameBoard {
	public static boolean[] flags = new boolean[6];
	private boolean actionPending;

	private int[][] bobOffsets;
	private int gold = 0;
	
	private int cursor2;
	private Item[] items;

	private Chest[] chests;
	private int lastKey = -1;
	private Character[] aiPlayers;
	private int phase2;
	private int phase3;
	
	private boolean busy;
	private int state;
	private int prevState = -1;
	private CommandBar config;
	private int scrollY;
	
	private static boolean enabled = true;
	private boolean active = true;
	private int charIndex;
	private int lastItemIndex;
	private int bobPhase2;
	private static int globalRound;
	private SpriteRenderer deck;
	private Board board;
	private int column;
	private int cursorIndex;
	private int actionTimer;

	private void paintOverlay(Graphics graphics) {
		drawBackground(graphics);
		
		graphics.drawImage(Assets.hud.select(12), 1, 319, 36);		
		graphics.drawImage(Assets.hud.select(36), 120, 319, 33);
		
		if (config.selectedIndex != 0) {
			graphics.drawImage(Assets.hud.select(13), 239, 319 - CommandBar.bounceOffsets[bobPhase2/2], 40);
		}
		
		// The bounce frame counts 0 to 7, and bounceOffsets is indexed by half of it, giving 4
		// positions.
		bobPhase2++;
		bobPhase2 %= 8;		
		
		// Key handling is skipped while a dialog is shown, but the overlay still draws.
		if(Dialogs.isVisible())
			return;
		switch (CommandBar.translateKey(Game.keyCode)) {
		case -6:
			startRound();
			if (config.selectedIndex == 1) {
				// Only option 1 costs gold, and the new total is saved and committed at once.
				gold -= Prices.costs[charIndex];
				saveIngots();
				
				Game.commit();
			}
			break;
		case -7:
			if (config.selectedIndex != 0) {
				phase2 = 4;
				changeState(32, true);
				lastItemIndex = -1;
			}
			break;
		case -5:
		case 53: // 5
			return;
		case 48: // 0
			// All sheets are released before leaving the board, whatever option is selected.
			Assets.menuSheet.unload();
			Assets.boardSheet.unload();
			Assets.hud.unload();
			MediaCache.sheet.unload();
			Assets.extraSheet.unload();
			
			switch (config.selectedIndex) {
			case 0:
				changeState(29, true);
				break;
			case 1:
				changeState(30, true);
				break;
			case 2:
				resetRound();
				CommandBar.notifyEvent(20);
				break;
			}
		}
		
		
	}

	private void drawButtons2(Graphics graphics) {
		boolean user = Board.slotZeroEnabled;

		// Bit 4 of slot mask 0 drives seat 0, which is also forced off unless slotZeroEnabled.
		// Bits 0 to 3 drive seats 1 to 4.
		keyStates[0] = (board.slotMasks[0] >> 4 & 1) > 0;
		if (!user) {
			keyStates[0] = false;
		}

		for (int i = 1; i < 5; i++) {
			keyStates[i] = (board.slotMasks[0] >> (i - 1) & 1) > 0;
		}

		int activeCount = 0;
		int firstActive = -1;

		for (int i = 0; i < 5; i++) {
			if (keyStates[i]) {
				activeCount++;
				if (firstActive == -1) {
					firstActive = i;
				}
			}
		}

		// A cursor on a slot that became inactive is dropped and then moved to the first active
		// slot, if there is one.
		if (cursorIndex >= 0 && !keyStates[cursorIndex]) {
			cursorIndex = -1;
		}

		if (cursorIndex == -1 && activeCount > 0) {
			cursorIndex = firstActive;
		}

		if (cursorIndex >= 0) {
			switch (CommandBar.translateKey(Game.keyCode)) {
			case -7:
				if (state == 7) {
					advanceSeat();
				}
				break;

			case -4:
			case 54: // 6 Right
				// Steps right with wraparound to the next active slot. With slot 0 disabled it
				// tries only 4 offsets, so it never lands on slot 0.
				for (int i = 1; i <= (user ? 5 : 4); i++) {
					if (keyStates[(cursorIndex + i) % 5]) {
						cursorIndex = (cursorIndex + i) % 5;
						break;
					}
				}
				break;

			case -3:
			case 52: // 4 Left
				// Left is taken as offsets 4 down to 1 (or down to 0) mod 5, which is stepping
				// backward.
				for (int i = 4; i >= (user ? 0 : 1); i--) {
					if (keyStates[(cursorIndex + i) % 5]) {
						cursorIndex = (cursorIndex + i) % 5; 
						break;
					}
				}
				break;

			case 4096:
			case 4097:
			case 4098:
			case 4099:
			case 4100:
				// Direct slot keys set the cursor from the key code and then fall through to
				// select that slot.
				cursorIndex = Game.keyCode - 4096;
				
				/* Fall through */
			case -6:
			case -5:
			case 53:
				// The seat is captured before selectSlot, because that call can change
				// currentSeat.
				int seat = board.currentSeat;
				board.selectSlot(cursorIndex);
				onSeatPlayed(seat, 0);

				if (state == 7) {
					advanceSeat();
				}
				break;
			}
		}

		int xPos = 60;
		if (!user) {
			xPos -= 12;
		}

		// Panel background 
		int panelWidth = (user ? 5 : 4) * 24 + 36;
		drawPanelFrame(Game.panelGraphics, 120 - panelWidth / 2, 34, panelWidth, 50);

		for (int i = (user ? 0 : 1); i < 5; i++) {
			boolean selected = keyStates[i];
			Assets.hud.select(23);
			CommandBar.drawRegion(Assets.hud.sheet, xPos + i * 24, 47, i * 24, selected ? 22 : 0, 24, 22);
		}

		if (cursorIndex >= 0) {
			graphics.drawImage(Assets.hud.select(21), xPos + 24 * cursorIndex + 9, 70, 20);
		}
	}

	private boolean[] keyStates;
	private int[] offsetsX;
	private int[] palette2;
	private int[] cellPositions;
	private void drawHighlight(Graphics graphics) {
        if(Board.layout == 0 && board.currentSeat > -1) {
        	// cellPositions packs x in the low 16 bits and y in the high 16 bits.
        	int cellX = cellPositions[board.currentSeat] & 0xffff;
        	int cellY = (cellPositions[board.currentSeat] >> 16) & 0xffff;
        
	        switch(board.action) {
	        	case 11:
	        	case 12:
	        	case 13:
	        	case 14:
	        	case 15:
		            // Actions above 11 draw a pair, so the first tile shifts 8 left to centre the
		            // pair.
		            deck.drawTile(graphics, cellX - (board.action > 11 ? 8 : 0), cellY,
		           					board.wildSuit, board.topRank - board.rankOffset);
				if(board.action > 11)
					deck.drawTile(graphics, cellX - (board.action > 11 ? 8 : 0) + 17, cellY,
								   board.wildSuit, board.topRank - board.rankOffset);
	            break;
	       	case 16:
	       	case 17:
	       		if(board.action == 16) {
					deck.drawTile(graphics, cellX - 8, cellY, 1, 13);
					deck.drawTile(graphics, cellX - 8 + 17, cellY, 1, 13);
				} else {
					deck.drawTile(graphics, cellX - 8, cellY, 0, 13);
					deck.drawTile(graphics, cellX - 8 + 17, cellY, 0, 13);
				}		
	       		break;
	        }
		}
        if(Board.layout == 1 && board.currentSeat > -1) {
        	int cellX = cellPositions[board.currentSeat] & 0xffff;
        	int cellY = (cellPositions[board.currentSeat] >> 16) & 0xffff;
		
	        switch(board.action) {
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
				// Pairs shift the start 7 left and triples shift a further 7, keeping them centred
				// on the cell at a 15-pixel pitch.
				deck.drawTile(graphics, cellX - (board.action > 1 ? 7 : 0) - (board.action > 7 ? 7 : 0), cellY,
								   	   board.wildSuit, board.topRank - board.rankOffset);
				if(board.action > 1)
					deck.drawTile(graphics, cellX - (board.action > 1 ? 7 : 0) - (board.action > 7 ? 7 : 0) + 15, cellY,
								   board.wildSuit, board.topRank - board.rankOffset);
				if(board.action > 5)
					deck.drawTile(graphics, cellX - (board.action > 1 ? 7 : 0) - (board.action > 7 ? 7 : 0) + 30, cellY,
								   board.wildSuit, board.topRank - board.rankOffset);
	            break;
	        case 6:
	       	case 7:
	       	case 12:
	       	case 13:
	       		if(board.action != 6 && board.action != 12) {
					deck.drawTile(graphics, cellX - 7 - (board.action > 7 ? 7 : 0), cellY, 0, 13);
					deck.drawTile(graphics, cellX - 7 - (board.action > 7 ? 7 : 0) + 15, cellY, 0, 13);
					if(board.action == 13)
						deck.drawTile(graphics, cellX - 7 - (board.action > 7 ? 7 : 0) + 30, cellY, 0, 13);
	       		} else {
	       			deck.drawTile(graphics, cellX - 7 - (board.action > 7 ? 7 : 0), cellY, 1, 13);
	       			deck.drawTile(graphics, cellX - 7 - (board.action > 7 ? 7 : 0) + 15, cellY, 1, 13);
	       			if(board.action == 12)
	       				deck.drawTile(graphics, cellX - 7 - (board.action > 7 ? 7 : 0) + 30, cellY, 1, 13);
	       		}
	       		break;
	        }
		}
	}

	private void paintBoard(Graphics graphics) {
		drawBackground(graphics);

		drawRows(graphics);
		drawButtons2(graphics);

		drawHighlight(graphics);

		// Column Selector
		Assets.selector.select(0);
		
		// The selector stack alternates between 3 and 2 copies each frame, which makes it pulse.
		int size = ((actionTimer & 1) == 0 ? 3 : 2);
		for(int i = 0; i < size; i++) {
			graphics.drawImage(Assets.selector.sheet, 120, 185 - i * 3, 17);
		}
		
		if(actionTimer > 0 && actionTimer <= 2 && board.columnCounts[column] < board.columnLimit) 
        {
               graphics.drawImage(Assets.selector.sheet, palette2[(column << 1) + (actionTimer-1)] & 0xffff,
                                                        (palette2[(column << 1) + (actionTimer-1)] >> 16), 20);
        }
		
		actionTimer++;
		// Each frame deals one card to the current column and then rotates to the next of the 4.
		// When a column would pass columnLimit it is clamped and the state moves to 6 instead.
		if(actionTimer > 1) 
        {
			board.columnCounts[column]++;
			if(board.columnCounts[column] > board.columnLimit) 
            {
				board.columnCounts[column] = board.columnLimit;
				changeState(6, true);
				return;
			}
			board.advanceColumn(column);
			
			// Column 0 is not resolved here; only columns 1 to 3 can trigger a seat play.
			if(column != 0) {
				int seat = board.currentSeat;
				if (board.resolveColumn(column))
				{
					onSeatPlayed(seat, column);
				}
			}
			actionTimer = 0;
			column++;
			column %= 4;
		}
	}

	private void positionCursor(Graphics graphics) {
		if(cursorIndex >= board.columnCounts[0])
			cursorIndex = 0;
		if(cursorIndex < 0)
			cursorIndex = board.columnCounts[0] - 1;
		
		int globalRound = 14;
		// Rows hold at most 14 tiles and are centred on the 240-pixel width: 5 tiles give (240 -
		// 70) / 2 = 85.
		int cursorY = 310, cursorX = (240 - globalRound * (board.columnCounts[0] > globalRound ? globalRound : board.columnCounts[0]) >> 1) + cursorIndex * globalRound - 3 + 4;
		if(board.columnCounts[0] > globalRound)
			if(board.columnCounts[0] > globalRound && board.columnCounts[0] <= globalRound << 1) {
				if(cursorIndex >= board.columnCounts[0] - 14) {
					cursorX = 22 + (cursorIndex - (board.columnCounts[0] - 14)) * 14 - 3 + 4;
					cursorY = 310;
				} else {
					cursorX = (240 - 14 * (board.columnCounts[0] - 14)>> 1) + cursorIndex * 14 - 3 + 4;
					cursorY = 290;
				}
			} else if(board.columnCounts[0] > globalRound << 1){
				if(cursorIndex >= board.columnCounts[0] - (globalRound << 1) && cursorIndex < board.columnCounts[0] - globalRound) {
					cursorX = 22 + (cursorIndex - (board.columnCounts[0] - (globalRound << 1))) * 14 - 3 + 4;
					cursorY = 290;
				} else if(cursorIndex >= board.columnCounts[0] - globalRound) {
					cursorX = 22 + (cursorIndex - (board.columnCounts[0] - globalRound)) * 14 - 3 + 4;
					cursorY = 310;
				} else {
					cursorX = (240 - 14 * (board.columnCounts[0] - (globalRound << 1)) >> 1) + cursorIndex * 14 - 3 + 4;
					cursorY = 270;
				}
			}

		boolean holycolumn = false;
		// The cursor lies in the top row only when more than 14 tiles exist and its index falls
		// before the last full rows. With 20 tiles that is ceil(20/14) = 2 rows, and indices below
		// 20 - 14 = 6 count as the top row.
		if(board.columnCounts[0] > 14 && cursorIndex < board.columnCounts[0] - 14 * (board.columnCounts[0] / 14 + (board.columnCounts[0] % 14 == 0 ? 0 : 1) - 1))
			holycolumn = true;
		int py = 0;
		// Negative cells are drawn 5 pixels higher, so the marker is raised to match.
		if(holycolumn && board.cells[0][cursorIndex] < 0)
			py = 5;
		drawSuitIcon(cursorX - 2, cursorY - (holycolumn ? 32 : 0) - py, holycolumn ? 3 : 2);
	}
	
	private void drawRows(Graphics graphics) {
		int globalRound = GameBoard.globalRound = 14;
		int max = globalRound * (board.columnCounts[0] > globalRound ? globalRound : board.columnCounts[0]);
		int sx = (240 - max >> 1) - 3;
		int z0 = 0, z1 = 0, tmps = 0;
		
		//Determine section points.
		for(int i = board.columnLimit + board.extraCells - 1; i > 0; i--)
        {
			if(board.cells[0][i] != 0)
				tmps++; 
			
			if(tmps == globalRound)
				z0 = i; 
			if(tmps == globalRound << 1) 
				z1 = i; 
		}
		
		// n is the row count, the ceiling of columnCounts[0] / 14.
		int n = board.columnCounts[0] / globalRound + (board.columnCounts[0] % globalRound != 0 ? 1 : 0);
		if(n <= 0) return;
		if(n == 1) {
			drawRange(graphics, 0, board.columnLimit + board.extraCells, sx, 284);
		} else if(n == 2) {
			int sx2 = (240 - (globalRound * (board.columnCounts[0] - globalRound)) >> 1) - 3;
			drawRange(graphics, 0, z0, sx2, 264);
			drawRange(graphics, z0, board.columnLimit + board.extraCells, sx, 284);
		} else if(n > 2) {
			int sx2 = (240 - (globalRound * (board.columnCounts[0] - (globalRound << 1))) >> 1) - 3;
			
			drawRange(graphics, 0, z1, sx2, 244);
			drawRange(graphics, z1, z0, sx, 264);
			drawRange(graphics, z0, board.columnLimit + board.extraCells, sx, 284);
		}
    }
	
	private void drawRange(Graphics graphics, int begin, int end, int sx, int sy) {
        if(Board.layout == 1) {
	        for(int j = begin; j < end; j++) 
            {
	            if(board.cells[0][j] != 0) 
                {
	            	if(board.cells[0][j] < 0)
	            		deck.drawTile(graphics, sx, sy - 5, board.suitOf(board.cells[0][j]),
	            						board.rankOf(board.cells[0][j]) - 1);
                    else
                    	deck.drawTile(graphics, sx, sy, board.suitOf(board.cells[0][j]),
	            						board.rankOf(board.cells[0][j]) - 1);
                    sx += 14;
                }
	         }
        } else {
	        for(int j = begin; j < end; j++) 
	        {
	            if(board.cells[0][j] != 0) 
	            {
	            	if(board.suitOf(board.cells[0][j]) < 4) {
		            	if(board.cells[0][j] < 0)
		            		deck.drawTile(graphics, sx, sy - 5, board.suitOf(board.cells[0][j]),
		            						board.rankOf(board.cells[0][j]) - 1);
	                    else
	                    	deck.drawTile(graphics, sx, sy, board.suitOf(board.cells[0][j]),
		            						board.rankOf(board.cells[0][j]) - 1);
                        sx += 14;
	            	} else {
		            	switch(board.suitOf(board.cells[0][j])) {
				            case 4:
				            	if(board.cells[0][j] < 0)
				            		deck.drawTile(graphics, sx, sy - 5, 1, 13);
			                    else
			                    	deck.drawTile(graphics, sx, sy, 1, 13);
			                    sx += 14;
				            	break;
				            case 5:
				            	if(board.cells[0][j] < 0)
				            		deck.drawTile(graphics, sx, sy - 5, 0, 13);
			                    else
			                    	deck.drawTile(graphics, sx, sy, 0, 13);
			                    sx += 14;
				            	break;
		            	}
	            	}
					if((state == 9 || state == 11) &&
						(cursorIndex == j)) {
							drawRect(sx-14, sy- (board.cells[0][j] < 0 ? 5 : 0),
										23,30,0xffff00,40);
							
					}
	            }
	        }
        }
    }
	
	private void drawColumns(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			drawColumn(i, graphics, 0, 0);
		}
	}
	
	private int[] columnPositions;
	// Draw board column
	private void drawColumn(int column, Graphics graphics, int translateX, int translateY) {
		int  n = board.sequenceLength;
		if(n <= 0)
			return;

		int z1 = 0, z2 = 0;
		int th = (column & 1) == 0 ? 13 : 6;
		
		// Even columns wrap at 13 tiles per row and odd columns at 6. The top row takes the
		// remainder and the rest are full.
		int rows = n / th + (n % th == 0 ? 0 : 1);
		
		int sx = columnPositions[column] & 0xffff;
		// Rows stack upward from the stored base y, 24 pixels apart.
		int sy = (columnPositions[column] >> 16) - (rows - 1) * 24;
			
		z1 = sx + translateX;
		z2 = sy + translateY; 
		
		int sv = board.sequenceStart;
		
		int j = rows;
		
		for (int i = j - 1; i >= 0; i--) {
			int xx = z1;
			int yy = z2;
			int t = i == j - 1 ? n - th * i : th;
			
			sv = drawSequence(graphics, column, sv, t, xx, yy, 15, true, true, false, 0);
			
			z2 += 24;
		}
	}
	
	/**
	 * Draws up to besunt tiles starting from cursor sv, whose low 4 bits hold a mask level and the
	 * upper bits hold one past the next bit to scan. Returns the cursor of the last tile drawn, so
	 * the next call resumes past it, or -16 when the masks run out first.
	 */
	private int drawSequence(Graphics graphics, int column, int sv, int besunt, int xx, int yy, int dx, boolean centered, boolean draw, boolean reverse, int yspacing) {
		int flags = sv;
		int x0 = xx;
		int y0 = yy;
		
		if (Board.layout == 1) {
			if (centered) {
				x0 -= (besunt * dx) >> 1;
			}
			
			int nb = 0;
			
			for (int l = 4; l >= 0; l--) {
				if (l > (flags & 0xf)) {
					continue;
				}
				// On the resumed level, scanning starts just below the saved bit; other levels
				// start at their top, 60 bits for level 4 and 39 for levels 0 to 3.
				int minBit = (l == (flags & 0xf)) ? (flags >> 4) :
							(l == 4) ? 60 : 39;
				for (int bit = minBit - 1; bit >= 0; bit--) {
					long combined = draw ? board.shownMask(column, l) : board.fullMask(column, l);
					
					// Check if bit is set
					if ((combined >> bit & 1) > 0) {
						// Bits 0 to 38 are 13 ranks of 3 bits each, so bit / 3 is the rank. For
						// example, bit 20 draws rank 6.
						if (bit >= 0 && bit < 39) {
							deck.drawTile(graphics, x0, y0,
									l == 4 ? board.wildSuit : l, bit / 3);
						} else if (bit >= 57 && bit < 60) {
							deck.drawTile(graphics, x0, y0, 0, 13);
						} else if (bit >= 54 && bit < 57) {
							deck.drawTile(graphics, x0, y0, 1, 13);
						} else if (bit >= 51 && bit < 54) {
							deck.drawTile(graphics, x0, y0, board.wildSuit, board.topRank - board.rankOffset);
						} else if (bit >= 39 && bit < 51) {
							// Bits 39 to 50 are four suits of 3 bits each: bit 45 gives suit (45 -
							// 39) / 3 = 2.
							deck.drawTile(graphics, x0, y0, (bit - 39) / 3, board.topRank - board.rankOffset);
						}
						x0 += dx;
						nb++;
						
						if (nb < besunt)
							continue;
						
						// Encodes the resume cursor, with the level in the low nibble and the bit
						// above it. Level 2 at bit 7 gives 2 + (7 << 4) = 114.
						return l + (bit << 4);
					}	
				}
			}
		} else {
			if (centered) {
				x0 -= (besunt * dx) >> 1;
			}
			
			int nb = 0;
			
			// This layout walks levels upward and skips those below the saved level, the reverse
			// of the layout-1 branch.
			for (int l = 0; l < 6; l++) {
				if (l < (flags & 0xf)) {
					continue;
				}
				
				int tl = offsetsX[l];

				// Level 1 stands for the wild suit and is skipped while none is set; any other
				// level whose suit equals the wild suit is skipped so that suit is drawn only
				// once.
				if (l == 1) {
					if (board.wildSuit == -1) {
						continue;
					}
					tl = board.wildSuit;
				} else if (tl == board.wildSuit) {
					continue;
				}

				int minBit = (l == (flags & 0xf)) ? (flags >> 4) : 26;

				for (int bit = minBit - 1; bit >= 0; bit--) {
					long combined = draw ? board.shownMask(column, tl) : board.fullMask(column, tl);

					if ((combined >> bit & 1) > 0) {
						if (tl == 4) {
							// The wild-suit mask packs two bits per entry: bits 10 to 17 give four
							// suits at the top rank, and bits 0 to 7 give four suits at rank 0.
							if (bit >= 10 && bit < 18) {
								deck.drawTile(graphics, x0, y0, (bit - 10) / 2, board.topRank - board.rankOffset);
							} else if (bit >= 0 && bit < 8) {
								deck.drawTile(graphics, x0, y0, (bit) / 2, 0);
							} else if(bit >= 8 && bit < 10) {
								deck.drawTile(graphics, x0,y0, board.wildSuit, 0);
							} else if (bit >= 18 && bit < 20) {
								deck.drawTile(graphics, x0,y0, board.wildSuit, board.topRank - board.rankOffset);
							} else if (bit >= 20 && bit < 22) {
								deck.drawTile(graphics, x0,y0, 1, 13);
							} else if (bit >= 22 && bit < 24) {
								deck.drawTile(graphics, x0,y0, 0, 13);
							}
						}
						else
							deck.drawTile(graphics, x0, y0, tl, bit / 2);
						x0 += dx;
						nb++;

						// In reverse mode the row wraps back to xx and moves down yspacing once
						// half the requested tiles are drawn.
						if (reverse) {
							if (nb == (besunt / 2)) {
								x0 = xx;
								y0 += yspacing;
							}
						}

						if (nb < besunt) {
							continue;
						}

						return l + (bit << 4);
					}
				}
			}
		}
		return -16;
	}

}
