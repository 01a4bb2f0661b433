/*
 * Modal form that collects recipient, subject, body and export format, then exports the current
 * document to a temporary file in that format and mails it as an attachment on a background task.
 * The constructor lays out the fields through buildForm. loadSettings then fills them from saved
 * settings and the document's styles and shows the dialog. onOk exports and sends. The recipient
 * and format are written back to the settings in the task's onFinished, so the next loadSettings
 * offers them.
 */
package com.report.doc;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JButton;

import com.hg.util.ClsUtil;
import com.hg.util.HgException;
import com.hg.util.MailUtil;
import com.hg.util.Messages;

public class SendMailDialog extends BaseDialog {
    private Application app;
    /**
     * Assigned by loadSettings from the application and read by the background export, so
     * loadSettings must run before the send is confirmed.
     */
    DocumentContext document;

    public SendMailDialog(Application app) {
        super(app);

        this.app = app;
        setTitle(Messages.get("doc.SendMail"));
        buildForm();
        setModal(true);
    }

    /**
     * The recipient and subject boxes are editable and start with a blank entry, so free text can
     * be typed; format is a fixed list. The item keys "to", "subject", "content" and "format" are
     * the names loadSettings and onOk read and write.
     */
    public void buildForm() {
        com.hg.swing.ComboBox to = new com.hg.swing.ComboBox();

        to.setEditable(true);
        to.addItem("");
        to.addItem("feedback@mail.example");
        items.add(new com.hg.swing.PropertyItem("to",
                Messages.get("doc.mail.To"), to));

        com.hg.swing.ComboBox subject = new com.hg.swing.ComboBox();

        subject.setEditable(true);
        subject.addItem("");
        subject.addItem(Messages.get("doc.mail.Suggestions"));
        subject.addItem(Messages.get("doc.mail.Help"));
        subject.addItem(Messages.get("doc.mail.Error"));
        items.add(new com.hg.swing.PropertyItem("subject",
                Messages.get("doc.mail.Subject"), subject));
        getItem("to").editor.requestFocus();

        com.hg.swing.TextArea content = new com.hg.swing.TextArea();
        com.hg.swing.PropertyItem contentItem = new com.hg.swing.PropertyItem("content",
                Messages.get("doc.mail.Body"), content);
        
        contentItem.height = 100;
        items.add(contentItem);
        
        com.hg.swing.ComboBox format = new com.hg.swing.ComboBox();

        format.addItem("xdoc");
        format.addItem("pdf");
        format.addItem("epub");
        format.addItem("docx");
        format.addItem("png");
        items.add(new com.hg.swing.PropertyItem("format",
                Messages.get("doc.mail.Format"), format));

        getContentPane().add(createItemPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(400, 260);
        centerWindow();
    }

    /**
     * Subject and body come from the document's title and description rather than saved values;
     * the recipient comes from the "mailto" setting, and the format from "mailformat" with pdf
     * passed as the default.
     */
    public void loadSettings() {
        document = app.getDocument();
        setItemValue("to", AppSettings.getString("mailto"));
        setItemValue("subject", document.getStyles().getTitle());
        setItemValue("content", document.getStyles().getDescription());
        setItemValue("format", AppSettings.getString("mailformat", "pdf"));
        setVisible(true);
    }

    /**
     * Only the first button from the base class is relabelled, as the send button.
     */
    protected ArrayList createButtons() {
        ArrayList buttons = super.createButtons();

        ((JButton) buttons.get(0)).setText(Messages.get("doc.mail.Send"));

        return buttons;
    }

    /**
     * Overwrites the default button action.
     */
    public void onOk() {
        // A blank recipient returns at once and leaves the dialog open without sending.
        if (isBlank("to")) {
            return;
        }

        // The values are copied into finals on the calling thread, so the background task works
        // from the form as it was when the button was pressed.
        final String format = getItemValue("format");
        final String to = getItemValue("to");
        final String subject = getItemValue("subject");
        final String content = getItemValue("content");

        new com.hg.swing.BackgroundTask(getRootPane()) {

            public void doInBackground() throws Exception {
                // The temporary path is created for the chosen format, and the outer finally
                // deletes the file whether the export and mail succeed or fail.
                String path = com.hg.util.TempFileUtil.createTempPath(format);

                try {
                    // Any failure from here on, including this library check, is rethrown as one
                    // localized send error that wraps the cause.
                    ClsUtil.checkLib("mail");

                    FileOutputStream fos = new FileOutputStream(path);

                    try {
                        // Closing the stream in finally ensures the attachment is fully written
                        // before it is mailed, and releases the file handle even when the export
                        // fails.
                        DocExporter2.write(document, format, fos, new java.util.HashMap());
                    } finally {
                        fos.close();
                    }
                    MailUtil.sendEms("noreply@mail.example", to, subject,
                        content, new String[] { path });
                } catch (Exception e) {
                    throw new HgException(Messages.get("doc.mail.SendError"),
                        e);
                } finally {
                    new File(path).delete();
                }
            }

            // Calls the base dialog's onOk, shows the success message, then saves recipient and
            // format for the next loadSettings.
            public void onFinished() {
                SendMailDialog.super.onOk();
                com.hg.swing.Dialogs.showMessage(SendMailDialog.this,
                    Messages.get("doc.mail.SendSuccess"));
                AppSettings.putString("mailto", to);
                AppSettings.putString("mailformat", format);
            }
        }.start();
    }
}
