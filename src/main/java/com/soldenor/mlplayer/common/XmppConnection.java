/*
 * Holds one lazily created shared instance that carries a DatabaseHelper, which stays null until a
 * caller passes one to setHelper, plus a list of two service names filled by the constructor.
 */
package com.soldenor.mlplayer.common;

import com.soldenor.mlplayer.common.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 单例模式
 */
public class XmppConnection {

	private static XmppConnection xmppConnection = null;
	private DatabaseHelper mHelper;
	private List<String> SERVICE_MUC = new ArrayList<String>();
	public XmppConnection(){
		SERVICE_MUC.add("conference.cmb.chat.example");
		SERVICE_MUC.add("train.cmb.chat.example");
	}
	public static synchronized XmppConnection getInstance() {
		if (xmppConnection == null) {
			xmppConnection = new XmppConnection();
		}
		return xmppConnection;
	}
	public DatabaseHelper getHelper(){
		return mHelper;
	}
	public void setHelper(DatabaseHelper helper){
		mHelper = helper;
	}
}
