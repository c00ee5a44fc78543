package de.afarber;

import app.core.GameApplication;

/**
 * The manifest's Application: GameApplication stays abstract and does all the work.
 */
public final class WordsApplication extends GameApplication {
}
