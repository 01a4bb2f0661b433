/*
 * Builds a JavaMail session from the program's SMTP settings, adding authentication only when a
 * user name is set. It then sends one multipart message: a UTF-8 text part, followed by one
 * attachment part for each file path. Any failure while building or sending is wrapped in an
 * HgException.
 */
package com.hg.util;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends mail through the SMTP server of the settings mail.smtp.host (default localhost),
 * mail.smtp.port (default 25), mail.user and mail.password.
 */
public class MailUtil {
	/** Sends a text mail with the files attached; to may list several addresses. */
	public static void sendEms(String from, String to, String subject, String body, String[] files)
			throws HgException {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", SysMgr.getProperty("mail.smtp.host", "localhost"));
			props.put("mail.smtp.port", SysMgr.getProperty("mail.smtp.port", "25"));
			// getProperty gives "" for a missing setting, so an unset user skips authentication
			// entirely.
			final String user = SysMgr.getProperty("mail.user");
			final String password = SysMgr.getProperty("mail.password");
			Authenticator auth = null;
			if (user.length() > 0) {
				props.put("mail.smtp.auth", "true");
				auth = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password);
					}
				};
			}
			MimeMessage msg = new MimeMessage(Session.getInstance(props, auth));
			msg.setFrom(new InternetAddress(from));
			// Semicolons become commas, so a list separated by semicolons parses the same as one
			// separated by commas.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			// A null body is sent as empty text.
			text.setText(body == null ? "" : body, "UTF-8");
			multipart.addBodyPart(text);
			// A null files array sends the text part only.
			for (int i = 0; files != null && i < files.length; i++) {
				MimeBodyPart part = new MimeBodyPart();
				// FileDataSource reads the file when the message is written out, so a missing file
				// fails inside Transport.send.
				part.setDataHandler(new DataHandler(new FileDataSource(files[i])));
				// The file name is encoded as UTF-8 header text, so non-ASCII names survive in the
				// part's headers.
				part.setFileName(MimeUtility.encodeText(new File(files[i]).getName(), "UTF-8", null));
				multipart.addBodyPart(part);
			}
			msg.setContent(multipart);
			Transport.send(msg);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
