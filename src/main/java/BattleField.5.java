import javax.microedition.lcdui.Graphics;

public final class BattleField extends GameScreen {
   public static final int boardMargin = Res.lookup(631, 3);
   public static final int viewWidth = GameScreen.screenWidth;
   /**
    * The board excludes the HUD band at the bottom.
    */
   public static final int viewHeight = GameScreen.screenHeight - boardMargin;
   public static final int halfWidth = viewWidth >> 1;
   public static final int hudCenterY = viewHeight >> 1;
   public static int scratchX, scratchY;
   public static final int hudRight = 0 + viewWidth - Res.lookup(632, 2);
   public static final int hudLeft = Res.lookup(631, 2) + 0;
   public static final int hudSpacing = Res.lookup(634, 2);
   public static final int baseOffset = viewHeight + Res.lookup(656, 3) + 0;
   public static final int markerHeight = Res.lookup(631, 3) == 13 ? 2 : 6;
   public static final int panelOffset = baseOffset + Res.lookup(634, 3);
   /**
    * Tiles that fit from hudLeft to hudRight, counting both ends: 200 px at 20 spacing gives 11.
    */
   public static final int hudSlots = 1 + (hudRight - hudLeft) / hudSpacing;
   public static final int cellFont = Res.lookup(646, 2);
   private static final int[] stepDelays = new int[]{500, 300, 500};
   private static final int[] effectDurations = new int[]{5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
   private static final byte[] phaseCosts = new byte[]{20, 1, 20, 30, 30, 30, 40, 20};
   public static int combo = 0;
   public static boolean fastMode;
   private static Popup messagePanel;
   private static int pauseTimer;
   public static boolean changed;
   public static boolean attackPending;
   public static boolean forceExit;
   private static byte[] cellRank;
   private static Renderer renderer;
   private static byte[] cellIndex;
   private static byte mapWidth;
   private static byte mapHeight;
   private static int cellSize;
   private static byte playerCol;
   private static byte playerRow;
   public static byte armorLevel;
   public static byte playerMaxHealth;
   public static byte health;
   public static byte health2;
   public static short score;
   private static byte cursorIndex;
   private static byte activeAction;
   public static byte difficulty2;
   public static boolean autoRun;
   private static byte attackRange;
   private static int chargeLevel;
   private static byte unitCount;
   private static byte lastUnitIndex;
   private static byte[] cellCol;
   private static byte[] cellRow;
   private static byte[] unitState;
   public static int elapsedTime = 0;
   public static byte mode;
   public static boolean needsRedraw;
   public static boolean messageVisible;
   private static int[] viewOffset = new int[]{0, 0, 0, 0};
   private static byte enemyTotal;
   private static byte[] enemyCols;
   private static byte[] enemyRows;
   private static byte[][] enemyMask;
   private static byte[] enemyKind;
   private static byte[] enemyState;
   private static byte[] enemyHits;
   public static short[] costs;
   private static int effectCount;
   private static byte[] effectStartX;
   private static byte[] effectStartY;
   private static byte[] effectEndX;
   private static byte[] effectEndY;
   private static short[] effectIds;
   private static Painter frontPainter;
   private static Painter backPainter;
   private static Painter barPainter;
   private static int eventCount;
   private static boolean[] eventActive;
   private static boolean[] eventEnabled;
   private static boolean[] eventToggled;
   private static byte[] eventTypes;
   private static byte[] eventX;
   private static byte[] eventY;

   public final void update(int delta) {
      if (mode != 0) {
         // Modes 1 and 4 freeze; any other nonzero mode only runs the transition clock.
         if (mode != 1 && mode != 4) {
            this.accumulateTime(delta);
            return;
         }

         return;
      } else {
         // Timers always advance by at least 1, even on a zero or negative tick.
         if (delta < 1) {
            delta = 1;
         }

         // While the radar is shown only game state runs; popups, actors, enemies and spawns are
         // frozen.
         if (activeAction == 2) {
            updateGameState(delta);
            return;
         }

         if (pauseTimer > 0) {
            pauseTimer -= delta;
            showNextPopup(delta);
         } else {
            if (messagePanel != null) {
               messagePanel = null;
            }

            processQueuedAction();
         }

         updateGameState(delta);
         if (unitCount > 0) {
            updateActors(delta);
            updateTargets(delta);
            this.runEnemyTurn(delta);
            this.updateUnitTimers(delta);
         }

         advanceSpawn(delta);
         this.updateEnemyStates(delta);
         this.tickTimers(delta);
         // A pending attack waits until the message is gone; forceExit ends at once.
         if (attackPending && !messageVisible || forceExit) {
            mode = 3;
         }

      }
   }

   public final void paint(Graphics g) {
      // Modes 2, 3 and 4 paint only the transition background.
      if (mode != 3 && mode != 2 && mode != 4) {
         // Clears the whole screen once after leaving fast mode and forces the HUD to repaint,
         // since it is otherwise drawn only when needsRedraw is set.
         if (fastMode && (ScreenManager.getCurrent() instanceof MessageBox || ScreenManager.getCurrent() instanceof BattleField)) {
            fastMode = false;
            g.setColor(0);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            needsRedraw = true;
         }

         g.setClip(0, 0, viewWidth, viewHeight);
         if (activeAction == 2) {
            drawRadar(g);
         } else {
            renderer.render(g, viewOffset[0], viewOffset[1], 0, 0);
            drawStatus(g);
            this.drawTowers(g);
            drawOverlay(g);
            drawEffects(g);
            drawMarkers(g);
            if (effectCount > 0) {
               this.drawBlocks(g);
            }

            // Fixed world hints shown only on save level 1 until something changes.
            if (GameController.instance.saveLevel == 1 && !changed) {
               int hintX = 10 - viewOffset[0] + (viewWidth >> 1) + 0;
               int hintY = 120 - viewOffset[1] + (viewHeight >> 1) + 0;
               if (inBounds(hintX, hintY, cellFont << 1)) {
                  Res.drawSprite(hintX, hintY, 646, g);
               }

               hintX = 110 - viewOffset[0] + (viewWidth >> 1) + 0;
               hintY = 20 - viewOffset[1] + (viewHeight >> 1) + 0;
               if (inBounds(hintX, hintY, cellFont << 1)) {
                  Res.drawSprite(hintX, hintY, 647, g);
               }

               if (inBounds(230 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, cellFont << 1)) {
                  Res.drawSprite(230 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, 648, g);
               }

               if (inBounds(470 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, cellFont << 1)) {
                  Res.drawSprite(470 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, 649, g);
               }
            }

            if (pauseTimer > 0 && messagePanel != null) {
               drawMessagePanel(g);
            }
         }

         // The clip widens to take in the HUD band below the board.
         g.setClip(0, 0, viewWidth, viewHeight + boardMargin);
         drawHud(g);
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         if (ScreenManager.getCurrent() instanceof BattleField) {
            this.drawHint(g);
         }

      } else {
         this.paintBackground(g);
      }
   }

   private void paintBackground(Graphics g) {
      g.setColor(0);
      if (mode == 2) {
         // Mode 2 closes two black panels from the sides, each elapsedTime wide.
         g.fillRect(0, 0, elapsedTime, GameScreen.screenHeight);
         g.fillRect(GameScreen.screenWidth - elapsedTime, 0, elapsedTime, GameScreen.screenHeight);
      } else if (mode == 3) {
         // Mode 3 draws stripes every tenth of the screen, the right side offset by half that;
         // with height 200 the stripes are 11 px every 20, the extra pixel hiding rounding gaps.
         for (int y = 0; y < GameScreen.screenHeight; y += GameScreen.screenHeight / 10) {
            g.fillRect(0, y, elapsedTime, 1 + GameScreen.screenHeight / 20);
            g.fillRect(GameScreen.screenWidth - elapsedTime, y + GameScreen.screenHeight / 20, elapsedTime, 1 + GameScreen.screenHeight / 20);
         }
      } else {
         g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }

   }

   private static void drawMessagePanel(Graphics g) {
      g.setColor(1972493);
      // Half of the 5% left over, so the panel is centred: 240 px gives 228 wide and a margin of
      // 6.
      int margin = viewWidth - viewWidth * 95 / 100 >> 1;
      g.fillRect(0 + margin, 0 + margin, viewWidth * 95 / 100 + 0, messagePanel.height + 4);
      g.setColor(12554548);
      g.drawRect(0 + margin, 0 + margin, viewWidth * 95 / 100, messagePanel.height + 4);
      g.setColor(16777215);
      messagePanel.drawContent(g, 0 + margin + 1, 0 + margin + 2);
   }

   private static void drawMarkers(Graphics g) {
      int x;
      int y;
      // count is the last index, so each array needs count + 1 points.
      for(int i = 0; i <= frontPainter.count; ++i) {
         // Positions carry 14 fraction bits; viewOffset is the world point shown at the view
         // centre.
         x = (frontPainter.xs[i] >> 14) - viewOffset[0] + (viewWidth >> 1) + 0;
         y = (frontPainter.ys[i] >> 14) - viewOffset[1] + (viewHeight >> 1) + 0;
         g.setColor(7798784);
         g.drawLine(x, y, x, y);
      }

      for(int i = 0; i <= backPainter.count; ++i) {
         x = (backPainter.xs[i] >> 14) - viewOffset[0] + (viewWidth >> 1) + 0;
         y = (backPainter.ys[i] >> 14) - viewOffset[1] + (viewHeight >> 1) + 0;
         g.setColor(16763904);
         g.drawLine(x, y, x, y);
      }

      for(int i = 0; i <= barPainter.count; ++i) {
         x = (barPainter.xs[i] >> 14) - viewOffset[0] + (viewWidth >> 1) + 0;
         y = (barPainter.ys[i] >> 14) - viewOffset[1] + (viewHeight >> 1) + 0;
         g.setColor(16763904);
         g.drawLine(x, y, x, y);
      }

   }

   private void drawBlocks(Graphics g) {
      g.setColor(0);

      for(int i = 0; i < effectCount; ++i) {
         byte shift;
         // Ids above 126 use grid units of 2 tiles, others of 4; each step is one 20 px tile.
         if (effectIds[i] > 126) {
            shift = 1;
         } else {
            shift = 2;
         }

         int originX = (viewOffset[0] << shift) - (viewWidth >> 1) + 0;
         int originY = (viewOffset[1] << shift) - (viewHeight >> 1) + 0;
         int x;
         int y;
         int step;
         // Equal start and end columns mean a vertical run.
         if (effectStartX[i] - effectEndX[i] != 0) {
            // Subtraction binds tighter than the shift, so this runs (end - start) << shift steps;
            // a run with end before start draws nothing.
            for(step = 0; step < effectEndX[i] - effectStartX[i] << shift; ++step) {
               x = (effectStartX[i] << shift) * 20 + step * 20 + 10 + 0 - originX;
               y = (effectStartY[i] << shift) * 20 + 10 + 0 - originY;
               if (inBounds(x, y, 20)) {
                  if (shift == 1) {
                     Res.drawSprite(x, y, effectIds[i] + 1, g);
                  }

                  Res.drawSprite(x, y, effectIds[i], g);
               }
            }
         } else {
            for(step = 0; step < effectEndY[i] - effectStartY[i] << shift; ++step) {
               x = (effectStartX[i] << shift) * 20 + 10 + 0 - originX;
               y = (effectStartY[i] << shift) * 20 + step * 20 + 10 + 0 - originY;
               if (inBounds(x, y, 20)) {
                  // Reads as (shift == 1 && id == 133) || id == 127, so id 127 gets the extra
                  // layer in vertical runs whatever the shift.
                  if (shift == 1 && effectIds[i] == 133 || effectIds[i] == 127) {
                     Res.drawSprite(x, y, effectIds[i] + 1, g);
                  }

                  Res.drawSprite(x, y, effectIds[i], g);
               }
            }
         }
      }

   }

   private void drawTowers(Graphics g) {
      for(int i = 0; i < enemyTotal; ++i) {
         // Kind 2 shows one sprite only while in state 0, raised 5 px.
         if (enemyKind[i] == 2) {
            if (enemyState[i] == 0) {
               int x = enemyCols[i] * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0;
               int y = enemyRows[i] * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0;
               if (inBounds(x, y, 10)) {
                  Res.drawSprite(x, y - 5, 154 + enemyHits[i] % 3, g);
               }
            }
         } else {
            switch (enemyState[i]) {
               case 0:
               case 1:
               case 2: {
                  int left = enemyCols[i] * 20 - viewOffset[0] + (viewWidth >> 1) + 0;
                  int top = enemyRows[i] * 20 - viewOffset[1] + (viewHeight >> 1) + 0;
                  // State 0 draws only a highlight frame, and only for the enemy at index
                  // attackRange.
                  if (enemyState[i] == 0) {
                     if (attackRange == i) {
                        g.setColor(16763904);
                        drawFrame(left + 10, top + 10, 20, 20, g);
                     }
                     break;
                  }

                  int maskIndex = 0;
                  byte[] mask = enemyMask[i];
                  // 3x3 block around the enemy; the mask covers the eight neighbours
                  for(int dy = -1; dy < 2; ++dy) {
                     for(int dx = -1; dx < 2; ++dx) {
                        int sprite = -1;
                        int px = 0;
                        int py = 0;
                        // The centre is always drawn; a neighbour only when its mask byte is 1.
                        // Masks run 0 to 7 in row order skipping the centre, so every mask needs
                        // eight entries.
                        if (dx == 0 && dy == 0 || (dx != 0 || dy != 0) && mask[maskIndex] == 1) {
                           px = left + (dx * 20 + 10);
                           py = top + (dy * 20 + 10);
                           if (enemyState[i] == 2) {
                              sprite = 150 + enemyHits[i];
                              // In state 2, corners 0 and 5 move 10 px right and 2 and 7 move 10
                              // px left, each 5 px toward the middle row.
                              if (maskIndex != 0 && maskIndex != 5) {
                                 if (maskIndex == 2 || maskIndex == 7) {
                                    px -= 10;
                                    py += maskIndex == 2 ? 5 : -5;
                                 }
                              } else {
                                 px += 10;
                                 py += maskIndex == 0 ? 5 : -5;
                              }
                           } else {
                              // State 1 cycles three frames by hit count.
                              sprite = 154 + enemyHits[i] % 3;
                           }
                        }

                        if (sprite != -1) {
                           Res.drawSprite(px, py, sprite, g);
                        }

                        if (dx != 0 || dy != 0) {
                           ++maskIndex;
                        }
                     }
                  }

                  enemyMask[i] = mask;
                  break;
               }
               default:
                  break;
            }
         }
      }

   }

   private void drawHint(Graphics g) {
      if (ScreenManager.getCurrent() == this) {
         Res.drawSprite(2, GameScreen.screenHeight - 2 - Res.lookup(136, 3), 136, g);
      }

   }

   private static void drawHud(Graphics g) {
      if (needsRedraw) {
         g.setColor(0);
         g.fillRect(0, baseOffset, viewWidth, boardMargin);
         int barWidth = hudRight - hudLeft;
         // 16.16 fixed point: armorLevel is a percentage of barWidth; 50 on a 200 px bar gives
         // (50<<16)/100 = 32768, times 200, shifted down = 100.
         int armorWidth = (armorLevel << 16) / 100 * barWidth >> 16;
         // Health is a share of the armor bar, so 25 of 50 fills 50 of those 100 px. armorLevel
         // and playerMaxHealth must be nonzero or these divisions throw.
         int healthWidth = (health << 16) / armorLevel * armorWidth >> 16;
         // Any positive health keeps at least one pixel, so rounding never shows an empty bar.
         if (health > 0 && healthWidth <= 0) {
            healthWidth = 1;
         }

         int maxHealthWidth = (playerMaxHealth << 16) / 100 * barWidth >> 16;
         int health2Width = (health2 << 16) / playerMaxHealth * maxHealthWidth >> 16;

         for(int i = 0; i < hudSlots; ++i) {
            Res.drawSprite(hudLeft + hudSpacing * i, 0 + viewHeight + boardMargin - Res.lookup(637, 3), 637, g);
            Res.drawSprite(hudLeft + hudSpacing * i, 0 + viewHeight, 656, g);
            Res.drawSprite(hudLeft + hudSpacing * i, baseOffset, 633, g);
            Res.drawSprite(hudLeft + hudSpacing * i, panelOffset, 633, g);
         }

         g.setClip(hudLeft, baseOffset, armorWidth, 20);

         // Each bar clips to its width and tiles whole sprites; the extra tile fills the last
         // partial slot.
         for(int i = 0; i < armorWidth / hudSpacing + 1; ++i) {
            Res.drawSprite(hudLeft + hudSpacing * i, baseOffset, 634, g);
         }

         g.setClip(hudLeft, baseOffset, healthWidth, 20);

         for(int i = 0; i < healthWidth / hudSpacing + 1; ++i) {
            Res.drawSprite(hudLeft + hudSpacing * i, baseOffset, 635, g);
         }

         g.setClip(hudLeft, panelOffset, maxHealthWidth, 20);

         for(int i = 0; i < maxHealthWidth / hudSpacing + 1; ++i) {
            Res.drawSprite(hudLeft + hudSpacing * i, panelOffset, 634, g);
         }

         g.setClip(hudLeft, panelOffset, health2Width, 20);

         for(int i = 0; i < health2Width / hudSpacing + 1; ++i) {
            Res.drawSprite(hudLeft + hudSpacing * i, panelOffset, 636, g);
         }

         g.setClip(0, viewHeight + 0, viewWidth + 0, 0 + viewHeight + boardMargin);
         Res.drawSprite(0, viewHeight + 0, 631, g);
         Res.drawSprite(hudRight, viewHeight + 0, 632, g);
         // The marker sits at this phase's cost as a share of armorLevel along the armor bar;
         // cursorIndex must index the eight entries here.
         int markerX = hudLeft + ((phaseCosts[cursorIndex] << 16) / armorLevel * armorWidth >> 16);
         g.setColor(16777215);
         g.drawLine(markerX, panelOffset, markerX, panelOffset + markerHeight);
         // A difficulty2 of 99 hides the icon; 2 and 1 pick their own sprites, anything else the
         // default.
         if (autoRun && difficulty2 != 99) {
            int difficultySprite = 657;
            if (difficulty2 == 2) {
               difficultySprite = 659;
            } else if (difficulty2 == 1) {
               difficultySprite = 658;
            }

            Res.drawSprite(0 + viewWidth - (Res.lookup(632, 2) >> 1), viewHeight + 0 + (boardMargin >> 1), difficultySprite, g);
         }

         int labelX = 0 + (viewWidth >> 1) - (Res.lookup(660, 2) << 1);
         int labelY = 0 + viewHeight + boardMargin;
         Res.drawSprite(labelX, labelY, 660, g);
         int digitsX = labelX + (Res.lookup(660, 2) + 5);
         // Digits are drawn rightmost first, so the start is pushed right by half the digit count;
         // 1234 starts at 2 * cellFont - cellFont / 2.
         int digitOffset = cellFont * (String.valueOf(score).length() >> 1) - (cellFont >> 1);
         int remaining;
         // Zero has no digits in the loop, so a single zero glyph is drawn instead; zero digits
         // inside a number use the same glyph 655.
         if ((remaining = score) == 0) {
            Res.drawSprite(digitsX + digitOffset, labelY, 655, g);
         } else {
            // digits are drawn from the lowest one leftwards
            while(remaining != 0) {
               int digit;
               if ((digit = remaining % 10) != 0) {
                  Res.drawSprite(digitsX + digitOffset, labelY, 645 + digit, g);
               } else {
                  Res.drawSprite(digitsX + digitOffset, labelY, 655, g);
               }

               remaining /= 10;
               digitOffset -= cellFont;
            }
         }

         // A cursorIndex of 99 means no action icon.
         if (cursorIndex != 99) {
            Res.drawSprite(0 + (Res.lookup(631, 2) >> 1), 0 + viewHeight + (boardMargin >> 1), 638 + cursorIndex, g);
         }

         needsRedraw = false;
      }

   }

   private static void drawRadar(Graphics g) {
      g.setColor(13056);
      g.fillRect(0, 0, viewWidth, viewHeight);
      byte col = 0;
      byte row = 0;
      // The sweep starts at 90 degrees and turns clockwise a full circle as chargeLevel reaches
      // effectDurations[cursorIndex]; with 5000 and a charge of 1250 it is at 0.
      int sweepAngle = 90 - 360 * chargeLevel / effectDurations[cursorIndex];
      // Centres the map, then shifts it so the player's cell lands on the crosshair.
      int originX = 0 + halfWidth - (mapWidth * cellSize >> 1) + ((mapWidth >> 1) - playerCol) * cellSize;
      int originY = 0 + hudCenterY - (mapHeight * cellSize >> 1) + ((mapHeight >> 1) - playerRow) * cellSize;
      int rowY = 0;
      g.setColor(52224);

      for(int i = 0; i < cellIndex.length; ++i) {
         int cellX = cellSize * (i % mapWidth) + originX;
         boolean visible = true;
         // Only cells past the right or bottom edge are culled here.
         if (cellX > viewWidth || rowY > viewHeight) {
            visible = false;
         }

         // cells in the part the sweep has not reached yet stay hidden
         if (sweepAngle < 90 && sweepAngle > -45 && cellX < halfWidth || sweepAngle <= -90 && sweepAngle >= -225 && cellX > halfWidth || sweepAngle < 0 && sweepAngle > -135 && rowY < hudCenterY || sweepAngle <= -180 && sweepAngle >= -270 && rowY > hudCenterY || sweepAngle < 90 && sweepAngle >= 45 && rowY > hudCenterY) {
            visible = false;
         }

         if (visible && cellRank[cellIndex[i]] == 0) {
            g.fillRect(cellX, rowY, cellSize, cellSize);
         }

         // The row advances when col has just reached mapWidth, which is at the first cell of the
         // next row, before col is bumped again.
         if (col == mapWidth) {
            col = 0;
            rowY = (++row) * cellSize + originY;
         }

         ++col;
      }

      g.setColor(16711680);

      int i;
      // Units are walked from lastUnitIndex down; only states 1 and 4 show.
      for(i = lastUnitIndex; i > -1; --i) {
         if (unitState[i] == 1 || unitState[i] == 4) {
            int cell = cellRow[i] * mapWidth + cellCol[i];
            g.fillRect(originX + cellSize * (cell % mapWidth), originY + cellSize * (cell / mapWidth), cellSize, cellSize);
         }
      }

      g.setColor(16776960);

      for(i = 0; i < eventCount; ++i) {
         if (eventActive[i] && !eventToggled[i] && eventEnabled[i] && eventTypes[i] == 7) {
            int cell = eventY[i] * mapWidth + eventX[i];
            g.fillRect(originX + cellSize * (cell % mapWidth), originY + cellSize * (cell / mapWidth), cellSize, cellSize);
         }
      }

      g.setColor(0);
      // (0 - halfWidth) >> 1 shifts the sum, so the oval starts half a halfWidth off screen and is
      // halfWidth larger than the view, centred on the crosshair. Blacking 315 degrees from the
      // sweep leaves only a 45 degree wedge lit.
      g.fillArc(0 - halfWidth >> 1, 0 - halfWidth >> 1, 0 + viewWidth + halfWidth, 0 + viewHeight + halfWidth, sweepAngle, 315);
      g.setColor(10092441);
      g.drawLine(0 + halfWidth - 4, 0 + hudCenterY, 0 + halfWidth + 4, 0 + hudCenterY);
      g.drawLine(0 + halfWidth, 0 + hudCenterY - 4, 0 + halfWidth, 0 + hudCenterY + 4);
      int radius = halfWidth - cellSize;

      for(int ring = 1; ring < 4; ++ring) {
         g.drawArc(0 + halfWidth - radius / ring, 0 + hudCenterY - radius / ring, (radius << 1) / ring, (radius << 1) / ring, 0, 360);
      }

   }

}
