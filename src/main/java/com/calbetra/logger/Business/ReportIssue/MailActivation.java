/*
 * Collects the recipients, sender, subject, body and file attachments; send then builds a JavaMail
 * session from LoggerConfig's settings with this object as its authenticator. With authentication
 * on, the session asks getPasswordAuthentication for the sender account's user and password.
 * Attachments go into the multipart as they are added, and send puts the text part in front of
 * them before handing the message to Transport. Failures come back as error text, not as an
 * exception.
 */
package com.calbetra.logger.Business.ReportIssue;

import com.calbetra.logger.Model.LoggerConfig;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail with attachments through SMTP at LoggerConfig's host, authenticating as the
 * sender account. The SMTP port is LoggerConfig's SMTP port; when a socket factory port is set,
 * the connection goes there over SSL instead.
 */
class MailActivation extends Authenticator {

    private final String user;
    private final String password;
    /**
     * The empty defaults mean send meets no null values for setters that were never called.
     */
    private String[] to = new String[0];
    private String from = "";
    private String subject = "";
    private String body = "";
    /**
     * The multipart lives as long as the instance: attachments pile up in it, and each send
     * inserts another text part at its front.
     */
    private final Multipart multipart = new MimeMultipart();

    public MailActivation(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void set_to(String[] to) {
        this.to = to;
    }

    public void set_from(String from) {
        this.from = from;
    }

    public void set_subject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addAttachment(String filePath) throws MessagingException {
        MimeBodyPart attachment = new MimeBodyPart();
        FileDataSource source = new FileDataSource(filePath);
        attachment.setDataHandler(new DataHandler(source));
        // The file name shown in the mail is the last element of filePath, not the full path.
        attachment.setFileName(source.getName());
        multipart.addBodyPart(attachment);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * @return "" when the mail was sent, otherwise the error text
     */
    public String send() {
        LoggerConfig config = LoggerConfig.getInstance();
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getHost());
        props.put("mail.smtp.port", config.getSmtpPort());
        // With auth on, the session calls getPasswordAuthentication for the credentials it sends
        // to the server.
        props.put("mail.smtp.auth", "true");
        // Both values are in milliseconds, so the connect and each read give up after 15 seconds,
        // and send then returns the error text.
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "15000");
        // A null or empty socket factory port leaves a plain connection on the SMTP port. When one
        // is set, the SSL factory connects to that port instead, and fallback false stops a retry
        // without SSL.
        if (config.getSocketFactoryPort() != null && !config.getSocketFactoryPort().isEmpty()) {
            props.put("mail.smtp.socketFactory.port", config.getSocketFactoryPort());
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props, this));
            message.setFrom(new InternetAddress(from));
            InternetAddress[] addresses = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                addresses[i] = new InternetAddress(to[i]);
            }
            message.setRecipients(Message.RecipientType.TO, addresses);
            if (config.getBccEmail() != null && !config.getBccEmail().isEmpty()) {
                // This setting may list several comma-separated addresses, because it goes through
                // InternetAddress.parse rather than the single-address constructor.
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(config.getBccEmail()));
            }
            message.setSubject(subject);
            message.setSentDate(new Date());
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body);
            // Index 0 places the text ahead of the attachments added earlier, so mail clients show
            // it as the message body.
            multipart.addBodyPart(text, 0);
            message.setContent(multipart);
            Transport.send(message);
            return "";
        } catch (MessagingException e) {
            // Some MessagingExceptions carry no message, and toString then still gives at least
            // the class name. Callers can tell success by the empty string, since this text is
            // never empty.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }
}
