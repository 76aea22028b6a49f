/*
 * Points a file-backed table cache at the configured AMA directory and names its table icones_ama.
 */
package app.flu.table;

import app.config.AppConfig;

class AmaIconLoader extends FileTableCache
{
	@Override
	protected String getDirectoryPath()
	{
		return AppConfig.amaDirectory;
	}

	@Override
	public String getTableName()
	{
		return "icones_ama";
	}
}
