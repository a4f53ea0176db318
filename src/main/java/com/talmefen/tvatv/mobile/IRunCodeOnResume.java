package com.talmefen.tvatv.mobile;

/**
 * A window that keeps javascript handed to it by other windows and runs it when it resumes.
 */
public interface IRunCodeOnResume {

	/**
	 * Keeps code to run on the next resume.
	 */
	void pushCode(String code);

	/**
	 * Takes the kept code.
	 */
	String popCode();
}
