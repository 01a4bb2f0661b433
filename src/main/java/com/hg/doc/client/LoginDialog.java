package com.hg.doc.client;

import com.hg.swing.PropertyItem;
import com.hg.swing.Dialogs;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.report.doc.AppSettings;
import com.report.doc.BaseDialog;
import com.report.doc.DocBrowser;
import com.report.doc.DocListener;
import com.report.doc.ImageLoader;
import com.report.doc.ServerClient;

import java.awt.BorderLayout;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the server's url and key and connects the browser's client. While connected, the
 * client is ImageLoader's archive source, so "./" paths open from the server.
 */
public class LoginDialog extends BaseDialog {
	private DocBrowser browser;

	public LoginDialog(DocBrowser browser) {
		super(browser);
		this.browser = browser;
		setTitle(Messages.get("doc.Login"));
		items.add(new PropertyItem("url", Messages.get("doc.ServerUrl"), new JTextField()));
		items.add(new PropertyItem("key", Messages.get("doc.ServerKey"), new JPasswordField()));
		getContentPane().add(createItemPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 150);
		browser.connection.listener = new DocListener() {
			public void onConnect(ServerClient client) {
				ImageLoader.archiveSource = client;
			}

			public void onDisconnect(ServerClient client) {
				if (ImageLoader.archiveSource == client) {
					ImageLoader.archiveSource = null;
				}
			}
		};
	}

	/**
	 * Fills in the saved url and the preset key. When pending and both are known, connects at once
	 * and shows the dialog only if that fails.
	 */
	public void showLogin(boolean pending) {
		setItemValue("url", AppSettings.getString("serverUrl", "http://localhost:8090"));
		if (getItemValue("key").length() == 0) {
			setItemValue("key", SysMgr.getProperty("serverKey", ""));
		}
		if (pending && getItemValue("key").length() > 0 && connect()) {
			return;
		}
		centerWindow();
		setVisible(true);
	}

	private boolean connect() {
		try {
			browser.connection.connect(getItemValue("url"), getItemValue("key"));
			AppSettings.putString("serverUrl", getItemValue("url"));
			return true;
		} catch (Exception e) {
			Dialogs.showError(browser, e);
			return false;
		}
	}

	protected void onOk() {
		if (connect()) {
			super.onOk();
		}
	}
}
