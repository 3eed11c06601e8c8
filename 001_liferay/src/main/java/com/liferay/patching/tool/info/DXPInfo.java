package com.liferay.patching.tool.info;

/**
 *
 * DXPInfo will be responsible of providing the information for a certain
 * DXP version.
 *
 */
public interface DXPInfo {

	/**
	 * Prints all information for one DXP version. Implementations may throw.
	 */
	public void doShowInfo() throws Exception;

}
