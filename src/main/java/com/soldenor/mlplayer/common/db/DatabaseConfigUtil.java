/*
 * Run standalone, main has OrmLiteConfigUtil write ormlite_config.txt describing the annotated
 * table classes it finds.
 */
package com.soldenor.mlplayer.common.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 
* <p>数据库配置工具，用于建立ormlite_config.txt。</p> 
 */

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws SQLException, IOException {
		writeConfigFile("ormlite_config.txt");
	}

}
