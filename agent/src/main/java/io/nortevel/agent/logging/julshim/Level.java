package io.nortevel.agent.logging.julshim;

import java.io.Serializable;

/**
 * Mirrors java.util.logging level names on nortevel levels, SEVERE to ERROR and FINE to DEBUG. The
 * private constructor limits it to these four constants.
 */
public class Level implements Serializable {
	final io.nortevel.logging.Level nortevelLevel;

	public static final Level SEVERE = new Level(io.nortevel.logging.Level.ERROR);
	public static final Level WARNING = new Level(io.nortevel.logging.Level.WARN);
	public static final Level INFO = new Level(io.nortevel.logging.Level.INFO);
	public static final Level FINE = new Level(io.nortevel.logging.Level.DEBUG);

	private Level(io.nortevel.logging.Level level) {
		nortevelLevel = level;
	}
}
