/*
 * Draws the top message bar, the bottom status bar and the flash border, and keeps the message
 * queue they show. Messages live in five reused StringBuffers in messageLines, with slot 0 on
 * screen. addMessage, or the reserveMessageBuffer and commitMessage pair, appends to the queue,
 * and drawMessageBar removes the head through dropOldestMessage once its time runs out.
 * initMessageBuffers must run before any message call, since it creates the buffers and sets
 * charsPerLine, which drives both timing and scrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {
    /**
     * Characters that fit in the bar without scrolling, set by initMessageBuffers as (screenWidth
     * - 4) / 7, so a width of 176 gives 24.
     */
    public static int charsPerLine;
    public static Image tileImage;
    public static Image iconSheet;
    public static Image statusIconSheet;
    public static Image pickupSheet;
    public static Image faceImage;
    public static final StringBuffer[] messageLines;
    public static int messageCount;
    /**
     * Start time of messageLines[0]; together with messageDuration it is set by
     * updateMessageTiming whenever a message becomes the head.
     */
    public static long messageStartTime;
    public static int messageDuration;
    public static StringBuffer idleMessage;
    public static StringBuffer pendingMessage;
    public static long lastHitTime;
    /**
     * Non-zero from the start of a flash until drawFlashAndPickup sees it has passed and resets it
     * to 0, so ScreenView.clearFlashState runs once per flash.
     */
    public static long flashEndTime;
    public static int damageFlashActive;
    public static int pickupSlot;
    public static StringBuffer healthText;
    public static StringBuffer armorText;
    public static StringBuffer ammoText;

    static {
        healthText = new StringBuffer(3);
        armorText = new StringBuffer(3);
        ammoText = new StringBuffer(2);
        messageLines = new StringBuffer[5];
        ScreenManager.charsPerLine = 0;
        ScreenManager.tileImage = null;
        ScreenManager.iconSheet = null;
        ScreenManager.statusIconSheet = null;
        ScreenManager.pickupSheet = null;
        ScreenManager.faceImage = null;
        ScreenManager.messageCount = 0;
    }

    /**
     * Moves each queued text one slot toward the head by copying its characters, so every slot
     * keeps its own buffer object. [A, B, C] becomes [B, C], and slot 2 still holds C beyond the
     * count. The new head then gets fresh timing. The shown callers reach this only with a
     * non-zero count.
     */
    public static final void dropOldestMessage() {
        int n = 0;
        while (n < messageCount - 1) {
            ScreenManager.messageLines[n].setLength(0);
            ScreenManager.messageLines[n].append(messageLines[n + 1]);
            ++n;
        }
        --messageCount;
        if (messageCount > 0) {
            ScreenManager.updateMessageTiming();
        }
    }

    /**
     * A head that fits within charsPerLine gets 1200 ms; a longer one gets 100 ms per character,
     * so 30 characters last 3000 ms. The start time is taken from ScreenView.now.
     */
    public static final void updateMessageTiming() {
        messageStartTime = ScreenView.now;
        if (messageLines[0].length() <= charsPerLine) {
            messageDuration = 1200;
        } else {
            messageDuration = messageLines[0].length() * 100;
        }
    }

    /**
     * When bl is true the queue is emptied first, so the message becomes the head at once and its
     * time is doubled, from 1200 ms to 2400 ms for a short message. A full queue drops its head to
     * make room. A message that is not the head when added gets the normal time later, when
     * dropOldestMessage moves it to the front.
     */
    public static final void addMessage(String string, boolean bl) {
        if (bl) {
            messageCount = 0;
        }
        // Only the newest entry is compared, so the same text can still appear twice if another
        // message sits between the two copies.
        if (messageCount > 0 && string.compareTo(messageLines[messageCount - 1].toString()) == 0) {
            return;
        }
        if (messageCount == messageLines.length) {
            ScreenManager.dropOldestMessage();
        }
        messageLines[messageCount].setLength(0);
        messageLines[messageCount].append(string);
        ++messageCount;
        if (messageCount == 1) {
            ScreenManager.updateMessageTiming();
            if (bl) {
                messageDuration *= 2;
            }
        }
    }

    public static final void addDefaultMessage(String string) {
        ScreenManager.addMessage(string, false);
    }

    /**
     * Clears and returns the slot at messageCount without counting it. The caller writes into it
     * and must then call commitMessage; otherwise the text stays hidden and the next add or
     * reserve overwrites it. No duplicate check is made on this path.
     */
    public static final StringBuffer reserveMessageBuffer(boolean bl) {
        if (bl) {
            messageCount = 0;
        }
        if (messageCount == messageLines.length) {
            ScreenManager.dropOldestMessage();
        }
        messageLines[messageCount].setLength(0);
        return messageLines[messageCount];
    }

    public static final StringBuffer nextMessageBuffer() {
        return ScreenManager.reserveMessageBuffer(false);
    }

    /**
     * Counts the slot filled after reserveMessageBuffer and times it if it is now the head.
     * Calling this without a reserve first would count whatever stale text is in that slot.
     */
    public static final void commitMessage(boolean bl) {
        ++messageCount;
        if (messageCount == 1) {
            ScreenManager.updateMessageTiming();
            if (bl) {
                messageDuration *= 2;
            }
        }
    }

    public static final void commitDefaultMessage() {
        ScreenManager.commitMessage(false);
    }

    /**
     * Draws tileImage at 20-pixel steps, rounding the count up: a width of 176 gives 9 copies
     * spanning 180 pixels. In MIDP, anchor 0 means top-left.
     */
    public static final void drawTiledImage(Graphics graphics, int x, int y, int width) {
        int count = (width + 19) / 20;
        int i = 0;
        while (i < count) {
            graphics.drawImage(tileImage, x, y, 0);
            x += 20;
            ++i;
        }
    }

    public static final void drawMessageBar(Graphics graphics) {
        int elapsed = 0;
        int scroll = 0;
        int width = ScreenView.screenWidth;
        drawTiledImage(graphics, 0, 0, width);
        // A head is removed 150 ms after its time ends. During that gap the early return below
        // leaves the bar empty between consecutive messages.
        if (messageCount > 0 && ScreenView.now - messageStartTime > (long)(messageDuration + 150)) {
            ScreenManager.dropOldestMessage();
        }
        StringBuffer stringBuffer = null;
        int n4 = 0;
        if (messageCount > 0) {
            stringBuffer = messageLines[0];
            if (ScreenView.now - messageStartTime > (long)messageDuration) {
                return;
            }
            // long messages scroll after a short delay
            int overflow = stringBuffer.length() - charsPerLine;
            // After 750 ms the text shifts one character per 100 ms and stops at overflow - 1.
            // With charsPerLine 24 and 30 characters, overflow is 6, scroll is 3 at 1050 ms and
            // stays at 5 from 1250 ms on.
            if (overflow > 0) {
                elapsed = (int)(ScreenView.now - messageStartTime);
                if (elapsed > 750) {
                    scroll = (elapsed - 750) / 100;
                    if (scroll > overflow - 1) {
                        scroll = overflow - 1;
                    }
                }
            }
        } else if (pendingMessage != null) {
            stringBuffer = pendingMessage;
        } else if (idleMessage.length() != 0) {
            stringBuffer = idleMessage;
        } else {
            // With nothing queued, pending or idle, the actor's text shows only in state 1,
            // with a non-null PlayerStats.current whose actor state is not 9.
            if (ScreenView.state != 1 || PlayerStats.current == null || PlayerStats.current.actor.state == 9) {
                return;
            }
            stringBuffer = PlayerStats.current.actor.text;
        }
        ScreenView.drawText(graphics, stringBuffer, 1, 5, 0, scroll, -1);
    }

    /**
     * Replaces every buffer, so any queued text is lost if this runs again. screenWidth must
     * already be set.
     */
    public static final void initMessageBuffers() throws Exception {
        ScreenManager.charsPerLine = (ScreenView.screenWidth - 4) / 7;
        int n = 0;
        while (n < messageLines.length) {
            messageLines[n] = new StringBuffer(charsPerLine);
            ++n;
        }
        idleMessage = new StringBuffer(charsPerLine);
    }

    /**
     * While now is before flashEndTime, draws a 2-pixel frame around the view below the 20-pixel
     * top bar; its colour depends on whether damageFlashActive is positive. With damage active and
     * a non-zero pickupSlot, one 18x18 cell of pickupSheet is drawn. Slot 1 uses row 36 at the
     * right edge, slot 3 uses row 18 at the left, and any other value uses row 0, centred above
     * the status bar.
     */
    public static final void drawFlashAndPickup(Graphics graphics) {
        if (ScreenView.now < flashEndTime) {
            if (damageFlashActive > 0) {
                graphics.setColor(-4521984);
            } else {
                graphics.setColor(-1);
            }
            graphics.fillRect(0, 20, 2, OffscreenBuffer.screenHeight - 1);
            graphics.fillRect(ScreenView.screenWidth - 2, 20, 2, OffscreenBuffer.screenHeight - 1);
            graphics.fillRect(0, 20, ScreenView.screenWidth - 1, 2);
            graphics.fillRect(0, 20 + OffscreenBuffer.screenHeight - 2, ScreenView.screenWidth - 1, 2);
            if (pickupSlot != 0 && damageFlashActive > 0) {
                int x = ScreenView.screenWidth >> 1;
                int y = ScreenView.screenHeight - 20 - 20;
                int n3 = 0;
                if (pickupSlot == 1) {
                    x = ScreenView.screenWidth - 20;
                    y = ScreenView.screenHeight >> 1;
                    n3 = 36;
                } else if (pickupSlot == 3) {
                    x = 20;
                    y = ScreenView.screenHeight >> 1;
                    n3 = 18;
                }
                ScreenView.drawImageRegion(pickupSheet, 0, n3, 18, 18, 0, x, y, 3);
            }
        } else if (flashEndTime != 0) {
            // Runs once when the flash expires; zeroing flashEndTime keeps this branch from
            // repeating.
            ScreenView.clearFlashState();
            flashEndTime = 0;
        }
        if (PlayerStats.pickupCount != 0) {
            ScreenView.drawText(graphics, Integer.toString(PlayerStats.pickupCount), ScreenView.screenWidth - 2, 22, 24);
        }
    }

    public static final void drawStatusBar(Graphics graphics) {
        Pathing pathing = PlayerStats.stats;
        int n = 0;
        int n2 = 64;
        int n3 = ScreenView.screenHeight - 20;
        drawTiledImage(graphics, 0, n3, ScreenView.screenWidth);
        n2 = 64;
        // Positions are fixed offsets shifted by centerX - 64, so the whole bar moves with
        // centerX. At centerX 64 the dividers sit at x 33 and 115.
        int n4 = 33 + (ScreenView.centerX - n2);
        int n5 = 115 + (ScreenView.centerX - n2);
        graphics.setColor(-13553359);
        graphics.drawLine(n4, ScreenView.screenHeight - 20, n4, ScreenView.screenHeight);
        graphics.drawLine(n5, ScreenView.screenHeight - 20, n5, ScreenView.screenHeight);
        graphics.setColor(-8354415);
        graphics.drawLine(n4 + 1, ScreenView.screenHeight - 20, n4 + 1, ScreenView.screenHeight);
        graphics.drawLine(n5 + 1, ScreenView.screenHeight - 20, n5 + 1, ScreenView.screenHeight);
        graphics.setColor(-1);
        int n6 = ScreenView.screenHeight - 10 - 6 + 1;
        int n7 = 2 + (ScreenView.centerX - n2);
        int n8 = ScreenView.screenHeight - 10;
        ScreenView.drawImageRegion(iconSheet, 0, 0, 13, 13, 0, n7, n8, 6);
        n7 += 28;
        healthText.setLength(0);
        healthText.append(pathing.getHealth());
        ScreenView.drawText(graphics, healthText, n7, n6, 24, -1L);
        ScreenView.drawImageRegion(iconSheet, 0, 13, 13, 13, 0, n7 += 5, n8, 6);
        n7 += 27;
        armorText.setLength(0);
        armorText.append(pathing.getShield());
        ScreenView.drawText(graphics, armorText, n7, n6, 24, -1L);
        n7 += 3;
        // pick the face frame from recent hits, damage direction or remaining health
        if ((n = pathing.getHealth()) > 0 && ScreenView.now - lastHitTime < 500) {
            n = 8;
        } else if (n > 0 && ScreenView.now < flashEndTime) {
            if (pickupSlot == 2) {
                n = 7;
            } else if (pickupSlot == 1) {
                n = 6;
            } else if (pickupSlot == 3) {
                n = 5;
            } else {
                n = 4;
            }
        } else {
            int n9 = pathing.getMaxHealth();
            if (n <= n9 / 4) {
                n = 3;
            } else if (n <= n9 / 3) {
                n = 2;
            } else if (n <= n9 / 2) {
                n = 1;
            } else {
                n = 0;
            }
        }
        graphics.setColor(3289650);
        graphics.drawLine(n7, ScreenView.screenHeight - 20, n7, ScreenView.screenHeight);
        ++n7;
        ScreenView.drawImageRegion(statusIconSheet, 0, n * 20, 18, 20, 0, n7, n8, 6);
        n7 += 18;
        graphics.setColor(-8224126);
        graphics.drawLine(n7, ScreenView.screenHeight - 20, n7, ScreenView.screenHeight);
        ++n7;
        if (PlayerStats.hasAmmo != 0) {
            ammoText.setLength(0);
            // The icon row is (3 + slot) * 13. weaponIndex 0 uses row 26 and shows "--".
            if (PlayerStats.weaponIndex != 0) {
                ItemDefinition itemDefinition = ItemDefinition.definitions[PlayerStats.weaponIndex];
                ScreenView.drawImageRegion(iconSheet, 0, (3 + itemDefinition.slot) * 13, 13, 13, 0, n7, n8, 6);
                ammoText.append(PlayerStats.weaponCounts[itemDefinition.slot]);
            } else {
                ScreenView.drawImageRegion(iconSheet, 0, 26, 13, 13, 0, n7, n8, 6);
                ammoText.append("--");
            }
            ScreenView.drawText(graphics, ammoText, n7 += 27, n6, 24, -1L);
        }
        String string = null;
        // Only the low byte of viewAngle counts. Exactly 0, 128 and 192 have their own labels;
        // every other value takes the default.
        switch (ScreenView.viewAngle & 255) {
            case 0: {
                string = ScreenIds.eastText;
                break;
            }
            case 128: {
                string = ScreenIds.westText;
                break;
            }
            case 192: {
                string = ScreenIds.southText;
                break;
            }
            default: {
                string = ScreenIds.northText;
            }
        }
        graphics.drawImage(faceImage, ScreenView.centerX + 64 - 1, n6 - 3, 24);
        ScreenView.drawText(graphics, string, ScreenView.centerX + 64 - 3, n6 + 2, 24);
    }

    /**
     * Formats the label and the yes or no text through Dialog's "%1 %2" template, then queues it
     * the way addDefaultMessage does: no reset, and text equal to the last queued message is
     * dropped.
     */
    public static final void showYesNoMessage(String string, boolean bl) {
        String string2 = Dialog.create("%1 %2").arg(string).arg(bl ? ScreenIds.yesText : ScreenIds.noText).toString();
        ScreenManager.addDefaultMessage(string2);
    }
}
