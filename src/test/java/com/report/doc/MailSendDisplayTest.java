/*
 * Tests for sending mail from the designer. send builds a designer on the event thread with a
 * one-paragraph document, fills SendMailDialog for a PDF attachment and calls onOk. Both tests set
 * the target through the mail.smtp.host and mail.smtp.port system properties before sending. One
 * test runs GreenMail on a free local port and inspects the received messages; the other points at
 * a closed port and waits for the error pane. @After disposes the dialog and stops the server.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The mail dialog's send path: the current document goes as a PDF attachment to the SMTP server
 * that the settings name (GreenMail on this machine).
 */
public class MailSendDisplayTest {
	private GreenMail mail;
	private SendMailDialog dialog;

	@After
	public void stop() throws Exception {
		if (dialog != null) {
			// Disposed on the event thread, where the dialog was built.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog.dispose();
				}
			});
		}
		if (mail != null) {
			mail.stop();
		}
	}

	/** The designer's mail dialog for a document, filled and sent as PDF. */
	private void send(final String to) throws Exception {
		final DocumentContext doc = ImageLoader.newTextDoc("Monthly figures");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Application app = new Application();
				app.setDocument(doc);
				dialog = new SendMailDialog(app);
				// The dialog's document is set explicitly from the designer.
				dialog.document = app.getDocument();
				dialog.setItemValue("to", to);
				dialog.setItemValue("subject", "Figures");
				dialog.setItemValue("content", "See the attachment.");
				dialog.setItemValue("format", "pdf");
				// The tests wait and poll after this call, so the send may complete after onOk
				// returns.
				dialog.onOk();
			}
		});
	}

	@Test
	public void sendsTheDocumentAsAPdfAttachment() throws Exception {
		// Binding port 0 picks a free port; it is closed at once so GreenMail can bind to it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(port));

		// Two addresses separated by a semicolon; the assertions below expect two received
		// messages.
		send("ann@example.com; bob@example.com");

		assertTrue(mail.waitForIncomingEmail(20000, 1));
		// The wait returns after the first arrival, so the pause gives the second message time to
		// land.
		Thread.sleep(500);
		assertEquals(2, mail.getReceivedMessages().length);
		MimeMessage msg = mail.getReceivedMessages()[0];
		assertEquals("Figures", msg.getSubject());
		Multipart parts = (Multipart) msg.getContent();
		// Two parts: the body text first, then the PDF attachment.
		assertEquals(2, parts.getCount());
		assertTrue(String.valueOf(parts.getBodyPart(0).getContent()).contains("See the attachment."));
		assertTrue(parts.getBodyPart(1).getFileName().endsWith(".pdf"));
		byte[] pdf = com.hg.util.StreamUtil.readBytes(parts.getBodyPart(1).getInputStream());
		// The first four bytes, read as ISO-8859-1, must be the PDF header.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
	}

	/** An unreachable server ends in the dialog's error, shown over it, and the program goes on. */
	@Test
	public void anUnreachableServerShowsTheSendError() throws Exception {
		// The port is closed again, so nothing listens on it and the send fails.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(port));
		send("ann@example.com");
		String expected = com.hg.util.Messages.get("doc.mail.SendError");
		// Polls for about ten seconds, at 100 attempts of 100 ms each.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w.isShowing() && w instanceof javax.swing.JDialog) {
					javax.swing.JOptionPane pane = findPane(((javax.swing.JDialog) w).getContentPane());
					if (pane != null && String.valueOf(pane.getMessage()).contains(expected)) {
						// Disposed so the error pane does not linger into other tests.
						w.dispose();
						return;
					}
				}
			}
		}
		throw new AssertionError("no error shown");
	}

	/**
	 * Depth-first search through nested containers; returns the first JOptionPane found, or null.
	 */
	private static javax.swing.JOptionPane findPane(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.JOptionPane) {
				return (javax.swing.JOptionPane) child;
			}
			if (child instanceof java.awt.Container) {
				javax.swing.JOptionPane p = findPane((java.awt.Container) child);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
