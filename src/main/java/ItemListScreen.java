/*
 * Runs a static, scrollable menu screen. setScreen builds the entry array for a screen id.
 * moveSelection and the select and page methods move the highlight over entries that are non-null
 * and lack flag bit 1, and paint draws the rows. All state lives in static fields shared by every
 * method, so one menu exists at a time. Screen id 0 means no menu: setScreen(0) drops the entries
 * and paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListScreen {
	/**
	 * screenId 0 means no menu, and a savedScreenId of -1 means nothing to restore. inputValue and
	 * inputDigits hold a partly typed digit code, cleared by setScreen, confirmSelection and any
	 * match.
	 */
	public static int
		screenId, savedScreenId,
		layoutMode,     selectedIndex,
		scrollOffset,   visibleRows,
		inputValue,     inputDigits,
		reserved;

	/**
	 * Set after each selection or screen change and cleared by paint, so paint only redraws after
	 * such a change.
	 */
	public static boolean needsRedraw;
	/**
	 * Null entries leave an empty row; entries with flag bit 1 are drawn grey and skipped by
	 * selection.
	 */
	public static ListEntry items[];
	public static Image cursorImage, iconImage, secondaryImage, backgroundImage;

	static {
		ItemListScreen.inputDigits = 0;
	}

	// Surrounds the text with spaces and pads both sides with filler characters.
	public static final String padCenter(String text) {
		StringBuffer sb = new StringBuffer(32);
		sb.append(' ').append(text).append(' ');
		// For "ab" the buffer is " ab " (length 4), so pad = 11 / 2 = 5 and the result is 14
		// characters; text of 12 or more characters still gets one filler per side.
		int pad = Math.max(1, (15 - sb.length()) / 2);
		for (int i = 0; i < pad; i++) {
			sb.insert(0, '\u0080');
			sb.append('\u0080');
		}
		return sb.toString();
	}

	public static final void restoreSavedScreen() {
		if (ItemListScreen.savedScreenId != -1) {
			ensureMusic();
			setScreen(savedScreenId);
		}
	}

	// Each entered digit is added at the next higher decimal place.
	public static final boolean handleCheatCode(int keyValue) {
		// Keys 1 then 2 give 1 + 2 * 10 = 21, so a code is typed from its lowest digit up.
		int multiplier = 1;
		for (int i = 0; i < inputDigits; i++) {
			multiplier *= 10;
		}
		inputValue += keyValue * multiplier;
		if (inputValue == 6663) {
			inputValue = 0;
			inputDigits = 0;
			selectedIndex = 0;
			scrollOffset = 0;
			setScreen(29);
			return true;
		}
		if (inputValue == 92634) {
			inputValue = 0;
			inputDigits = 0;
			ScreenManager.addDefaultMessage(ScreenIds.statsCheatText);
			PlayerStats.stats.setAttack(99);
			PlayerStats.stats.setDefense(99);
			PlayerStats.stats.setAgility(99);
			PlayerStats.stats.setLuck(99);
			return true;
		}
		if (inputValue == 2334) {
			inputValue = 0;
			inputDigits = 0;
			ScreenManager.addDefaultMessage(ScreenIds.itemsCheatText);
			PlayerStats.money = 2559;
			for (int i = 0; i < 6; ++i) {
				PlayerStats.setItemCount(i, 99);
			}
			return true;
		}
		// No match keeps the partial value, so later digits build on it.
		++inputDigits;
		return false;
	}

	public static final void ensureMusic() {
		// Plays sound 2 unless muted, on screen 10, or on screen 23 with entry 2 selected.
		if (!MusicPlayer.muted
			&& ItemListScreen.screenId != 10
			&& (ItemListScreen.screenId != 23
				|| ItemListScreen.selectedIndex != 2)) {
			MusicPlayer.playSound(2);
		}
	}

	public static final void selectNext() {
		int old = ItemListScreen.selectedIndex;
		moveSelection(1);
		// The sound plays only when the highlight actually moved; the redraw is requested either
		// way.
		if (old != ItemListScreen.selectedIndex) {
			ensureMusic();
		}
		needsRedraw = true;
	}

	public static final void selectPrevious() {
		int old = ItemListScreen.selectedIndex;
		moveSelection(-1);
		if (old != ItemListScreen.selectedIndex) {
			ensureMusic();
		}
		needsRedraw = true;
	}

	public static final void pageDown() {
		int old = ItemListScreen.selectedIndex;
		// Steps at most visibleRows times and stops at the last index; each step still skips
		// unselectable entries.
		for (int i = 0; i < visibleRows
				&& ItemListScreen.selectedIndex != items.length - 1; i++) {
			moveSelection(1);
		}
		if (old != ItemListScreen.selectedIndex) {
			ensureMusic();
		}
		needsRedraw = true;
	}

	public static final void pageUp() {
		int old = ItemListScreen.selectedIndex;
		for (int i = 0; i < visibleRows
				&& ItemListScreen.selectedIndex != 0; i++) {
			moveSelection(-1);
		}
		if (old != ItemListScreen.selectedIndex) {
			ensureMusic();
		}
		needsRedraw = true;
	}

	public static final void confirmSelection() {
		inputValue = 0;
		inputDigits = 0;
		ensureMusic();
		// LevelData.select gives the next screen id; returning the current id keeps this menu
		// open.
		int nextScreen = LevelData.select(screenId, selectedIndex);
		if (nextScreen != screenId) {
			setScreen(nextScreen);
			// Leaving to screen 0 also clears the text of both save slots.
			if (nextScreen == 0) {
				items = null;
				LevelData.saveSlots[1].text = null;
				LevelData.saveSlots[0].text = null;
			}
		}
	}

	public static final void moveSelection(int direction) {
		// Layout 5 scrolls the window, keeping scrollOffset between 0 and items.length -
		// visibleRows, and the selection follows its top row. With 10 items and 4 rows, the offset
		// stops at 6.
		if (5 == layoutMode) {
			if (direction < 0 && scrollOffset > 0) {
				scrollOffset += direction;
			} else if (direction > 0
					&& scrollOffset < items.length - visibleRows) {
				scrollOffset += direction;
			}
			selectedIndex = scrollOffset;
		} else {
			do {
				selectedIndex += direction;
				// Past either end the index is clamped and walked back inward to the nearest
				// selectable entry, so at least one entry must be selectable.
				if (selectedIndex >= items.length) {
					selectedIndex = items.length - 1;
					while (items[selectedIndex] == null
							|| (items[selectedIndex].flags
								& 1) != 0) {
						selectedIndex -= direction;
					}
					break;
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
					while (items[selectedIndex] == null
							|| (items[selectedIndex].flags
								& 1) != 0) {
						selectedIndex -= direction;
					}
					break;
				}
			} while (items[selectedIndex] == null
					|| (items[selectedIndex].flags
						& 1) != 0);
			// Keeps the selection inside the window. With 5 rows and offset 0, moving to index 6
			// sets scrollOffset to 6 - 5 + 1 = 2.
			if (visibleRows != 0 && direction < 0) {
				if (selectedIndex - visibleRows + 1 > scrollOffset) {
					scrollOffset = selectedIndex - visibleRows + 1;
				} else if (selectedIndex < scrollOffset) {
					scrollOffset = selectedIndex;
				}
			} else if (visibleRows != 0) {
				if (selectedIndex > scrollOffset + visibleRows - 1) {
					scrollOffset = selectedIndex - visibleRows + 1;
				} else if (scrollOffset > selectedIndex) {
					scrollOffset = selectedIndex;
				}
			}
		}
	}

	public static final void setScreen(int id) {
		inputValue = 0;
		inputDigits = 0;
		ItemListScreen.screenId = id;
		if (id != 0) {
			LevelData.buildMenu(id);
			// Each row is 12 pixels tall, so a 160-pixel buffer gives 13 rows.
			visibleRows = OffscreenBuffer.screenHeight / 12;
			// selectedIndex carries over from the previous screen; if it lands on an unselectable
			// entry, the selection moves forward.
			if (items[selectedIndex] == null
					|| (items[selectedIndex].flags
						& 1) != 0) {
				moveSelection(1);
			}
			// Menu music starts only when the view enters state 8, not when switching between
			// menus.
			if (!MusicPlayer.muted
				&& ScreenView.state != 8) {
				MusicPlayer.playMusic("/m.mid", false);
			}
			ScreenView.setState(8);
			needsRedraw = true;
		} else {
			// Id 0 clears the menu, frees cached resources and, if the view was in menu state 8,
			// returns it to state 1 with the game track.
			items = null;
			ScreenManager.idleMessage.setLength(0);
			ResourceCache.clear();
			if (ScreenView.state == 8) {
				ScreenView.setState(1);
				PlayerStats.playMusic(PlayerStats.musicTrack);
			}
			ScreenView.resetView();
			System.gc();
		}
	}

	public static final void paint(Graphics g) {
		if (0 == screenId || !needsRedraw) {
			return;
		}
		needsRedraw = false;
		g.setColor(0xFF000000);
		int viewportY = 0;
		// Screens 20 and up centre the rows below a 20-pixel top band. A height of 160 with 13
		// rows gives 20 + (160 - 156) / 2 = 22.
		if (screenId >= 20) {
			viewportY = 20
				+ (OffscreenBuffer.screenHeight - visibleRows * 12) / 2;
			g.fillRect(0, 20, ScreenView.screenWidth, OffscreenBuffer.screenHeight);
			if (screenId != 26 && screenId != 37) {
				g.setColor(0xFF050A4A);
				// Grid lines fall every 8 pixels, shifted by half the leftover so the grid is
				// centred.
				int gridOffsetX = (ScreenView.screenWidth % 8) >> 1;
				int gridOffsetY = (ScreenView.screenHeight % 8) >> 1;
				for (int x = gridOffsetX; x < ScreenView.screenWidth; x += 8) {
					g.drawLine(x, 20, x, ScreenView.screenHeight - 20 - 1);
				}
				for (int y = 20 + gridOffsetY; y < ScreenView.screenHeight - 20; y += 8) {
					g.drawLine(0, y, ScreenView.screenWidth, y);
				}
				g.setColor(0xFF000000);
			}
		} else {
			g.fillRect(0, 0, ScreenView.screenWidth, ScreenView.screenHeight);
			if (null != backgroundImage) {
				// Canvases taller than 170 pixels draw the background 20 pixels lower.
				if (ScreenView.canvasHeight <= 170) {
					g.drawImage(backgroundImage,
						ScreenView.centerX, 0, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawImage(backgroundImage,
						ScreenView.centerX, 20,
						Graphics.TOP | Graphics.HCENTER);
				}
			}
			visibleRows = ScreenView.screenHeight / 12;
		}
		// Screen 26, and screen 37 when a preview is set, clears the pixel buffer to opaque black,
		// draws the preview sprite and copies a square region into the frame.
		if (screenId == 26
			|| (screenId == 37
				&& LevelData.previewId != -1)) {
			int[] argb = OffscreenBuffer.pixels;
			for (int py = 0; py < OffscreenBuffer.screenHeight; py++) {
				int row = py * OffscreenBuffer.screenWidth;
				for (int px = 0; px < OffscreenBuffer.screenWidth; px++) {
					argb[row + px] = 0xFF000000;
				}
			}
			SpriteSheet sprite = SpriteSheet.byKey(
				(byte) 4, (byte) (LevelData.previewId + 25));
			// Works out to (w * 32768 + 65280) >> 16, about half the buffer width; 176 gives 88.
			int scale = ((OffscreenBuffer.screenWidth << 16) / 32768)
				* 16384 + 65280 >> 16;
			OffscreenBuffer.drawScaledSprite(
				sprite.spriteId, 0, 0, 0);
			g.translate(-ScreenView.offsetX, -ScreenView.offsetY);
			g.drawRGB(OffscreenBuffer.pixels, 0, OffscreenBuffer.screenWidth,
				ScreenView.offsetX, OffscreenBuffer.screenHeight + 20
				+ ScreenView.offsetY - scale
				- scale / 10, scale, scale, false);
			g.translate(ScreenView.offsetX, ScreenView.offsetY);
			ScreenView.flush();
		}
		// Column offsets are relative to a 128-pixel-wide area centred at centerX.
		int x = 0;
		if (layoutMode == 2) {
			x = 90;
		} else if (layoutMode == 3) {
			x = 50;
		} else if (layoutMode == 1) {
			x = 12;
		} else if (layoutMode == 5) {
			x = 0;
			viewportY = 0;
		} else if (layoutMode == 6) {
			x = 0;
			viewportY = 20
				+ (OffscreenBuffer.screenHeight - items.length * 12) / 2;
		} else {
			x = 40;
			viewportY = 80;
			if (ScreenView.canvasHeight > 170) {
				viewportY += 20;
			}
		}
		x += ScreenView.centerX - 64;
		// A scrollbar is drawn only when there are more entries than visible rows.
		if (visibleRows > 0 && items.length > visibleRows) {
			ScreenView.drawScrollBar(g, viewportY, visibleRows * 12,
				scrollOffset, scrollOffset + visibleRows, items.length);
		}
		for (int i = scrollOffset; i < items.length; ++i) {
			ListEntry entry = items[i];
			if (null != entry) {
				if ((entry.flags
					& 1) != 0) {
					g.setColor(0xFFCCCCCC);
				} else {
					g.setColor(0xFFFFFFFF);
				}
				int textWidth, textX;
				if (null != entry.text
					&& (entry.flags
						& 2)
						!= 0) {
					// Computes length * 3.5, so text starts that far left of centre; 10 characters
					// give 35. When a scrollbar shows, it shifts 6 more pixels left.
					textWidth = (
						(entry.text.length() << 16)
						/ 512) * 7 >> 8;
					if (visibleRows != 0 && items.length > visibleRows) {
						textX = ScreenView.centerX - 6 - textWidth;
					} else {
						textX = ScreenView.centerX - textWidth;
					}
				} else {
					textX = x;
					if (entry.value != null) {
						// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so values end 2 pixels
						// inside the area's right edge, or 11 when rows are limited.
						int valueX = ScreenView.centerX + 64 - 2;
						if (visibleRows != 0) {
							valueX -= 9;
						}
						ScreenView.drawText(g, items[i].value,
							valueX, viewportY, 24);
					}
				}
				// The cursor sits right of textX, vertically centred in the 12-pixel row, and the
				// text is nudged 2 pixels right.
				if (layoutMode != 5
					&& i == selectedIndex) {
					g.drawImage(cursorImage, textX,
						viewportY + 6, Graphics.VCENTER | Graphics.RIGHT);
					textX += 2;
				}
				if (null != items[i].text) {
					ScreenView.drawText(g, items[i].text, textX, viewportY,
						0);
				}
			}
			viewportY += 12;
			// Drawing stops after the last visible row; with visibleRows 0, every entry is drawn.
			if (visibleRows != 0
				&& i == scrollOffset + visibleRows - 1) {
				break;
			}
		}
	}
}
