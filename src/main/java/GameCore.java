/*
 * Runs the application's control flow: it receives life-cycle events and menu commands, switches
 * between menus, splash sprites and the BattleEngine screen, and keeps the language and progress
 * records. At startup, the event-1 path runs in onLifecycle while commands 4 to 8 arrive through
 * onCommand, and the two meet through loadLock, loadStage and loadState. The phase field is 3
 * while the battle screen is current, 2 once a menu is shown, and 1 during switches. The saved
 * progress is chapter, savedScore and saveData, which loadSave, saveGame and resetSave read and
 * write as one 18-byte "game" record.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores each new object in the static instance field, so the last one created is
 * the one other code reaches.
 */
public final class GameCore {

	/** saved preferrences */
	private static int languageIndex = -1;
	/**
	 * This is the startup path's progress: 1 at first, 4 after resource group 0 is loaded, and 5
	 * once assets are loaded and it is waiting for the splashes to end.
	 */
	private static int loadStage = 1;
	/**
	 * This is the command side's progress: 4 after a language is applied, 5 after the music
	 * choice, 6 while splashes run and 7 when they are done; the startup path waits on loadLock
	 * until it passes 4 and then reaches 7.
	 */
	private static int loadState = 1;
	private static Object loadLock = new Object();
	/**
	 * This is the splash table index used by command 8; it is incremented before use, so -1 leads
	 * to step 0.
	 */
	private static int splashStep = -1;

	/**
	 * This is set when a pause arrives during phase 1, so that the next resume, or startGame, does
	 * not redo the screen switch.
	 */
	private boolean resumePending = false;
	private boolean isForeground = true;
	/**
	 * This is the sound id that resumeScreen chose while in the background; the resume event plays
	 * it.
	 */
	private int pendingMusic = -1;
	/**
	 * This is the screen that was current when a pause came outside battle; resumeScreen shows it
	 * again and clears it.
	 */
	private GameBase savedScreen = null;
	public int phase = 1;
	public boolean gameLoaded = false;
	/** battle controller instance */
	public static BattleEngine gameState = null;
	public static GameCore instance;
	/** save-game byte array */
	public static byte[] saveData = new byte[15];
	/**
	 * This is stored big-endian in record bytes 1 and 2.
	 */
	public static short savedScore;
	private static InfoPanel infoLabel;
	private boolean restartPending;
	private boolean showTutorial;
	private static boolean inDialog;
	private int frame;
	private long lastFrameTime;
	/**
	 * Each of the three rows holds x, y, sprite id (74, 75 or 76), horizontal direction (0 to the
	 * right, 1 to the left) and the last update time in milliseconds cut to int.
	 */
	private int[][] particles;
	/**
	 * The particles are kept vertically between baseY and 2*baseY, and horizontally between baseX
	 * and baseX+spanX.
	 */
	private int baseY;
	private int baseX;
	private int spanX;
	/**
	 * The glow rises by glowStep from 35 to 255 and falls back, while glowing is true.
	 */
	private int glowLevel;
	private int glowStep;
	private boolean glowing;
	/** randomizer */
	public Random random = new Random();

	private boolean assetsLoaded = false;
	public byte chapter = 0;

	public static final short[] spriteIds = {27, 28, 29, 30, 31, 32, 32, 32, 33, 33};
	public static final short[] spriteIdsAlt = {34, 35, 36, 37, 38, 39, 40, 41, 42, 43};

	/**
	 * Init controller singleton.
	 */
	public GameCore() {
		GameCore.instance = this;
	}

	/**
	 * Create localized preferrences menu.
	 */
	private Menu createLanguageMenu(int p_index) {
		Menu r_menu;
		// When p_index is -1, the title and the OK label are literal text rather than MathUtil
		// strings, and no second command is added.
		r_menu = new Menu(p_index == -1 ? "Language" : MathUtil.getString(9), -1);
		r_menu.addCommand(0, p_index == -1 ? "OK" : MathUtil.getString(0), 4, -1);
		if (p_index >= 0) r_menu.addCommand(1, MathUtil.getString(2), 1, 3);

		// Each entry is a display name, optionally followed by ';' and a locale prefix. For
		// example, "Francais;fr" on a device whose locale is "fr-FR" gives the row "Francais", and
		// that row is preselected.
		String r_parts[] = MathUtil.getLanguageNames();
		int r_end;
		String r_lang = System.getProperty("microedition.locale");
		if (r_lang != null) r_lang = r_lang.substring(0, 2);

		for(int i = 0; i < r_parts.length; i++) {
			if ((r_end = r_parts[i].indexOf(';')) == -1) r_end = r_parts[i].length();
			r_menu.addItem(new InfoPanel(r_parts[i].substring(0, r_end), r_menu.width, 3), -1);
			// When p_index is -1, this compares the text after ';' with the first two characters
			// of the device locale. Once a row matches, p_index becomes that row, so no later
			// entry can match and the first match wins.
			if (i == p_index || (r_end < r_parts[i].length() && p_index == -1 && r_lang != null && r_parts[i].substring(r_end + 1).startsWith(r_lang))) {
				r_menu.select(i);
				p_index = i;
			}
		}
		return r_menu;
	}

	/**
	 * Handle life-cycle events.
	 */
	public final void onLifecycle(int p_event) {
		switch(p_event) {
			// On resume, a pause taken in phase 1 only clears the flag. In battle, control goes
			// through ScreenManager.go with 11; otherwise resumeScreen brings back the saved
			// screen and its music.
			case 3:
				isForeground = true;
				if (pendingMusic != -1) SoundManager.playSound(pendingMusic, -1);
				if (resumePending) {
					resumePending = false;
				} else {
					if (phase == 3) {
						ScreenManager.go(11, this);
					} else {
						resumeScreen();
					}
				}
			break;
			case 4:
				saveGame();
				SoundManager.stopSounds();
			break;
			// On pause outside phase 1, this keeps what is needed to come back and then blanks the
			// screen. In battle, the current mode is copied into chapter and the saved screen is
			// dropped, so resume goes through 11.
			case 2:
				isForeground = false;
				if (phase != 1) {
					resumePending = false;
					if (phase == 3) {
						chapter = BattleEngine.currentMode;
						BattleEngine.backdropStyle = 1;
						savedScreen = null;
					} else {
						savedScreen = ScreenManager.getCurrent();
					}
					ScreenManager.setCurrent((GameBase)null);
					SoundManager.stopMusic();
				} else {
					resumePending = true;
				}
			break;
			// Startup shows the language menu (3) when no language is stored, or screen 5
			// otherwise. It then loads group 0 and, holding loadLock, marks loadStage 4. If the
			// music choice already set loadState to 5, the splashes are started here through
			// go(8).
			case 1:
				SoundManager.setMusicEnabled(false);
				try {
					languageIndex = ScreenManager.readRecord("lang")[0];
				} catch (Exception p_exception) { languageIndex = -1; }
				ScreenManager.go(languageIndex == -1 ? 3 : 5, this);
				MathUtil.loadGroup(0);
				synchronized(loadLock) {
					loadStage = 4;
					if (loadState == 5) ScreenManager.go(8, this);
				}
				MathUtil.setStage(2);
				Menu.setListener(this);
				Menu.softKeyLeft = 67;
				Menu.softKeyRight = 68;
				loadSave();
				loadSounds();
				glowLevel = 35;
				glowStep = 1;
				// The particle area is derived from sprite 69's values. For example, with width
				// 240, value 4 = 60, value 2 = 100 and value 3 = 50: baseX = 120-60+4 = 64, baseY
				// = 14 and spanX = 26. spanX and baseY must be nonzero, or the modulo below
				// throws.
				baseX = (GameBase.width >> 1) - MathUtil.getValue(69, 4) + ((MathUtil.getValue(69, 2) << 2) / 100);
				baseY = (28 * MathUtil.getValue(69, 3) / 100);
				spanX = (26 * MathUtil.getValue(69, 2) / 100);
				particles = new int[3][5];
				for(int i = 0; i < particles.length; i++) {
					particles[i][0] = baseX + Math.abs(random.nextInt() % spanX);
					particles[i][1] = baseY + Math.abs(random.nextInt() % baseY);
					particles[i][2] = 74;
					particles[i][3] = Math.abs(random.nextInt() % 2);
					particles[i][4] = (int)System.currentTimeMillis();
				}
				// This blocks until command 6 or 7 sets loadState to 5 and notifies, that is,
				// until the music choice is made.
				synchronized(loadLock) {
					while (loadState <= 4) {
						try {
							loadLock.wait();
						} catch (InterruptedException p_exception) {}
					}
				}
				if (SoundManager.isMusicEnabled()) loadAssets();
				// This sets loadStage 5 under the lock so that command 8 knows to notify. If the
				// splashes already ended, loadState is 7 and the loop does not wait. Group 0 is
				// unloaded only after the main menu is the current screen.
				synchronized(loadLock) {
					loadStage = 5;
					while(loadState < 7) {
						try {
							loadLock.wait();
						} catch (InterruptedException p_exception) {}
					}
					resumeScreen();
					while (!(ScreenManager.getCurrent() instanceof Menu)) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException p_exception) {}
					}
					MathUtil.unloadGroup(0);
				}
			break;
		}
	}

	/**
	 * Handle menu actions.
	 */
	public final void onCommand(int p_cmd, Object p_src) {
		Menu r_menu = null;
		// r_menu stays null when the source is not a Menu.
		if (p_src instanceof Menu) r_menu = (Menu)p_src;

		switch(p_cmd) {
			case 2:
				// Music is on when the selected row's value is 1. Assets load at most once, behind
				// a backdrop, and then the menu is shown again.
				SoundManager.setMusicEnabled(r_menu.getValue(r_menu.selected) == 1);
				if (SoundManager.isMusicEnabled()) {
					ScreenManager.setCurrent(Sprite.createBackdrop(-1));
					loadAssets();
					SoundManager.playSound(21, -1);
					ScreenManager.setCurrent(r_menu);
				}
			break;
			case 3:
				ScreenManager.setCurrent(createLanguageMenu(languageIndex));
			break;
			case 4:
				// The selection is stored in the "lang" record, with write errors ignored, and
				// control falls through into 5 to apply it.
				languageIndex = r_menu.selected;
				try {
					ScreenManager.writeRecord(new byte[]{(byte)languageIndex}, "lang");
				} catch (Exception p_exception) {}
			case 5:
				/* apply the selected language */
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				MathUtil.setLevel(languageIndex);
				MathUtil.releaseGroup(0);
				MathUtil.setStage(0);
				// After startup, settings menu 3 is shown. During startup, menu 5 follows the
				// language choice and loadState moves to 4.
				if (loadStage == 5) {
					ScreenManager.setCurrent(Menu.createMenu(3));
				} else {
					synchronized(loadLock) {
						loadState = 3;
						loadState = 4;
						ScreenManager.setCurrent(Menu.createMenu(5));
					}
				}
			break;
			case 6:
			case 7:
				// This records the music choice, wakes the startup path and falls into 8. If group
				// 0 is already loaded, splashStep starts at 0, so the first visible splash is step
				// 1. Otherwise it starts at -1, and step 0 is a plain sprite with id -1 until
				// startup calls go(8).
				synchronized(loadLock) {
					SoundManager.setMusicEnabled(p_cmd == 6);
					loadState = 5;
					loadLock.notify();
					splashStep = loadStage == 4 ? 0 : -1;
				}
			case 8:
				/* show the next splash screen or finish the splash sequence */
				if (splashStep < 2) {
					loadState = 6;
					splashStep++;
					int r_enuIds[] = {-1, 88, 110};
					int r_colors[] = {0x00ffffff, 0x00ffffff, 0};
					int r_durations[] = {0, 2000, 3000};
					Sprite r_anm;
					if (splashStep == 1) {
						r_anm = Sprite.createColored(r_enuIds[splashStep], r_colors[splashStep]);
					} else {
						r_anm = Sprite.createPlain(r_enuIds[splashStep], r_colors[splashStep]);
					}
					if (splashStep > 0) {
						r_anm.state = 8;
						r_anm.fading = true;
						r_anm.setDuration(r_durations[splashStep]);
					}
					ScreenManager.setCurrent(r_anm);
				} else {
					if (ScreenManager.getCurrent() instanceof Sprite) ((Sprite)ScreenManager.getCurrent()).state = -1;
					synchronized(loadLock) {
						loadState = 7;
						if (loadStage == 5) loadLock.notify();
					}
				}
			break;
			case 9:
				phase = 1;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				ScreenManager.setCurrent(Menu.createMenu(6));
			break;
			case 10:
				ScreenManager.resetStack();
			break;
			// This returns to the main menu. It polls until the backdrop is current before
			// releasing groups 20, 18 and 19 and the battle resources.
			case 11:
				phase = 1;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				SoundManager.stopSounds();
				while (!(ScreenManager.getCurrent() instanceof Sprite)) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException p_exception) {}
				}
				MathUtil.releaseGroup(20);
				MathUtil.releaseGroup(18);
				MathUtil.releaseGroup(19);
				resetProgress();
				loadSounds();
				resumeScreen();
			break;
			case 12:
			case 13:
				phase = 1;
				// Command 12 with saved progress shows menu 4. Otherwise the save is wiped, and
				// restartPending makes the next menu 0 keep its selection.
				if (p_cmd == 12 && chapter > 0) {
					ScreenManager.setCurrent(Menu.createMenu(4));
				} else {
					restartPending = true;
					resetSave();
					ScreenManager.setCurrent(Sprite.createBackdrop(-1));
					ScreenManager.go(16, this);
				}
			break;
			case 14:
				phase = 1;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				// A new game always starts at level 0, while command 15 continues at the saved
				// chapter.
				enterGame((byte)0);
				startGame((byte)0);
			break;
			case 15:
				phase = 1;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				enterGame(chapter);
				startGame(chapter);
			break;
			case 16:
				ScreenManager.setCurrent(Menu.createMenu(1));
			break;
			case 17:
				phase = 1;
				gameLoaded = false;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				// This waits for the backdrop before unloading, so the released resources are no
				// longer on screen.
				while (!(ScreenManager.getCurrent() instanceof Sprite)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException p_exception) {}
				}
				resetProgress();
				MathUtil.setStage(16);
				ScreenManager.setCurrent(Menu.createMenu(2));
				this.phase = 2;
			break;
			case 18:
				phase = 1;
				gameLoaded = false;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				// The progress is saved before the level is reloaded, unless chapter is 0. The
				// wait also ends if a Menu becomes current.
				if (chapter > 0) saveGame();
				SoundManager.stopSounds();
				while (!(ScreenManager.getCurrent() instanceof Sprite) && !(ScreenManager.getCurrent() instanceof Menu)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException p_exception) {}
				}
				resetProgress();
				MathUtil.releaseGroup(18);
				MathUtil.releaseGroup(19);
				enterGame(chapter);
				startGame(chapter);
			break;
			case 19:
				chapter = 0;
				showTutorial = true;
				ScreenManager.setCurrent(Menu.createMenu(7));
			break;
			case 20:
				// This jumps to chapter 8 and records it in saveData[0], then hands over through
				// ScreenManager.go with 18.
				BattleEngine.hasBonusSlot = false;
				chapter = 8;
				saveData[0] = 8;
				ScreenManager.go(18, this);
			break;
			case 21:
				// This is a purchase for the action the prompt was opened for. Each case takes its
				// price from the score, or sets p_cmd to 1 when the score is too low. Cases 27 and
				// 28 raise lastX or lastY by 10 from 50 up to 100 at prices 5, 10, 20, 40 and 80.
				// For example, lastX 70 with score 25 becomes 80 with score 5. At 100, nothing
				// changes and nothing is charged.
				switch(BattleEngine.lastAction) {
					case 26:
						if (BattleEngine.score >= 100) {
							BattleEngine.activeUnitType = 1;
							BattleEngine.score -= 100;
						} else {
							p_cmd = 1;
						}
					break;
					case 31:
						if (BattleEngine.score >= 100) {
							BattleEngine.heroStats[3] = 3;
							BattleEngine.score -= 100;
						} else {
							p_cmd = 1;
						}
					break;
					case 32:
						if (BattleEngine.score >= 100) {
							BattleEngine.heroStats[4] = 4;
							BattleEngine.score -= 100;
						} else {
							p_cmd = 1;
						}
					break;
					case 33:
						if (BattleEngine.score >= 70) {
							BattleEngine.heroStats[5] = 5;
							BattleEngine.score -= 70;
						} else {
							p_cmd = 1;
						}
					break;
					case 34:
						if (BattleEngine.score >= 100) {
							BattleEngine.heroStats[6] = 6;
							BattleEngine.score -= 100;
						} else {
							p_cmd = 1;
						}
					break;
					case 35:
						if (BattleEngine.score >= 30) {
							BattleEngine.heroStats[7] = 7;
							BattleEngine.score -= 30;
						} else {
							p_cmd = 1;
						}
					break;
					case 27:
						if (BattleEngine.lastX == 50) {
							if (BattleEngine.score >= 5) {
								BattleEngine.lastX += 10;
								BattleEngine.directionX = BattleEngine.lastX;
								BattleEngine.score -= 5;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastX == 60) {
							if (BattleEngine.score >= 10) {
								BattleEngine.lastX += 10;
								BattleEngine.directionX = BattleEngine.lastX;
								BattleEngine.score -= 10;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastX == 70) {
							if (BattleEngine.score >= 20) {
								BattleEngine.lastX += 10;
								BattleEngine.directionX = BattleEngine.lastX;
								BattleEngine.score -= 20;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastX == 80) {
							if (BattleEngine.score >= 40) {
								BattleEngine.lastX += 10;
								BattleEngine.directionX = BattleEngine.lastX;
								BattleEngine.score -= 40;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastX == 90) {
							if (BattleEngine.score >= 80) {
								BattleEngine.lastX += 10;
								BattleEngine.directionX = BattleEngine.lastX;
								BattleEngine.score -= 80;
							} else {
								p_cmd = 1;
							}
						}
					break;
					case 28:
						if (BattleEngine.lastY == 50) {
							if (BattleEngine.score >= 5) {
								BattleEngine.lastY += 10;
								BattleEngine.energy = BattleEngine.lastY;
								BattleEngine.score -= 5;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastY == 60) {
							if (BattleEngine.score >= 10) {
								BattleEngine.lastY += 10;
								BattleEngine.energy = BattleEngine.lastY;
								BattleEngine.score -= 10;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastY == 70) {
							if (BattleEngine.score >= 20) {
								BattleEngine.lastY += 10;
								BattleEngine.energy = BattleEngine.lastY;
								BattleEngine.score -= 20;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastY == 80) {
							if (BattleEngine.score >= 40) {
								BattleEngine.lastY += 10;
								BattleEngine.energy = BattleEngine.lastY;
								BattleEngine.score -= 40;
							} else {
								p_cmd = 1;
							}
						} else if (BattleEngine.lastY == 90) {
							if (BattleEngine.score >= 80) {
								BattleEngine.lastY += 10;
								BattleEngine.energy = BattleEngine.lastY;
								BattleEngine.score -= 80;
							} else {
								p_cmd = 1;
							}
						}
					break;
					case 29:
						if (BattleEngine.score >= 3) {
							BattleEngine.score -= 3;
						} else {
							p_cmd = 1;
						}
					break;
					case 30:
						if (BattleEngine.score >= 5) {
							BattleEngine.score -= 5;
						} else {
							p_cmd = 1;
						}
					break;
					case 98:
						BattleEngine.hasBonusSlot = true;
						saveData[14] = 1;
						BattleEngine.runEvent(4);
					break;
				}
				/* not enough score: show a notice instead of closing the prompt */
				if (p_cmd == 1) {
					InfoPanel[] r_panels;
					(r_panels = new InfoPanel[1])[0] = new InfoPanel(MathUtil.getString(37), GameBase.width * 80 / 100, 2);
					ScreenManager.setCurrent(new Dialog(r_panels, r_panels[0].height, (Menu)p_src, MathUtil.getString(3)));
					break;
				}
			case 22:
				phase = 1;
				// Declining the bonus slot offer (98) clears the slot and saveData[14], and runs
				// event 6.
				if (BattleEngine.lastAction == 98 && p_cmd == 22) {
					BattleEngine.hasBonusSlot = false;
					saveData[14] = 0;
					BattleEngine.runEvent(6);
					BattleEngine.alarmRaised = false;
					BattleEngine.activeUnitType = 99;
					BattleEngine.alertTriggered = true;
				}
				BattleEngine.lastAction = -1;
				ScreenManager.setCurrent(gameState);
				phase = 3;
				// inDialog is cleared only after the battle screen is current, so paintScreen
				// keeps the title animation off until then.
				while (!(ScreenManager.getCurrent() instanceof BattleEngine)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException p_exception) {}
				}
				inDialog = false;
			break;
			case 23:
			break;
			case 24:
				// This ends the run: battle resources and group 20 are released, and menu 9 or
				// menu 8 is chosen by whether the bonus slot is held.
				gameLoaded = false;
				phase = 1;
				ScreenManager.setCurrent(Sprite.createBackdrop(-1));
				SoundManager.stopSounds();
				while (!(ScreenManager.getCurrent() instanceof Sprite)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException p_exception) {}
				}
				chapter = 0;
				resetProgress();
				MathUtil.releaseGroup(20);
				if (BattleEngine.hasBonusSlot) {
					MathUtil.setStage(19);
					ScreenManager.setCurrent(Menu.createMenu(9));
				} else {
					MathUtil.setStage(18);
					ScreenManager.setCurrent(Menu.createMenu(8));
				}
				phase = 2;
			break;
			case 25:
				gameLoaded = false;
				phase = 1;
				// This clears the screen and waits for it to be null before unloading, then shows
				// menu 10.
				ScreenManager.setCurrent((GameBase)null);
				SoundManager.stopSounds();
				while (ScreenManager.getCurrent() != null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException p_exception) {}
				}
				resetProgress();
				MathUtil.setStage(20);
				ScreenManager.setCurrent(Menu.createMenu(10));
				phase = 2;
			break;
		}
	}

	/**
	 * This shows text over the battle screen, with gameState as the dialog's return screen.
	 * Messages 40 and 49 add a second, empty panel with an extra argument, and the dialog height
	 * is the sum of both panels. When channelVolumes[0] is above 0, it is passed to the text
	 * panel.
	 */
	public final static void showMessage(int p_message, String[] p_params) {
		String r_str = p_params == null ? MathUtil.getString(p_message) : MathUtil.getFormattedString(p_message, p_params);
		boolean f_hero = p_message == 40 || p_message == 49;
		InfoPanel[] r_panels = new InfoPanel[f_hero ? 2 : 1];
		if (BattleEngine.channelVolumes[0] > 0) {
			r_panels[0] = new InfoPanel(r_str, GameBase.width * 80 / 100, 2, BattleEngine.channelVolumes[0]);
		} else {
			r_panels[0] = new InfoPanel(r_str, GameBase.width * 80 / 100, 2);
		}
		Dialog r_dialog;
		if (p_message == 40) {
			r_panels[1] = new InfoPanel("", GameBase.width * 80 / 100, 2, 0x1c3);
			r_dialog = new Dialog(r_panels, r_panels[0].height + r_panels[1].height, gameState, MathUtil.getString(3));
		} else if (p_message == 49) {
			r_panels[1] = new InfoPanel("", GameBase.width * 80 / 100, 2, 0x1c5);
			r_dialog = new Dialog(r_panels, r_panels[0].height + r_panels[1].height, gameState, MathUtil.getString(3));
		} else {
			r_dialog = new Dialog(r_panels, r_panels[0].height, gameState, MathUtil.getString(3));
		}
		BattleEngine.activeScreen = r_dialog;
		ScreenManager.setCurrent(r_dialog);
		BattleEngine.keyFlags = 0;
		BattleEngine.autoMove = false;
		BattleEngine.isLoaded = true;
		BattleEngine.alertTriggered = true;
	}

	/**
	 * The prompt's two commands map to onCommand 21 (accept) and 22 (decline). For messages 31 to
	 * 35 an extra panel is added, and for every message except 98 the current score is shown.
	 * inDialog is set so that paintScreen skips the title animation.
	 */
	public final void showPrompt(int p_message, String[] p_params) {
		phase = 1;
		String r_str = p_params == null ? MathUtil.getString(p_message) : MathUtil.getFormattedString(p_message, p_params);
		Menu r_dialog;
		if (p_message == 98) {
			r_dialog = new Menu(MathUtil.getString(108), -1);
		} else {
			r_dialog = new Menu(MathUtil.getString(36), -1);
		}
		if (BattleEngine.channelVolumes[0] > 0) {
			r_dialog.addItem(new InfoPanel("", r_dialog.width, 2, BattleEngine.channelVolumes[0]));
		}
		r_dialog.addItem(new InfoPanel(r_str, r_dialog.width, 2));
		switch(p_message) {
			case 31:
				r_dialog.addItem(new InfoPanel("", r_dialog.width, 2, 0x1c6));
			break;
			case 32:
				r_dialog.addItem(new InfoPanel("", r_dialog.width, 2, 0x1c7));
			break;
			case 33:
				r_dialog.addItem(new InfoPanel("", r_dialog.width, 2, 0x1c8));
			break;
			case 34:
				r_dialog.addItem(new InfoPanel("", r_dialog.width, 2, 0x1c9));
			break;
			case 35:
				r_dialog.addItem(new InfoPanel("", r_dialog.width, 2, 0x1ca));
			break;
		}
		if (p_message != 98) r_dialog.addItem(new InfoPanel(String.valueOf(BattleEngine.score), r_dialog.width, 2, 0x65));
		r_dialog.addCommand(0, MathUtil.getString(4), 21, -1);
		r_dialog.addCommand(1, MathUtil.getString(5), 22, 3);
		BattleEngine.activeScreen = r_dialog;
		ScreenManager.setCurrent(r_dialog);
		inDialog = true;
		BattleEngine.keyFlags = 0;
		BattleEngine.autoMove = false;
		BattleEngine.isLoaded = true;
		BattleEngine.alertTriggered = true;
		phase = 2;
	}

	/**
	 * Prepare menu items.
	 */
	public final void onMenuShown(Menu p_menu, int p_id) {
		p_menu.setTitle("", -1);
		p_menu.scrollOffset = 0;
		// For menu 0 before any game is loaded and at chapter 0, the selection moves one row down,
		// except once after a restart.
		if (p_id == 0) {
			if (!gameLoaded && chapter == 0) {
				if (restartPending) {
					restartPending = false;
				} else {
					p_menu.select(p_menu.selected + 1);
				}
				p_menu.setFocus(0);
			} else {
				if (p_menu.selected == 1) p_menu.select(0);
			}
			frame = 71;
		}
		if (p_id == 3) {
			p_menu.addItem(new InfoPanel(MathUtil.getString(9), p_menu.width, 3), 3);
			// The value is 1 when music is enabled, matching the check in command 2.
			p_menu.setValue(0, SoundManager.isMusicEnabled() ? 1 : 0);
		}
		if (p_id == 6) phase = 2;
		if (p_id == 7) {
			if (showTutorial) {
				p_menu.addCommand(0, MathUtil.getString(3), 11, -1);
				p_menu.addCommand(MathUtil.getString(3), 0);
				p_menu.setMode(1);
				showTutorial = false;
			}
			p_menu.setLabel(0, MathUtil.getFormattedString(18, new String[]{"v1.14"}));
		}
		if (p_id == 1) {
			infoLabel = new InfoPanel(MathUtil.getString(38), p_menu.width, 2);
			p_menu.addItem(infoLabel);
		}
		if (p_id == 2) p_menu.addItem(new InfoPanel("", p_menu.width, 2, 0x1c4));
		if (p_id == 10 || p_id == 9 || p_id == 8) p_menu.scrollOffset = 0;
	}

	/**
	 * Draw splash-screen particles.
	 */
	public final void paintScreen(Graphics p_g, int p_screenId) {
		if (p_screenId == 8) {
			MathUtil.drawSprite(GameBase.width >> 1, MathUtil.getValue(485, 5), 485, p_g);
			return;
		} else if (p_screenId == 9) {
			MathUtil.drawSprite(GameBase.width >> 1, MathUtil.getValue(486, 5), 486, p_g);
			return;
		} else if (p_screenId == 10) {
			MathUtil.drawSprite(GameBase.width >> 1, GameBase.height - MathUtil.getValue(487, 5), 487, p_g);
			return;
		}
		// The title animation is drawn only outside dialogs, and only once loadState is 7 or
		// loadStage is 5.
		if (!inDialog && !(loadState < 7 && loadStage < 5)) {

			MathUtil.drawSprite(GameBase.width >> 1, MathUtil.getValue(69, 5), 69, p_g);
			MathUtil.drawSprite(GameBase.width >> 1, MathUtil.getValue(70, 5) + 0, 70, p_g);
			for(int i = 0; i < particles.length; i++) updateParticle(i);
			// A glow starts with a one-in-100 chance per paint. It then rises to 255 and falls to
			// 35, where it stops. The color is scaled from glowLevel; for example, 200 gives (200,
			// 116, 24).
			if (!glowing) if (Math.abs(random.nextInt()) % 100 == 0) glowing = true;
			if (glowing) {
				glowLevel += glowStep;
				if (glowLevel >= 0xff) {
					glowStep = -1;
				} else if (glowLevel <= 35) {
					glowing = false;
					glowStep = 1;
				}
				p_g.setColor(glowLevel, 58 * glowLevel / 100, 12 * glowLevel / 100);
				p_g.drawRect((GameBase.width >> 1) - MathUtil.getValue(69, 4) + MathUtil.getValue(69, 2) * 87 / 100, 70 * MathUtil.getValue(69, 3) / 100, 1, 1);
			}
			// The title frame cycles 71, 72, 73 and changes only after more than 300 ms.
			if (Math.abs((int)(System.currentTimeMillis() - lastFrameTime)) > 300) {
				frame++;
				if (frame > 73) frame = 71;
				lastFrameTime = System.currentTimeMillis();
			}
			MathUtil.drawSprite(GameBase.width >> 1, MathUtil.getValue(69, 5), frame, p_g);
			for(int i = 0; i < particles.length; i++) MathUtil.drawSprite(particles[i][0], particles[i][1], particles[i][2], p_g);
		}
	}

	/**
	 * Animate an individual particle.
	 */
	public final void updateParticle(int p_id) {
		// A particle moves at most once per 200 ms. Its horizontal direction flips past either
		// edge of the baseX..baseX+spanX band.
		if ((int)(System.currentTimeMillis() - particles[p_id][4]) < 200) return;
		particles[p_id][4] = (int)System.currentTimeMillis();
		if (particles[p_id][0] > baseX + spanX) {
			particles[p_id][3] = 1;
		} else if (particles[p_id][0] < baseX) {
			particles[p_id][3] = 0;
		}
		if (particles[p_id][3] == 0) {
			particles[p_id][0]++;
		} else {
			particles[p_id][0]--;
		}
		// Values 7 to 9 of 0 to 9 give a 30% chance of a vertical step of -3 to 3. A negative step
		// shows sprite 75 and any other step shows 76, and a step that leaves the baseY..2*baseY
		// band is undone. Otherwise the sprite goes back to 74.
		if (Math.abs(random.nextInt() % 10) > 6) {
			int r_step = this.nextRandom() % 4;
			particles[p_id][1] += r_step;
			if (r_step < 0) {
				particles[p_id][2] = 75;
			} else {
				particles[p_id][2] = 76;
			}
			if (particles[p_id][1] < baseY) {
				particles[p_id][1] += Math.abs(r_step);
			} else if (particles[p_id][1] > baseY << 1) {
				particles[p_id][1] -= Math.abs(r_step);
			}
			return;
		}
		particles[p_id][2] = 74;
	}

	/**
	 * Return the next random number.
	 */
	public final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Preload game assets and music.
	 */
	private void loadAssets() {
		// The flag makes this run once: it loads group 2, hands each listed sound's data to
		// SoundManager, and then unloads the group.
		if (assetsLoaded) return;
		assetsLoaded = true;
		MathUtil.loadGroup(2);
		short r_music[] = MathUtil.getSoundIds(2);
		for(int i = 0; i < r_music.length; i++) SoundManager.load((byte[])MathUtil.loadData(r_music[i]), r_music[i]);
		MathUtil.unloadGroup(2);
	}

	/**
	 * Load persistent state.
	 */
	private void loadSave() {
		try {
			byte[] r_save = ScreenManager.readRecord("game");
			// Record layout: byte 0 is the chapter, bytes 1-2 are the big-endian score, and bytes
			// 3-17 are saveData. For example, 0x01 and 0x2C give a score of 300.
			chapter = r_save[0];
			savedScore = (short)(((r_save[1] & 255) << 8) + (r_save[2] & 255));
			for(byte i = 0; i < GameCore.saveData.length; i++) GameCore.saveData[i] = r_save[3 + i];
		} catch (Exception p_exception) {
			/* clean start */
			GameCore.saveData[1] = 50;
			GameCore.saveData[2] = 50;
			GameCore.saveData[3] = 50;
			GameCore.saveData[4] = 50;
			for(byte i = 1; i < 8; i++) GameCore.saveData[5 + i] = 99;
			GameCore.saveData[5] = 0;
			GameCore.saveData[7] = 2;
		}
	}

	/**
	 * Write persistent state.
	 */
	public final void saveGame() {
		// This writes the same 18-byte layout that loadSave reads; a failed write is ignored.
		byte[] r_save = new byte[]{chapter, (byte)(savedScore >> 8), (byte)savedScore, GameCore.saveData[0], GameCore.saveData[1], GameCore.saveData[2], GameCore.saveData[3],
			GameCore.saveData[4], GameCore.saveData[5], GameCore.saveData[6], GameCore.saveData[7], GameCore.saveData[8], GameCore.saveData[9], GameCore.saveData[10],
			GameCore.saveData[11], GameCore.saveData[12], GameCore.saveData[13], GameCore.saveData[14]
		};
		try {
			ScreenManager.writeRecord(r_save, "game");
		} catch(Exception p_exception) {}
	}

	/**
	 * Clear state variables for new game round.
	 */
	private void resetSave() {
		/* reset score */
		savedScore = 0;
		/* reset chapter */
		chapter = 0;
		// This clears saveData and restores the defaults from loadSave, including saveData[14]=0,
		// and then writes the record at once.
		if (GameCore.gameState != null) BattleEngine.currentMode = 0;
		for(byte i = 0; i < GameCore.saveData.length; i++) GameCore.saveData[i] = 0;
		GameCore.saveData[1] = 50;
		GameCore.saveData[2] = 50;
		GameCore.saveData[3] = 50;
		GameCore.saveData[4] = 50;
		for(byte i = 1; i < 8; i++) GameCore.saveData[5 + i] = 99;
		GameCore.saveData[5] = 0;
		GameCore.saveData[7] = 2;
		GameCore.saveData[14] = 0;
		gameLoaded = false;
		saveGame();
	}

	/**
	 * Restore the previous screen and audio state after the application resumes.
	 */
	private void resumeScreen() {
		/* restore audio state */
		if (isForeground) {
			// With no saved screen, track 21 plays. A menu in mode -1 plays the track for chapter
			// 1 or 8, and any other chapter plays nothing. Modes 8, 9 and 10 stop sounds. In the
			// background, only track 21 is remembered for the resume event.
			if (savedScreen == null) {
				SoundManager.playSound(21, -1);
			} else if (savedScreen instanceof Menu) {
				if (((Menu)savedScreen).mode == -1) {
					if (chapter == 1) {
						SoundManager.playSound(22, -1);
					} else if (chapter == 8) {
						SoundManager.playSound(25, -1);
					}
				} else if (((Menu)savedScreen).mode != 9 && ((Menu)savedScreen).mode != 8 && ((Menu)savedScreen).mode != 10) {
					SoundManager.playSound(21, -1);
				} else {
					SoundManager.stopSounds();
				}
			}
			pendingMusic = -1;
		} else {
			pendingMusic = 21;
		}
		/* restore screen state */
		if (savedScreen == null) {
			ScreenManager.setCurrent(Menu.createMenu(0));
		} else {
			ScreenManager.setCurrent(savedScreen);
			savedScreen = null;
		}
		this.phase = 2;
		this.resumePending = false;
	}

	/**
	 * Start or resume the game.
	 */
	private void startGame(byte p_levelId) {
		// If a pause happened during the switch, this goes to screen 11 instead of starting.
		if (resumePending) {
			ScreenManager.go(11, this);
			return;
		}
		// On the first start the map is loaded, after saving for levels above 0. A later start
		// reuses the map and resets backdropStyle and distanceWalked.
		if (!gameLoaded) {
			if (p_levelId > 0) saveGame();
			BattleEngine.loadMap(p_levelId);
			BattleEngine.start();
			gameLoaded = true;
		} else {
			BattleEngine.start();
			BattleEngine.backdropStyle = 0;
			BattleEngine.distanceWalked = 0;
		}
		BattleEngine.isEnabled = false;
		BattleEngine.keyFlags = 0;
		ScreenManager.setCurrent(BattleEngine.activeScreen);
		BattleEngine.isLoaded = true;
		selectNextScreen(p_levelId);
		BattleEngine.keyFlags = 0;
		BattleEngine.autoMove = false;
		BattleEngine.alertTriggered = true;
		phase = 3;
	}

	/**
	 * Load or release resource group 1.
	 */
	private void loadSounds() {
		MathUtil.loadGroup(1);
	}

	private void unloadSounds() {
		MathUtil.releaseGroup(1);
	}

	/**
	 * Load a map.
	 */
	private void setupLevel(int p_levelId) {
		// Nothing is loaded again once a game is loaded.
		if (!gameLoaded) {
			BattleEngine.loadMap(p_levelId);
			BattleEngine.loadLevel(p_levelId);
		}
	}

	/**
	 * Load the resource stages for the given level.
	 */
	private void applyMenuState(int p_levelId) {
		MathUtil.setStage(1);
		MathUtil.setStage(8);
		MathUtil.setStage(10);
		MathUtil.setStage(16);
		MathUtil.setStage(6);
		MathUtil.setStage(11);
		MathUtil.setStage(17);
		// A paused, busy battle uses playerId in place of the given level.
		if (BattleEngine.isPaused && BattleEngine.busy) p_levelId = BattleEngine.playerId;
		switch(p_levelId) {
			case 0:
			case 3:
			case 4:
				MathUtil.setStage(14);
			break;
			// Level 1 falls through, so it gets stages 15 and 13, level 2 gets 13, levels 0, 3 and
			// 4 get 14, and any other level gets 12.
			case 1:
				MathUtil.setStage(15);
			case 2:
				MathUtil.setStage(13);
			break;
			default:
				MathUtil.setStage(12);
			break;
		}
	}

	/**
	 * Unloads all assets.
	 */
	private void resetProgress() {
		// These are the same numbers that applyMenuState passes to setStage, so every level's set
		// is covered.
		BattleEngine.releaseResources();
		MathUtil.releaseGroup(1);
		MathUtil.releaseGroup(8);
		MathUtil.releaseGroup(10);
		MathUtil.releaseGroup(16);
		MathUtil.releaseGroup(6);
		MathUtil.releaseGroup(11);
		MathUtil.releaseGroup(17);
		MathUtil.releaseGroup(13);
		MathUtil.releaseGroup(12);
		MathUtil.releaseGroup(15);
		MathUtil.releaseGroup(14);
	}

	/**
	 * Initialize menus and game variables.
	 */
	private void enterGame(byte p_levelId) {
		// Sounds and groups 20 and 1 are released before the level's stages are set. BattleEngine
		// is created only once and reused.
		SoundManager.stopSounds();
		MathUtil.releaseGroup(20);
		unloadSounds();
		applyMenuState(p_levelId);
		if (GameCore.gameState == null) GameCore.gameState = new BattleEngine();
		setupLevel(p_levelId);
	}

	/**
	 * Play the music for the given level.
	 */
	public final void selectNextScreen(byte p_cmd) {
		// This plays only in the foreground, with the same playerId override as applyMenuState.
		// Level 1 plays 23 when saveData[0] is 1 or the bonus slot is held, and 22 otherwise.
		// Level 2 plays 23, levels 5 to 8 play 25, and any other level plays 24.
		if (isForeground) {
			SoundManager.stopSounds();
			if (BattleEngine.isPaused && BattleEngine.busy) p_cmd = BattleEngine.playerId;
			switch(p_cmd) {
				case 1:
					if (GameCore.saveData[0] != 1 && !BattleEngine.hasBonusSlot) {
						SoundManager.playSound(22, -1);
					} else {
						SoundManager.playSound(23, -1);
					}
				break;
				case 2:
					SoundManager.playSound(23, -1);
				break;
				case 5:
				case 6:
				case 7:
				case 8:
					SoundManager.playSound(25, -1);
				break;
				default:
					SoundManager.playSound(24, -1);
				break;
			}
		}
	}
}
