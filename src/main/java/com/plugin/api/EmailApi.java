/*
 * Sends a plain-text crash notice for a package by SMTP, taking host, userName, pwd and toMail
 * from a string map.
 */
package com.plugin.api;

import java.util.Map;
import java.util.Properties;

import javax.mail.*;
import javax.mail.internet.MimeMessage;

import killer.openapi.core.PluginHandler;
import killer.openapi.core.PluginMapper;

@PluginMapper("email")
public class EmailApi implements PluginHandler {

    //崩溃邮件, mail: mail.json
    public static void sendCrashMail(Map<String, String> mail, String packageName) throws MessagingException {
        Properties props = new Properties();
        // Only the host is set, so JavaMail connects on its default SMTP port 25.
        props.put("mail.smtp.host", mail.get("host"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(mail.get("userName"));
        message.setRecipients(Message.RecipientType.TO, mail.get("toMail"));
        message.setSubject(packageName + " crashed");
        message.setText(packageName + " crashed and was started again.");
        // userName serves as both the sender address and the login name, and pwd is its password.
        Transport.send(message, mail.get("userName"), mail.get("pwd"));
    }
}
