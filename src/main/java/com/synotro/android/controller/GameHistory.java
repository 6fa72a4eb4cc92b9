/*
 * Adds a launch count, starting at 0, to a catalogue game.
 */
package com.synotro.android.controller;

/** class GameHistory holds a game the player launched and how often
 */
public class GameHistory extends Game {

	public Integer playcount = 0;
}
