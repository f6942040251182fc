/*
 * Drives the game as a state machine on its own thread: run ticks about every 70 ms, dispatches on
 * phase and state.screenStep to a RacingGame screen method, then repaints at once. When screenStep
 * reaches 3, that screen's end method returns a choice that sets the next phase, and lastPhase
 * records where the shop and race return to. The key handlers write press counters into the shared
 * RacingGame for the screens to read. paint draws overlays after the game state: the name cursor,
 * the closing and opening strip wipes driven by wipeState and fadeStep, the quit bar and the
 * upgrade boxes.
 */
package src;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends FullCanvas implements Runnable {
	final AmazingRacing midlet;	
	/**
	 * Static and replaced by each constructor call, so the loop, key handlers and paint all share
	 * the latest RacingGame.
	 */
	static RacingGame state;
	volatile Thread thread = null;
	
	static Image readyImage;
	/**
	 * Width of each of 16 vertical strips, one per 11-pixel column across the 176-pixel screen (16
	 * * 11 = 176).
	 */
	static int[] wipeWidths = new int[16];

	/**
	 * X position of the sliding ready image; the closing wipe resets it to 176, just off the right
	 * edge.
	 */
	static int slideX;
	/**
	 * Both wipes in paint run only while this is set; the wipes clear it when they finish.
	 */
	static boolean transitionActive;
	static boolean slideDone;

	/**
	 * Current screen; it starts at 1, the splash. lastPhase holds the screen that was left, read
	 * by the race and the shop.
	 */
	static byte phase = 1;
	static byte lastPhase = 0;

	static byte selectedWorld = 0;	

	public RaceCanvas(AmazingRacing m) {
		midlet = m;
		state = new RacingGame(m);
	}

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * During a race, this sets exitPrompt and runs updateRace(0), so paint draws the quit/continue
	 * bar.
	 */
	public final void stopThread() {
		if (phase == 5) {
			state.exitPrompt = true;
			state.updateRace(0);
		}
		thread = null;
	}

	/**
	 * Each phase runs its screen while screenStep is 1 or 2 and picks the next phase when
	 * screenStep reaches 3.
	 */
	public final void run() {

		long timeTaken = 0;
        long startTime = 0;

		while (true) {
			startTime = System.currentTimeMillis();

			phaseSwitch:
			switch (phase) {

				case 1:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.splash(70);
							break;

						case 3:

							state.splash(70);
							phase = 2;
					}
					break;

				case 2:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.mainMenu(70);
							break;

						case 3:

							lastPhase = phase;
							
							// 0 leads to name entry, 1 to the garage, 3 to the intro, 4 to the
							// credits and 5 exits; any other value keeps the main menu.
							switch (state.endMainMenu()) {
								case 0:
									phase = 3;
									break;

								case 1:
									state.wipeState = 1;
									transitionActive = true;

									phase = 6;
									lastPhase = 2;
									break;

								case 3:

									state.wipeState = 1;
									transitionActive = true;

									phase = 4;
									state.menuIndex = 0;
									break;

								case 4:

									phase = 12;
									break;

								case 5:

									midlet.exitGame();
							}
					}
					break;

				case 3:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.nameEntry(70);
							break;

						case 3:

							lastPhase = phase;
							
							// 0 goes on to the garage and 1 returns to the main menu; other values
							// leave name entry running.
							switch (state.endNameEntry()) {

								case 0:

									phase = 6;
									break;

								case 1:

									phase = 2;
									System.gc();		
									break;
							}
					}
					break;

				case 4:
					switch (state.screenStep) {
						case 1:
							state.levelIndex = -1;
							break;

						case 2:
							break;

						case 3:

							transitionActive = true;
							state.wipeState = 1;
							lastPhase = phase;
							
							// 0 starts a race from the intro with levelIndex -1; any other result
							// clears music and the ready slide and returns to the main menu.
							int introResult = state.endIntro();
							
							if (introResult == 0) {
								state.levelIndex = -1;
								phase = 5;
							} else {
								state.musicPlaying = false;
								state.readySlide = false;
								phase = 2;
							}
							break phaseSwitch;

						default:
							break phaseSwitch;
					}

					// only screen steps 1 and 2 run the intro dialog
					state.intro(70);
					break;

				case 5:
					switch (state.screenStep) {

						case 1:

							state.initRace();
							break;

						case 2:

							// updateRace and results get 560, eight times the 70 that the other
							// screens get.
							state.updateRace(560);
							break;

						case 3:

							int quit = state.endRace();
							transitionActive = true;

							// A race entered from the intro returns there with menuIndex 1;
							// otherwise endRace's 0 leads to results and any other value to the
							// garage.
							if (lastPhase == 4) {

								state.menuIndex = 1;
								phase = 4;
							} else {

								if (quit == 0) {

									phase = 9;
								} else {

									phase = 6;
								}
							}
					}
					break;

				case 6:
					switch (state.screenStep) {

						case 1:
						case 2:

							state.garageMenu(70);
							break;

						case 3:

							int garageChoice = state.endGarageMenu();
							lastPhase = phase;

							switch (garageChoice) {
								case 0:

									state.wipeState = 1;
									transitionActive = true;

									phase = 11;
									break;

								case 1:

									// With wipeState 0, paint draws neither wipe, so world select
									// opens without one.
									state.wipeState = 0;
									transitionActive = true;

									phase = 7;
									System.gc();
									break;

								case 2:

									state.musicPlaying = false;
									transitionActive = true;
									state.wipeState = 1;

									phase = 2;
									System.gc();

								default:
									break;
							}
					}
					break;

				case 7:
					switch (state.screenStep) {

						case 1:
						case 2:

							state.worldSelect(70);
							break;

						case 3:

							// -1 means the player backed out, which returns to the garage below.
							selectedWorld = (byte) state.endWorldSelect();

							// A modeSelect of 2 goes straight to the race and skips the
							// selectedWorld check and the System.gc call.
							if (state.modeSelect == 2) {
								phase = 5;
								break;
							}
							if (selectedWorld != -1) {
								phase = 8;
							} else {
								phase = 6;
							}
							System.gc();
					}
					break;

				case 8:
					switch (state.screenStep) {
						case 1:

							state.initTrackSelect(selectedWorld);
							break;

						case 2:

							state.trackSelect(70);
							break;

						case 3:

							// -1 goes back to world select; any other track starts the race behind
							// a closing wipe.
							int track = state.endTrackSelect();
							if (track != -1) {

								transitionActive = true;
								state.wipeState = 1;
								phase = 5;
							} else {
								phase = 7;
							}
							System.gc();
							break;
					}
					break;

				case 9:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.results(560);
							break;

						case 3:

							lastPhase = phase;
							transitionActive = true;
							state.wipeState = 1;

							// -1 leads to rewards and 1 to a rerun of the race; any other value
							// keeps phase 9 but still starts the wipe.
							int resultsChoice = state.endResults();
							if (resultsChoice == -1) {
								phase = 10;
							}
							if (resultsChoice == 1) {
								phase = 5;
							}
					}
					break;

				case 10:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.rewards(70);
							break;

						case 3:

							transitionActive = true;
							state.wipeState = 1;
							RacingGame.endRewards();
							phase = 6;
							break;

						default:
							break;
					}
					break;

				case 11:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.shop(70);
							break;

						case 3:

							state.wipeState = 1;
							transitionActive = true;
							// The garage sets lastPhase to 6 before it opens the shop, so this
							// returns to the garage.
							phase = lastPhase;
							RacingGame.endShop();
							break;
					}
					break;

				case 12:
					switch (state.screenStep) {
						case 1:
						case 2:

							state.credits(70);
							break;

						case 3:

							state.resetSplash();
							phase = 2;
					}
					break;
			}

			// serviceRepaints blocks until paint has run, so each tick's drawing is part of the
			// time measured below.
			repaint();
			serviceRepaints();

			// Pads each tick to 70 ms: a tick that takes 30 ms sleeps 40; a tick of 70 ms or more
			// only yields.
			timeTaken = System.currentTimeMillis() - startTime;
    		if (timeTaken < 70) {
                try {
                    Thread.sleep(70 - timeTaken);
                }
                catch (InterruptedException ex) {}
            } else {
                Thread.yield();
            }
		}
	}

	public final void keyPressed(int keyCode) {
		state.anyKeyPressed = 1;
		// The soft keys are matched by raw code, -6 as select and -7 as back.
		if (keyCode == -6) {
			state.selectPressed = 10;
		}
		if (keyCode == -7) {
			state.backPressed = 10;
		}
		// '1' is matched by its own code (KEY_NUM1 = 49), which cannot clash with the game-action
		// constants; every other key goes through getGameAction.
		switch (keyCode == KEY_NUM1 ? keyCode : getGameAction(keyCode)) {

			case Canvas.LEFT:

				state.leftPressed = 10;
				break;

			case Canvas.UP:

				state.upPressed = 10;
				break;

			case Canvas.DOWN:

				state.downPressed = 10;
				break;

			case Canvas.RIGHT:

				state.rightPressed = 10;
				break;

			case Canvas.FIRE:

				state.selectPressed = 10;
				break;

			// The '1' key also counts as action.
			case KEY_NUM1:

				state.selectPressed = 10;
		}
	}

	/**
	 * Action from FIRE or '1' is never cleared here; only soft key -6 resets selectPressed.
	 */
	public final void keyReleased(int keyCode) {
		// Cleared on any release, even while another key is still held.
		state.anyKeyPressed = 0;
		if (keyCode == -6) {
			state.selectPressed = 0;
		}
		if (keyCode == -7) {
			state.backPressed = 0;
		}
		switch (getGameAction(keyCode)) {

			case Canvas.LEFT:

				state.leftPressed = 0;
				break;

			case Canvas.UP:

				state.upPressed = 0;
				break;

			case Canvas.DOWN:

				state.downPressed = 0;
				break;

			case Canvas.RIGHT:

				state.rightPressed = 0;
		}
	}


	public final void paint(Graphics g) {
		state.setGraphics(g);

		// Outlines the 10x10 cursor cell on a 12-pixel grid; for example, column 2 puts it at x =
		// 24 + phase + 24.
		if (phase == 3 && state.menuIndex == 1) {
			// Each overlay resets the clip to the full 176x208 screen before it draws.
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawRect(24 + state.phase + state.column * 12, 72 + state.row * 12, 10, 10);
		}

		// Closing wipe: step 0 zeroes the strips, step 1 grows them each frame, and step 2 fills
		// the screen in one frame and ends the transition.
		if (state.wipeState == 1 && transitionActive) {

			g.setColor(16777215);
			g.setClip(0, 0, 176, 208);

			switch (state.fadeStep) {

				case 0:
					state.exitPrompt = false;
					for (int i = 0; i < 16; i++) {
						wipeWidths[i] = 0;
					}

					state.fadeStep++;
					slideX = 176;						
					break;

				case 1:

					for (int j = 0; j < 16; j++) {
						// Strip j grows only once strip j-1 is past 2, so the wave moves one strip
						// right each frame. Strip 0 reaches 2 on frame 1, and strip 1 starts on
						// frame 2. Strip 15 starts on frame 16 and reaches 12 on frame 21.
						if (j == 0 && wipeWidths[j] < 11) {
							wipeWidths[j] += 2;
						}
						if (j > 0 && wipeWidths[j-1] > 2 && wipeWidths[j] < 11) {
							wipeWidths[j] += 2;
						}
						// When the last strip reaches 11, wipeState becomes -1, which starts the
						// opening wipe below.
						if (wipeWidths[15] >= 11) {
							state.wipeState = -1;
							state.fadeStep = 0;
						}

						g.setColor(16777215);
						// Centres a strip of width w on its column middle j*11+5; for j = 3 and w
						// = 6, x = 38 - 3 = 35.
						g.fillRect(j*11+5-(wipeWidths[j]>>1), 0, wipeWidths[j], 208);
					}
					break;

				case 2:
					g.fillRect(0, 0, 176, 208);
					state.wipeState = -1;
					state.fadeStep = 0;
					transitionActive = false;
					break;
			}
		}

		// Opening wipe: step 0 paints the screen white and sets every strip to the full 11; step 1
		// plays the ready slide if one is asked for, then shrinks the strips.
		if (state.wipeState == -1 && transitionActive) {
			switch (state.fadeStep) {

				case 0:
					state.exitPrompt = false;
					g.setClip(0, 0, 176, 208);
					g.setColor(16777215);
					g.fillRect(0, 0, 176, 208);
					for (int i = 0; i < 16; i++) {
						wipeWidths[i] = 11;
					}

					// The ready image is decoded only once and kept in the static field; the
					// resource buffer is freed right after. drawRace can ask for the slide after
					// this step, so the image is there even when it is not asked for yet.
					if (readyImage == null) {
						// readPackEntry fills state.resourceData, which is decoded here before
						// freeBuffer releases it.
						state.readPackEntry("/R", "ready.png", 0);
						readyImage = Image.createImage(state.resourceData, 0, state.resourceData.length);
						state.freeBuffer();
					}
					if (state.readySlide) {
						slideDone = false;
					}
					state.fadeStep++;		
					break;

				case 1:
					g.setClip(0, 0, 176, 208);
					g.setColor(16777215);

					if (state.readySlide && !slideDone) {
						g.fillRect(0, 0, 176, 208);
						g.drawImage(readyImage, slideX, 208 - 125, 0);
						// The image moves 8 px per frame outside 0..24 and 1 px inside it, so it
						// slows while crossing the left side. From 176 it reaches 24 in 19 frames,
						// creeps to -1, then jumps -9, -17 and so on until it passes -110.
						if (slideX > 24 || slideX < 0) {
							slideX -= 8;
						} else {
							slideX --;
						}
						if (slideX < -110) {
							state.readySlide = false;
							slideDone = true;
						}
						// Leaves fadeStep at 1, so the strips start to shrink only after the slide
						// ends.
						break;
					} else {
						for (int j = 0; j < 16; j++) {

							g.fillRect(j*11+5-(wipeWidths[j]>>1), 0, wipeWidths[j], 208);
							// Strip 0 stops once it is no longer positive, going 11, 9, ..., 1,
							// -1. Each later strip shrinks 2 per frame once its left neighbour is
							// below 9. The transition ends when strip 15 reaches zero or less.
							if (j == 0 && wipeWidths[j] > 0) {
								wipeWidths[j] -= 2;
							}
							if (j > 0 && wipeWidths[j-1] < 9) {
								wipeWidths[j] -= 2;
							}
							if (wipeWidths[15] <= 0) {
								state.fadeStep = 0;
								state.wipeState = 0;
								transitionActive = false;
							}
						}
					}
			}
		}

		// A 16-pixel bar at y = 176 with "quit" at the left and "continue" 46 px from the right
		// edge.
		if (state.exitPrompt) {
			g.setClip(0, 0, 176, 208);
			g.setColor(10856652);

			g.fillRect(0, 176, 176, 16);
			g.setColor(16777215);

			g.drawString("quit", 2, 177, 0);
			g.drawString("continue", 176 - 46, 177, 0);
		}

		// Upgrade level of the chosen item, where result 0 is the engine, 1 the tyres and 2 the
		// nitro; any other result shows level 0.
		if (phase == 11 && state.menuIndex == 3) {

			g.setClip(0, 0, 176, 208);	
			int itemLevel = 0;	

			if (state.result == 0) {
				itemLevel = state.engineLevel;
			}
			if (state.result == 1) {
				itemLevel = state.tyreLevel;
			}
			if (state.result == 2) {
				itemLevel = state.nitroLevel;
			} 

			// Five boxes 8 px apart from x = 69; at level 3, the boxes at x = 69, 77 and 85 are
			// filled red and all five are outlined.
			for (int i = 1; i < 6; i++) {
				if (i <= itemLevel) {
					g.setColor(16711680);
					// draws red rectangle

					g.fillRect(176 - 115 + i * 8, 96, 6, 16);
				}

				g.setColor(16777215);
				// draws white rectangle

				g.drawRect(176 - 115 + i * 8, 96, 6, 15);
			}					
		}
	}
}
