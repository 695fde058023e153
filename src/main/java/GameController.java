/*
 * Drives the game's screens and start-up. It loads the stored language and the saved game, then
 * runs a start-up handshake with onAction through the shared loadLock. After that it routes menu
 * action numbers to the matching screen, asset load and BattleField update. changeState handles
 * lifecycle codes 1 to 4, and onAction handles action numbers delivered by menus, splashes and
 * Display.queueAction. showDialog and showMessage put up in-battle popups, and the dialog's
 * replies come back as actions 21 and 22. Progress lives in saveLevel, saveValue and the static
 * saveData, all written as one "game" record.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameController {
   /**
    * Index of the chosen language, read from the first byte of the "lang" record. -1 means none is
    * stored, and start-up then opens the language menu through action 3.
    */
   private static int language;
   /**
    * Start-up handshake under loadLock. changeState(1) sets 4 once it is loading and 5 once it
    * waits for the splash sequence. onAction case 5 and paint read it to tell start-up apart from
    * a later language change.
    */
   private static int loadPhase;
   /**
    * Counterpart progress written by onAction: 4 after the start-up language choice, 5 after the
    * sound choice (actions 6/7), 6 while splashes run and 7 when they are done. changeState(1)
    * waits until it passes 4 and then until it reaches 7.
    */
   private static int loadProgress;
   /**
    * Monitor for loadPhase and loadProgress. The writers notify it so the waits in changeState(1)
    * wake up.
    */
   private static Object loadLock;
   /**
    * Position in the start-up splash sequence advanced by action 8; actions 6 and 7 set it to 0 or
    * -1.
    */
   private static int splashStep;
   /**
    * Set when a pause (changeState 2) arrives while screenState is 1. A resume or restoreScreen
    * clears it, and while it is set startGame queues action 11 instead of starting.
    */
   private boolean resumePending;
   /**
    * False from a pause until the next restoreScreen. restoreScreen and playLevelMusic choose no
    * music while it is false.
    */
   private boolean inputEnabled;
   /**
    * Screen shown at pause time, put back by restoreScreen. Null makes restoreScreen open menu 0.
    */
   private GameScreen savedScreen;
   /**
    * 1 while switching screens, 2 once a menu is up, 3 while BattleField is shown. changeState
    * uses it to decide how to pause and resume.
    */
   public int screenState;
   /**
    * True once startGame has entered a stage. While it is set, prepareLevel skips level loading
    * and startGame only reinitialises.
    */
   public boolean gameInProgress;
   public static BattleField gameScreen;
   public static GameController instance;
   /**
    * 15 bytes stored after the level and saveValue in the "game" record. resetGame sets 50 at 1 to
    * 4, 0 at 5, 2 at 7, 99 at 6 and 8 to 12, and 0 elsewhere. Byte 14 follows BattleField.changed
    * for dialog 98, and playLevelMusic checks byte 0 for level 1.
    */
   public static byte[] saveData;
   public static short saveValue;
   private static Popup statusLabel;
   /**
    * Set by actions 12/13 when a fresh save is made. updateMenu for menu 0 uses it once to leave
    * the cursor where it is.
    */
   private boolean firstVisit;
   /**
    * Set by action 19 so the next build of menu 7 gets one extra item with action 11; updateMenu
    * clears it.
    */
   private boolean showTutorial;
   /**
    * True from showDialog until case 22 has BattleField on screen again. Meanwhile paint draws
    * nothing for the title scene.
    */
   private static boolean transitioning;
   /**
    * Frame id drawn over the title scene, cycling 139, 140, 141 with at least 300 ms per frame.
    */
   private int animFrame;
   private long lastFrameTime;
   /**
    * Three title sprites, each [x, y, frame id, direction, last move time]. Direction 0 moves
    * right and 1 moves left, and the time is millis truncated to int.
    */
   private int[][] sprites;
   /**
    * Sprite box: x turns back around spriteMinX and spriteMinX + spriteRange, and y is kept near
    * groundY to 2 * groundY.
    */
   private int groundY;
   private int spriteMinX;
   private int spriteRange;
   /**
    * Pulse brightness runs from 35 to 255 and back, moving by pulseStep (+1 or -1) on each paint
    * while pulsing is set.
    */
   private int pulseLevel;
   private int pulseStep;
   private boolean pulsing;
   public Random random;
   /**
    * Makes loadResources load the sound group only once per controller.
    */
   private boolean initialized;
   /**
    * Level to resume, stored as the first byte of the game record; 0 means no saved level.
    */
   public byte saveLevel;
   public static final short[] mapIds = new short[] { 28, 29, 30, 31, 32, 33, 33, 33, 34, 34 };
   public static final short[] entityIds = new short[] { 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };

   static {
      GameController.language = -1;
      GameController.loadPhase = 1;
      GameController.loadProgress = 1;
      GameController.loadLock = new Object();
      GameController.splashStep = -1;
      GameController.gameScreen = null;
      GameController.instance = null;
      GameController.saveData = new byte[15];
   }

   public GameController() {
      this.resumePending = false;
      this.inputEnabled = true;
      this.savedScreen = null;
      this.screenState = 1;
      this.gameInProgress = false;
      this.random = new Random();
      this.initialized = false;
      this.saveLevel = 0;
      // The static instance always points at the most recently built controller.
      instance = this;
   }

   /**
    * Builds the language chooser from MathUtil.languages(); item 0 fires action 4. With selected
    * -1 (no language stored) the title and OK use fixed English text and there is no item 1. In
    * that case the cursor goes to the first entry whose locale starts with the device locale.
    * Otherwise the stored index is selected.
    */
   private MenuScreen buildLanguageMenu(int selected) {
      final MenuScreen menu = new MenuScreen(selected == -1?"Language":MathUtil.text(9), -1);
      menu.addItem(0, selected == -1?"OK":MathUtil.text(0), 4, -1);
      if(selected >= 0) {
         menu.addItem(1, MathUtil.text(2), 1, 3);
      }

      final String[] languages = MathUtil.languages();
      String locale = System.getProperty("microedition.locale");
      // Only the two-letter prefix is compared, so "en-US" becomes "en".
      if(locale != null) {
         locale = locale.substring(0, 2);
      }

      for(int index = 0; index < languages.length; ++index) {
         // entries read "name;locale", the locale part is optional
         int separator;
         if((separator = languages[index].indexOf(59)) == -1) {
            separator = languages[index].length();
         }

         menu.add(new Popup(languages[index].substring(0, separator), menu.width, 3), -1);
         // A match sets selected to its index, so selected is no longer -1 and only the first
         // matching entry wins. For example, locale "fr" with entries "A;de", "B;fr", "C;fr"
         // selects index 1.
         if(index == selected || separator < languages[index].length() && selected == -1 && locale != null && languages[index].substring(separator + 1).startsWith(locale)) {
            menu.setSelected(index);
            selected = index;
         }
      }

      return menu;
   }

   /**
    * Lifecycle codes: 1 runs start-up and returns only when the menu is up, 2 pauses, 3 resumes,
    * and 4 saves the game and silences sound.
    */
   public final void changeState(final int state) {
      switch(state) {
      case 1:
         // Sound starts disabled; actions 6 and 7 later set it from the user's answer.
         SoundPlayer.setEnabled(false);

         try {
            // Reads the first byte of the "lang" record. Any failure, including a missing record,
            // means no language stored (-1), which runs action 3 instead of 5.
            GameController.language = Display.readRecord("lang")[0];
         } catch (Exception e) {
            GameController.language = -1;
         }

         Display.queueAction(GameController.language == -1?3:5, this);
         MathUtil.beginLoad(0);
         // The check runs under the lock so it cannot interleave with actions 6/7. If the sound
         // choice already left loadProgress at 5, action 8 is queued to continue the splashes.
         synchronized(GameController.loadLock) {
            GameController.loadPhase = 4;
            if(GameController.loadProgress == 5) {
               Display.queueAction(8, this);
            }
         }

         MathUtil.loadGroup(4);
         MenuScreen.setController(this);
         MenuScreen.titleId = 135;
         MenuScreen.footerId = 136;
         loadGame();
         loadCoreAssets();
         this.pulseLevel = 35;
         this.pulseStep = 1;
         // The sprite box comes from values read for frame 137. For example, a 240-wide screen
         // with getValue(137,4)=60 and getValue(137,2)=100 gives spriteMinX 120 - 60 + 4 = 64 and
         // spriteRange 26.
         this.spriteMinX = (GameScreen.screenWidth >> 1) - MathUtil.getValue(137, 4) + (MathUtil.getValue(137, 2) << 2) / 100;
         // groundY is 28% of getValue(137, 3). For example, 100 gives 28, so sprites start at a y
         // from 28 to 55.
         this.groundY = 28 * MathUtil.getValue(137, 3) / 100;
         this.spriteRange = 26 * MathUtil.getValue(137, 2) / 100;
         this.sprites = new int[3][5];

         // Each sprite starts at a random x in the box, a random y in [groundY, 2*groundY), frame
         // 142, a random direction and the current time. spriteRange and groundY are used as
         // modulo divisors here, so they must be nonzero.
         for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i][0] = this.spriteMinX + Math.abs(this.random.nextInt() % this.spriteRange);
            this.sprites[i][1] = this.groundY + Math.abs(this.random.nextInt() % this.groundY);
            this.sprites[i][2] = 142;
            this.sprites[i][3] = Math.abs(this.random.nextInt() % 2);
            this.sprites[i][4] = (int)System.currentTimeMillis();
         }

         // Blocks until actions 6/7 push loadProgress past 4. Interrupts are swallowed and the
         // loop checks again.
         synchronized(GameController.loadLock) {
            while(GameController.loadProgress <= 4) {
               try {
                  GameController.loadLock.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         // Sounds are loaded here only if the user turned sound on; otherwise action 2 loads them
         // when sound is enabled from the menu.
         if(SoundPlayer.isEnabled()) {
            this.loadResources();
         }

         // loadPhase 5 tells action 8 to notify when the last splash ends; the loop then waits for
         // loadProgress 7.
         synchronized(GameController.loadLock) {
            GameController.loadPhase = 5;

            while(GameController.loadProgress < 7) {
               try {
                  GameController.loadLock.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }

            // savedScreen is still null at start-up, so this opens menu 0.
            this.restoreScreen();

            // Polls every 50 ms until a MenuScreen is really current, so endLoad(0) runs after the
            // switch has taken effect.
            while(!(Display.current() instanceof MenuScreen)) {
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  ;
               }
            }

            MathUtil.endLoad(0);
            return;
         }
      case 2:
         // Music stays off from here until restoreScreen sets inputEnabled again.
         this.inputEnabled = false;
         // A pause during a screen change is only recorded. The next resume (case 3) just clears
         // the flag, and startGame runs action 11 instead of starting while it is set.
         if(this.screenState == 1) {
            this.resumePending = true;
            return;
         }

         this.resumePending = false;
         // In battle no screen is kept: currentLevel becomes the saved level, and resume runs
         // action 11.
         if(this.screenState == 3) {
            this.saveLevel = BattleField.currentLevel;
            BattleField.mode = 1;
            this.savedScreen = null;
         } else {
            this.savedScreen = Display.current();
         }

         // Clears the display and stops sound. The kept screen or saved level lets case 3 or
         // action 11 rebuild later.
         Display.setCurrent(null);
         SoundPlayer.stop();
         return;
      case 3:
         if(this.resumePending) {
            this.resumePending = false;
            return;
         }

         // A battle pause keeps no screen, so action 11 unloads the battle groups and
         // restoreScreen then opens menu 0.
         if(this.screenState == 3) {
            Display.queueAction(11, this);
            return;
         }

         this.restoreScreen();
         return;
      case 4:
         this.saveGame();
         SoundPlayer.silence();
         break;
      default:
         break;
      }
   }

   /**
    * Dispatches an action number from a menu, splash or queued action. Actions 2, 4 and 21 read
    * menu fields or cast source, so they need a MenuScreen source. Cases fall through: 4 into 5, 6
    * and 7 into 8, and 21 into 22 unless the purchase failed.
    */
   public final void onAction(final int action, final Object source) {
      int value = 0;
      MenuScreen menu = null;
      if(source instanceof MenuScreen) {
         menu = (MenuScreen)source;
      }

      switch(action) {
      case 2:
         // Menu value 1 turns sound on. Turning it on loads the sounds behind a splash, starts
         // track 22 and returns to the same menu.
         value = menu.getValue(menu.cursor);
         SoundPlayer.setEnabled(value == 1);
         if(SoundPlayer.isEnabled()) {
            Display.setCurrent(SplashScreen.forId(-1));
            this.loadResources();
            SoundPlayer.play(22, -1);
            Display.setCurrent(menu);
         }
         break;
      case 3:
         Display.setCurrent(this.buildLanguageMenu(GameController.language));
         break;
      case 4:
         // The menu cursor becomes the language index. A failed write is ignored, so the choice
         // then holds only for this run.
         GameController.language = menu.cursor;

         try {
            Display.writeRecord(new byte[]{(byte)GameController.language}, "lang");
         } catch (Exception e) {
            ;
         }
      case 5:
         // Reloads text group 0 in the new language behind a splash. During start-up (loadPhase
         // below 5) it moves on to menu 5 and marks loadProgress 4; later it returns to menu 3.
         Display.setCurrent(SplashScreen.forId(-1));
         MathUtil.setLanguage(GameController.language);
         MathUtil.unloadGroup(0);
         MathUtil.loadGroup(0);
         if(GameController.loadPhase == 5) {
            Display.setCurrent(MenuScreen.forId(3));
         } else {
            synchronized(GameController.loadLock) {
               GameController.loadProgress = 3;
               GameController.loadProgress = 4;
               Display.setCurrent(MenuScreen.forId(5));
            }
         }
         break;
      case 6:
      case 7:
         synchronized(GameController.loadLock) {
            // Action 6 enables sound and 7 disables it. loadProgress 5 releases the first wait in
            // changeState(1). With splashStep 0 (loader already at phase 4) the fall-through shows
            // step 1 directly; with -1 it shows step 0.
            SoundPlayer.setEnabled(action == 6);
            GameController.loadProgress = 5;
            GameController.loadLock.notify();
            GameController.splashStep = GameController.loadPhase == 4?0:-1;
         }
      case 8:
         // walk through the start-up splash screens, then release the loader
         if(GameController.splashStep >= 2) {
            // Clears the action of the splash still on screen, which steps 1 and 2 set to 8.
            if(Display.current() instanceof SplashScreen) {
               ((SplashScreen)Display.current()).action = -1;
            }

            synchronized(GameController.loadLock) {
               // loadProgress 7 ends the second wait in changeState(1); the notify happens only
               // once the loader has set phase 5.
               GameController.loadProgress = 7;
               if(GameController.loadPhase == 5) {
                  GameController.loadLock.notify();
               }
            }
         } else {
            GameController.loadProgress = 6;
            ++GameController.splashStep;
            // From -1 the steps run 0 (text, no action or fade), 1 (image 146, fade 2000), then 2
            // (text 145, fade 3000). The call after step 2 ends the sequence with loadProgress 7.
            final int[] imageIds = new int[]{-1, 146, 145};
            final int[] colors = new int[]{16777215, 16777215, 0};
            final int[] fadeSteps = new int[]{0, 2000, 3000};
            SplashScreen splash;
            if(GameController.splashStep == 1) {
               splash = SplashScreen.ofImage(imageIds[GameController.splashStep], colors[GameController.splashStep]);
            } else {
               splash = SplashScreen.ofText(imageIds[GameController.splashStep], colors[GameController.splashStep]);
            }

            if(GameController.splashStep > 0) {
               splash.action = 8;
               splash.fading = true;
               splash.setFadeSteps(fadeSteps[GameController.splashStep]);
            }

            Display.setCurrent(splash);
         }
         break;
      case 9:
         // Opens menu 6 behind a splash; updateMenu sets screenState 2 when menu 6 is built.
         this.screenState = 1;
         Display.setCurrent(SplashScreen.forId(-1));
         Display.setCurrent(MenuScreen.forId(6));
         break;
      case 10:
         Display.refresh();
         break;
      case 11:
         // Rebuilds after a battle pause. It waits until the splash is really current, drops
         // groups 19 to 21 and every stage group, reloads the core assets and hands over to
         // restoreScreen.
         this.screenState = 1;
         Display.setCurrent(SplashScreen.forId(-1));
         SoundPlayer.silence();

         while(!(Display.current() instanceof SplashScreen)) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               ;
            }
         }

         MathUtil.unloadGroup(21);
         MathUtil.unloadGroup(19);
         MathUtil.unloadGroup(20);
         this.resetAssets();
         loadCoreAssets();
         this.restoreScreen();
         break;
      case 12:
      case 13:
         this.screenState = 1;
         // Action 12 with a saved level opens menu 4. Otherwise, and always for action 13,
         // resetGame overwrites the save and queued action 16 opens menu 1.
         if(action == 12 && this.saveLevel > 0) {
            Display.setCurrent(MenuScreen.forId(4));
            break;
         }

         this.firstVisit = true;
         this.resetGame();
         Display.setCurrent(SplashScreen.forId(-1));
         Display.queueAction(16, this);
         break;
      case 14:
         this.screenState = 1;
         Display.setCurrent(SplashScreen.forId(-1));
         // Action 14 starts level 0 and action 15 resumes saveLevel. newGame runs first so the
         // assets and BattleField exist before startGame enters the stage.
         this.newGame((byte)0);
         this.startGame((byte)0);
         break;
      case 15:
         this.screenState = 1;
         Display.setCurrent(SplashScreen.forId(-1));
         this.newGame(this.saveLevel);
         this.startGame(this.saveLevel);
         break;
      case 16:
         Display.setCurrent(MenuScreen.forId(1));
         break;
      case 17:
         this.screenState = 1;
         // Stops the game, then waits for the splash to be current before unloading the stage
         // groups. It then loads group 18 and shows menu 2.
         this.gameInProgress = false;
         Display.setCurrent(SplashScreen.forId(-1));

         while(!(Display.current() instanceof SplashScreen)) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.resetAssets();
         MathUtil.loadGroup(18);
         Display.setCurrent(MenuScreen.forId(2));
         this.screenState = 2;
         break;
      case 18:
         this.screenState = 1;
         this.gameInProgress = false;
         Display.setCurrent(SplashScreen.forId(-1));
         // Only a level above 0 is written back, so leaving from level 0 keeps the existing
         // record.
         if(this.saveLevel > 0) {
            this.saveGame();
         }

         SoundPlayer.silence();

         // Waits until a splash or menu is current, then reloads and restarts saveLevel; action 20
         // reaches here after setting saveLevel 8.
         while(!(Display.current() instanceof SplashScreen) && !(Display.current() instanceof MenuScreen)) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.resetAssets();
         MathUtil.unloadGroup(19);
         MathUtil.unloadGroup(20);
         this.newGame(this.saveLevel);
         this.startGame(this.saveLevel);
         break;
      case 19:
         this.saveLevel = 0;
         this.showTutorial = true;
         Display.setCurrent(MenuScreen.forId(7));
         break;
      case 20:
         BattleField.changed = false;
         // Puts level 8 in both saveLevel and saveData[0] and clears changed. Queued action 18
         // then saves and starts level 8, which plays track 26.
         this.saveLevel = 8;
         GameController.saveData[0] = 8;
         Display.queueAction(18, this);
         break;
      case 21:
         // Charges BattleField.score for the offer whose id is in BattleField.lastDialog. When the
         // score is too short, notEnough is set and nothing else changes.
         int notEnough = 0;
         switch(BattleField.lastDialog) {
         case 26:
            if(BattleField.score >= 100) {
               BattleField.weapon = 1;
               BattleField.score -= 100;
            } else {
               notEnough = 1;
            }
            break;
         case 27:
            // Each health tier raises maxHealth by 10 and refills health: 50 costs 5, 60 costs 10,
            // 70 costs 20, 80 costs 40 and 90 costs 80. For example, score 25 at maxHealth 70 ends
            // with maxHealth and health 80 and score 5. At any other maxHealth nothing changes,
            // notEnough stays 0 and control goes on to case 22.
            if(BattleField.maxHealth == 50) {
               if(BattleField.score >= 5) {
                  BattleField.maxHealth += 10;
                  BattleField.health = BattleField.maxHealth;
                  BattleField.score -= 5;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxHealth == 60) {
               if(BattleField.score >= 10) {
                  BattleField.maxHealth += 10;
                  BattleField.health = BattleField.maxHealth;
                  BattleField.score -= 10;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxHealth == 70) {
               if(BattleField.score >= 20) {
                  BattleField.maxHealth += 10;
                  BattleField.health = BattleField.maxHealth;
                  BattleField.score -= 20;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxHealth == 80) {
               if(BattleField.score >= 40) {
                  BattleField.maxHealth += 10;
                  BattleField.health = BattleField.maxHealth;
                  BattleField.score -= 40;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxHealth == 90) {
               if(BattleField.score >= 80) {
                  BattleField.maxHealth += 10;
                  BattleField.health = BattleField.maxHealth;
                  BattleField.score -= 80;
               } else {
                  notEnough = 1;
               }
            }
            break;
         case 28:
            // Same tier table for maxEnergy, refilling energy.
            if(BattleField.maxEnergy == 50) {
               if(BattleField.score >= 5) {
                  BattleField.maxEnergy += 10;
                  BattleField.energy = BattleField.maxEnergy;
                  BattleField.score -= 5;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxEnergy == 60) {
               if(BattleField.score >= 10) {
                  BattleField.maxEnergy += 10;
                  BattleField.energy = BattleField.maxEnergy;
                  BattleField.score -= 10;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxEnergy == 70) {
               if(BattleField.score >= 20) {
                  BattleField.maxEnergy += 10;
                  BattleField.energy = BattleField.maxEnergy;
                  BattleField.score -= 20;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxEnergy == 80) {
               if(BattleField.score >= 40) {
                  BattleField.maxEnergy += 10;
                  BattleField.energy = BattleField.maxEnergy;
                  BattleField.score -= 40;
               } else {
                  notEnough = 1;
               }
            } else if(BattleField.maxEnergy == 90) {
               if(BattleField.score >= 80) {
                  BattleField.maxEnergy += 10;
                  BattleField.energy = BattleField.maxEnergy;
                  BattleField.score -= 80;
               } else {
                  notEnough = 1;
               }
            }
            break;
         case 29:
            // Cases 29 and 30 only deduct 3 and 5 here.
            if(BattleField.score >= 3) {
               BattleField.score -= 3;
            } else {
               notEnough = 1;
            }
            break;
         case 30:
            if(BattleField.score >= 5) {
               BattleField.score -= 5;
            } else {
               notEnough = 1;
            }
            break;
         case 31:
            if(BattleField.score >= 100) {
               // Each item purchase stores the slot number in that same slot, so slot 3 gets 3.
               BattleField.inventory[3] = 3;
               BattleField.score -= 100;
            } else {
               notEnough = 1;
            }
            break;
         case 32:
            if(BattleField.score >= 100) {
               BattleField.inventory[4] = 4;
               BattleField.score -= 100;
            } else {
               notEnough = 1;
            }
            break;
         case 33:
            if(BattleField.score >= 70) {
               BattleField.inventory[5] = 5;
               BattleField.score -= 70;
            } else {
               notEnough = 1;
            }
            break;
         case 34:
            if(BattleField.score >= 100) {
               BattleField.inventory[6] = 6;
               BattleField.score -= 100;
            } else {
               notEnough = 1;
            }
            break;
         case 35:
            if(BattleField.score >= 30) {
               BattleField.inventory[7] = 7;
               BattleField.score -= 30;
            } else {
               notEnough = 1;
            }
            break;
         // 98 has no cost, so it always continues into case 22 with lastDialog still 98.
         case 98:
            BattleField.changed = true;
            GameController.saveData[14] = 1;
            BattleField.executeEvent(4);
         }

         Popup[] popups;
         MessageBox box;
         // A failed purchase shows text 37 in a box built with the shop menu, and break skips case
         // 22 so the dialog is not closed.
         if(notEnough != 0) {
            (popups = new Popup[1])[0] = new Popup(MathUtil.text(37), GameScreen.screenWidth * 80 / 100, 2);
            box = new MessageBox(popups, popups[0].height, (MenuScreen)source, MathUtil.text(3));
            Display.setCurrent(box);
            break;
         }
      case 22:
         // Closes the dialog. Declining dialog 98 (action 22 rather than 21) undoes its event:
         // changed and saveData[14] go back to 0, event 6 runs, autoFire is turned off and weapon
         // becomes 99.
         this.screenState = 1;
         if(BattleField.lastDialog == 98 && action == 22) {
            BattleField.changed = false;
            GameController.saveData[14] = 0;
            BattleField.executeEvent(6);
            BattleField.autoFire = false;
            BattleField.weapon = 99;
            BattleField.needsRedraw = true;
         }

         BattleField.lastDialog = -1;
         Display.setCurrent(gameScreen);
         this.screenState = 3;

         // Waits until BattleField is current before clearing transitioning, so paint stays idle
         // through the switch.
         while(!(Display.current() instanceof BattleField)) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               ;
            }
         }

         GameController.transitioning = false;
         break;
      case 23:
         break;
      case 24:
         // Ends the game and returns to a menu with saveLevel 0. BattleField.changed selects group
         // 20 with menu 9, or group 19 with menu 8; paint draws frame 662 for id 9 and 661 for id
         // 8.
         this.gameInProgress = false;
         this.screenState = 1;
         Display.setCurrent(SplashScreen.forId(-1));
         SoundPlayer.silence();

         while(!(Display.current() instanceof SplashScreen)) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.saveLevel = 0;
         this.resetAssets();
         MathUtil.unloadGroup(21);
         if(BattleField.changed) {
            MathUtil.loadGroup(20);
            Display.setCurrent(MenuScreen.forId(9));
         } else {
            MathUtil.loadGroup(19);
            Display.setCurrent(MenuScreen.forId(8));
         }

         this.screenState = 2;
         break;
      case 25:
         this.gameInProgress = false;
         this.screenState = 1;
         // Waits for the display to become empty rather than a splash, then loads group 21 and
         // shows menu 10.
         Display.setCurrent(null);
         SoundPlayer.silence();

         while(Display.current() != null) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.resetAssets();
         MathUtil.loadGroup(21);
         Display.setCurrent(MenuScreen.forId(10));
         this.screenState = 2;
         break;
      default:
         break;
      }

   }

   /**
    * Popups are 80% of the screen wide, e.g. 192 on a 240-wide screen. Ids 40 and 49 add a second,
    * image-only popup (638, 640), and the box height is the sum of both. A positive iconQueue[0]
    * is attached to the first popup.
    */
   public static final void showMessage(final int id, final String[] params) {
      final String message = params == null?MathUtil.text(id):MathUtil.format(id, params);
      Popup[] popups;
      if(id != 40 && id != 49) {
         popups = new Popup[1];
      } else {
         popups = new Popup[2];
      }

      if(BattleField.iconQueue[0] > 0) {
         popups[0] = new Popup(message, GameScreen.screenWidth * 80 / 100, 2, BattleField.iconQueue[0]);
      } else {
         popups[0] = new Popup(message, GameScreen.screenWidth * 80 / 100, 2);
      }

      MessageBox box;
      if(id == 40) {
         popups[1] = new Popup("", GameScreen.screenWidth * 80 / 100, 2, 638);
         box = new MessageBox(popups, popups[0].height + popups[1].height, gameScreen, MathUtil.text(3));
      } else if(id == 49) {
         popups[1] = new Popup("", GameScreen.screenWidth * 80 / 100, 2, 640);
         box = new MessageBox(popups, popups[0].height + popups[1].height, gameScreen, MathUtil.text(3));
      } else {
         box = new MessageBox(popups, popups[0].height, gameScreen, MathUtil.text(3));
      }

      // The box is recorded in BattleField.currentScreen as well as shown; showDialog ends with
      // the same four BattleField resets.
      BattleField.currentScreen = box;
      Display.setCurrent(box);
      BattleField.combo = 0;
      BattleField.useItemHeld = false;
      BattleField.fastMode = true;
      BattleField.needsRedraw = true;
   }

   /**
    * Builds a shop or event dialog. It holds an optional queued icon, the message, an item image
    * for ids 31 to 35, and the score with icon 160 for every id but 98. Item 0 fires action 21
    * (buy) and item 1 fires action 22 (close). transitioning stays true until case 22 returns to
    * BattleField.
    */
   public final void showDialog(final int id, final String[] params) {
      this.screenState = 1;

      // With params null the plain text is used; otherwise params fill in the formatted text of
      // this id.
      String message = params == null?MathUtil.text(id):MathUtil.format(id, params);

      final MenuScreen menu;
      if(id == 98) {
         menu = new MenuScreen(MathUtil.text(108), -1);
      } else {
         menu = new MenuScreen(MathUtil.text(36), -1);
      }

      if(BattleField.iconQueue[0] > 0) {
         menu.add(new Popup("", menu.width, 2, BattleField.iconQueue[0]));
      }

      menu.add(new Popup(message, menu.width, 2));
      switch(id) {
      case 31:
         menu.add(new Popup("", menu.width, 2, 641));
         break;
      case 32:
         menu.add(new Popup("", menu.width, 2, 642));
         break;
      case 33:
         menu.add(new Popup("", menu.width, 2, 643));
         break;
      case 34:
         menu.add(new Popup("", menu.width, 2, 644));
         break;
      case 35:
         menu.add(new Popup("", menu.width, 2, 645));
      }

      if(id != 98) {
         menu.add(new Popup(String.valueOf(BattleField.score), menu.width, 2, 160));
      }

      menu.addItem(0, MathUtil.text(4), 21, -1);
      menu.addItem(1, MathUtil.text(5), 22, 3);
      BattleField.currentScreen = menu;
      Display.setCurrent(menu);
      GameController.transitioning = true;
      BattleField.combo = 0;
      BattleField.useItemHeld = false;
      BattleField.fastMode = true;
      BattleField.needsRedraw = true;
      this.screenState = 2;
   }

   /**
    * Adjusts a menu each time it is built, keyed by menu id. Menu 0 without a running game or
    * saved level drops item 0, and unless it is the first visit after a reset it also moves the
    * cursor one down. With a game or save, cursor 1 moves to 0. Menu 0 also restarts the title
    * animation at frame 139.
    */
   public final void updateMenu(MenuScreen menu, int id) {
      menu.addText("", -1);
      menu.scroll = 0;
      if(id == 0) {
         if(!this.gameInProgress && this.saveLevel == 0) {
            if(this.firstVisit) {
               this.firstVisit = false;
            } else {
               menu.setSelected(menu.cursor + 1);
            }

            menu.clear(0);
         } else if(menu.cursor == 1) {
            menu.setSelected(0);
         }

         this.animFrame = 139;
      }

      if(id == 3) {
         // Menu 3 adds text 9 and sets value 0 to 1 or 0 from the sound state.
         menu.add(new Popup(MathUtil.text(9), menu.width, 3), 3);
         menu.setValue(0, SoundPlayer.isEnabled()?1:0);
      }

      if(id == 6) {
         this.screenState = 2;
      }

      if(id == 7) {
         // The flag from action 19 adds one extra item with action 11 and puts the cursor on it,
         // once.
         if(this.showTutorial) {
            menu.addItem(0, MathUtil.text(3), 11, -1);
            menu.add(MathUtil.text(3), 0);
            menu.setCursor(1);
            this.showTutorial = false;
         }

         menu.setValue(0, MathUtil.format(18, new String[]{"v1.15"}));
      }

      if(id == 1) {
         statusLabel = new Popup(MathUtil.text(38), menu.width, 2);
         menu.add(statusLabel);
      }

      if(id == 2) {
         menu.add(new Popup("", menu.width, 2, 639));
      }

      if(id == 10 || id == 9 || id == 8) {
         menu.scroll = 0;
      }

   }

   /**
    * Ids 8, 9 and 10 draw frames 661 to 663 centred, with 663 measured from the bottom. Other ids
    * draw the title scene once loading is done: two backdrop frames, the sprites (moved here), a
    * random pulse and the cycling animFrame.
    */
   public final void paint(final Graphics graphics, final int id) {
      if(id == 8) {
         MathUtil.drawFrame(GameScreen.screenWidth >> 1, MathUtil.getValue(661, 5), 661, graphics);
      } else if(id == 9) {
         MathUtil.drawFrame(GameScreen.screenWidth >> 1, MathUtil.getValue(662, 5), 662, graphics);
      } else if(id == 10) {
         MathUtil.drawFrame(GameScreen.screenWidth >> 1, GameScreen.screenHeight - MathUtil.getValue(663, 5), 663, graphics);
      } else {
         if(GameController.transitioning || GameController.loadProgress < 7 && GameController.loadPhase < 5) {
            return;
         }

         MathUtil.drawFrame(GameScreen.screenWidth >> 1, MathUtil.getValue(137, 5), 137, graphics);
         MathUtil.drawFrame(GameScreen.screenWidth >> 1, MathUtil.getValue(138, 5) + 0, 138, graphics);

         for(int i = 0; i < this.sprites.length; ++i) {
            this.updateSprite(i);
         }

         // Each paint has about a 1 in 100 chance of starting a pulse.
         if(!this.pulsing && Math.abs(this.random.nextInt()) % 100 == 0) {
            this.pulsing = true;
         }

         if(this.pulsing) {
            // Brightness climbs by 1 per paint to 255, then falls back to 35, where the pulse
            // stops. Green and blue stay 58% and 12% of red, so level 100 gives (100, 58, 12).
            this.pulseLevel += this.pulseStep;
            if(this.pulseLevel >= 255) {
               this.pulseStep = -1;
            } else if(this.pulseLevel <= 35) {
               this.pulsing = false;
               this.pulseStep = 1;
            }

            graphics.setColor(this.pulseLevel, 58 * this.pulseLevel / 100, 12 * this.pulseLevel / 100);
            graphics.drawRect((GameScreen.screenWidth >> 1) - MathUtil.getValue(137, 4) + MathUtil.getValue(137, 2) * 87 / 100, 70 * MathUtil.getValue(137, 3) / 100, 1, 1);
         }

         // The truncated millis difference can come out negative, hence abs; the frame advances
         // only after more than 300 ms.
         if(Math.abs((int)(System.currentTimeMillis() - this.lastFrameTime)) > 300) {
            ++this.animFrame;
            if(this.animFrame > 141) {
               this.animFrame = 139;
            }

            this.lastFrameTime = System.currentTimeMillis();
         }

         MathUtil.drawFrame(GameScreen.screenWidth >> 1, MathUtil.getValue(137, 5), this.animFrame, graphics);

         for(int i = 0; i < this.sprites.length; ++i) {
            MathUtil.drawFrame(this.sprites[i][0], this.sprites[i][1], this.sprites[i][2], graphics);
         }
      }

   }

   /**
    * Moves a sprite at most once every 200 ms. x steps by 1 in its direction, which flips once x
    * passes spriteMinX + spriteRange or drops below spriteMinX. With a 3 in 10 chance, y also
    * shifts by nextRandom() % 4 (-3 to 3), showing frame 143 for a negative shift and 144
    * otherwise. Without the shift it shows frame 142.
    */
   public final void updateSprite(final int index) {
      if((int)(System.currentTimeMillis() - this.sprites[index][4]) < 200) {
         return;
      } else {
         this.sprites[index][4] = (int)System.currentTimeMillis();
         if(this.sprites[index][0] > this.spriteMinX + this.spriteRange) {
            this.sprites[index][3] = 1;
         } else if(this.sprites[index][0] < this.spriteMinX) {
            this.sprites[index][3] = 0;
         }

         if(this.sprites[index][3] == 0) {
            ++this.sprites[index][0];
         } else {
            --this.sprites[index][0];
         }

         if(Math.abs(this.random.nextInt() % 10) > 6) {
            int offset = this.nextRandom() % 4;
            this.sprites[index][1] += offset;
            if(offset < 0) {
               this.sprites[index][2] = 143;
            } else {
               this.sprites[index][2] = 144;
            }

            // A y that leaves [groundY, 2*groundY] is pushed back by the same amount. For example,
            // with groundY 28, y 30 plus offset -3 gives 27, which returns to 30.
            if(this.sprites[index][1] < this.groundY) {
               this.sprites[index][1] += Math.abs(offset);
            } else if(this.sprites[index][1] > this.groundY << 1) {
               this.sprites[index][1] -= Math.abs(offset);
            }

         } else {
            this.sprites[index][2] = 142;
         }
      }
   }

   public final int nextRandom() {
      return this.random.nextInt();
   }

   private void loadCoreAssets() {
      MathUtil.beginLoad(1);
   }

   private void releaseAssets() {
      MathUtil.unloadGroup(1);
   }

   /**
    * Level data and entities load only when no game is running, so a running game keeps its state.
    */
   private void prepareLevel(final int level) {
      if(!this.gameInProgress) {
         BattleField.loadLevel(level);
         BattleField.loadEntities(level);
      }

   }

   /**
    * Loads the shared stage groups, then one group chosen by stage. Stages 0, 3 and 4 use 15.
    * Stage 1 uses 16 and, by falling through, 14. Stage 2 uses 14, and any other stage uses 13.
    */
   private void loadStageAssets(final int stage) {
      MathUtil.loadGroup(1);
      MathUtil.loadGroup(10);
      MathUtil.loadGroup(11);
      MathUtil.loadGroup(18);
      MathUtil.loadGroup(2);
      MathUtil.loadGroup(3);
      MathUtil.loadGroup(12);
      MathUtil.loadGroup(17);
      // previousLevel replaces stage under the same condition playLevelMusic uses.
      int group = stage;
      if(BattleField.attackPending && BattleField.messageVisible) {
         group = BattleField.previousLevel;
      }

      switch(group) {
      case 0:
      case 3:
      case 4:
         MathUtil.loadGroup(15);
         return;
      case 1:
         MathUtil.loadGroup(16);
      case 2:
         MathUtil.loadGroup(14);
         break;
      default:
         MathUtil.loadGroup(13);
         return;
      }

   }

   /**
    * Clears BattleField caches and unloads every group loadStageAssets can load, so the next stage
    * starts from nothing.
    */
   private void resetAssets() {
      BattleField.clearCaches();
      MathUtil.unloadGroup(1);
      MathUtil.unloadGroup(10);
      MathUtil.unloadGroup(11);
      MathUtil.unloadGroup(18);
      MathUtil.unloadGroup(2);
      MathUtil.unloadGroup(3);
      MathUtil.unloadGroup(12);
      MathUtil.unloadGroup(17);
      MathUtil.unloadGroup(14);
      MathUtil.unloadGroup(13);
      MathUtil.unloadGroup(16);
      MathUtil.unloadGroup(15);
   }

   /**
    * Group 1 is released and then reloaded by loadStageAssets. The BattleField is created once and
    * reused by later games.
    */
   private void newGame(final byte level) {
      SoundPlayer.silence();
      MathUtil.unloadGroup(21);
      this.releaseAssets();
      this.loadStageAssets(level);
      if(gameScreen == null) {
         gameScreen = new BattleField();
      }

      this.prepareLevel(level);
   }

   /**
    * Loads each sound of group 2 into SoundPlayer under its resource id, once per controller.
    */
   private void loadResources() {
      if(!this.initialized) {
         this.initialized = true;
         MathUtil.beginLoad(2);
         final short[] ids = MathUtil.groupIds(2);

         for(int i = 0; i < ids.length; ++i) {
            SoundPlayer.loadSound((byte[])MathUtil.resource(ids[i]), ids[i]);
         }

         MathUtil.endLoad(2);
      }
   }

   private void loadGame() {
      // record layout: level, two bytes of saveValue, then saveData
      try {
         // Any exception, such as a missing or short record, falls through to the defaults below.
         byte[] record = Display.readRecord("game");
         int pos = 0;
         this.saveLevel = record[pos++];
         // Masking with 255 reads each byte as 0 to 255, so bytes 1 and 44 give 256 + 44 = 300.
         GameController.saveValue = (short)(((record[pos++] & 255) << 8) + (record[pos++] & 255));

         for(byte i = 0; i < GameController.saveData.length; ++i) {
            GameController.saveData[i] = record[pos++];
         }

      } catch (Exception e) {
         GameController.saveData[1] = 50;
         GameController.saveData[2] = 50;
         GameController.saveData[3] = 50;
         GameController.saveData[4] = 50;

         // i runs from 1 to 7, filling indexes 6 to 12 with 99; index 7 is then overwritten with
         // 2.
         for(byte i = 1; i < 8; ++i) {
            GameController.saveData[5 + i] = 99;
         }

         GameController.saveData[5] = 0;
         GameController.saveData[7] = 2;
      }
   }

   public final void saveGame() {
      // 18 bytes: the level, the saveValue high byte then low byte, then the 15 saveData bytes in
      // order. A failed write is ignored.
      byte[] record = new byte[]{this.saveLevel, (byte)(GameController.saveValue >> 8), (byte)GameController.saveValue, GameController.saveData[0], GameController.saveData[1], GameController.saveData[2], GameController.saveData[3], GameController.saveData[4], GameController.saveData[5], GameController.saveData[6], GameController.saveData[7], GameController.saveData[8], GameController.saveData[9], GameController.saveData[10], GameController.saveData[11], GameController.saveData[12], GameController.saveData[13], GameController.saveData[14]};

      try {
         Display.writeRecord(record, "game");
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Restores progress to defaults and writes them at once, so the old save is gone even if no
    * game starts.
    */
   private void resetGame() {
      GameController.saveValue = 0;
      this.saveLevel = 0;
      if(GameController.gameScreen != null) {
         BattleField.currentLevel = 0;
      }

      byte i;
      for(i = 0; i < GameController.saveData.length; ++i) {
         GameController.saveData[i] = 0;
      }

      GameController.saveData[1] = 50;
      GameController.saveData[2] = 50;
      GameController.saveData[3] = 50;
      GameController.saveData[4] = 50;

      for(i = 1; i < 8; ++i) {
         GameController.saveData[5 + i] = 99;
      }

      GameController.saveData[5] = 0;
      GameController.saveData[7] = 2;
      GameController.saveData[14] = 0;
      this.gameInProgress = false;
      this.saveGame();
   }

   /**
    * Puts back the paused screen, or menu 0 when none is kept, and picks music while input is
    * enabled. With no saved screen it plays 22. Menus with id -1 play 23 for saved level 1 and 26
    * for level 8. Menus 8 to 10 are silenced, and other menus play 22. Non-menu screens leave the
    * sound as it is. It ends with screenState 2 and input enabled.
    */
   private void restoreScreen() {
      if(this.inputEnabled) {
         if(this.savedScreen == null) {
            SoundPlayer.play(22, -1);
         } else if(this.savedScreen instanceof MenuScreen) {
            if(((MenuScreen)this.savedScreen).id == -1) {
               if(this.saveLevel == 1) {
                  SoundPlayer.play(23, -1);
               } else if(this.saveLevel == 8) {
                  SoundPlayer.play(26, -1);
               }
            } else if(((MenuScreen)this.savedScreen).id != 9 && ((MenuScreen)this.savedScreen).id != 8 && ((MenuScreen)this.savedScreen).id != 10) {
               SoundPlayer.play(22, -1);
            } else {
               SoundPlayer.silence();
            }
         }
      }

      if(this.savedScreen == null) {
         Display.setCurrent(MenuScreen.forId(0));
      } else {
         Display.setCurrent(this.savedScreen);
         this.savedScreen = null;
      }

      this.inputEnabled = true;
      this.screenState = 2;
      this.resumePending = false;
   }

   /**
    * A pending pause runs action 11 instead. A new game is saved first unless level is 0; a
    * running game is reinitialised with mode 0 and elapsedTime 0.
    */
   private void startGame(final byte level) {
      if(this.resumePending) {
         Display.queueAction(11, this);
      } else {
         if(!this.gameInProgress) {
            if(level > 0) {
               this.saveGame();
            }

            // A fresh start enters the stage before initLevel; setting gameInProgress afterwards
            // stops prepareLevel from reloading the level later.
            BattleField.enterStage(level);
            BattleField.initLevel();
            this.gameInProgress = true;
         } else {
            BattleField.initLevel();
            BattleField.mode = 0;
            BattleField.elapsedTime = 0;
         }

         BattleField.forceExit = false;
         BattleField.combo = 0;
         // Shows whatever BattleField.currentScreen holds after initLevel.
         Display.setCurrent(BattleField.currentScreen);
         BattleField.fastMode = true;
         this.playLevelMusic(level);
         BattleField.combo = 0;
         BattleField.useItemHeld = false;
         BattleField.needsRedraw = true;
         this.screenState = 3;
      }
   }

   /**
    * Plays only while input is enabled. Level 1 plays 24 once saveData[0] is 1 or changed is set,
    * else 23. Level 2 plays 24, levels 5 to 8 play 26, and all others play 25. With an attack
    * pending and a message visible, previousLevel picks the track instead, so previousLevel 6
    * gives 26.
    */
   public final void playLevelMusic(byte level) {
      if(this.inputEnabled) {
         SoundPlayer.silence();
         if(BattleField.attackPending && BattleField.messageVisible) {
            level = BattleField.previousLevel;
         }

         switch(level) {
         case 1:
            if(GameController.saveData[0] == 1 || BattleField.changed) {
               SoundPlayer.play(24, -1);
            } else {
               SoundPlayer.play(23, -1);
            }
            break;
         case 2:
            SoundPlayer.play(24, -1);
            break;
         case 5:
         case 6:
         case 7:
         case 8:
            SoundPlayer.play(26, -1);
            break;
         default:
            SoundPlayer.play(25, -1);
         }
      }

   }
}
