package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.io.IOExceptionWithCause;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is totally thread-safe
 */
public class SMTPServer {

    private static final Log LOG = LogFactory.getLog(SMTPServer.class);
    /**
     * Secure names come first because the lookup is a substring test, and 'smtp' would also match
     * a host containing 'smtps'.
     */
    private static final String[] KNOWN_PROTOCOLS = new String[] {
            "smtps", "pop3s", "imaps",
            "smtp", "pop3", "imap"
    };
    private static final Set SECURE_PROTOCOLS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] { "smtps", "pop3s", "imaps" })));

    private final RTXService service;
    private final String defaultFrom;

    private final String jndiName;
    private final String host;
    private final String port;
    private final boolean useSsl;
    private final String username;
    private final String password;
    private final Map properties;
    private final String protocol;
    private final String socketFactoryClass;

    /**
     * Thrown when a mail could not be sent; carries the rejected addresses.
     */
    public static class SendFailedException extends RTXException {

        private static final long serialVersionUID = 1L;

        private Set invalidAddresses;

        public SendFailedException(String msg, Exception e, Set invalidAddresses) {
            super(msg, e);
            // A null set becomes the empty set, so getInvalidAddresses never returns null.
            this.invalidAddresses = invalidAddresses == null ? SetUtils.EMPTY_SET : invalidAddresses;
        }

        public Set getInvalidAddresses() {
            return invalidAddresses;
        }
    }

    /**
     * If ServiceId is not blank the configuration values will be read from the
     * bean properties of the according Service Data Provider and then
     * overridden by values coming from the provided 'properties' param. If
     * ServiceId is blank only the properties provided by the 'properties' param
     * will be considered.
     *
     * @param properties Properties may be null or empty. The full list of the
     *                    possible extra properties follows: jndiName if this
     *                    param is set all the other mail properties will be
     *                    ignored url the smtp server host the port may be
     *                    different by the default. Both literal or variable
     *                    expression are accepted username and password of the
     *                    smtp account useSsl This variable has been inserted to
     *                    allow a direct communication through the ssl layer.
     *                    Cryptedpassword It indicates if the password has been
     *                    encrypted, otherwise a plain password is assumed.
     *                    defaultFrom the default from address. Both literal or
     *                    variable expression are accepted any Mail config
     *                    property
     */
    public SMTPServer(String smtpServerId, Map properties, RTXService service)
            throws RTXException {

        this.service = service;
        // Read base properties from the model and overrides by using params in
        // a safe copy
        Map props;
        if (!StringUtils.isEmpty(smtpServerId)) {
            // A copy is taken so the model's map is never written. Caller properties then override
            // model values key by key.
            props = new HashMap(service.getManager().getModelService().getServiceDataProviderInfo(smtpServerId));
        } else {
            props = new HashMap();
        }
        if (properties != null) {
            props.putAll(properties);
        }
        jndiName = (String) props.get("jndiName");
        // With a JNDI name, all connection settings stay null and the session comes from the JNDI
        // lookup. Only defaultFrom and the properties map are still read.
        if (StringUtils.isBlank(jndiName)) {
            host = (String) props.get("url");
            if (StringUtils.isBlank(host)) {
                throw new RTXException("The mail server host has not been specified");
            }
            String tempProtocol = (String) props.get("mail.transport.protocol");
            if (StringUtils.isBlank(tempProtocol)) {
                // An explicit mail.transport.protocol wins over guessing from the host.
                tempProtocol = computeProtocol(host);
            }
            protocol = tempProtocol;

            // An empty port becomes null, so createSession leaves the provider's default port.
            port = StringUtils.defaultIfEmpty((String) props.get("port"), null);

            // Secure protocol names force SSL on, even when useSsl is absent or false.
            useSsl = "true".equals(props.get("useSsl")) || SECURE_PROTOCOLS.contains(protocol);
            username = (String) props.get("username");

            String psw = (String) props.get("password");
            // The password is decrypted only when cryptedPassword is "true" and the caller's own
            // map does not set ignorePasswordEncryption to "true". That flag is read only from the
            // caller map, never from the model values.
            password = "true".equals(props.get("cryptedPassword")) && (properties == null || !"true".equals(properties.get("ignorePasswordEncryption"))) ? PasswordHelper.decrypt(psw, service) : psw;

            // The protocol-specific key, e.g. mail.smtps.socketFactory.class, takes precedence
            // over the generic socketFactoryClass.
            String tempSocketFactoryClass = (String) props.get(new StringBuffer().append("mail.").append(protocol).append(".socketFactory.class").toString());
            if (StringUtils.isBlank(tempSocketFactoryClass)) {
                tempSocketFactoryClass = (String) props.get("socketFactoryClass");
            }
            socketFactoryClass = tempSocketFactoryClass;
        } else {
            protocol = "smtp";
            socketFactoryClass = null;
            password = null;
            username = null;
            port = null;
            host = null;
            useSsl = false;
        }
        defaultFrom = (String) props.get("defaultFrom");

        // props is a local copy, so this read-only view has no other writer.
        this.properties = MapUtils.unmodifiableMap(props);
    }

    /**
     * Returns the first known protocol name found anywhere in the host string. A host containing
     * 'imaps' yields 'imaps', and one containing 'pop3' yields 'pop3'; anything else, or null,
     * yields 'smtp'.
     */
    private String computeProtocol(String host) {
        if (host != null) {
            for (int i = 0; i < KNOWN_PROTOCOLS.length; i++) {
                if (host.indexOf(KNOWN_PROTOCOLS[i]) > -1) {
                    return KNOWN_PROTOCOLS[i];
                }
            }
            return "smtp";
        }
        return "smtp";
    }

    /**
     * Create and smtp server configuration without using the modeler.
     *
     * @param smtpServer    The host of smtp server. Cannot be blank.
     * @param username      smtp server user name or null for no authentication
     * @param password      smtp server user password or auth key. It can be
     *                       null for no authentication
     * @param defaultFrom   The default from address. If specified, it will be
     *                       used by default when message creation time can be
     *                       set. Cannot be blank
     * @param properties May be null or empty. Any mail config property is
     *                   accepted
     */
    public SMTPServer(String smtpServer, String username, String password, String defaultFrom, Map properties, RTXService service) {
        this.service = service;
        this.defaultFrom = defaultFrom;
        this.jndiName = null;
        this.host = smtpServer;
        this.port = null; // use the default
        this.useSsl = false;
        this.username = username;
        this.password = password;
        this.protocol = "smtp";
        this.socketFactoryClass = null;
        // A null map becomes the empty map, so properties is never null.
        this.properties = properties == null ? MapUtils.EMPTY_MAP : MapUtils.unmodifiableMap(properties);
    }

    /**
     * Create an smtp server configuration whose mail session is looked up in
     * the JNDI context under the given name.
     *
     * @param jndiName
     * @param defaultFrom   The default from address. If specified, it will be
     *                       used by default when message creation time can be
     *                       set. Cannot be blank
     * @param mailProps May be null or empty. Any mail config property is
     *                  accepted
     */
    public SMTPServer(String jndiName, String defaultFrom, Map mailProps, RTXService service) {
        this.service = service;
        this.defaultFrom = defaultFrom;
        this.jndiName = jndiName;
        this.host = null;
        this.port = null; // use the default
        this.useSsl = false;
        this.username = null;
        this.password = null;
        this.protocol = "smtp";
        this.socketFactoryClass = null;
        this.properties = mailProps == null ? MapUtils.EMPTY_MAP : MapUtils.unmodifiableMap(mailProps);
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    /**
     * Note: this method will check the input against the internet mail
     * address format.
     *
     * @param mailAddress the mail address to check
     * @return true if it is valid, false otherwise
     */
    public boolean isValidInternetAddress(String mailAddress) {
        try {
            // Any parse failure, whatever its type, is reported as false rather than thrown.
            new InternetAddress(mailAddress);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create a simple message with a body and none attachments. It can be use
     * only set FROM, TO, CC, BCC and then set the body in text plain format
     *
     * @param encoding Specify the mail encoding. Default encoding is used if
     *                 not specified.
     * @return the new mail message
     */
    public MailMessage createNewTextMailMessage(String encoding) throws RTXException {
        return new MailMessage(false, true, encoding, this);
    }

    /**
     * Create an empty message. It can be use a complete mail composition as :
     * set FROM, TO, CC, BCC, hyperlinked BODY and attachments.
     * <b>Default encoding is used.</b>
     *
     * @return the new mail message
     */
    public MailMessage createNewMailMessage() throws RTXException {
        return createNewMailMessage(false, null);
    }

    /**
     * Create an empty message. It can be use a complete mail composition as :
     * set FROM, TO, CC, BCC, hyperlinked BODY, attachments in plain text
     * format.
     *
     * @param encoding Specify the mail encoding. Default encoding is used if
     *                 not specified.
     * @return the new mail message
     */
    public MailMessage createNewMailMessage(String encoding) throws RTXException {
        return createNewMailMessage(false, encoding);
    }

    /**
     * Create an empty message. It can be use a complete mail composition as :
     * set FROM, TO, CC, BCC, hyperlinked BODY, attachments, in HTML or plain
     * text format.
     *
     * @param htmlFormat true for HTML bodies, false for plain text bodies
     * @param encoding   This parameter specifies the encoding to use. Default
     *                   encoding is used if not specified (see your java
     *                   platform documentation)
     * @return the new mail message
     */
    public MailMessage createNewMailMessage(boolean htmlFormat, String encoding) throws RTXException {
        return new MailMessage(htmlFormat, false, encoding, this);
    }

    /**
     * Create a mail session according to technical configuration.
     *
     * @return the new mail session
     */
    public Session createSession() throws RTXException {
        if (StringUtils.isBlank(jndiName)) {
            // Prepare the Session instance
            Properties props = new Properties();
            // Every key is built for the chosen protocol; for 'smtps' the host goes under
            // mail.smtps.host.
            props.put(new StringBuffer().append("mail.").append(protocol).append(".host").toString(), host);
            if (!StringUtils.isBlank(username)) {
                // Authentication is requested only when a user name is set, which is the same test
                // send uses.
                props.put(new StringBuffer().append("mail.").append(protocol).append(".auth").toString(), "true");
            }
            if (!StringUtils.isBlank(port)) {
                props.put(new StringBuffer().append("mail.").append(protocol).append(".port").toString(), port);
            }
            if (useSsl) {
                props.put(new StringBuffer().append("mail.").append(protocol).append(".ssl.enable").toString(), "true");
            }
            if (!StringUtils.isBlank(socketFactoryClass)) {
                props.put(new StringBuffer().append("mail.").append(protocol).append(".socketFactory.class").toString(), socketFactoryClass);
            } else if (useSsl) {
                // SSL without an explicit factory falls back to the JDK SSL socket factory.
                props.put(new StringBuffer().append("mail.").append(protocol).append(".socketFactory.class").toString(), "javax.net.ssl.SSLSocketFactory");
            }

            // Add extra protocol properties
            Iterator entryIterator = this.properties.entrySet().iterator();
            // Extra entries are applied last, so any 'mail.' key in the configuration overrides
            // the values computed above. Keys without the 'mail.' prefix, such as url or port, are
            // config-only and are skipped. Null values are skipped because Properties, a
            // Hashtable, rejects them.
            while (entryIterator.hasNext()) {
                Map.Entry prop = (Map.Entry) entryIterator.next();

                if (prop.getKey() != null) {
                    String name = prop.getKey().toString();
                    if (name.startsWith("mail.") && prop.getValue() != null) {
                        props.put(name, prop.getValue());
                    }
                }
            }

            // A new Session is built per call from these properties only; the JVM-wide default
            // session is not used.
            return Session.getInstance(props, null);
        } else {
            try {
                Context initCtx = new InitialContext();
                Session session = (Session) initCtx.lookup(jndiName);
                // A lookup that yields null is reported as an RTXException, like a naming failure.
                if (session == null) {
                    throw new RTXException(new StringBuffer().append("Could not find a mail session in the JNDI context under name '").append(jndiName).append("'").toString());
                }
                return session;
            } catch (NamingException e) {
                throw new RTXException(new StringBuffer().append("Error retrieving a mail session in the JNDI context under name '").append(jndiName).append("'").toString(), e);
            }
        }
    }

    /**
     * Represents a mail message that can be sent.
     * <p>
     * To obtain an instance of this class is necessary to call an opportune
     * method at the SMTPServer side.
     *
     */
    public static final class MailMessage {

        private final boolean htmlFormat;
        private final boolean simpleText;
        private final String encoding;
        private final SMTPServer factory;
        private Session session;
        private String from;
        String messageId;

        // The JavaMail objects involved in the email composition
        private MimeMessage msg;
        private Multipart multipart;
        private BodyPart bodyPart;

        // This flag marks if the FROM address has been already set
        private boolean fromSet = false;
        // This flag marks if one or more recipient addresses have been added
        private boolean recipientAdded = false;

        /**
         * Mark construction as not public
         *
         * @param htmlFormat
         * @param simpleText
         * @param encoding
         */
        private MailMessage(boolean htmlFormat, boolean simpleText, String encoding, SMTPServer factory) throws RTXException {
            // Each message gets its own session at construction, so a JNDI lookup or session build
            // failure surfaces here.
            this.htmlFormat = htmlFormat;
            this.simpleText = simpleText;
            this.encoding = encoding;
            this.factory = factory;
            this.session = factory.createSession();
            initMessage();
        }

        private void initMessage() throws RTXException {
            try {
                // These header overrides run inside saveChanges, after JavaMail has set its own
                // values. The Message-ID computed in setFrom and the send-time Date replace the
                // defaults. send always runs setFrom first, so messageId is set by then.
                msg = new MimeMessage(this.session) {

                    protected void updateHeaders() throws MessagingException {
                        super.updateHeaders();
                        setHeader("Message-ID", messageId);
                        setHeader("Date", DateUtil.formatDate(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz"));
                    }
                };
                // Layout is mixed > [related > [body, inline images...], attachments...]. The body
                // and its images share the related part so cid references resolve, and attachments
                // go into the outer mixed part. Text-only messages skip this, leaving multipart
                // and bodyPart null.
                if (!simpleText) {
                    // Create the whole mime message
                    multipart = new MimeMultipart("mixed");
                    msg.setContent(multipart);
                    MimeMultipart nestedRelatedMultipart = new MimeMultipart("related");
                    MimeBodyPart relatedBodyPart = new MimeBodyPart();
                    relatedBodyPart.setContent(nestedRelatedMultipart);
                    multipart.addBodyPart(relatedBodyPart);
                    bodyPart = new MimeBodyPart();
                    nestedRelatedMultipart.addBodyPart(bodyPart);
                }
            } catch (Exception e) {
                throw new RTXException("Unable to create structured MIME message", e);
            }
        }

        /**
         * Set the email 'from' address, falling back to the factory default
         * from address if the given one is empty.
         *
         * @return this mail message instance
         */
        public MailMessage setFrom(String mailAddress) throws RTXException {
            // An empty or null address falls back to the factory default. If both are blank,
            // getUniqueMessageIDValue throws IllegalArgumentException unwrapped, since it runs
            // before the try. from and messageId are updated even if the address then fails to
            // parse, while fromSet stays false.
            this.from = StringUtils.defaultIfEmpty(mailAddress, factory.defaultFrom);
            this.messageId = factory.getUniqueMessageIDValue(from);
            try {
                msg.setFrom(factory.getInternetAddress(from));
                fromSet = true;
                return this;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to set 'FROM' mail address '").append(from).append("'").toString(), e);
            }
        }

        /**
         * Add a TO recipient to the message.
         *
         * @param mailAddress the recipient address to add
         * @return Returns this mail message instance
         */
        public MailMessage addTo(String mailAddress) throws RTXException {
            try {
                msg.addRecipient(Message.RecipientType.TO, factory.getInternetAddress(mailAddress));
                // The flag is set only after a successful add, so send refuses a message whose
                // every add failed.
                recipientAdded = true;
                return this;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to add 'TO' mail adress '").append(mailAddress).append("'").toString(), e);
            }
        }

        /**
         * Add a list of TO recipients to the mail message
         *
         * @param mailAddresses a list of mail addresses to add to the TO
         *                      recipients
         * @return Returns a Set with the addresses that could not have been
         *         added to the message. If the Set is empty all the addresses
         *         have been added.
         */
        public Set addTo(String[] mailAddresses) throws RTXException {
            return addRecipients(mailAddresses, Message.RecipientType.TO);
        }

        /**
         * Add a CC recipient to the message.
         *
         * @param mailAddress the recipient address to add
         * @return Returns this mail message instance
         */
        public MailMessage addCC(String mailAddress) throws RTXException {
            try {
                msg.addRecipient(Message.RecipientType.CC, factory.getInternetAddress(mailAddress));
                recipientAdded = true;
                return this;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to add 'CC' mail adress '").append(mailAddress).append("'").toString(), e);
            }
        }

        /**
         * Add a list of CC recipients to the mail message
         *
         * @param mailAddresses a list of mail addresses to add to the CC
         *                      recipients
         * @return Returns a Set with the addresses that could not have been
         *         added to the message. If the Set is empty all the addresses
         *         have been added.
         */
        public Set addCC(String[] mailAddresses) throws RTXException {
            return addRecipients(mailAddresses, Message.RecipientType.CC);
        }

        /**
         * Add a BCC recipient to the message.
         *
         * @param mailAddress the recipient address to add
         * @return Returns this mail message instance
         */
        public MailMessage addBCC(String mailAddress) throws RTXException {
            try {
                msg.addRecipient(Message.RecipientType.BCC, factory.getInternetAddress(mailAddress));
                recipientAdded = true;
                return this;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to add 'BCC' mail adress '").append(mailAddress).append("'").toString(), e);
            }
        }

        /**
         * Add a list of BCC recipients to the mail message
         *
         * @param mailAddresses a list of mail addresses to add to the BCC
         *                      recipients
         * @return Returns a Set with the addresses that could not have been
         *         added to the message. If the Set is empty all the addresses
         *         have been added.
         */
        public Set addBCC(String[] mailAddresses) throws RTXException {
            return addRecipients(mailAddresses, Message.RecipientType.BCC);
        }

        /**
         * Add a list of recipients to the mail message
         *
         * @param mailAddresses a list of mail addresses to add to the recipients
         * @param type          the recipient type (TO, CC, BCC)
         * @return Returns a Set with the addresses that could not have been
         *         added to the message. If the Set is empty all the addresses
         *         have been added.
         */
        private Set addRecipients(String[] mailAddresses, Message.RecipientType type) throws RTXException {
            // Bad addresses are collected rather than thrown, and valid ones go in with a single
            // call. If none is valid, nothing is added and recipientAdded keeps its value. A null
            // array ends in RTXException through the outer catch. Duplicate bad entries appear
            // once in the returned set.
            Set invalidAddresses = new HashSet();
            try {
                List internedAddresses = new ArrayList();
                // Try to compute an internet address form all the addresses
                for (int i = 0; i < mailAddresses.length; i++) {
                    try {
                        internedAddresses.add(factory.getInternetAddress(mailAddresses[i]));
                    } catch (Exception e) {
                        invalidAddresses.add(mailAddresses[i]);
                    }
                }
                if (internedAddresses.isEmpty()) {
                    return invalidAddresses;
                }
                // Add A list of the recipients
                msg.addRecipients(type, (InternetAddress[]) internedAddresses.toArray(new InternetAddress[] {}));
                recipientAdded = true;
                return invalidAddresses;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to add '").append(type.toString()).append("' mail adress '").append(ArrayUtils.toString(mailAddresses)).append("'").toString(), e);
            }
        }

        /**
         * Set the email subject.
         *
         * @return Returns this mail message instance
         */
        public MailMessage setSubject(String subject) throws RTXException {
            try {
                // A null subject fails on toString and is reported as RTXException.
                if (encoding == null) {
                    msg.setSubject(subject.toString());
                } else {
                    msg.setSubject(subject.toString(), encoding);
                }
                return this;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to set mail subject '").append(subject).append("'").toString(), e);
            }
        }

        /**
         * Create the mail body. This method will override any current mail body.
         *
         * @param body The mail body in text or HTML format
         * @return Returns This mail message instance.
         */
        public MailMessage setBody(String body, Map operationContext) throws RTXException {
            try {
                // The image map is fresh per call. In HTML mode, relative image URLs become cid
                // references numbered from 1, and the images are attached to the related part
                // holding the body.
                Map images = new HashMap();

                if (simpleText) {
                    if (encoding == null) {
                        msg.setText(body);
                    } else {
                        msg.setText(body, encoding, "plain");
                    }
                } else if (htmlFormat) {
                    body = factory.processImages(body, images);
                    if (encoding == null) {
                        // HTML with no encoding is declared UTF-8, whereas plain text with no
                        // encoding uses JavaMail's default.
                        bodyPart.setContent(body, "text/html; charset=UTF-8");
                    } else {
                        bodyPart.setContent(body, new StringBuffer().append("text/html; charset=").append(encoding).toString());
                    }
                    // getParent is the related multipart built in initMessage.
                    factory.attachImages(images, bodyPart.getParent(), operationContext);
                } else {
                    if (encoding == null) {
                        bodyPart.setText(body);
                    } else {
                        bodyPart.setContent(body, new StringBuffer().append("text/plain; charset=").append(encoding).toString());
                    }
                }
                return this;
            } catch (Exception e) {
                throw new RTXException("Unable to set mail body", e);
            }
        }

        /**
         * Add an attachment to the mail
         *
         * @param attachment the blob attachment
         * @return Returns this mail message instance
         */
        public MailMessage addAttachment(RTXBLOBData attachment, Map operationContext) throws RTXException {
            // Text-only messages have no multipart to attach to.
            if (simpleText) {
                throw new UnsupportedOperationException("The attachements are not available in text plain mode");
            }
            // Empty blobs are skipped silently and the message is returned unchanged.
            if (BLOBHelper.isEmpty(attachment)) {
                return this;
            }
            try {
                BlobDataSource bds = new BlobDataSource(attachment);
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler(new DataHandler(bds));
                bodyPart.setFileName(attachment.getName());
                multipart.addBodyPart(bodyPart);
                return this;
            } catch (Exception e) {
                throw new RTXException(new StringBuffer().append("Unable to append attachment '").append(attachment).append("'").toString(), e);
            }
        }

        /**
         * Send the mail
         * <p>
         * Note: according to this class initialization parameters the send can
         * have an effect only if :
         * <p>
         * - Body have been set if htmlFormat is true or simpleText is false
         * - The From and Recipients have been added
         *
         * @throws SendFailedException at least one of the addresses has been
         *                             rejected
         */
        public void send() throws RTXException, SendFailedException {
            // This ensures From and the Message-ID exist before headers are written. It fails if
            // neither a from nor a default from is available.
            if (!fromSet) {
                setFrom(null);
            }
            if (!recipientAdded) {
                throw new RTXException("No recipient address added");
            }
            // Send the newly composed Mail
            try {
                // With a user name, the transport is opened explicitly with the credentials.
                // Without one, Transport.send uses the message's session. JNDI configurations
                // always take this second path, since they have no user name.
                if (!StringUtils.isBlank(factory.username)) {
                    ByteArrayOutputStream debugBAOS = null;

                    // The protocol trace is captured in memory only when both debug logging and
                    // session debug are on. It is logged in finally, so it also appears on
                    // failure.
                    if (LOG.isDebugEnabled() && session.getDebug()) {
                        debugBAOS = new ByteArrayOutputStream();
                        session.setDebugOut(new PrintStream(debugBAOS));
                    }

                    // Connect to server using supplied credentials before
                    // sending
                    Transport transport = session.getTransport(factory.protocol);

                    try {
                        transport.connect(factory.host, factory.username, factory.password);
                        // saveChanges must precede sendMessage here, because sendMessage does not
                        // call it and the custom Message-ID and Date are written there.
                        msg.saveChanges();
                        transport.sendMessage(msg, msg.getAllRecipients());
                    } finally {
                        try {
                            // Close errors are swallowed so they cannot replace the send outcome.
                            transport.close();
                        } catch (Exception e) {
                            // nop
                        }

                        if (debugBAOS != null && LOG.isDebugEnabled()) {
                            LOG.debug(debugBAOS);
                        }
                    }
                } else {
                    // Just sending the Msg without tight coupling with the mail
                    // server
                    Transport.send(msg);
                }
            } catch (javax.mail.SendFailedException e) {
                // Retrieve failure causes
                Set invalidAddresses = new HashSet();
                // Rejected addresses are converted to strings; a null array from JavaMail gives an
                // empty set.
                Address[] addresses = e.getInvalidAddresses();
                if (addresses != null) {
                    for (int i = 0; i < addresses.length; i++) {
                        invalidAddresses.add(ObjectUtils.toString(addresses[i]));
                    }
                }
                throw new SendFailedException("Unable to send mail", e, invalidAddresses);
            } catch (Exception e) {
                // Any other failure, including connection or authentication errors, gets an empty
                // invalid-address set.
                throw new SendFailedException("Unable to send mail", e, null);
            }
        }

        public String getMessageId() {
            return messageId;
        }
    }

    private InternetAddress getInternetAddress(String mailAddress) throws RTXException {
        try {
            return new InternetAddress(mailAddress);
        } catch (Exception e) {
            throw new RTXException(new StringBuffer().append("Unable to compute the internet address for '").append(mailAddress).append("'").toString());
        }
    }

    private String getUniqueMessageIDValue(String from) {
        // Builds the Message-ID from the current time and the 'FROM' address;
        // extract the bare address from 'FROM' if it is in angle brackets
        if (StringUtils.isBlank(from)) {
            throw new IllegalArgumentException("The 'FROM' mail address has not been provided");
        }
        // For example, 'Name <x@y>' becomes 'x@y'. Both brackets must be present, and the text
        // between the first '<' and the next '>' is used.
        if (from.indexOf("<") != -1 && from.indexOf(">") != -1) {
            from = StringUtils.substringBetween(from, "<", ">").trim();
        }
        String messageId = new StringBuffer().append(Long.toString(System.currentTimeMillis())).append(".").append(from).toString();
        // For time T this gives '<h.T.x@y>', where h is the String hashCode of 'T.x@y' and may be
        // negative. Two messages from the same address in the same millisecond get the same id.
        messageId = new StringBuffer().append(messageId.hashCode()).append(".").append(messageId).toString();
        return new StringBuffer().append("<").append(messageId).append(">").toString();
    }

    /**
     * Process the HTML body of the message to extract all images and replace
     * them with the correct image id.
     *
     * @param body   The original HTML body
     * @param images A map where to add all the images
     * @return Returns the new HTML body
     */
    private String processImages(String body, Map images) {
        HTMLURLMatcher m = new HTMLURLMatcher(body);

        int cidIndex = 1;
        while (m.find()) {
            String url = m.getURL();
            // Absolute URLs are left untouched and get no CID
            if (url.indexOf("://") == -1) {
                // Each distinct URL gets one content id, numbered from 1 by first appearance, so
                // 'a.gif', 'b.gif', 'a.gif' become cid:1, cid:2, cid:1. data: URLs contain no
                // '://' and are therefore embedded too.
                Integer cid = (Integer) images.get(url);
                if (cid == null) {
                    cid = new Integer(cidIndex);
                    images.put(url, cid);
                    ++cidIndex;
                }
                m.replace(new StringBuffer().append("cid:").append(cid).toString());
            }
        }

        return m.getProcessedHTML();
    }

    /**
     * Attach to a multipart all necessary images. The images are retrieved like
     * String parameter and have to be specified in images Map with the Id.
     * <p>
     * The following scheme defines the Map :
     * <table cellpadding="0" cellspacing="0">
     * <tr>
     * <td>Key</td>
     * <td>: A String url, either a resource path or a data URL</td>
     * </tr>
     * <tr>
     * <td>Value</td>
     * <td>: The Integer image Id, used to join the image to the Body Part</td>
     * </tr>
     * </table>
     *
     * @param images    the previous described Map
     * @param multipart the multipart where to attach the images
     * @throws RTXException
     */
    private void attachImages(Map images, Multipart multipart, Map operationContext) throws RTXException {
        Set wrongImages = new HashSet();

        // For every image in the url map add it to a new BodyPart
        Iterator imageIterator = images.keySet().iterator();
        while (imageIterator.hasNext()) {
            String src = (String) imageIterator.next();
            Integer cid = (Integer) images.get(src);

            MimeBodyPart messageBodyPart = new MimeBodyPart();

            try {
                if (src.startsWith("data:")) {
                    String type = "*/*";
                    byte[] data = new byte[] {};
                    String[] srcInfo = StringUtils.split(src, ";");
                    for (int j = 0; j < srcInfo.length; ++j) {
                        if (srcInfo[j].startsWith("data:")) {
                            type = srcInfo[j].substring("data:".length());
                        } else if (srcInfo[j].startsWith("base64,")) {
                            data = Base64.decodeBase64(srcInfo[j].substring("base64,".length()));
                        }
                    }
                    DataSource ds = new ByteArrayDataSource(data, type);
                    messageBodyPart.setDataHandler(new DataHandler(ds));
                } else {
                    DataSource fds = new WebAppResource(src, operationContext, service);
                    messageBodyPart.setDataHandler(new DataHandler(fds));
                }
                // The Content-ID '<n>' is what the 'cid:n' references in the body point to.
                messageBodyPart.setHeader("Content-ID", new StringBuffer().append("<").append(cid).append(">").toString());
                multipart.addBodyPart(messageBodyPart);
            } catch (Throwable e) {
                // Failures are collected so that every image is tried. Parts already added stay in
                // place when the RTXException is thrown after the loop.
                wrongImages.add(src);
            }
        }
        if (!wrongImages.isEmpty()) {
            throw new RTXException(new StringBuffer().append("Unable to attach images: ").append(ArrayUtils.toString(wrongImages.toArray())).toString());
        }
    }

    private static class BlobDataSource implements DataSource {

        private RTXBLOBData blobData;
        private String contentType;

        BlobDataSource(RTXBLOBData blobData) {
            this.blobData = blobData;
            // The content type is derived once, from the file name extension.
            contentType = FileTypeMap.getDefaultFileTypeMap().getContentType(blobData.getName());
        }

        public InputStream getInputStream() throws IOException {
            try {
                return blobData.openFileInputStream();
            } catch (Exception e) {
                throw new IOExceptionWithCause("Unable to open file input stream", e);
            }
        }

        public OutputStream getOutputStream() throws IOException {
            // This is a read-only source with no output stream.
            return null;
        }

        public String getContentType() {
            return contentType;
        }

        public String getName() {
            return blobData.getName();
        }
    }

    private static class WebAppResource implements DataSource {

        private RTXService service;
        private String path;
        private Map operationContext;

        public WebAppResource(String path, Map operationContext, RTXService service) {
            this.path = path;
            this.service = service;
            this.operationContext = operationContext;
        }

        public String getContentType() {
            return FileTypeMap.getDefaultFileTypeMap().getContentType(getName());
        }

        public InputStream getInputStream() throws IOException {
            RTXManager manager = service.getManager();
            // Resources bundled with the application are tried first. Otherwise the path is read
            // as a BLOB within the given transaction context.
            InputStream stream = manager.getResourceStream(path);
            if (stream != null) {
                return stream;
            }
            try {
                RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(path, manager);
                blobData.setTransaction(operationContext);
                stream = blobData.openFileInputStream();
            } catch (Throwable t) {
                service.logError(new StringBuffer().append("Unable to read the resource: '").append(path).append("'").toString(), t);
            }
            if (stream != null) {
                return stream;
            }
            // An unreadable resource is logged and yields an empty stream, so the image part is
            // sent empty instead of failing the mail.
            return new NullInputStream(0);
        }

        public String getName() {
            // The name is the last path segment, and it drives the content type.
            return StringUtils.substringAfterLast(path, "/");
        }

        public OutputStream getOutputStream() throws IOException {
            return null;
        }

    }

    /**
     * This class allows to scan and apply a replacement to the URLs
     * in an HTML document. All occurrences of URLs in tag attributes or style
     * instructions are considered.
     * <br>
     * Example of use:<br>
     * <code>
     * String html = "&lt;html&gt;&lt;body background=\"url1\"&gt;&lt;img src=\"url2\"&gt;" + <br>
     * "&lt;div style=\"background: #f00 url(sun.gif)\"&gt;&lt;/div&gt;" +<br>
     * "&lt;/body&gt;&lt;/html&gt;";<br>
     * HTMLURLMatcher m = new HTMLURLMatcher(html);<br>
     * while (m.find()) {String url = m.getURL();m.replace(url + "!");}
     * m.getProcessedHTML();<br>
     * </code>
     *
     */
    private static class HTMLURLMatcher {

        private static final Pattern CSS_UNESCAPE_PATTERN = Pattern.compile("\\\\(.)");
        private static final Pattern CSS_ESCAPE_PATTERN = Pattern.compile("[\\\"' ]");

        // The following are all kept as lower-case to avoid multiple string
        // operations when matching
        private static final String STYLE_TAG = "style";
        private static final String STYLE_ATTRIBUTE = "style";
        private static Set htmlAttributes = new HashSet();
        private static Set cssProperties;

        private static Pattern htmlPattern;
        private static Pattern cssPattern;

        // Matcher objects associated to the pattern
        private Matcher htmlMatcher;
        private StringBuffer processedHTML;
        private Matcher cssMatcher = null;
        private StringBuffer processedCSS = null;

        private boolean replaced = false;

        static {

            // Initialize the list of sensible attributes in HTML elements
            htmlAttributes.add("img,src");
            htmlAttributes.add("input,src");
            htmlAttributes.add("body,background");
            htmlAttributes.add("table,background");
            // Initialize the list of sensible properties in CSS instructions
            cssProperties = new HashSet();
            cssProperties.add("background");
            cssProperties.add("background-image");
            cssProperties.add("content");
            cssProperties.add("cursor");
            cssProperties.add("list-style-image");
            // The patterns are built once, for all instances, from these sets. Entries are
            // 'tag,attribute' pairs, and only the attribute half goes into the regex.
            initPatterns(htmlAttributes, STYLE_TAG, STYLE_ATTRIBUTE, cssProperties);
        }

        public HTMLURLMatcher(String html) {
            htmlMatcher = htmlPattern.matcher(html);
            processedHTML = new StringBuffer();
        }

        public boolean find() {
            // This is a two-level scan. An HTML match that is a style attribute or style element
            // opens a CSS matcher over its value, and URLs come from that matcher until it is
            // exhausted. Only then does the HTML scan move on. Returning true leaves the current
            // matcher on the URL, so getURL and replace act on it. If replace is not called, the
            // matched text is still kept, because appendReplacement and appendTail copy everything
            // since the last append position.
            while (htmlMatcher != null) {
                if (cssMatcher != null) {
                    // Look for CSS instructions
                    if (cssMatcher.find()) {
                        replaced = false;
                        // Url found: exit
                        return true;
                    }
                    // Finished with CSS instructions in the current HTML
                    // attribute/tag value
                    cssMatcher.appendTail(processedCSS);
                    // Restore CSS instructions if necessary
                    if (htmlMatcher.group(1) != null) {
                        // Style attribute
                        appendGroupReplacement(htmlMatcher, 3, processedHTML, processedCSS.toString());
                    } else {
                        // Style tag
                        appendGroupReplacement(htmlMatcher, 5, processedHTML, processedCSS.toString());
                    }
                    // Clearing the CSS matcher hands control back to the HTML scan on the next
                    // pass. The rewritten CSS has already replaced group 3 or group 5 of the
                    // enclosing HTML match.
                    cssMatcher = null;
                    processedCSS = null;
                } else if (htmlMatcher.find()) {
                    // Look for HTML elements
                    if (htmlMatcher.group(1) != null) {
                        // An attribute named style is scanned as CSS. Any other name must also
                        // form a listed tag/attribute pair; otherwise the match yields no URL and
                        // its text is kept as is.
                        if (isStyleAttribute(htmlMatcher.group(2))) {
                            // Process a style attribute
                            cssMatcher = cssPattern.matcher(htmlMatcher.group(3));
                            processedCSS = new StringBuffer();
                        } else if (isValidAttribute(htmlMatcher.group(1), htmlMatcher.group(2))) {
                            // Validate an attribute of an HTML element
                            replaced = false;
                            // Url found: exit
                            return true;
                        }
                    } else {
                        // Surely a style tag: process its content
                        if (isStyleTag(htmlMatcher.group(4))) {
                            cssMatcher = cssPattern.matcher(htmlMatcher.group(5));
                            processedCSS = new StringBuffer();
                        }
                    }
                } else {
                    // Finished with the current HTML
                    htmlMatcher.appendTail(processedHTML);
                    htmlMatcher = null;
                }
            }
            return false;
        }

        public String getURL() {
            if (cssMatcher != null) {
                // CSS URLs are returned unescaped, so `my\ pic.gif` becomes `my pic.gif`.
                // Attribute values are returned as written.
                return unescapeCSSURL(cssMatcher.group(2));
            } else if (htmlMatcher != null) {
                return htmlMatcher.group(3);
            } else {
                return null;
            }
        }

        public void replace(String replacement) {
            // Only the first replace after each find takes effect, and later calls are ignored
            // until the next find resets the flag. A null replacement deletes the URL.
            if (replaced) {
                return;
            }
            if (replacement == null) {
                replacement = "";
            }
            // CSS URLs are escaped on the way back in, mirroring the unescape in getURL.
            if (cssMatcher != null) {
                appendGroupReplacement(cssMatcher, 2, processedCSS, escapeCSSURL(replacement));
            } else if (htmlMatcher != null) {
                appendGroupReplacement(htmlMatcher, 3, processedHTML, replacement);
            }
            replaced = true;
        }

        public String getProcessedHTML() {
            return processedHTML.toString();
        }

        /**
         * Based on the given attribute, this method builds the pattern used to
         * each scanning.
         *
         * @param htmlAttrs is a Set composed of "tag,attribute" pairs.
         */
        private static void initPatterns(Set htmlAttrs, String styleTag, String styleAttr, Set cssProps) {
            // The HTML matching pattern has five match groups:
            // 1] standard attribute tag name (or null if style attribute)
            // 2] value of the style/standard attribute name
            // 3] value of the style/standard attribute value
            // 4] style tag name (or null if standard attribute)
            // 5] value of the style tag's body
            StringBuffer htmlRegex = new StringBuffer();
            // Regular expressions for a standard or style attribute:
            // 1] Look for a new attribute in the tag (no '<' -- only one tag)
            htmlRegex.append("<([^>\\s]+)\\s[^>]*?\\b(");
            // 2] Select interesting standard attributes
            for (Iterator i = htmlAttrs.iterator(); i.hasNext();) {
                String attr = StringUtils.substringAfter((String) i.next(), ",");
                htmlRegex.append(new StringBuffer().append("\\Q").append(attr).append("\\E|").toString());
            }
            // 3] Style attribute
            htmlRegex.append(styleAttr);
            // 4] With attribute value and valid element (no '>' -- only one
            // element)
            htmlRegex.append(")=\"([^\"]*?)\"(?=[^>]*/?>)");
            // Regular expressions for a style element:
            // 1] Style tag opening
            htmlRegex.append("|<(");
            // 2] Style tag name and attributes
            htmlRegex.append(styleTag);
            // 3] Style tag value
            htmlRegex.append(")(?:\\s[^>]*)?>([^<>]*)</\\4>");

            // Only double-quoted attribute values are matched. Each match starts at a '<', so at
            // most one listed attribute per tag is found. Attribute names are matched whatever the
            // tag, and the tag/attribute pair is checked later in isValidAttribute. A style
            // element is matched only when its body holds no '<' or '>'.
            htmlPattern = Pattern.compile(htmlRegex.toString(), Pattern.CASE_INSENSITIVE);

            // The CSS matching pattern has two match groups:
            // 1] CSS property name
            // 2] URL value
            StringBuffer cssRegex = new StringBuffer();
            // Regular expressions for a CSS property
            // 1] List of CSS properties to look for
            cssRegex.append('(');
            for (Iterator i = cssProps.iterator(); i.hasNext();) {
                String prop = (String) i.next();
                cssRegex.append(new StringBuffer().append("\\Q").append(prop).append("\\E|").toString());
            }
            // Replace last OR
            cssRegex.deleteCharAt(cssRegex.length() - 1);
            cssRegex.append(")\\s*:");
            // Other property value text before the URL
            cssRegex.append("[^;:]*?");
            // 2] Match the instruction
            cssRegex.append("\\burl\\(['\"]?(.+?)['\"]?(?<!\\\\)\\)");
            // Checks that no name:value pair follows the URL within the
            // property value
            cssRegex.append("(?=[^;:]*(?:;|}|$))");

            // For example, in `background: #f00 url('sun.gif')` group 1 is `background` and group
            // 2 is `sun.gif`, with the quotes left outside the group. A closing parenthesis
            // preceded by a backslash does not end the URL.
            cssPattern = Pattern.compile(cssRegex.toString(), Pattern.CASE_INSENSITIVE);
        }

        /**
         * Appends to the sb StringBuffer the matched string contained in m
         * Matcher starting from its beginning and ending at the beginning of
         * the group. The group is then set to be the replacement.
         *
         * @param m           A Matcher obtained after a successful find()
         * @param group       The group to replace
         * @param sb          The StringBuffer to which we are adding the result
         * @param replacement The replacement for the group
         */
        private static void appendGroupReplacement(Matcher m, int group, StringBuffer sb, String replacement) {
            // Extract in the matched string the parts before the group and
            // after the group
            // and compose them with the replacement to form the string that
            // replaces the previous value
            // at the place pointed by the Matcher external index
            String r = new StringBuffer().append(m.group().substring(0, m.start(group) - m.start())).append(replacement).append(m.group().substring(m.end(group) - m.start())).toString();
            // r is the whole matched text with only the group swapped. For example, a match `<img
            // src="a.gif"` whose group 3 is `a.gif`, replaced by `cid:1`, gives `<img
            // src="cid:1"`. r is quoted because appendReplacement reads backslashes and dollar
            // signs as special. Text between the previous append position and this match is copied
            // unchanged.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }

        /**
         * Call this to know if the attribute is a valid attribute.
         *
         * @param tag       Name of the tag to be checked
         * @param attribute Name of the current tag's attribute
         * @return boolean
         */
        private static boolean isValidAttribute(String tag, String attribute) {
            String pair = new StringBuffer().append(tag).append(",").append(attribute).toString();
            // Pairs are stored lower-case, so tag and attribute match case-insensitively.
            return htmlAttributes.contains(pair.toLowerCase());
        }

        /**
         * Call this to know if the attribute is the style attribute.
         *
         * @param attribute Name of the current tag's attribute
         * @return boolean
         */
        private static boolean isStyleAttribute(String attribute) {
            return STYLE_ATTRIBUTE.equalsIgnoreCase(attribute);
        }

        /**
         * Call this to know if the tag is the style tag.
         *
         * @param tag Name of the tag to be checked
         * @return boolean
         */
        private static boolean isStyleTag(String tag) {
            return STYLE_TAG.equalsIgnoreCase(tag);
        }

        /**
         * Unescapes a CSS URL removing the escaped sequences.
         *
         * @param escpaedURL the URL to unescape
         * @return the unescaped URL
         */
        private static String unescapeCSSURL(String escpaedURL) {
            // Each backslash and the character after it collapse to that character: `a\'b` gives
            // `a'b`.
            return CSS_UNESCAPE_PATTERN.matcher(escpaedURL).replaceAll("$1");
        }

        /**
         * Escapes a CSS URL adding backslashes before white space, double and
         * single quotes.
         *
         * @param url the URL to escape
         * @return the escaped URL
         */
        private static String escapeCSSURL(String url) {
            // For example, `a b` gives `a\ b`.
            return CSS_ESCAPE_PATTERN.matcher(url).replaceAll("\\\\$0");
        }
    }
}
