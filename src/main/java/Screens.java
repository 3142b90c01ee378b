/*
 * Draws and drives the game's menu screens, its in-game HUD and its world view on a 128×160
 * canvas, and holds the tile, route, entity-table and sound helpers they use. Every method is
 * static and shares state through the static fields of GameController. Each menu is a short array:
 * entry 0 is the title, entries 1 to length-3 are rows, and the last two are soft-key labels; each
 * holds an item code in its low 11 bits and state flags in bits 0x800 to 0x8000. loadScreen sets
 * those flags for the screen being opened, updateInput turns key presses into moves or actions,
 * and handleAction or handleCommand react to the chosen code. The drawing methods repaint only the
 * areas whose bits are set in dirtyFlags or fullRepaint, then clear the bits they have handled.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Screens {

   static void drawIcon(int unitType, int posX, int posY) {
      // Column 10 of the unit type's row in Sprite.unitTypes picks the sprite sheet and column 21
      // picks the frame, so a type's icon comes entirely from that table.
      int sheet = Sprite.unitTypes[unitType][10];
      int iconFrame = Sprite.unitTypes[unitType][21];
      GameController.sheets[sheet].drawFrame(iconFrame, posX, posY, 0);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawPriceList(int centerX, int posY, short[] priceList, int priceIndex, int slot, Sprite owner, short[] resourceList, int mode, int selectedIndex) {
      // With a valid selectedIndex, each amount comes from Sprite.getCostAmount for that index;
      // otherwise from priceList[3] and priceList[4]. The count of slots is always taken from
      // priceList, so both sources must agree on which costs are non-zero.
      boolean useSelection = selectedIndex != -1;
      int priceCount = 0;

      // Only positive entries get a slot, so a list with one cost shows one centred slot instead
      // of two.
      for (int i = 0; i < 2; i++) {
         if (priceList[3 + i] > 0) {
            priceCount++;
         }
      }

      // Each slot is 20 px wide with 6 px gaps; the row is centred on centerX and the +10 moves to
      // the first slot's centre, since boxes are drawn around their centre. With two costs the
      // width is 40+6=46, so slots sit at centerX-13 and centerX+13.
      int slotX = centerX - (priceCount * 20 + (priceCount - 1) * 6 >> 1) + 10;

      for (int i = 0; i < 2; i++) {
         int price;
         // A zero or negative amount draws nothing and does not advance slotX, matching the count
         // taken above.
         if ((price = useSelection ? Sprite.getCostAmount(selectedIndex, i) : priceList[3 + i]) > 0) {
            short resource = resourceList[1 + i];
            short stock = GameController.resources[resource];
            boolean missing = false;
            if (stock < price) {
               missing = true;
            }

            // Passing missing as the highlight flag makes the slot blink when stock is below the
            // price.
            drawResourceSlot(resource, slotX, posY, true, missing, true);
            // The label reads "price/stock" and is drawn in the shared outBuffer, so it must be
            // written and drawn before any other text uses that buffer.
            GameEngine.beginWrite(null);
            GameEngine.appendInt(price);
            GameEngine.appendChar('/');
            GameEngine.appendInt(stock);
            GameEngine.setTextColor(4, 3);
            GameEngine.drawTextClipped(4, GameController.outBuffer, slotX + 10, posY + 10, 40, -1, -1);
            // Steps one slot width plus the 6 px gap, matching the spacing used to centre the row.
            slotX += 26;
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void askQuestion(int questionId, int navSub) {
      // The id is read later by handleAction and handleCommand to decide what codes 28 and 29
      // mean, so it must be set before the question screen takes input.
      GameController.questionId = questionId;
      GameController.navSub = navSub;
      // The current state is pushed so that answering or cancelling can return to it with
      // popScreenState.
      GameEngine.pushScreenState();
      GameEngine.setScreenState(6);
      // Setting every bit forces the whole screen to be redrawn on the next frame.
      GameController.dirtyFlags = -1;
      GameController.fullRepaint = -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static boolean handleKey(int screenIdx) {
      // A screen is opened only while the engine reports an idle state; otherwise the key is left
      // for other handlers by returning false.
      if (!GameEngine.isIdleState()) {
         return false;
      } else {
         // Cleared before enterScreen because loading screen 10 may set it back to true.
         GameController.scrollReset = false;
         enterScreen(screenIdx);
         // Opening screen 6 stops any playing sound or music.
         if (screenIdx == 6) {
            stopAllSounds();
         }
         return true;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   private static void resetNav() {
      // Sets screen state 3 and requests a full redraw of every area.
      GameEngine.setScreenState(3);
      GameController.dirtyFlags = -1;
      GameController.fullRepaint = -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static void clearScreen() {
      // Resets the clip to the full 128×160 canvas first, so the black fill is not limited by a
      // clip left by earlier drawing.
      GameController.graphics.setClip(0, 0, 128, 160);
      GameController.graphics.setColor(0);
      GameController.graphics.fillRect(0, 0, 128, 160);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawMenuTitle(int posX, int posY) {
      // The title text is item code menuItems[0] & 2047 run through getItemText, so a sound-toggle
      // code shows its on or off wording.
      GameEngine.setTextColor(4, 2);
      GameEngine.layoutText(4, getItemText(GameController.menuItems[0] & 2047), 3, -1);
      GameEngine.drawAt(4, posX, posY - 3);
      // The underline spans the measured text width, centred on posX.
      int left = posX - (SpriteSheet.textWidth >> 1);
      int right = posX + (SpriteSheet.textWidth >> 1);
      // Placed just below the text's vertical middle, lifted by the same 3 px as the text itself.
      int lineY = posY + (SpriteSheet.textHeight >> 1) + 4 - 3;
      // Three lines in this colour make a thick bar one pixel wider at each end in the middle row.
      GameController.graphics.setColor(-663123);
      GameController.drawLine(left, lineY - 1, right, lineY - 1);
      GameController.drawLine(left - 1, lineY, right + 1, lineY);
      GameController.drawLine(left, lineY + 1, right, lineY + 1);
      // The middle row is then overdrawn in a second colour, leaving the first colour as an
      // outline.
      GameController.graphics.setColor(-9224948);
      GameController.drawLine(left, lineY, right, lineY);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawFramedBox(int posX, int posY, int width, int height, int style) {
      // Three nested rectangles, each inset one pixel from the last, give a three-colour border.
      GameController.graphics.setColor(-1);
      GameController.graphics.fillRect(posX, posY, width, height);
      GameController.graphics.setColor(-12249595);
      GameController.graphics.fillRect(posX + 1, posY + 1, width - 2, height - 2);
      GameController.graphics.setColor(-10802685);
      GameController.graphics.fillRect(posX + 2, posY + 2, width - 4, height - 4);
      // The inner panel is inset three pixels, leaving one pixel of each border colour visible.
      fillPanel(posX + 3, posY + 3, width - 6, height - 6);
   }

   //-----------------------------------------------------------------------------------------------------

   private static void fillPanel(int posX, int posY, int width, int height) {
      // Shared background colour for panels; drawArrow and the HUD also use it to erase old
      // content before redrawing.
      GameController.graphics.setColor(-3494294);
      GameController.graphics.fillRect(posX, posY, width, height);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawGradient(int posX, int posY, int width, int height, int topColor, int bottomColor) {
      // Splits both colours into channels and keeps the per-channel difference for interpolation.
      int red = topColor >> 16;
      int green = topColor >> 8 & 0xff;
      int blue = topColor & 0xff;
      int endRed = bottomColor >> 16;
      int endGreen = bottomColor >> 8 & 0xff;
      int endBlue = bottomColor & 0xff;
      int deltaRed = endRed - red;
      int deltaGreen = endGreen - green;
      int deltaBlue = endBlue - blue;

      // Always fills the whole 160-row, 128-px canvas one row at a time, whatever size is passed.
      for (int line = 0; line < 160; line++) {
         int step;
         if (line < 80) {
            step = line;
         } else if (line == 80) {
            // the lower half starts from the bottom colour
            red = endRed;
            green = endGreen;
            blue = endBlue;
            step = 0;
         } else {
            // From the middle row down, step becomes negative, so the colour moves from the bottom
            // colour back toward the top colour; row 159 gives step -79, close to the top colour
            // again.
            step = 80 - line;
         }

         // Each channel moves linearly: on row 40 red is red + deltaRed × 40 / 80, halfway between
         // the two colours.
         int color = (red + deltaRed * step / 80) << 16 | (green + deltaGreen * step / 80) << 8 | (blue + deltaBlue * step / 80);
         GameController.graphics.setColor(color);
         GameController.graphics.fillRect(0, line, 128, 1);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawItemColumn(int posX, int top, int width, int height, int visibleCount, int iconOffset, int[] animCounters) {
      // The arrow frame height reserves space at the top and bottom of the column for the scroll
      // arrows.
      int arrowHeight = GameController.sheets[62].getFrameHeight(GameController.sheets[62].getAnimFrame(0, 0));
      // The space left after the arrows and the 20 px slots is split evenly into visibleCount+1
      // gaps; height 140, arrow height 8 and four slots give (140-16-80)/5 = 8 px per gap.
      int gap = (height - (arrowHeight << 1) - visibleCount * 20) / (visibleCount + 1);
      int drawn = 0;
      int slotY = top + arrowHeight + 10 + gap;
      // While the hold timer runs the selection blinks every frame (bit 0 of idleFrames);
      // otherwise every four frames (bit 2).
      int blinkShift = GameController.holdTimer > 0 ? 0 : 2;
      boolean blinkOn = (GameController.idleFrames >> blinkShift & 1) == 0;
      int counted = 0;

      // center the visible window on the selected entry
      for (int index = GameController.selectedIndex + 1; counted < visibleCount >> 1 && index <= GameController.menuItems.length - 3; index++) {
         // Entries with bit 0x4000 are hidden and take no slot, so only others are counted.
         if ((GameController.menuItems[index] & 0x4000) == 0) {
            counted++;
         }
      }

      int first;
      // Walks back from the selection until the window is full or the first entry is reached; with
      // four slots, selection 5 and eight visible entries, two entries are counted after it, then
      // 5 and 4, so the window starts at 4.
      for (first = GameController.selectedIndex; counted < visibleCount && first >= 1; first--) {
         if ((GameController.menuItems[first] & 0x4000) == 0) {
            counted++;
         }
      }

      // The loop leaves first one below the last entry counted, so it is moved back up.
      first++;
      int index = first;

      // Stops at length-3 because the last two entries are soft-key labels, not rows.
      while (index <= GameController.menuItems.length - 3 && drawn < visibleCount) {
         if ((GameController.menuItems[index] & 0x4000) != 0) {
            index++;
            continue;
         }

         int border = index == GameController.selectedIndex ? -6854627 : -9026555;
         boolean showFrame = true;
         // Only entries without bits 0x8000 and 0x1000 animate; the counter for entry index is at
         // animCounters[index - 1].
         if (animCounters != null && (GameController.menuItems[index] & 0x9000) == 0) {
            int counterIndex = index - 1;
            int counter;
            // For its first six frames an entry flashes between two colours by the counter's
            // parity and its icon is not drawn.
            if ((counter = animCounters[counterIndex]) < 6) {
               drawBorderedBox(counter % 2 == 0 ? -80366 : -8494784, border, 14, slotY, 18);
               animCounters[counterIndex]++;
               showFrame = false;
            } else if (counter == 6) {
               animCounters[counterIndex]++;
               GameController.dirtyFlags |= 8;
            }
         }

         // Outside a full redraw (bits 0x8 or 0x10) only the selected row and rows with bit 0x800
         // are repainted, keeping the selection blink cheap.
         if (showFrame && (index == GameController.selectedIndex || (GameController.menuItems[index] & 0x800) != 0 || (GameController.dirtyFlags & 0x18) != 0)) {
            boolean showIcon = true;
            // Colour priority: selected during its blink-on phase, then 0x1000, then 0x8000 (drawn
            // without icon), then 0x800, then the plain colour.
            if (index == GameController.selectedIndex && blinkOn) {
               drawBorderedBox(-80366, border, 14, slotY, 18);
            } else if ((GameController.menuItems[index] & 0x1000) != 0) {
               drawBorderedBox(-4144960, border, 14, slotY, 18);
            } else if ((GameController.menuItems[index] & 0x8000) != 0) {
               drawBorderedBox(-8494784, border, 14, slotY, 18);
               showIcon = false;
            } else if ((GameController.menuItems[index] & 0x800) != 0) {
               drawBorderedBox(-243135, border, 14, slotY, 18);
            } else {
               drawBorderedBox(-9860331, border, 14, slotY, 18);
            }

            if (showIcon) {
               // Icons come from sheet 68 at iconOffset plus the entry's position, so entry 1 uses
               // frame iconOffset.
               GameController.sheets[68].drawFrame(iconOffset + index - 1, 14, slotY, 0);
            }
         }

         drawn++;
         index++;
         slotY = slotY + gap + 20;
      }

      // On a full redraw, unused slots below the last entry are drawn as empty boxes so the column
      // keeps its fixed height.
      if ((GameController.dirtyFlags & 0x18) != 0) {
         for (; drawn < visibleCount; drawn++) {
            drawBorderedBox(-8494784, -9026555, 14, slotY, 18);
            slotY = slotY + gap + 20;
         }
      }

      short[] items = GameController.menuItems;
      int firstSelectable = -1;
      // First row that is neither hidden nor flagged 0x2000; an up arrow is shown only when the
      // selection lies past it.
      for (int i = 1; i <= items.length - 3; i++) {
         if ((items[i] & 0x6000) == 0) {
            firstSelectable = i;
            break;
         }
      }

      // The arrow frame alternates every four frames through bit 2 of frameCount.
      if (firstSelectable >= 0 && GameController.selectedIndex > firstSelectable) {
         drawArrow(0, GameController.frameCount >> 2 & 1, 14, top + arrowHeight + 8, 0, true);
      }

      int lastSelectable = -1;
      for (int i = items.length - 3; i >= 1; i--) {
         if ((items[i] & 0x6000) == 0) {
            lastSelectable = i;
            break;
         }
      }

      // Likewise a down arrow appears only when some selectable row lies below the selection.
      if (lastSelectable >= 0 && GameController.selectedIndex < lastSelectable) {
         drawArrow(1, GameController.frameCount >> 2 & 1, 14, top + height - arrowHeight - 12, 2, true);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawArrow(int anim, int frame, int posX, int posY, int flags, boolean vertical) {
      // Size comes from the animation frame so the erase box matches the arrow being drawn.
      int frameIndex = GameController.sheets[62].getAnimFrame(anim, frame);
      int width = GameController.sheets[62].getFrameWidth(frameIndex);
      int height = GameController.sheets[62].getFrameHeight(frameIndex);
      int boxX;
      int boxY;
      int boxW;
      int boxH;
      // Vertical arrows sit centred on posX, above posY when flag bit 2 is clear and below it when
      // set; horizontal ones sit left of posX when bit 1 is clear and right of it when set.
      if (vertical) {
         boxX = posX - (width >> 1);
         boxY = (flags & 2) == 0 ? posY - height - 2 : posY + 2;
         boxW = width;
         boxH = height + 2;
      } else {
         // A 2 px margin is added on the side facing the anchor point.
         boxX = (flags & 1) == 0 ? posX - width - 2 : posX + 2;
         boxY = posY - (height >> 1);
         boxW = width + 2;
         boxH = height;
      }

      // The box is filled with the panel colour first, erasing the previous arrow frame before the
      // new one is drawn.
      fillPanel(boxX, boxY, boxW, boxH);
      // Flag bits 1 and 2 also shift the drawing point by the frame size plus 2 px, matching the
      // flipped placement.
      GameController.sheets[62].drawAnimFrame(anim, frame, (flags & 1) == 0 ? boxX : boxX + width + 2, (flags & 2) == 0 ? boxY : boxY + height + 2, 0);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawValueLabel(int value, int posX, int posY) {
      // Writes into the shared outBuffer, then draws it clipped to 40 px, offset 10 px right and
      // down from the given point.
      GameEngine.beginWrite(null);
      // -1 shows "--" in place of a number.
      if (value == -1) {
         GameEngine.appendChar('-');
         GameEngine.appendChar('-');
      } else {
         GameEngine.appendInt(value);
      }

      GameEngine.setTextColor(4, 3);
      GameEngine.drawTextClipped(4, GameController.outBuffer, posX + 10, posY + 10, 40, -1, -1);
   }

   //-----------------------------------------------------------------------------------------------------

   static int lineHeight(int posX, int posY) {
      // Height of a row of font 4 plus 19 px; the position arguments do not affect the result.
      return GameController.sheets[4].getAscent() + GameController.sheets[4].getDescent() + 20 - 1;
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawResourceSlot(int resource, int posX, int posY, boolean withBox, boolean highlight, boolean withIcon) {
      // The box is an 18 px rounded box centred on the point, so posX and posY are its centre, not
      // its corner.
      if (withBox) {
         int fill = -2438221;
         if (highlight) {
            // The highlighted fill alternates with the idle frame count, every frame while the
            // hold timer runs and every four frames otherwise.
            int shift = GameController.holdTimer > 0 ? 0 : 2;
            if ((GameController.idleFrames >> shift & 1) != 0) {
               fill = -611568;
            }
         }

         drawBorderedBox(fill, -6854627, posX, posY, 18);
      }

      if (withIcon) {
         // Resource icons are frames 14 and up of sheet 68, one per resource number.
         GameController.sheets[68].drawFrame(14 + resource, posX, posY, 0);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawBorderedBox(int fillColor, int borderColor, int posX, int posY, int size) {
      // Drawing the full size in the border colour and then size-2 in the fill colour on the same
      // centre leaves a one-pixel border.
      GameController.graphics.setColor(borderColor);
      fillRoundedBox(posX, posY, size);
      GameController.graphics.setColor(fillColor);
      // Size 18 gives a 16 px fill inside the border.
      fillRoundedBox(posX, posY, size - 2);
   }

   //-----------------------------------------------------------------------------------------------------

   private static void fillRoundedBox(int centerX, int centerY, int size) {
      // Five rectangles make a box with two-pixel-stepped corners: for size 18 around centre c,
      // rows c-9 and c+8 are 14 wide, rows c-8 and c+7 are 16 wide, and the block from c-7 is 18
      // wide and 14 tall, 18 rows in all.
      GameController.graphics.fillRect(centerX - (size >> 1) + 2, centerY - (size >> 1), size - 4, 1);
      GameController.graphics.fillRect(centerX - (size >> 1) + 1, centerY - (size >> 1) + 1, size - 2, 1);
      GameController.graphics.fillRect(centerX - (size >> 1), centerY - (size >> 1) + 2, size, size - 4);
      GameController.graphics.fillRect(centerX - (size >> 1) + 1, centerY + (size >> 1) - 2, size - 2, 1);
      GameController.graphics.fillRect(centerX - (size >> 1) + 2, centerY + (size >> 1) - 1, size - 4, 1);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawResourceIcon(int resource, int posX, int posY, boolean withBox) {
      // Same slot without highlight; withBox false draws only the icon.
      drawResourceSlot(resource, posX, posY, withBox, false, true);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawIconWithValue(int resource, int unused, int posY, int value) {
      // The icon and its number are always centred at x 64, 10 px below posY; the second argument
      // is not read.
      posY += 10;
      drawResourceIcon(resource, 64, posY, true);
      drawValueLabel(value, 64, posY);
   }

   //-----------------------------------------------------------------------------------------------------

   private static void updateUnitStates() {
      // Rebuilds the flags of the screen-9 menu from the selected entity's type and its state in
      // attrs[0].
      Sprite selected = GameEngine.getEntity(Sprite.targetIndex);
      int unitType = selected.attrs[1];
      int state = selected.attrs[0];
      short[] items = GameController.screenData[9];
      // A combat sprite and a non-combat one get different versions of the paired entries below.
      boolean mobile = Sprite.isCombatSprite(selected, false);
      boolean maxed = unitType == 9;

      for (int i = 1; i <= items.length - 3; i++) {
         // Clears bits 0x800 to 0x8000 so each pass starts from the bare item code.
         items[i] &= -63489;
         // Codes 118 and 119 are a pair and 116 and 120 another; each test accepts both members
         // because the code is rewritten below and may already hold either one.
         if (items[i] != 118 && items[i] != 119) {
            if (items[i] != 116 && items[i] != 120) {
               if (items[i] == 117 && state == 6) {
                  items[i] |= 40960;
               }
            } else {
               // A combat unit always shows code 120; others show 116 with bit 0x4000, which hides
               // the row.
               if (mobile) {
                  items[i] = 120;
               } else {
                  items[i] = 116;
                  items[i] |= 16384;
               }

               // States 3, 6 and 7 set bits 0x8000 and 0x2000, disabling the row; in other states
               // a non-combat unit is disabled too.
               switch (state) {
                  case 3:
                  case 6:
                  case 7:
                     items[i] |= 40960;
                     break;
                  default:
                     if (!mobile) {
                        items[i] |= 40960;
                     }
               }

               // Unit type 9 also disables this row.
               if (maxed) {
                  items[i] |= 40960;
               }
            }
         } else if (mobile) {
            // For combat units 0x8000, 0x4000 and 0x2000 are all set, hiding the row.
            items[i] |= 57344;
         } else {
            // Non-combat units in states 3, 6 or 7 get a disabled row; otherwise state 5 shows
            // code 119 and any other state shows 118.
            switch (state) {
               case 3:
               case 6:
               case 7:
                  items[i] |= 40960;
                  break;
               default:
                  // Since the code is rewritten here, choosing the row sends a different action
                  // depending on state.
                  if (state == 5) {
                     items[i] = 119;
                  } else {
                     items[i] = 118;
                  }
            }
         }
      }

      // All areas are marked for redraw because rows may have changed visibility.
      GameController.dirtyFlags = -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static void setPopup(int type, int textId, int posX, int posY, int value) {
      // The position arguments are not stored; the popup always appears in the header band drawn
      // by drawHud.
      GameController.popupPending = true;
      GameController.popupType = type;
      GameController.popupTextId = textId;
      GameController.popupValue = value;
      // drawHud counts this up each frame and ends the popup after 42; -1 means no popup.
      GameController.popupTimer = 0;
   }

   //-----------------------------------------------------------------------------------------------------

   static int findSlot(int triggerIndex) {
      // Linear search among the first listCount entries; -1 when the trigger index is not listed.
      for (int i = 0; i < GameController.listCount; i++) {
         if (GameController.listItems[i] == triggerIndex) {
            return i;
         }
      }

      return -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static void layoutItems(int startIndex) {
      // An empty list leaves the window fields unchanged.
      if (GameController.listCount == 0) {
         return;
      }

      if (startIndex < 0) {
         startIndex = 0;
      }

      // The window starts on the first main entry at or after startIndex.
      GameController.curSlot = findSelectable(startIndex, 0);
      boolean growLeft = true;
      boolean growRight = true;
      // Compared with the previous window: if the new current slot is the main entry one step past
      // the old topSlot, growth in the +1 direction is turned off; if it is one step before the
      // old bottomSlot, growth in the -1 direction is turned off.
      if (GameController.curSlot == findSelectable(GameController.topSlot, 1)) {
         growLeft = false;
      } else if (GameController.curSlot == findSelectable(GameController.bottomSlot, -1)) {
         growRight = false;
      }

      // Each slot costs its height plus its gap; the window may use at most 138 px.
      GameController.usedHeight = GameController.listHeights[GameController.curSlot] + GameController.slotGaps[GameController.curSlot];
      GameController.topSlot = GameController.curSlot;
      GameController.bottomSlot = GameController.curSlot;

      // Each pass tries to add one entry on each allowed side and stops when neither fits.
      for (boolean done = true; GameController.usedHeight <= 138; done = true) {
         if (growLeft) {
            int next;
            // A candidate needs 4 px to spare: with slots of height 30 and gap 5, used height goes
            // 35, then 70, then 105, and a fourth slot would need 105+35+4 = 144 > 138, so the
            // window holds three.
            if ((next = findSelectable(GameController.topSlot, 1)) != -1 && GameController.listHeights[next] + GameController.slotGaps[next] + 4 + GameController.usedHeight <= 138) {
               GameController.topSlot = next;
               GameController.usedHeight += GameController.listHeights[GameController.topSlot] + GameController.slotGaps[next];
               done = false;
            }
         }

         if (growRight) {
            int next;
            // topSlot moves in the +1 direction and bottomSlot in the -1 direction, each stopping
            // when findSelectable leaves the list and returns -1.
            if ((next = findSelectable(GameController.bottomSlot, -1)) != -1 && GameController.listHeights[next] + GameController.slotGaps[next] + 4 + GameController.usedHeight <= 138) {
               GameController.bottomSlot = next;
               GameController.usedHeight += GameController.listHeights[GameController.bottomSlot] + GameController.slotGaps[GameController.bottomSlot];
               done = false;
            }
         }

         // done stays true only when neither side grew.
         if (done) {
            break;
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static int findSelectable(int startIndex, int direction) {
      // Moves forward to the nearest main entry; this loop has no bound, so a main entry must
      // exist at or after startIndex.
      while (!isMainEntry(startIndex)) {
         startIndex++;
      }

      // Direction 0 returns that entry; otherwise the sign gives the way and the size gives how
      // many main entries to pass.
      if (direction == 0) {
         return startIndex;
      } else {
         int step = direction < 0 ? -1 : 1;

         // Non-main entries are stepped over without counting, so direction 2 lands on the second
         // main entry away.
         while (direction != 0) {
            startIndex += step;
            // Leaving the range 0 to listCount-1 returns -1.
            if (startIndex < 0 || startIndex > GameController.listCount - 1) {
               return -1;
            }

            if (isMainEntry(startIndex)) {
               direction -= step;
            }
         }

         return startIndex;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   final static boolean isDone(int slotIndex) {
      // Bit 1 of the slot's flags.
      return (GameController.listFlags[slotIndex] & 1) != 0;
   }

   //-----------------------------------------------------------------------------------------------------

   final static boolean isMainEntry(int slotIndex) {
      // Bit 2 of the slot's flags; only these entries take part in list navigation.
      return (GameController.listFlags[slotIndex] & 2) != 0;
   }

   //-----------------------------------------------------------------------------------------------------

   static boolean updateUnlocks() {
      // Each of the 14 unit types with status 2 can become status 0 here.
      for (int type = 0; type < 14; type++) {
         boolean noPrerequisites = true;

         // A type counts as having no prerequisites when both of its entries in columns 5 and 6 of
         // unitTypes equal 100.
         for (int i = 0; i < 2; i++) {
            if (Sprite.unitTypes[type][5 + i] != 100) {
               noPrerequisites = false;
               break;
            }
         }

         // Status moves from 2 to 0 when the type has prerequisites and all are built, or when at
         // least one unit of the type already exists.
         if (GameController.typeStatus[type] == 2 && (Sprite.allPrereqsBuilt(type) && !noPrerequisites || Sprite.typeCounts[type] > 0)) {
            GameController.typeStatus[type] = 0;
            GameController.unlocksChanged = true;
         }
      }

      // The flag is not cleared here, so it stays true until loadScreen opens screen 12.
      return GameController.unlocksChanged;
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawSpriteAt(int frame, int posX, int posY) {
      // Frames come from sheet 63.
      GameController.sheets[63].drawFrame(frame, posX, posY, 0);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawCenteredText(int posY, int frame) {
      // Draws the text already in outBuffer near the left edge at x 4 and the given frame at x 124
      // on the same row.
      GameEngine.drawTextAt(4, GameController.outBuffer, 4, posY, 6);
      drawSpriteAt(frame, 124, posY);
   }

   //-----------------------------------------------------------------------------------------------------

   static void writeCountLabel(int textId, int value, int max, char separator) {
      // Builds "text value/max" in outBuffer; the separator argument is not read and the character
      // is always '/'.
      GameEngine.beginWrite(GameController.texts[textId]);
      GameEngine.appendChar(' ');
      GameEngine.appendInt(value);
      GameEngine.appendChar('/');
      // A max of -1 leaves the text ending in the slash.
      if (max != -1) {
         GameEngine.appendInt(max);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void selectItem(int key, int linkIndex) {
      int node;
      // techNodes[linkIndex] gives the target node number; negative means no link, and a target
      // whose flags have bit 0x8000 cannot take focus.
      if (GameController.isPressed(key) && (node = GameController.techNodes[linkIndex]) >= 0 && (GameController.techNodes[node * 6 + 1] & 0x8000) == 0) {
         GameController.focusNode = node;
         updateCursorFlags();
         GameController.dirtyFlags |= 16;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   private static void updateCursorFlags() {
      // Tech nodes are six shorts each; the flags are the second.
      int nodeOffset = GameController.focusNode * 6;
      // For a node with bit 0x2000 the last menu entry becomes 1, which drawSoftKeyLabels and
      // updateInput skip, and entry 1 gets bit 0x800.
      if ((GameController.techNodes[nodeOffset + 1] & 8192) != 0) {
         GameController.menuItems[GameController.menuItems.length - 1] = 1;
         GameController.menuItems[1] |= 2048;
      } else {
         // Otherwise the last entry takes entry 1's item code as its label and entry 1 loses bit
         // 0x800.
         GameController.menuItems[GameController.menuItems.length - 1] = (short)(GameController.menuItems[1] & 2047);
         GameController.menuItems[1] &= -2049;
      }

      GameController.dirtyFlags |= 16;
   }

   //-----------------------------------------------------------------------------------------------------

   static int drawTechNode(int nodeIndex, int centerX, int posY, int spacing, int offsetX, int offsetY) {
      // Each node is six shorts: the icon frame first, then the flags, whose low two bits give the
      // child count.
      int icon = GameController.techNodes[nodeIndex];
      // Children are stored right after their parent in depth-first order, so the tree is read by
      // recursion.
      int childCount = GameController.techNodes[nodeIndex + 1] & 3;
      int childOffset = 0;
      // Children start half their total spacing left of the parent; for two children with spacing
      // 20 the first is 20 px left of it.
      if (childCount >= 2) {
         childOffset = -(childCount * spacing) / 2;
      }

      // children follow their parent, six values per node
      int next = nodeIndex + 6;

      // Children are drawn 16 px lower, with spacing halved but never below 10, and each call
      // returns the offset after its subtree.
      for (int i = 0; i < childCount; i++) {
         // The child's offset from the parent is passed so it can draw a connector halfway back.
         next = drawTechNode(next, centerX + childOffset, posY + 16, spacing / 2 > 10 ? spacing / 2 : 10, childOffset, 16);
         childOffset += spacing << 1;
      }

      // The focused node blinks every frame while the hold timer runs and every four frames
      // otherwise.
      int shift = GameController.holdTimer > 0 ? 0 : 2;
      boolean blinkOn = (GameController.idleFrames >> shift & 1) == 0;
      int fill = -9860331;
      // Compared as an offset, since focusNode holds a node number and nodeIndex an offset into
      // techNodes.
      int border = nodeIndex == GameController.focusNode * 6 ? -6854627 : -9026555;
      int flags = GameController.techNodes[nodeIndex + 1];
      // Focused nodes in the blink-off phase and nodes with flag 4 share one fill colour.
      if (nodeIndex == GameController.focusNode * 6 && !blinkOn || (flags & 4) != 0) {
         fill = -80366;
      } else if ((flags & 4096) == 0 && (flags & 8) == 0) {
         if ((flags & 0x8000) != 0) {
            fill = -8494784;
         } else if ((flags & 2048) != 0) {
            fill = -243135;
         }
      } else {
         fill = -4144960;
      }

      // Outside a full redraw only the focused node is repainted.
      if ((GameController.dirtyFlags & 24) != 0 || nodeIndex == GameController.focusNode * 6) {
         drawBorderedBox(fill, border, centerX, posY, 18);
         // The fill colour used for 0x8000 nodes also means no icon is drawn.
         if (fill != -8494784) {
            GameController.sheets[68].drawFrame(icon, centerX, posY, 0);
         }

         // Flag 4 adds frame 2 of sheet 62 over the icon.
         if ((flags & 4) != 0) {
            GameController.sheets[62].drawFrame(2, centerX, posY, 0);
         }

         // A small 9 px box halfway to the parent links the node to it; the root is called with
         // zero offsets and gets none.
         if (offsetX != 0 || offsetY != 0) {
            drawBorderedBox(-80366, -9026555, centerX - offsetX / 2, posY - offsetY / 2, 9);
         }
      }

      // The offset after this subtree, so the caller can continue with the next sibling.
      return next;
   }

   //-----------------------------------------------------------------------------------------------------

   static void resetTradeState() {
      // Step 0 waits for the first pick; -1 marks both picks empty.
      GameController.tradeStep = 0;
      GameController.tradeFrom = -1;
      GameController.tradeTo = -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static int advanceIndex(int startIndex, int direction, int count) {
      // Moves count times around the seven resource slots, wrapping at both ends and skipping
      // slots whose resourceSeen is 0.
      for (int i = 0; i < count; i++) {
         do {
            // Each step needs at least one seen slot, or the inner loop never ends.
            if ((startIndex = startIndex + direction) >= 7) {
               startIndex -= 7;
            }

            if (startIndex < 0) {
               startIndex += 7;
            }
         } while (GameController.resourceSeen[startIndex] == 0);
      }

      // With slots 0, 2 and 5 seen, starting at 5 and moving +1 tries 6, then wraps to 0 and
      // returns it; starting at -1 gives the first seen slot.
      return startIndex;
   }

   //-----------------------------------------------------------------------------------------------------

   static int computeNextIndex(int currentIndex, int position, int direction) {
      // position is the ordinal among seen slots, in rows of five.
      int page = position / 5;
      // missing is the number of empty cells in the last row; seven seen slots give two rows and
      // 10-7 = 3 empty cells.
      int missing = 5 * GameController.pageCount - GameController.ownedCount;
      int column = position % 5;
      if (direction < 0) {
         // Moving up from a short last row steps back fewer slots: with seven slots, ordinal 5
         // steps back 5-3+1 = 3 to ordinal 2, the slot above it in the centred row.
         return page == GameController.pageCount - 1 && missing != 0 ? advanceIndex(currentIndex, direction, 5 - missing + 1) : advanceIndex(currentIndex, direction, 5);
      } else if (direction > 0) {
         // Moving down into a short last row also steps fewer slots, by column: with seven slots,
         // column 2 gives shift 2/3+1 = 1 and steps 4, from ordinal 2 to 6.
         if (page >= GameController.pageCount - 2 && missing != 0) {
            int shift = column / (5 - missing + 1);
            if (column > 0) {
               shift++;
            }

            return advanceIndex(currentIndex, direction, 5 - shift);
         } else {
            return advanceIndex(currentIndex, direction, 5);
         }
      } else {
         // Direction 0 leaves the slot unchanged.
         return currentIndex;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static int countOwnedBefore(int slotIndex) {
      // Counts seen slots before slotIndex in slot order.
      int count = 0;

      for (int i = 0; i < 7; i++) {
         if (GameController.resourceSeen[i] != 0) {
            // An unseen slotIndex never matches, so the total count of seen slots is returned
            // instead.
            if (i == slotIndex) {
               return count;
            }

            count++;
         }
      }

      // Also reached when slotIndex is outside 0 to 6.
      return count;
   }

   //-----------------------------------------------------------------------------------------------------

   private static int countOwned() {
      // Number of the seven resource slots with a non-zero resourceSeen entry.
      int count = 0;

      for (int i = 0; i < 7; i++) {
         if (GameController.resourceSeen[i] != 0) {
            count++;
         }
      }

      return count;
   }

   //-----------------------------------------------------------------------------------------------------

   private static int rowsFor(int count) {
      // Rows of five needed, rounding up: 7 gives 2 and 0 gives 0.
      int rows = 0;

      while (count > 0) {
         count -= 5;
         rows++;
      }

      return rows;
   }

   //-----------------------------------------------------------------------------------------------------

   static int getExchangeRate(int fromIdx, int toIdx) {
      // Uses column 1 of each resource's row in Sprite.resourceTable.
      short fromValue = Sprite.resourceTable[fromIdx][1];
      short toValue = Sprite.resourceTable[toIdx][1];
      // Twice the first value divided by the second, never below 2: values 30 and 20 give 60/20 =
      // 3, values 10 and 20 give 1 and so 2.
      if ((fromValue << 1) / toValue > 2) {
         return (fromValue << 1) / toValue;
      } else {
         return 2;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawProgressPanel(int posX, int posY) {
      // Only drawn once both trade slots are picked.
      if (GameController.tradeStep == 2) {
         int from = GameController.tradeFrom;
         int to = GameController.tradeTo;
         int amount = GameController.tradeAmount;
         // progress is 60 times the units charged; it is divided by the charged slot's stock
         // rounded down to a multiple of the rate, so rate 3, amount 2 and stock 10 give 360/9 =
         // 40.
         int progress = 60 * (getExchangeRate(from, to) * amount);
         int target = GameController.tradeTo;
         int ratio = getExchangeRate(GameController.tradeFrom, target);
         // The bar starts at x 34 and is 60 px wide.
         Sprite.drawBar(34, 123, 60, 6, 0, 0, 16777215, progress / (GameController.resources[target] / ratio * ratio));
         // Arrow animations 8 and 7 sit at the two ends of the bar, alternating every four idle
         // frames.
         drawArrow(8, GameController.idleFrames >> 2 & 1, 34, 126, 0, false);
         drawArrow(7, GameController.idleFrames >> 2 & 1, 94, 126, 1, false);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   private static int rowStartX(int count) {
      // Five or more slots start at x 20; fewer are centred on x 64 with 20 px slots and 2 px
      // gaps: three slots give 64-(60+4)/2+10 = 42, then 64 and 86.
      return count >= 5 ? 20 : 64 - (count * 20 + (count - 1 << 1) >> 1) + 10;
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawOwnedList(int posX, int rowHeight) {
      // remaining shrinks as slots are drawn so each new row can be centred on its own slot count.
      int remaining = countOwned();
      int rows = rowsFor(remaining);
      int slotX = rowStartX(remaining);
      int inRow = 0;
      // The block of rows is centred around y 53, plus 10 to reach the first box centre; two rows
      // of 30 px give 53-30+10 = 33.
      int rowY = 53 - (rows * rowHeight >> 1) + 10;

      for (int slot = 0; slot < 7; slot++) {
         if (GameController.resourceSeen[slot] != 0) {
            // Outside a full redraw only the hovered slot is repainted.
            if (GameController.dirtyFlags != 0 || slot == GameController.hoveredSlot) {
               if (slot == GameController.hoveredSlot) {
                  drawBorderedBox(-80366, -6854627, slotX, rowY, 18);
               } else {
                  drawBorderedBox(-80366, -9026555, slotX, rowY, 18);
               }

               // The slot box is drawn over the base box with the hovered slot highlighted, then
               // the stock is written below it.
               drawResourceSlot(slot, slotX, rowY, true, slot == GameController.hoveredSlot, true);
               GameEngine.setTextColor(4, 2);
               GameEngine.drawNumber(4, GameController.resources[slot], slotX, rowY + 10, 17);
            }

            // Counting goes on for slots that are not repainted so positions stay fixed.
            inRow++;
            remaining--;
            // After five slots the next row starts and is centred for the slots that remain;
            // otherwise slots step 22 px.
            if (inRow == 5) {
               rowY += rowHeight;
               slotX = rowStartX(remaining);
               inRow = 0;
            } else {
               slotX += 22;
            }
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void enterScreen(int screenIdx) {
      // The current state is pushed first so closing the new screen returns here.
      GameEngine.pushScreenState();
      // State 8 becomes state 9 while the screen is open.
      if (GameController.screenState == 8) {
         GameEngine.setScreenState(9);
      }

      // The cursor starts on row 1; loadScreen may move it.
      loadScreen(screenIdx, 1);
   }

   //-----------------------------------------------------------------------------------------------------

   static void loadScreen(int screenIdx, int cursorSlot) {
      // The array is shared with screenData, so flag changes made here persist across visits to
      // the screen.
      GameController.menuItems = GameController.screenData[screenIdx];
      GameController.screenId = screenIdx;
      GameController.selectedIndex = cursorSlot;
      // Screen-specific setup, counts and the initial selection are done only in states 5 and 9.
      if (GameController.screenState == 5 || GameController.screenState == 9) {
         // By default actions fire after a short hold delay; screen 12 turns this off.
         GameController.holdMode = true;
         switch (screenIdx) {
            case 0:
               int itemIndex;
               // Item 15 is hidden with bit 0x4000 from level 6 on and shown before.
               if ((itemIndex = findItemIndex(GameController.menuItems, 15)) != -1) {
                  if (GameController.currentLevel >= 6) {
                     GameController.menuItems[itemIndex] |= 16384;
                  } else {
                     GameController.menuItems[itemIndex] &= -16385;
                  }
               }

               // Item 16 is hidden when the extra menu is disabled.
               if (!AppConfig.extraMenuEnabled && (itemIndex = findItemIndex(GameController.menuItems, 16)) != -1) {
                  GameController.menuItems[itemIndex] |= 16384;
               }
               break;
            case 1:
               // The last entry is stored once, with -1 meaning not yet stored, and restored on
               // every visit.
               if (GameController.savedTail == -1) {
                  GameController.savedTail = GameController.menuItems[GameController.menuItems.length - 1];
               }

               // The cursor starts on the highest unlocked level.
               GameController.selectedIndex = 1 + GameController.maxUnlocked;
               GameController.menuItems[GameController.menuItems.length - 1] = GameController.savedTail;
               // The right soft-key label is fixed to item 2.
               GameController.menuItems[GameController.menuItems.length - 2] = 2;

               // Rows are renumbered to codes 39, 40 and so on for each level.
               for (int i = 1; i <= GameController.menuItems.length - 3; i++) {
                  GameController.menuItems[i] = (short)(39 + i - 1);
                  GameController.menuItems[i] &= -63489;
                  // Levels above maxUnlocked get bits 0x8000 and 0x2000 and code 45, with the flag
                  // bits kept; 45 lies outside the level range that handleAction accepts.
                  if (i - 1 > GameController.maxUnlocked) {
                     GameController.menuItems[i] |= 40960;
                     GameController.menuItems[i] = (short)(45 | GameController.menuItems[i] & -2048);
                  }
               }
               break;
            case 2:
               // Sets the range 1 to 11 for the about screen.
               GameController.aboutFirst = 1;
               GameController.aboutEnd = 11;
               break;
            case 7:
               // Starting from -1, one step lands on the first seen resource slot.
               GameController.hoveredSlot = advanceIndex(-1, 1, 1);
               resetTradeState();
               GameController.ownedCount = countOwned();
               GameController.pageCount = rowsFor(GameController.ownedCount);
               break;
            case 8:
               // Row i stands for unit type i-1; each row's flags are rebuilt from scratch.
               short[] typeItems = GameController.screenData[8];

               // Bit pairs 0x4000 and 0x2000 hide a row, 0x1000 marks it unbuildable and 0x800
               // marks it unaffordable.
               for (int i = 1; i <= typeItems.length - 3; i++) {
                  typeItems[i] &= -63489;
                  int type;
                  // Types locked for this level are hidden.
                  if (Sprite.isLockedByLevel(type = i - 1)) {
                     typeItems[i] |= 24576;
                  } else if (GameController.currentLevel + 1 == Sprite.unitTypes[type][7] && GameController.typeStatus[type] != 1) {
                     typeItems[i] |= 24576;
                  } else if (!GameEngine.getEntity(Sprite.targetIndex).matchesType(type)) {
                     typeItems[i] |= 24576;
                  } else if (Sprite.hasParentType(type)) {
                     typeItems[i] |= 24576;
                  } else if (!Sprite.allPrereqsBuilt(type)) {
                     typeItems[i] |= 4096;
                  } else if (!canAfford(type)) {
                     typeItems[i] |= 2048;
                  }
               }

               // The cursor starts on the row for the type stored in the entity's attrs[18].
               GameController.selectedIndex = GameEngine.getEntity(Sprite.targetIndex).attrs[18] + 1;
               break;
            case 9:
               updateUnitStates();
               break;
            case 10:
               // Without a pending mark the layout starts from the last entry.
               layoutItems(GameController.markPending ? GameController.lastMark : GameController.listCount - 1);
               GameController.markPending = false;
               GameController.slotsReady = true;
               // scrollReset is set only when there is something to scroll.
               if (GameController.listCount != 0) {
                  GameController.scrollReset = true;
               }

               // An empty list gets labels 2 and 3; otherwise both soft keys show 1, which hides
               // them.
               if (GameController.listCount == 0) {
                  GameController.menuItems[GameController.menuItems.length - 2] = 2;
                  GameController.menuItems[GameController.menuItems.length - 1] = 3;
               } else {
                  GameController.menuItems[GameController.menuItems.length - 2] = 1;
                  GameController.menuItems[GameController.menuItems.length - 1] = 1;
               }
               break;
            case 11:
               // Tech tree flags are rebuilt for the selected entity's current type.
               int currentType = GameEngine.getEntity(Sprite.targetIndex).attrs[1];
               GameController.focusNode = 0;

               // Steps through techNodes six shorts at a time, one node per step.
               for (int node = 0; node < GameController.techNodes.length; node += 6) {
                  // Clears bits 2, 3 and 0x800 to 0x8000 and keeps the child count in the low
                  // bits.
                  GameController.techNodes[node + 1] &= ~0xf80c;
                  int type;
                  // Types locked for the level or with status 2 get 0xE000, which hides the node.
                  if (!Sprite.isLockedByLevel(type = GameController.techNodes[node]) && GameController.typeStatus[type] != 2) {
                     // When Sprite.isAncestor(type, currentType) holds the node gets 0x2004; flag
                     // 4 gives it the marker drawn by drawTechNode.
                     if (Sprite.isAncestor(type, currentType)) {
                        GameController.techNodes[node + 1] |= 8196;
                     } else if (!Sprite.isAncestor(currentType, type)) {
                        GameController.techNodes[node + 1] |= 8200;
                     } else if (Sprite.allPrereqsBuilt(type) && Sprite.unitTypes[type][8] == currentType) {
                        if (!canAfford(type)) {
                           GameController.techNodes[node + 1] |= 10240;
                        }
                     } else {
                        // Any other node gets 0x3000.
                        GameController.techNodes[node + 1] |= 12288;
                     }
                  } else {
                     // 0xE000 is bits 0x8000, 0x4000 and 0x2000.
                     GameController.techNodes[node + 1] |= 57344;
                  }

                  // Focus starts on the node for the entity's current type, and the soft key
                  // follows its flags.
                  if (GameController.techNodes[node] == currentType) {
                     GameController.focusNode = node / 6;
                     updateCursorFlags();
                  }
               }
               break;
            case 12:
               // Clears the flag set by updateUnlocks so new unlocks are caught afresh.
               GameController.unlocksChanged = false;

               // Stops at the first zero status; this relies on at least one of the typeStatus
               // entries being 0, otherwise the scan runs off the array.
               for (GameController.announcedType = 0; GameController.typeStatus[GameController.announcedType] != 0; GameController.announcedType++) {
               }

               // Announcements fire on the first press, with no hold delay.
               GameController.holdMode = false;
               break;
            case 15:
               // Opens the page chosen by focusIndex.
               GameEngine.openMenuPage(GameController.focusIndex);
         }

         // totalItems counts rows that are not hidden; the list drawing uses it to centre rows.
         GameController.totalItems = 0;

         int i;
         for (i = 1; i <= GameController.menuItems.length - 3; i++) {
            if ((GameController.menuItems[i] & 16384) == 0) {
               GameController.totalItems++;
            }
         }

         // A row is selectable without 0x4000, 0x2000 and 0x8000; it is also ready without 0x1000
         // and 0x800.
         GameController.selectableCount = 0;
         int readyCount = 0;

         for (i = 1; i <= GameController.menuItems.length - 3; i++) {
            // 16384, 8192 and 32768 are 0x4000, 0x2000 and 0x8000.
            if ((GameController.menuItems[i] & 16384) == 0 && (GameController.menuItems[i] & 8192) == 0 && (GameController.menuItems[i] & 32768) == 0) {
               GameController.selectableCount++;
               // 4096 and 2048 are 0x1000 and 0x800.
               if ((GameController.menuItems[i] & 4096) == 0 && (GameController.menuItems[i] & 2048) == 0) {
                  readyCount++;
               }
            }
         }

         // First tries the nearest row, at or after the cursor, with none of bits 0x800 to 0x8000,
         // keeping the cursor when none exists.
         if (GameController.selectableCount > 0) {
            GameController.selectedIndex = findNextItem(0, 63488, true);
         }

         // If a ready row exists or the cursor sits on a row flagged 0x2000, 0x4000 or 0x8000, the
         // cursor moves to the nearest row without those bits.
         if (readyCount > 0 || (GameController.menuItems[GameController.selectedIndex] & 57344) != 0) {
            GameController.selectedIndex = findNextItem(0, 57344, true);
         }

         // Bit 8 asks for a full list redraw; 992 is bits 32 and 64 to 512, the header and all
         // four HUD slots.
         GameController.dirtyFlags |= 8;
         GameController.dirtyFlags |= 992;
         GameController.fullRepaint |= 8;
         // repaintAll is called after the flags are set, so the first frame is drawn with all of
         // them.
         GameController.repaintAll();
         // Both counters restart so blinking starts from its on phase.
         GameController.frameCount = 0;
         GameController.idleFrames = 0;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void updateInput(int keyMask) {
      // keyMask bit 2 enables up and down, bit 1 the soft keys, bit 4 the fire key and bit 8
      // wrap-around.
      boolean moved = false;
      boolean handled = false;
      // Both counters drive blinking; idleFrames is reset on every cursor move.
      GameController.frameCount++;
      GameController.idleFrames++;
      // While the hold timer runs, input is ignored and the selected row fires when it reaches 0.
      if (GameController.holdTimer > 0) {
         if (--GameController.holdTimer == 0) {
            handleAction(GameController.menuItems[GameController.selectedIndex]);
         }

         // No other input is read in a frame with a running hold timer.
         return;
      }

      // Without wrap, moving past either end leaves the cursor where it is.
      boolean wrap = (keyMask & 8) != 0;
      int previous = GameController.selectedIndex;
      // Moves skip only rows flagged 0x4000 or 0x2000, so rows with 0x8000, 0x1000 or 0x800 can
      // take the cursor but not fire.
      if ((keyMask & 2) != 0 && GameController.selectableCount > 0) {
         if (GameController.isPressed(1)) {
            // Key 1 moves up one row and key 2 moves down one row.
            GameController.selectedIndex = findNextItem(-1, 24576, wrap);
            if (previous != GameController.selectedIndex) {
               GameController.dirtyFlags |= 16;
               GameController.idleFrames = 0;
               moved = true;
               handled = true;
            }
         } else if (GameController.isPressed(2)) {
            GameController.selectedIndex = findNextItem(1, 24576, wrap);
            if (previous != GameController.selectedIndex) {
               GameController.dirtyFlags |= 16;
               GameController.idleFrames = 0;
               moved = true;
               handled = true;
            }
         }
      }

      // Soft keys are read only when no cursor move happened this frame.
      if ((keyMask & 1) != 0 && !handled) {
         if (GameController.isPressed(19)) {
            // A soft key fires only when its label is not 1 and none of the 38912 flag bits is
            // set, matching what drawSoftKeyLabels shows.
            if ((GameController.menuItems[GameController.menuItems.length - 2] & 38912) == 0 && GameController.menuItems[GameController.menuItems.length - 2] != 1) {
               handleAction(GameController.menuItems[GameController.menuItems.length - 2]);
               handled = true;
            }
         } else if (GameController.isPressed(18) && (GameController.menuItems[GameController.menuItems.length - 1] & 38912) == 0 && GameController.menuItems[GameController.menuItems.length - 1] != 1) {
            handleAction(GameController.menuItems[GameController.menuItems.length - 1]);
            handled = true;
         }
      }

      // Fire acts only on a row without 0x8000, 0x1000 or 0x800.
      if ((keyMask & 4) != 0 && GameController.isPressed(5) && !handled && (GameController.menuItems[GameController.selectedIndex] & 38912) == 0 && GameController.selectableCount > 0) {
         // In hold mode the action fires eight frames later, giving the blink time to show.
         if (GameController.holdMode) {
            GameController.holdTimer = 8;
         } else {
            handleAction(GameController.menuItems[GameController.selectedIndex]);
         }
      }

      // The move sound plays in every state except 8.
      if (GameController.screenState != 8 && moved) {
         playSound(0, -1, 5);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void handleAction(int action) {
      // Codes carrying 0x8000, 0x1000 or 0x800 (together 38912) do nothing.
      if ((action & 38912) == 0) {
         // The low 11 bits are the item code; screen-specific handling is tried first and
         // handleCommand otherwise.
         int code = action & 2047;
         boolean handled = false;
         // Screen-specific codes apply only in states 5, 9 and 6.
         if (GameController.screenState == 5 || GameController.screenState == 9 || GameController.screenState == 6) {
            switch (GameController.screenId) {
               case 0:
                  // Main screen: code 17 opens screen 2 and code 15 opens level select.
                  if (code == 17) {
                     enterScreen(2);
                     handled = true;
                  } else if (code == 14) {
                     // From level 6 on, code 14 opens level select; earlier it asks question 24
                     // first.
                     if (GameController.currentLevel >= 6) {
                        enterScreen(1);
                     } else {
                        askQuestion(24, 1);
                     }
                  } else if (code == 28 && GameController.questionId == 24) {
                     // A yes to question 24 resets progress, saves it, closes the question and
                     // opens level select.
                     GameEngine.resetProgress();
                     saveGame();
                     // Pops the question state pushed by askQuestion before entering the next
                     // screen.
                     GameEngine.popScreenState();
                     enterScreen(1);
                     handled = true;
                  } else if (code == 29 && GameController.questionId == 24) {
                     // A no to question 24 just closes the question.
                     handleCommand(2);
                     handled = true;
                  } else if (code == 15) {
                     // Item 15 is hidden before level 6, so it is reached only later.
                     enterScreen(1);
                     handled = true;
                  } else if (code == 16) {
                     // Item 16 starts the extra feature.
                     GameController.launchExtra();
                     handled = true;
                  }
                  break;
               case 1:
                  // Code 38 runs command 3, which fires the row under the cursor.
                  if (code == 38) {
                     handleAction(3);
                     handled = true;
                  } else if (code >= 39 && code < 45) {
                     // Codes 39 to 44 pick levels 0 to 5; locked rows carry code 45 and 0x8000 and
                     // never get here.
                     int level;
                     // Choosing the highest unlocked level sets the flag that saveGame stores.
                     if ((level = code - 39) == GameController.maxUnlocked && !GameController.hasMaxLevel) {
                        GameController.hasMaxLevel = true;
                     }

                     // The menu state is kept so the level can return to it.
                     GameEngine.pushScreenState();
                     GameController.wonLevel = -1;
                     GameController.currentLevel = level;
                     GameEngine.resetState();
                     handled = true;
                  }
                  break;
               case 3:
                  // Code 9 goes back to the main screen with a full redraw.
                  if (code == 9) {
                     loadScreen(0, 1);
                     GameController.fullRepaint = -1;
                     handled = true;
                  }
                  break;
               case 5:
                  if (code == 4) {
                     // After a win with wonLevel 5 two states are popped and screen 16 opens;
                     // otherwise one state is popped.
                     if (GameController.wonLevel == 5) {
                        GameEngine.popScreenState();
                        GameEngine.popScreenState();
                        enterScreen(16);
                        playMusicForState();
                     } else {
                        GameEngine.popScreenState();
                        playMusicForState();
                     }

                     handled = true;
                  }
                  break;
               case 6:
                  // Question screen: codes 30 and 2 close it, and 31 and 32 open further
                  // questions.
                  if (code == 30 || code == 2) {
                     GameController.repaintAll();
                     GameEngine.popScreenState();
                     GameController.dirtyFlags = -1;
                     GameController.fullRepaint = -1;
                     playSound(1, -1, 1);
                     handled = true;
                  } else if (code == 31) {
                     // Each askQuestion pushes another state, so a yes below pops two states.
                     askQuestion(26, 0);
                     handled = true;
                  } else if (code == 32) {
                     askQuestion(25, 0);
                     handled = true;
                  } else if (code == 28 && GameController.questionId == 25) {
                     // A yes to question 25 closes both questions and goes to state 3.
                     GameEngine.popScreenState();
                     GameEngine.popScreenState();
                     resetNav();
                     handled = true;
                  } else if (code == 28 && (GameController.questionId == 26 || GameController.questionId == 27)) {
                     // A yes to question 26 or 27 closes both and runs engine command 24.
                     GameEngine.popScreenState();
                     GameEngine.popScreenState();
                     GameEngine.executeCommand(24, -1, -1, -1);
                     handled = true;
                  } else if (code == 29 && GameController.questionId == 27) {
                     // A no to question 27 also closes both and goes to state 3.
                     GameEngine.popScreenState();
                     GameEngine.popScreenState();
                     resetNav();
                     handled = true;
                  }
                  break;
               case 7:
                  // Trade screen: code 3 moves through the three trade steps.
                  if (code == 3) {
                     // Without trading allowed, the code closes the screen.
                     if (GameController.canTrade) {
                        // pick source, then target, then confirm the amount
                        if (GameController.tradeStep == 0) {
                           // Step 0 stores the hovered slot as the first pick.
                           GameController.tradeFrom = GameController.hoveredSlot;
                           GameController.tradeStep = 1;
                        } else if (GameController.tradeStep == 1) {
                           // The second pick must differ from the first and hold at least one
                           // rate's worth of stock.
                           if (GameController.hoveredSlot != GameController.tradeFrom && GameController.resources[GameController.hoveredSlot] >= getExchangeRate(GameController.tradeFrom, GameController.hoveredSlot)) {
                              GameController.tradeTo = GameController.hoveredSlot;
                              GameController.tradeStep = 2;
                              GameController.tradeAmount = 0;
                           }
                        } else if (GameController.tradeStep == 2) {
                           // Confirming adds the amount to the first slot and takes rate × amount
                           // from the second: rate 3 and amount 2 move 6 units out of the second
                           // slot.
                           GameController.resources[GameController.tradeFrom] += GameController.tradeAmount;
                           GameController.resources[GameController.tradeTo] = (short)(GameController.resources[GameController.tradeTo] - getExchangeRate(GameController.tradeFrom, GameController.tradeTo) * GameController.tradeAmount);
                           resetTradeState();
                        }

                        // Bit 8 redraws the resource list after each step.
                        GameController.dirtyFlags |= 8;
                     } else {
                        // handleCommand(2) closes the screen.
                        handleCommand(2);
                     }

                     handled = true;
                  }
                  break;
               case 8:
                  // Row i builds type i-1, matching the rows set up by loadScreen.
                  if (code == 35 && GameController.selectableCount > 0) {
                     // The construction order is given before the screen is closed and everything
                     // is redrawn.
                     GameEngine.getEntity(Sprite.targetIndex).startConstruction(GameController.selectedIndex - 1);
                     GameController.repaintAll();
                     GameEngine.popScreenState();
                     GameController.dirtyFlags = -1;
                     GameController.fullRepaint = -1;
                     handled = true;
                  }
                  break;
               case 9:
                  // Code 115 closes the unit menu.
                  if (code == 115) {
                     handleCommand(2);
                     handled = true;
                  } else if (code == 118) {
                     // 118 and 119 send commands 21 and 20 to the entity, then the rows are
                     // rebuilt because its state may have changed.
                     GameEngine.getEntity(Sprite.targetIndex).dispatch(21, -1, -1);
                     updateUnitStates();
                     GameController.selectedIndex = 1;
                     handled = true;
                  } else if (code == 119) {
                     GameEngine.getEntity(Sprite.targetIndex).dispatch(20, -1, -1);
                     updateUnitStates();
                     GameController.selectedIndex = 1;
                     handled = true;
                  } else if (code == 117) {
                     // Code 117 asks question 134 before acting.
                     GameController.selectedIndex = 1;
                     askQuestion(134, 0);
                     handled = true;
                  } else if (code == 28 && GameController.questionId == 134) {
                     // A yes sends command 19 and closes the question and then the unit menu.
                     GameEngine.getEntity(Sprite.targetIndex).dispatch(19, -1, -1);
                     handleCommand(2);
                     handleCommand(2);
                     handled = true;
                  } else if (code == 120) {
                     // Code 120 opens the tech tree.
                     enterScreen(11);
                     handled = true;
                  }
                  break;
               case 10:
                  if (code == 3) {
                     handleCommand(2);
                     handled = true;
                  }
                  break;
               case 11:
                  // Code 120 turns the selected entity into the focused node's type.
                  if (code == 120) {
                     Sprite selected = GameEngine.getEntity(Sprite.targetIndex);
                     int newType = GameController.techNodes[GameController.focusNode * 6];

                     // Both costs of the new type are taken from stock.
                     for (int i = 0; i < 2; i++) {
                        int resource = Sprite.getCostResource(newType, i);
                        int cost = Sprite.getCostAmount(newType, i);
                        GameController.resources[resource] -= cost;
                     }

                     // The old type's count is decreased before the type changes.
                     Sprite.typeCounts[selected.attrs[1]]--;
                     selected.attrs[1] = newType;
                     selected.finishBuild(true);
                     // Two closes: the tech tree and then the unit menu below it.
                     handleCommand(2);
                     handleCommand(2);
                     handled = true;
                  }
                  break;
               case 12:
                  // Code 4 marks the shown type as announced and moves on.
                  if (code == 4) {
                     // Skips types whose status is not 0; with statuses 0, 1, 2, 0 starting at 0,
                     // type 0 becomes 1 and the next shown is type 3.
                     do {
                        if (GameController.typeStatus[GameController.announcedType] == 0) {
                           GameController.typeStatus[GameController.announcedType] = 1;
                        }

                        // Passing the last of the 14 types closes the screen.
                        if (++GameController.announcedType >= 14) {
                           handleCommand(2);
                           break;
                        }
                     } while (GameController.typeStatus[GameController.announcedType] != 0);

                     GameController.dirtyFlags |= 8;
                     handled = true;
                  }
                  break;
               case 13:
                  // Code 4 sets bit 1 of saveBits and closes the screen.
                  if (code == 4) {
                     GameController.dirtyFlags |= 8;
                     // saveBits is written to the save record by saveGame.
                     GameController.saveBits |= 1;
                     handleCommand(2);
                     handled = true;
                  }
                  break;
               case 14:
                  // Codes 141 to 146 open pages 0 to 5.
                  if (code >= 141 && code <= 146) {
                     GameController.dirtyFlags = -1;
                     GameController.focusIndex = code - 141;
                     enterScreen(15);
                     handled = true;
                  }
                  break;
               case 15:
                  // Code 6 turns to the next page, stopping at page 5.
                  if (code == 6) {
                     if (GameController.focusIndex + 1 < 6) {
                        GameEngine.openMenuPage(++GameController.focusIndex);
                     }

                     handled = true;
                  } else if (code == 2) {
                     // On close the cursor is put on row focusIndex + 1.
                     handleCommand(2);
                     // Set after closing so it applies to the screen returned to.
                     GameController.selectedIndex = GameController.focusIndex + 1;
                     handled = true;
                  }
                  break;
               case 16:
                  // Code 4 pops the state, then starts the extra feature if enabled and restarts
                  // music otherwise.
                  if (code == 4) {
                     GameEngine.popScreenState();
                     if (AppConfig.extraMenuEnabled) {
                        GameController.launchExtra();
                     } else {
                        playMusicForState();
                     }

                     handled = true;
                  }
                  break;
               default:
                  break;
            }
         }

         // Codes not handled per screen go to the shared commands.
         if (!handled) {
            handled = handleCommand(code);
         }

         // The action sound plays in every state except 8.
         if (handled && GameController.screenState != 8) {
            playSound(0, -1, 5);
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static boolean handleCommand(int action) {
      // Code 2 closes the current screen and repaints everything.
      if (action == 2) {
         boolean restartMusic = false;
         // Music restarts when leaving screen 1 in state 5.
         if (GameController.screenState == 5 && GameController.screenId == 1) {
            restartMusic = true;
         }

         // repaintAll runs before the state is popped.
         GameController.repaintAll();
         GameEngine.popScreenState();
         GameController.dirtyFlags = -1;
         GameController.fullRepaint = -1;
         if (restartMusic) {
            playMusicForState();
         }
      } else if (action == 3) {
         // Code 3 fires the cursor row, delayed by eight frames in hold mode.
         if (GameController.selectableCount > 0) {
            if (GameController.holdMode) {
               GameController.holdTimer = 8;
            } else {
               handleAction(GameController.menuItems[GameController.selectedIndex]);
            }
         }
      } else if (action == 18) {
         // Code 18 asks question 23, with navSub 0 in state 9 and 1 otherwise.
         askQuestion(23, GameController.screenState == 9 ? 0 : 1);
      } else if (action == 19) {
         // Code 19 opens screen 14.
         enterScreen(14);
      } else if (action == 20) {
         // Code 20 toggles sound; when it becomes on, music restarts in state 5 and sound 13 plays
         // elsewhere.
         if (GameController.soundOn = !GameController.soundOn) {
            if (GameController.screenState == 5) {
               playMusicForState();
            } else {
               // playSound reads its loop count from loopCounts, not from the third argument.
               playSound(0, 13, 1);
            }
         } else {
            // Turning sound off stops all players.
            stopAllSounds();
         }

         // loadStep goes back to 0 and every area is redrawn.
         GameController.loadStep = 0;
         GameController.dirtyFlags = -1;
         GameController.fullRepaint = -1;
      } else if (action == 28) {
         // questionId 22 is answered by codes 28 and 29 to turn sound on or off before starting the
         // game; 23 with 28 quits.
         if (GameController.questionId == 22) {
            // A yes to question 22 turns sound on, saves it and starts from state 3 with an empty
            // screen stack.
            GameController.soundOn = true;
            saveGame();
            GameEngine.clearScreenStack();
            GameEngine.setScreenState(3);
         } else if (GameController.questionId == 23) {
            // A yes to question 23 stops sound and quits the app.
            stopAllSounds();
            GloftSETT.instance.quit();
         }

         GameController.dirtyFlags = -1;
         GameController.fullRepaint = -1;
      } else {
         // Codes other than 2, 3, 18, 19, 20, 28 and 29 return false so the caller can tell they
         // were not handled.
         if (action != 29) {
            return false;
         }

         // A no to question 22 turns sound off and saves it; any other no closes the question.
         if (GameController.questionId == 22) {
            GameController.soundOn = false;
            saveGame();
            GameEngine.clearScreenStack();
            GameEngine.setScreenState(3);
         } else {
            // Recursion with code 2 does the close.
            handleCommand(2);
         }

         GameController.dirtyFlags = -1;
         GameController.fullRepaint = -1;
      }

      return true;
   }

   //-----------------------------------------------------------------------------------------------------

   private static byte[] getItemText(int itemCode) {
      // Code 20 shows text 20 when sound is on and text 21 when off; other codes index texts
      // directly.
      if (itemCode == 20) {
         // the sound entry shows its on or off text
         int textIdx = GameController.soundOn ? itemCode : itemCode + 1;
         return GameController.texts[textIdx];
      } else {
         return GameController.texts[itemCode];
      }
   }

   //-----------------------------------------------------------------------------------------------------

   private static int findItemIndex(short[] itemList, int itemCode) {
      // Searches rows 1 to length-3 by the low 11 bits; -1 if the code is absent.
      for (int i = 1; i <= itemList.length - 3; i++) {
         if ((itemList[i] & 2047) == itemCode) {
            return i;
         }
      }

      return -1;
   }

   //-----------------------------------------------------------------------------------------------------

   private static int findNextItem(int direction, int flags, boolean wrap) {
      // Searches from the current selection.
      int index = GameController.selectedIndex;
      // Direction 0 keeps the selection if none of the given flags are set on it, and searches
      // forward otherwise.
      if (direction == 0) {
         if ((GameController.menuItems[index] & flags) == 0) {
            return index;
         }

         // Turned into a one-step forward search.
         direction = 1;
      }

      // The sign gives the way; the size gives how many acceptable rows to pass.
      int step = direction < 0 ? -1 : 1;
      int last = GameController.menuItems.length - 3;

      // Rows with any of the flags are passed over without counting.
      for (int remaining = direction; remaining != 0; remaining -= step) {
         do {
            // Past either end it wraps to the other end, or without wrap returns the unchanged
            // selection; with rows 1 to 5 and the cursor on 5, one step down wraps to 1.
            if ((index += step) < 1) {
               // Without wrap the cursor stays put.
               if (!wrap) {
                  return GameController.selectedIndex;
               }

               index = last;
            } else if (index > last) {
               if (!wrap) {
                  return GameController.selectedIndex;
               }

               index = 1;
            }

            // Coming back around to the start ends the search on the old selection, so a list with
            // no acceptable row keeps it.
            if (index == GameController.selectedIndex) {
               return index;
            }
         } while ((GameController.menuItems[index] & flags) != 0);
      }

      return index;
   }

   //-----------------------------------------------------------------------------------------------------

   static void updateScreen(int posY) {
      // List text is redrawn only on a full repaint; the question screen skips the soft-key
      // labels.
      if (GameController.fullRepaint != 0) {
         drawBackground(GameController.screenState != 6);
         drawItemList(posY);
      }

      // The cursor arrows are drawn every frame for blinking.
      drawSelectedInfo(posY);
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawItemList(int posY) {
      int posX;
      // The question screen centres rows at x 64; others at x 61.
      if (GameController.screenId == 6) {
         posX = 64;
      } else {
         posX = 61;
      }

      // Centres rows on posY: five rows at posY 80 start at 80-20-10 = 50 and draw at 60 to 100.
      posY -= (GameController.totalItems - 1) * 10 >> 1;
      posY -= 10;
      int last = GameController.menuItems.length - 3;
      int line = 1;

      for (int i = 1; i <= last; i++) {
         short item;
         // Hidden rows take no line.
         if (((item = GameController.menuItems[i]) & 16384) == 0) {
            int palette;
            // Rows with 0x8000 and code 16 use palette 3; others palette 2.
            if ((item & 32768) != 0) {
               palette = 3;
            } else if ((item & 2047) == 16) {
               palette = 3;
            } else {
               palette = 2;
            }

            GameEngine.setTextColor(4, palette);
            GameEngine.drawTextAt(4, getItemText(item & 2047), posX, posY + line * 10, 3);
            // Code 16's row position is kept for the marker drawn by drawSelectedInfo.
            if ((item & 2047) == 16) {
               GameController.markerX = 99;
               GameController.markerY = posY + line * 10;
            }

            line++;
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawSelectedInfo(int posY) {
      // Nothing is drawn when no row is selectable.
      if (GameController.selectableCount > 0) {
         int posX;
         if (GameController.screenId == 6) {
            posX = 64;
         } else {
            posX = 61;
         }

         // Uses the same centring as drawItemList so the arrows line up with the text.
         posY -= (GameController.totalItems - 1) * 10 >> 1;
         posY -= 10;
         short item = GameController.menuItems[GameController.selectedIndex];
         // The display line is the row number minus hidden rows before it.
         int row = GameController.selectedIndex;

         // Rows after the selection do not affect its line.
         for (int i = 1; i < GameController.selectedIndex; i++) {
            if ((GameController.menuItems[i] & 16384) != 0) {
               row--;
            }
         }

         posY += row * 10;
         // Arrows blink every frame while the hold timer runs and every four frames otherwise.
         int shift = GameController.holdTimer > 0 ? 0 : 2;
         GameEngine.layoutText(4, getItemText(item & 2047), 3, 128);
         // State 9 adds frame 14 of sheet 62 under the text.
         if (GameController.screenState == 9) {
            GameController.sheets[62].drawFrame(14, posX, posY + (SpriteSheet.textHeight >> 1), 0);
         }

         // The arrows sit 7 px outside each end of the measured text width.
         int arrowFrame = GameController.idleFrames >> shift & 1;
         GameController.sheets[62].drawFrame(arrowFrame, posX + (SpriteSheet.textWidth >> 1) + 7, posY, 0);
         GameController.sheets[62].drawFrame(arrowFrame, posX - (SpriteSheet.textWidth >> 1) - 7, posY, 1);
         // Until the extra feature is opened, the main screen shows a blinking marker to the right
         // of row 16.
         if (AppConfig.extraMenuEnabled && GameController.extraOpened == 0 && GameController.screenId == 0) {
            // The marker area is cleared by redrawing the background inside a 30×20 clip.
            GameController.graphics.setClip(GameController.markerX + 4, GameController.markerY - 10, 30, 20);
            if (GameController.sheets[66] != null) {
               drawGradient(0, 0, 128, 160, -15904014, -15618833);
               GameController.sheets[66].drawFrame(0, 64, 80, 0);
            } else {
               fillPanel(0, 0, 128, 160);
            }

            GameController.graphics.setClip(0, 0, 128, 160);
            // On alternate four-frame phases the marker is drawn and the method returns; otherwise
            // the right arrow is redrawn.
            if ((GameController.idleFrames >> 2 & 1) != 0) {
               GameController.sheets[67].drawFrame(0, GameController.markerX, GameController.markerY, 0);
               return;
            }

            // The right arrow is drawn again after the background redraw inside the clip.
            GameController.sheets[62].drawFrame(arrowFrame, posX + (SpriteSheet.textWidth >> 1) + 7, posY, 0);
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawBackground(boolean withSoftKeys) {
      // The clip is reset first so a clip left by earlier drawing does not cut the background.
      GameController.graphics.setClip(0, 0, 128, 160);
      // The gradient and frame 0 of sheet 66 are used when that sheet is loaded; a flat panel
      // otherwise.
      if (GameController.sheets[66] != null) {
         drawGradient(0, 0, 128, 160, -15904014, -15618833);
         GameController.sheets[66].drawFrame(0, 64, 80, 0);
      } else {
         fillPanel(0, 0, 128, 160);
      }

      // The second-last entry is passed as the right label and the last as the left.
      if (withSoftKeys) {
         drawSoftKeyLabels(GameController.menuItems[GameController.menuItems.length - 2], GameController.menuItems[GameController.menuItems.length - 1], 157, false);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static int registerEntity(Sprite entityRef) {
      // Takes the first empty slot among 600; -1 when the table is full.
      for (int i = 0; i < 600; i++) {
         if (GameController.spriteTable[i] == null) {
            GameController.spriteTable[i] = entityRef;
            return i;
         }
      }

      return -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static int findEntityByType(int typeCode) {
      // First match by typeCode among 600 slots; -1 if none.
      for (int i = 0; i < 600; i++) {
         if (GameController.spriteTable[i] != null && GameController.spriteTable[i].typeCode == typeCode) {
            return i;
         }
      }

      return -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static int insertSorted(Sprite spriteRef, int sortKey) {
      // The key is stored even when the sprite is refused.
      spriteRef.slot = sortKey;
      // At most 200 sprites can be active.
      if (GameController.activeCount == 200) {
         return -1;
      }

      // The sprite is added to both spriteTable and the sorted active list.
      int entityIndex = registerEntity(spriteRef);

      int insertAt;
      // Stops after the last entry whose key is at most sortKey, so equal keys keep insertion
      // order: keys 1, 3, 3, 5 with key 3 inserted give position 3.
      for (insertAt = GameController.activeCount; insertAt > 0 && GameController.activeSprites[insertAt - 1].slot > sortKey; insertAt--) {
      }

      // Moves later entries up one place, starting from the end so none is overwritten.
      for (int i = GameController.activeCount; i > insertAt; i--) {
         GameController.activeSprites[i] = GameController.activeSprites[i - 1];
      }

      GameController.activeSprites[insertAt] = spriteRef;
      GameController.activeCount++;

      // The sort order is reset to identity after each insertion.
      for (int i = 0; i < GameController.activeCount; i++) {
         GameController.sortOrder[i] = i;
      }

      return entityIndex;
   }

   //-----------------------------------------------------------------------------------------------------

   static void updateWorld() {
      // Active sprites run first, except the cursor sprite, which only moves below.
      for (int i = 0; i < GameController.activeCount; i++) {
         Sprite sprite;
         if ((sprite = GameController.activeSprites[i]) != GameController.cursorSprite && sprite != null) {
            sprite.runLogic();
         }
      }

      // Units, then the cursor, then tracked entries run in that order each update.
      for (int i = 0; i < GameController.unitCount; i++) {
         GameController.units[i].runLogic();
      }

      GameController.cursorSprite.updateMovement();

      // Tracked entries run last.
      for (int i = 0; i < GameController.trackedCount; i++) {
         GameController.trackedList[i].runLogic();
      }

      // five ints per effect; the third is its remaining lifetime
      int[] effects = GameController.drawQueue;

      // Runs backwards so removing an expired effect does not skip the next.
      for (int i = GameController.drawQueueCount - 1; i >= 0; i--) {
         int offset = i * 5;
         effects[offset + 2]--;
         if (effects[offset + 2] < 0) {
            // Later effects slide down five ints to close the gap.
            if (GameController.drawQueueCount - 1 > i) {
               System.arraycopy(effects, offset + 5, effects, offset, (GameController.drawQueueCount - 1 - i) * 5);
            }

            GameController.drawQueueCount--;
         }
      }

      // Adds playTicksPerUpdate to timeAndStars[0] when positive.
      if (GameController.playTicksPerUpdate > 0) {
         GameController.timeAndStars[0] += GameController.playTicksPerUpdate;
      }

      // The phase wraps below 6553: 6000+768 gives 215.
      GameController.waterPhase += 768;

      // The loop handles phase values several times over the limit.
      while (GameController.waterPhase >= 6553) {
         GameController.waterPhase -= 6553;
      }

      // The construction overlay animation moves one frame per update.
      Sprite.constructionOverlay.nextFrame();
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawWorld() {
      // Positions are in 8.8 fixed point; 24 px is added for the header band.
      int originX = GameController.viewpoint.posX >> 8;
      int originY = (GameController.viewpoint.posY >> 8) + 24;

      // Source markers are drawn first, below all other world content.
      for (int i = 0; i < GameController.sourceCount; i++) {
         int entityIndex = GameController.sourceIndices[i];
         Sprite entity;
         int offsetIndex;
         // A source is skipped when flag 0x800000 is set, when it is the selected entity or when
         // it has no offset index.
         if (((entity = GameController.spriteTable[entityIndex]).flags & 8388608) == 0 && (Sprite.targetIndex < 0 || GameEngine.getEntity(Sprite.targetIndex) != entity) && (offsetIndex = entity.attrs[4]) != -1) {
            short offsetX = GameController.entityOffX[offsetIndex];
            short offsetY = GameController.entityOffY[offsetIndex];
            // The marker is drawn twice at the same point.
            drawMarker(originX + offsetX, originY + offsetY, 0, true);
            drawMarker(originX + offsetX, originY + offsetY, 1, true);
         }
      }

      // Only units whose slot is 2 or less are drawn here.
      for (int i = 0; i < GameController.unitCount; i++) {
         if (GameController.units[i].slot <= 2) {
            GameController.units[i].render();
         }
      }

      short[] records = GameController.groupLists[0];
      int recordCount = GameController.groupSizes[0];
      int drawnRecords = 0;

      // Active sprites are drawn in sorted order, so higher keys appear on top.
      for (int i = 0; i < GameController.activeCount; i++) {
         Sprite sprite;
         // Kinds 29, 30 and 20 are skipped when off the visible area between y 24 and 150.
         if ((sprite = GameController.activeSprites[i]).kind == 29 || sprite.kind == 30 || sprite.kind == 20) {
            int screenX = sprite.posX + GameController.viewpoint.posX >> 8;
            int screenY = (sprite.posY + GameController.viewpoint.posY >> 8) + 24;
            // Allows 7 px past each side and 20 px above for sprite size.
            if (screenX + 7 < 0 || screenX - 7 > 128 || screenY < 24 || screenY - 20 > 130) {
               continue;
            }
         }

         // Unless showAll is set only kinds 11, 4, 15 and 20 are drawn.
         if (GameController.showAll || sprite.kind == 11 || sprite.kind == 4 || sprite.kind == 15 || sprite.kind == 20) {
            sprite.render();
         }
      }

      // Both record groups are drawn at the same world origin as the sprites.
      for (; drawnRecords < recordCount; drawnRecords++) {
         GameEngine.drawEntity(records[drawnRecords], GameController.viewpoint.posX >> 8, (GameController.viewpoint.posY >> 8) + 24);
      }

      int secondCount = GameController.groupSizes[1];

      // Group 1 is drawn after group 0, on top of it.
      for (int i = 0; i < secondCount; i++) {
         GameEngine.drawEntity(GameController.groupLists[1][i], GameController.viewpoint.posX >> 8, (GameController.viewpoint.posY >> 8) + 24);
      }

      // Tracked entries, shots and the cursor are drawn last.
      for (int i = 0; i < GameController.trackedCount; i++) {
         GameController.trackedList[i].render();
      }

      Sprite.drawShots();
      // Floating resource texts show only when showAll is set.
      if (GameController.showAll) {
         int[] effects = GameController.drawQueue;
         int offset = 0;

         for (int i = 0; i < GameController.drawQueueCount; i++) {
            // The text rises 2.5 px per tick of its 20-tick life: 10 ticks left gives 10×640>>8 =
            // 25 px.
            int rise = (20 - effects[offset + 2]) * 640 >> 8;
            int effectX = effects[offset];
            int effectY = effects[offset + 1];
            int resource = effects[offset + 3];
            int amount = effects[offset + 4];
            int textX = effectX + GameController.viewpoint.posX >> 8;
            int textY = (effectY + GameController.viewpoint.posY >> 8) + 24 - rise - 30;
            GameEngine.beginWrite(null);
            // Gains get a plus sign; losses keep the minus from appendInt.
            if (amount > 0) {
               GameEngine.appendChar('+');
            }

            GameEngine.appendInt(amount);
            GameEngine.appendChar(' ');
            GameController.sheets[4].setPalette(2);
            GameEngine.drawTextClipped(4, GameController.outBuffer, textX, textY, 10, -1, -1);
            // The resource icon follows the number, half an icon width to the right.
            drawResourceIcon(resource, textX + (GameController.sheets[68].getFrameWidth(14 + resource) >> 1), textY, false);
            offset += 5;
         }
      }

      // The cursor is painted last so it stays on top.
      GameController.cursorSprite.paint();
   }

   //-----------------------------------------------------------------------------------------------------

   static void incrementPlotsFound() {
      // Bit 256 redraws the HUD slot showing this count.
      GameController.plotsFound++;
      GameController.dirtyFlags |= 256;
   }

   //-----------------------------------------------------------------------------------------------------

   static void decrementPlotsFound() {
      // Bit 256 redraws the same HUD slot.
      GameController.plotsFound--;
      GameController.dirtyFlags |= 256;
   }

   //-----------------------------------------------------------------------------------------------------

   static void incrementSourcesFound() {
      // Bit 128 redraws the sources HUD slot.
      GameController.sourcesFound++;
      GameController.dirtyFlags |= 128;
   }

   //-----------------------------------------------------------------------------------------------------

   private static void drawHeader() {
      // The band is rows 2 to 21, framed by two lines on each side.
      fillPanel(0, 2, 128, 20);
      // Light lines on the outer rows, dark lines inside them.
      GameController.graphics.setColor(16711400);
      GameController.drawLine(0, 0, 128, 0);
      GameController.drawLine(0, 23, 128, 23);
      GameController.graphics.setColor(4264195);
      GameController.drawLine(0, 1, 128, 1);
      GameController.drawLine(0, 22, 128, 22);
   }

   //-----------------------------------------------------------------------------------------------------

   private static void drawHudSlot(int icon, int posX, int posY, int arrowWidth, boolean withArrow, int slot) {
      // Clears the slot unless the whole bar is being redrawn, since that redraw clears it
      // already.
      if ((GameController.dirtyFlags & 960) != 960) {
         fillPanel(posX - 10, 132, 20, 26);
      }

      // The arrow sits between this slot and the next.
      if (withArrow) {
         GameController.sheets[62].drawFrame(16, posX + 10 + (arrowWidth >> 1), 132 + 13, 0);
      }

      // A slot not yet shown draws an empty box with no icon.
      if (GameController.hudSlotShown[slot] == 0) {
         drawBorderedBox(-8494784, -9026555, posX, 132 + 13, 18);
      } else {
         drawBorderedBox(-80366, -9026555, posX, 132 + 13, 18);
         GameController.sheets[68].drawFrame(icon, posX, 132 + 13, 0);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   private static void drawHudCounter(int value, int max, int posX, int posY, int slot) {
      // Nothing is written for a slot that is not shown or whose number is hidden.
      if (GameController.hudSlotShown[slot] != 0) {
         // A positive hide count keeps the number blank.
         if (GameController.hudNumberHidden[slot] > 0) {
            return;
         }

         GameEngine.beginWrite(null);
         GameEngine.appendInt(value);
         // max below 0 shows the value alone.
         if (max >= 0) {
            GameEngine.appendChar('/');
            GameEngine.appendInt(max);
         }

         GameEngine.setTextColor(4, 3);
         GameEngine.drawTextClipped(4, GameController.outBuffer, posX, 157, 33, -1, -1);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawHud() {
      // A small triangle is drawn near the bottom left unless levelPhase is 4.
      if (GameController.levelPhase != 4) {
         GameController.graphics.setClip(1, 122, 9, 6);
         GameController.graphics.setColor(4264195);
         GameController.graphics.fillTriangle(2, 123, 8, 123, 5, 127);
         GameController.graphics.setColor(-3494294);
         GameController.graphics.fillTriangle(4, 124, 6, 124, 5, 125);
      }

      GameController.graphics.setClip(0, 0, 128, 160);
      // Bit 32 redraws the header; a running popup is marked pending so it is drawn again over the
      // new header.
      if ((GameController.dirtyFlags & 32) != 0) {
         drawHeader();
         // popupTimer -1 means no popup.
         if (GameController.popupTimer != -1) {
            GameController.popupPending = true;
         }

         GameController.dirtyFlags &= -33;
      }

      // Bits 64, 128, 256 and 512 each redraw one HUD slot; all four together redraw the bar frame
      // as well.
      if ((GameController.dirtyFlags & 960) != 0) {
         // 960 is all four slot bits.
         if ((GameController.dirtyFlags & 960) == 960) {
            fillPanel(0, 132, 128, 26);
            GameController.graphics.setColor(16711400);
            GameController.drawLine(0, 130, 128, 130);
            GameController.drawLine(0, 159, 128, 159);
            GameController.graphics.setColor(4264195);
            GameController.drawLine(0, 131, 128, 131);
            GameController.drawLine(0, 158, 128, 158);
         }

         int spacing;
         // Slot spacing follows the arrow frame width, never below 10 px.
         if ((spacing = GameController.sheets[62].getFrameWidth(16)) < 10) {
            spacing = 10;
         }

         // Slot 0 shows the stock of resource 2.
         if ((GameController.dirtyFlags & 64) != 0) {
            drawHudSlot(16, 10, 145, spacing, true, 0);
            // The number is written directly as it has no maximum.
            if (GameController.hudSlotShown[0] != 0 && GameController.hudNumberHidden[0] <= 0) {
               GameEngine.beginWrite(null);
               GameEngine.appendInt(GameController.resources[2]);
               GameEngine.setTextColor(4, 3);
               GameEngine.drawTextClipped(4, GameController.outBuffer, 10, 157, 33, -1, -1);
            }

            // The frame from sheet 34 sits at the right edge of the bar.
            int levelFrame = Sprite.identity(GameController.endMarkFrame);
            GameController.sheets[34].drawFrame(levelFrame, 128, 132 + 13, 0);
         }

         // Slots step 20 px plus the spacing: with spacing 10 they sit at x 10, 40, 70 and 100.
         int secondX = 10 + (20 + spacing);
         if ((GameController.dirtyFlags & 128) != 0) {
            drawHudSlot(44, secondX, 145, spacing, true, 1);
            drawHudCounter(GameController.sourcesFound, GameController.sourcesToFind, secondX, 157, 1);
         }

         int thirdX = secondX + (20 + spacing);
         if ((GameController.dirtyFlags & 256) != 0) {
            drawHudSlot(45, thirdX, 145, spacing, true, 2);
            drawHudCounter(GameController.plotsFound, GameController.plotsToFind, thirdX, 157, 2);
         }

         int fourthX = thirdX + (20 + spacing);
         // Slot 3 shows the total count of combat types across all 14 types.
         if ((GameController.dirtyFlags & 512) != 0) {
            drawHudSlot(10, fourthX, 145, spacing, false, 3);
            int total = 0;

            // Counts every type that Sprite.isCombatType accepts.
            for (int type = 0; type < 14; type++) {
               if (Sprite.isCombatType(type, false)) {
                  total += Sprite.typeCounts[type];
               }
            }

            drawHudCounter(total, -1, fourthX, 157, 3);
         }

         // All four slot bits are cleared once drawn.
         GameController.dirtyFlags &= -961;
      }

      // Objective rows start at y 42 and step 35 px at the right edge.
      int rowY = 42;

      // Only unfinished list entries are shown.
      for (int i = 0; i < GameController.listCount; i++) {
         if (!isDone(i)) {
            Sprite trigger;
            // Kind 9 triggers show current stock over required amount while the stock is not above
            // it.
            if ((trigger = GameController.trackedList[GameController.listItems[i]]).kind == 9 && trigger.attrs[5] - GameController.resources[trigger.attrs[4]] >= 0) {
               drawResourceIcon(trigger.attrs[4], 118, rowY, true);
               GameEngine.beginWrite(null);
               GameEngine.appendInt(GameController.resources[trigger.attrs[4]]);
               GameEngine.appendChar('/');
               GameEngine.appendInt(trigger.attrs[5]);
               GameEngine.setTextColor(4, 3);
               GameEngine.drawTextAt(4, GameController.outBuffer, 118, rowY + 10, 17);
               // Each shown row moves the next one down.
               rowY += 35;
            }
         }
      }

      // Armed kind 26 triggers show their count minus lives lost.
      for (int i = 0; i < GameController.trackedCount; i++) {
         Sprite trigger;
         if ((trigger = GameController.trackedList[i]).isArmed() && trigger.kind == 26) {
            drawBorderedBox(-2438221, -6854627, 118, rowY, 18);
            GameController.sheets[68].drawFrame(46, 118, rowY, 0);
            GameEngine.beginWrite(null);
            // Sprite.livesLost is subtracted from each such count.
            GameEngine.appendInt(trigger.getCount() - Sprite.livesLost);
            GameEngine.setTextColor(4, 3);
            GameEngine.drawTextAt(4, GameController.outBuffer, 118, rowY + 10, 17);
            rowY += 35;
         }
      }

      // A countdown shows while its entity exists, is armed, has not fired and has ticks left.
      if (GameController.countdownEntity >= 0) {
         Sprite target;
         if ((target = GameController.spriteTable[GameController.countdownEntity]) != null) {
            // Any ended countdown clears the index so it is not checked again.
            if (target.hasFired() || !target.isArmed()) {
               GameController.countdownEntity = -1;
            } else if (target.attrs[4] > 0) {
               GameEngine.beginWrite(null);
               // Ticks are passed as ticks × 1000 / 7, so 14 ticks gives 2000.
               GameEngine.appendTime(target.attrs[4] * 1000 / 7, false);
               GameEngine.setTextColor(4, 2);
               GameEngine.drawTextAt(4, GameController.outBuffer, 127, 2 + 23, 24);
            } else {
               GameController.countdownEntity = -1;
            }
         }
      }

      // The popup lasts 43 frames, then asks for a header redraw and ends.
      if (GameController.popupTimer != -1) {
         // Past 42 the header is redrawn over the popup.
         if (GameController.popupTimer > 42) {
            GameController.dirtyFlags |= 32;
            GameController.popupTimer = -1;
         } else {
            GameController.popupTimer++;
         }

         // Drawn once per pending flag, clipped to the header band.
         if (GameController.popupPending) {
            drawHeader();
            GameController.graphics.setClip(0, 2, 128, 20);
            GameEngine.setTextColor(4, 1);
            // Type 1 draws only the cleared header.
            if (GameController.popupType != 1) {
               byte[] text = GameController.outBuffer;
               // Type 2 inserts the text into text 97 at '^'.
               if (GameController.popupType == 2) {
                  GameEngine.beginWrite(null);
                  GameEngine.insertAtDelimiter(GameController.texts[97], GameController.texts[GameController.popupTextId], '^');
               } else if (GameController.popupType == 4) {
                  // Types 4 and 5 insert the text into texts 98 and 99 at '#', then replace '^'
                  // with the value.
                  GameEngine.beginWrite(null);
                  GameEngine.insertAtDelimiter(GameController.texts[98], GameController.texts[GameController.popupTextId], '#');
                  GameEngine.replacePlaceholder('^', GameController.popupValue);
               } else if (GameController.popupType == 5) {
                  GameEngine.beginWrite(null);
                  GameEngine.insertAtDelimiter(GameController.texts[99], GameController.texts[GameController.popupTextId], '#');
                  GameEngine.replacePlaceholder('^', GameController.popupValue);
               } else if (GameController.popupType == 3) {
                  // Type 3 replaces '^' in the text with the value.
                  GameEngine.beginWrite(GameController.texts[GameController.popupTextId]);
                  GameEngine.replacePlaceholder('^', GameController.popupValue);
               } else {
                  // Any other type shows the text as is.
                  text = GameController.texts[GameController.popupTextId];
               }

               // Laid out 106 px wide, starting at x 20 after the icon.
               GameEngine.layoutText(4, text, 6, 106);
               GameEngine.drawAt(4, 20, 12);
               // Type 2 shows an item icon from sheet 68 numbered 62 below the text id; other
               // types show frame 4 of sheet 55.
               if (GameController.popupType != 2) {
                  GameController.sheets[55].drawFrame(4, 10, 12, 0);
               } else {
                  GameController.sheets[68].drawFrame(GameController.popupTextId - 62, 10, 12, 0);
               }
            }

            // Cleared so the popup is not redrawn until the header is redrawn.
            GameController.popupPending = false;
            GameController.graphics.setClip(0, 0, 128, 160);
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void addToList(Sprite spriteRef) {
      // Holds at most 35 items; further ones are ignored.
      if (GameController.itemCount == 35) {
         return;
      }

      GameController.itemList[GameController.itemCount] = spriteRef;
      // The sprite stores its own position in the list.
      spriteRef.tileIndex = GameController.itemCount;
      GameController.itemCount++;
   }

   //-----------------------------------------------------------------------------------------------------

   static int findListItem(int kind, int assigned) {
      // First item of the kind whose attrs[0] is 0 and whose attrs[1] matches, with -1 matching
      // any.
      for (int i = 0; i < GameController.itemCount; i++) {
         if (GameController.itemList[i].kind == kind && GameController.itemList[i].attrs[0] == 0 && (assigned == -1 || GameController.itemList[i].attrs[1] == assigned)) {
            return i;
         }
      }

      return -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static void saveGame() {
      // Save record of 21 bytes: byte 0 holds 11, 2 the save version, 3 extraOpened, 8
      // maxUnlocked, 9 the current level, 10 the max-level flag, 11-16 the stats and 17 saveBits.
      byte[] data = new byte[21];
      // Bytes not written stay 0.
      GameController.putByte(data, 0, (byte)11);
      GameController.putByte(data, 2, (byte)GameController.saveVersion);
      GameController.putByte(data, 17, GameController.saveBits);
      GameController.putByte(data, 8, (byte)GameController.maxUnlocked);
      GameController.putByte(data, 9, (byte)GameController.currentLevel);

      for (int i = 0; i < 6; i++) {
         GameController.putByte(data, 11 + i, GameController.stats[i]);
      }

      // The flag is stored as 0 or 1.
      int maxLevelFlag = 0;
      if (GameController.hasMaxLevel) {
         maxLevelFlag = 1;
      }

      GameController.putByte(data, 10, (byte)maxLevelFlag);
      GameController.putByte(data, 3, (byte)GameController.extraOpened);

      // A failed save is ignored and play goes on.
      try {
         GameController.saveRecord("Settlers", data);
      } catch (Exception e) {
      }
   }

   //-----------------------------------------------------------------------------------------------------

   private static boolean canAfford(int unitTypeIdx) {
      // Each of the two costs must be covered by its resource's stock.
      for (int i = 0; i < 2; i++) {
         int cost = Sprite.getCostAmount(unitTypeIdx, i);
         int resource = Sprite.getCostResource(unitTypeIdx, i);
         if (cost > GameController.resources[resource]) {
            return false;
         }
      }

      return true;
   }

   //-----------------------------------------------------------------------------------------------------

   static void revealSourcesNear(int posX, int posY, int width, int height) {
      // Each source is checked against the given point.
      for (int i = 0; i < GameController.sourceCount; i++) {
         int entityIndex = GameController.sourceIndices[i];
         Sprite entity;
         // Needs an offset index, state 2 in attrs[0] and a position within range 80 by 40 of the
         // point.
         if ((entity = GameController.spriteTable[entityIndex]).attrs[4] != -1 && entity.attrs[0] == 2 && GameEngine.isWithinRange(posX, posY, entity.attrs[5], entity.attrs[6], 80, 40)) {
            // The source is reset, command 13 goes to its linked entity and to itself, and it
            // counts as found.
            entity.reset(0);
            GameEngine.dispatchEntityCommand(GameController.entityCodes[entity.attrs[4]], 13, -1, -1);
            entity.dispatch(13, -1, -1);
            // Bit 1 marks the linked entity.
            GameController.entityFlags[entity.attrs[4]] |= 1;
            incrementSourcesFound();
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static final void resetEntity(int index) {
      // Resets the source at this position in sourceIndices to state 0.
      int entityIndex = GameController.sourceIndices[index];
      GameController.spriteTable[entityIndex].reset(0);
   }

   //-----------------------------------------------------------------------------------------------------

   static boolean isSourceClaimed(int slotIndex) {
      // True when the source's attrs[0] is 1.
      int entityIndex = GameController.sourceIndices[slotIndex];
      return GameController.spriteTable[entityIndex].attrs[0] == 1;
   }

   //-----------------------------------------------------------------------------------------------------

   static boolean isSourceExhausted(int slotIndex) {
      // True when the source's attrs[0] is 3.
      int entityIndex = GameController.sourceIndices[slotIndex];
      return GameController.spriteTable[entityIndex].attrs[0] == 3;
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawMarker(int posX, int posY, int layer, boolean visible) {
      // Always frame 18 of sheet 69, 10 px above the point.
      GameController.sheets[69].drawFrame(18, posX, posY - 10, 0);
   }

   //-----------------------------------------------------------------------------------------------------

   static final byte[] getRoute(int fromNode, int toNode) {
      // The table is a unitCount × unitCount grid stored by rows: with five units, route 2 to 3 is
      // entry 13.
      return GameController.pathTable[fromNode * GameController.unitCount + toNode];
   }

   //-----------------------------------------------------------------------------------------------------

   static final int indexOfValue(int fromNode, int toNode, int targetVal) {
      // Element 0 holds the route state; the search starts at element 1.
      byte[] record = getRoute(fromNode, toNode);

      // -1 if the value is not on the route.
      for (int i = 1; i < record.length; i++) {
         if (record[i] == targetVal) {
            return i;
         }
      }

      return -1;
   }

   //-----------------------------------------------------------------------------------------------------

   static final void markRouteClaimed(int fromNode, int toNode, int state) {
      // Sets the route's state byte to 3 whatever state is passed.
      GameController.pathTable[fromNode * GameController.unitCount + toNode][0] = 3;
   }

   //-----------------------------------------------------------------------------------------------------

   static int findNodeByType(int typeCode) {
      // Type code 0 never matches any node.
      if (typeCode == 0) {
         return -1;
      } else {
         for (int i = 0; i < GameController.unitCount; i++) {
            if (GameController.units[i].typeCode == typeCode) {
               return i;
            }
         }

         return -1;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static int neighborDirection(int tileIndex, int dirIndex) {
      // Tiles outside the map give -1.
      if (tileIndex >= 0 && tileIndex < GameController.tileCount) {
         // The vertical and horizontal neighbours for this direction are checked separately.
         int verticalTile = tileIndex + GameController.mapCols * Sprite.dirY[dirIndex];
         int horizontalTile = tileIndex + Sprite.dirX[dirIndex];
         boolean verticalBlocked = false;
         boolean horizontalBlocked = false;
         // A neighbour is blocked when off the map or when its tile state is above 1.
         if (verticalTile < 0 || verticalTile >= GameController.tileCount || (GameController.tileFlags[verticalTile] & 7) > 1) {
            verticalBlocked = true;
         }

         if (horizontalTile < 0 || horizontalTile >= GameController.tileCount || (GameController.tileFlags[horizontalTile] & 7) > 1) {
            horizontalBlocked = true;
         }

         // With both neighbours blocked, directions 3 and 7 give 0 and 1 and 5 give 1.
         if (verticalBlocked && horizontalBlocked) {
            if (dirIndex == 3 || dirIndex == 7) {
               return 0;
            }

            if (dirIndex == 1 || dirIndex == 5) {
               return 1;
            }
         } else {
            // With either neighbour free, directions 3, 7, 1 and 5 give 3, 4, 2 and 5.
            if (dirIndex == 3) {
               return 3;
            }

            if (dirIndex == 7) {
               return 4;
            }

            if (dirIndex == 1) {
               return 2;
            }

            if (dirIndex == 5) {
               return 5;
            }
         }

         // Other directions give -1.
         return -1;
      } else {
         return -1;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static int tileIndexOf(Sprite spriteRef) {
      // Positions are 8.8 fixed point and tiles are 16 px wide and 8 px tall.
      int column = spriteRef.posX / 16 >> 8;
      int row = spriteRef.posY / 8 >> 8;
      int tileIndex = column + row * GameController.mapCols;
      // A point in the left half of its tile uses the tile to its left: pixel x 35 is column 2, 3
      // px in, so the index drops by one.
      if ((spriteRef.posX >> 8) - (column << 4) < 8) {
         tileIndex--;
      }

      // A point in the top half uses the tile above.
      if ((spriteRef.posY >> 8) - (row << 3) < 4) {
         tileIndex -= GameController.mapCols;
      }

      return tileIndex;
   }

   //-----------------------------------------------------------------------------------------------------

   static void claimTiles(int start, int end, int stride, int count) {
      // Walks up the map and across by stride, claiming the tile, the tile above and the tile
      // beside it each step.
      while (start > end) {
         claimTile(start, 3, -1);
         claimTile(start - GameController.mapCols, 3, -1);
         claimTile(start + stride, 3, -1);
         start = start - GameController.mapCols + stride;
      }

      // The end tile is claimed only when the walk lands on it exactly.
      if (start == end) {
         claimTile(start, 3, -1);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static boolean claimTile(int tileIndex, int mode, int variantBase) {
      // Uses <= tileCount, so tileIndex equal to tileCount passes this check.
      if (tileIndex >= 0 && tileIndex <= GameController.tileCount) {
         // The low three bits hold the tile state and the rest the variant.
         int state = GameController.tileFlags[tileIndex] & 7;
         // 0xfff8 keeps bits 3 to 15.
         int variant = (GameController.tileFlags[tileIndex] & 0xfff8) >> 3;
         // Tiles in state 0 are left untouched and count as done.
         if (state == 0) {
            return true;
         } else {
            // The table used follows the current level.
            int table = GameController.roadTableOf[GameController.currentLevel] - 61;
            // A tile already in state 3 or above with the matching overlay counts as done.
            if (state >= 3 && GameController.roadTables[table][variant * GameController.tileStride + state] == GameController.tileOverlays[tileIndex]) {
               return true;
            } else {
               // The state becomes 3, keeping the variant.
               GameController.tileFlags[tileIndex] &= -8;
               GameController.tileFlags[tileIndex] |= 3;
               // With no base the overlay row is the tile's variant; with a base, each 6 of the
               // variant adds 6 to the base: variant 14 and base 2 give row 14.
               if (variantBase == -1) {
                  GameController.tileOverlays[tileIndex] = GameController.roadTables[table][variant * GameController.tileStride + 3];
               } else {
                  // The leftover variant below 6 is not used.
                  while (variant >= 6) {
                     variant -= 6;
                     variantBase += 6;
                  }

                  GameController.tileOverlays[tileIndex] = GameController.roadTables[table][variantBase * GameController.tileStride + 3];
               }

               // Only the changed tile is redrawn; false means a change was made.
               GameEngine.drawMapRegion(tileIndex % GameController.mapCols, tileIndex / GameController.mapCols, 1, 1);
               return false;
            }
         }
      } else {
         return true;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static int findRecordOffset(int targetKey, byte[] buffer, int recordCount) {
      // Offsets are in bytes and each record's length moves to the next: lengths 10 and 12 with
      // the key in the second give 10.
      int offset = 0;

      // Records are chained by their length; when the key is not found among the first recordCount
      // records, the offset after them is returned.
      for (int i = 0; i < recordCount; i++) {
         // each record starts with its length followed by its key
         short length = GameController.readShort(buffer, offset);
         if (targetKey == GameController.readShort(buffer, offset + 2)) {
            return offset;
         }

         offset += length;
      }

      // The offset after the last record scanned.
      return offset;
   }

   //-----------------------------------------------------------------------------------------------------

   static void drawSoftKeyLabels(int rightLabel, int leftLabel, int posY, boolean hasExtra) {
      // Both labels use palette 1 at y 157.
      GameEngine.setTextColor(4, 1);
      // A label is drawn only without any of bits 0x800 to 0x8000 and when it is not 1.
      if ((leftLabel & 63488) == 0 && leftLabel != 1) {
         GameEngine.drawTextAt(4, GameController.texts[leftLabel], 3, 157, 36);
      }

      if ((rightLabel & 63488) == 0 && rightLabel != 1) {
         GameEngine.drawTextAt(4, GameController.texts[rightLabel], 125, 157, 40);
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void markSound(int soundIndex) {
      // Negative indices are ignored.
      if (soundIndex < 0) {
         return;
      }

      GameController.soundMarks[soundIndex] = 1;
   }

   //-----------------------------------------------------------------------------------------------------

   static void loadMusic(int soundIndex) {
      // Loading index 0 replaces the player array with 28 empty slots.
      if (soundIndex == 0) {
         GameController.players = null;
         GameController.players = new Player[28];
      }

      // Only marked sounds are loaded; a failed load leaves the slot null, which playSound skips.
      if (GameController.soundMarks[soundIndex] != 0) {
         try {
            GameController.loadResource("/8");
            byte[] data = GameController.readChunk(soundIndex);
            // Each sound is created as MIDI from its chunk and realized straight away.
            GameController.players[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            GameController.players[soundIndex].realize();
         } catch (Exception e) {
         }
      }

      // Sound 27 is last and signals loading is finished; every other load counts loadStep
      // down.
      if (soundIndex == 27) {
         GameController.finishLoad();
      } else {
         GameController.loadStep--;
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void releaseMusic() {
      // Nothing to release before loading.
      if (GameController.players == null) {
         return;
      }

      stopAllSounds();

      // Null slots throw on close and are skipped through the catch.
      for (int i = 0; i < 28; i++) {
         try {
            GameController.players[i].close();
            GameController.players[i] = null;
         } catch (Exception e) {
         }
      }

      GameController.players = null;
   }

   //-----------------------------------------------------------------------------------------------------

   static void playSound(int flag, int soundIndex, int loopCount) {
      // Needs loaded players, sound on and a valid index.
      if (GameController.players == null) {
         return;
      }

      if (!GameController.soundOn) {
         return;
      }

      if (soundIndex < 0) {
         return;
      }

      // pairs of sound index and loop count
      byte loops = 1;

      // The default loop count is 1 when the index is not in the table.
      for (int i = 0; i < GameController.loopCounts.length; i += 2) {
         if (GameController.loopCounts[i] == soundIndex) {
            loops = GameController.loopCounts[i + 1];
            break;
         }
      }

      // Sounds not loaded are silently skipped.
      if (GameController.players[soundIndex] == null) {
         return;
      }

      // Only one sound plays at a time.
      stopAllSounds();

      try {
         // Errors from the player are ignored.
         GameController.players[soundIndex].setLoopCount(loops);
         GameController.players[soundIndex].start();
      } catch (Exception e) {
      }
   }

   //-----------------------------------------------------------------------------------------------------

   final static void stopAllSounds() {
      // Nothing to stop before loading.
      if (GameController.players == null) {
         return;
      }

      // Every loaded player is stopped; errors are ignored.
      for (int i = 0; i < GameController.players.length; i++) {
         if (GameController.players[i] != null) {
            try {
               GameController.players[i].stop();
            } catch (Exception e) {
            }
         }
      }
   }

   //-----------------------------------------------------------------------------------------------------

   static void playMusicForState() {
      // Plays through playSound, so sound must be on and the track loaded.
      int track = 0;
      // Screen 5 in state 5 picks track 3 when timeAndStars[1] is zero and 2 otherwise; every
      // other case plays track 0.
      if (GameController.musicEnabled && GameController.screenState == 5 && GameController.screenId == 5) {
         if (GameController.timeAndStars[1] == 0) {
            track = 3;
         } else {
            track = 2;
         }
      }

      // playSound stops any other sound first and takes the loop count from its table.
      playSound(1, track, 1);
   }
}
