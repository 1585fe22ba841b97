package com.cyderex.rtx.core;

import com.google.common.io.BaseEncoding;
import com.cyderex.data.blob.Blob;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.security.PasswordHelper;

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
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.io.IOExceptionWithCause;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class SMTPServer.
 */
public class SMTPServer {
	
	/**
	 * The Class SendFailedException.
	 */
	public static class SendFailedException extends RTXException{

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;
		
		/** The invalid addresses. */
		private Set<String> invalidAddresses;
		
		/**
		 * Instantiates a new send failed exception.
		 *
		 * @param msg the msg
		 * @param e the e
		 * @param invalidAddresses the invalid addresses
		 */
		public SendFailedException(String msg, Exception e, Set<String> invalidAddresses) {
			super(msg, e);
			// Null becomes an empty set, so getInvalidAddresses never returns null.
			this.invalidAddresses = invalidAddresses==null?SetUtils.EMPTY_SET:invalidAddresses;
		}
		
		/**
		 * Gets the invalid addresses.
		 *
		 * @return the invalid addresses
		 */
		public Set<String> getInvalidAddresses(){
			return invalidAddresses;
		}
		
	}
	
	/** The Constant LOG. */
	private static final Log LOG = LogFactory.getLog(SMTPServer.class);
	
	/** The Constant KNOWN_PROTOCOLS. */
	private static final String KNOWN_PROTOCOLS[] = new String[] {"smtps", "pop3s", "imaps"
            , "smtp", "pop3", "imap"};
	
	/** The Constant SECURE_PROTOCOLS. */
	private static final Set<String> SECURE_PROTOCOLS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {"smtps", "pop3s", "imaps"})));
	
	/** The service. */
	private final Service service;
	
	/** The default from. */
	private final String defaultFrom;
	
	/** The username. */
	private final String username;
	
	/** The password. */
	private final String password;
	
	/** The port. */
	private final String port;
	
	/** The use ssl. */
	private final boolean useSsl;
	
	/** The host. */
	private final String host;
	
	/** The protocol. */
	private final String protocol;
	
	/** The socket factory class. */
	private final String socketFactoryClass;
	
	/** The jndi name. */
	private final String jndiName;
	
	/** The properties. */
	private final Map<String, String> properties;
	
	
	/**
	 * Instantiates a new SMTP server.
	 *
	 * @param smtpServerId the smtp server id
	 * @param properties the properties
	 * @param service the service
	 * @throws RTXException the RTX exception
	 */
	public SMTPServer(String smtpServerId, Map<String, String> properties, Service service) throws RTXException{
		this.service = service;
		Map<String, String> props = null;
		// Provider settings are loaded first, and explicitly passed properties then override them
		// key by key.
		if (!StringUtils.isEmpty(smtpServerId)){
			props = new HashMap<String, String>(service.getManager().getModelService().getServiceDataProviderInfo(smtpServerId));
		}else{
			props =  new HashMap<String, String>();
		}
		if (properties != null){
			props.putAll(properties);
		}
		this.jndiName = props.get("jndiName");
		// With a JNDI name, all connection settings are ignored and the container's session is
		// used.
		if (StringUtils.isBlank(jndiName)){
			this.host = props.get("url");						
			if (StringUtils.isBlank(host)){
				throw new RTXException("The mail server host has not been specified");
			}			
			String tempProtocol = props.get("mail.transport.protocol");
			if (StringUtils.isBlank(tempProtocol)){
				// The first known protocol found anywhere in the host wins. Secure names come
				// first in KNOWN_PROTOCOLS because "smtp" is a substring of "smtps"; for example,
				// "smtps-host" gives smtps.
				tempProtocol = computeProtocol(host);
			}
			this.protocol = tempProtocol;
			// An empty port is stored as null, so no port property is set later.
			this.port = StringUtils.defaultIfEmpty(props.get("port"), null);
			// SSL is on when requested explicitly or when the protocol is one of the secure
			// variants.
			this.useSsl = "true".equals(props.get("useSsl")) || SECURE_PROTOCOLS.contains(protocol);
			this.username = props.get("username");
			String psw = props.get("password");			
			// Decrypts only when the password is marked as encrypted and decryption is not
			// disabled.
			this.password = "true".equals(props.get("cryptedPassword")) && !"true".equals(props.get("ignorePasswordEncryption"))?PasswordHelper.decrypt(psw, service):psw;
			// The protocol-specific key takes precedence over the generic socketFactoryClass.
			String tempSocketFactoryClass = props.get("mail." + protocol + ".socketFactory.class");
			if (StringUtils.isBlank(tempSocketFactoryClass)){
				tempSocketFactoryClass = props.get("socketFactoryClass");
			}
			this.socketFactoryClass = tempSocketFactoryClass;
		}else{
			this.protocol = "smtp";
			this.socketFactoryClass = null;
			this.password = null;
			this.username = null;
			this.port = null;
			this.host = null;
			this.useSsl = false;
		}
		this.defaultFrom = props.get("defaultFrom");		
		this.properties = MapUtils.unmodifiableMap(props);
	}
	
	/**
	 * Compute protocol.
	 *
	 * @param host the host
	 * @return the string
	 */
	private String computeProtocol(String host){
		if (host != null){
			for (int i=0;i<KNOWN_PROTOCOLS.length;i++){
				if (host.indexOf(KNOWN_PROTOCOLS[i])>-1){
					return KNOWN_PROTOCOLS[i];
				}
			}
			return "smtp";
		}else{
			return "smtp";
		}
	}

	/**
	 * Instantiates a new SMTP server.
	 *
	 * @param smtpServer the smtp server
	 * @param username the username
	 * @param password the password
	 * @param defaultFrom the default from
	 * @param properties the properties
	 * @param service the service
	 */
	public SMTPServer(String smtpServer, String username, String password, String defaultFrom, Map<String, String> properties, Service service){
		this.service = service;
		this.defaultFrom = defaultFrom;
		this.jndiName = null;
		this.host = smtpServer;
		this.port = null;
		this.useSsl = false;
		this.username = username;
		this.password = password;
		this.protocol = "smtp";
		this.socketFactoryClass = null;
		this.properties = properties==null?MapUtils.EMPTY_MAP:MapUtils.unmodifiableMap(properties);
	}

	/**
	 * Instantiates a new SMTP server.
	 *
	 * @param jndiName the jndi name
	 * @param defaultFrom the default from
	 * @param properties the properties
	 * @param service the service
	 */
	public SMTPServer(String jndiName, String defaultFrom, Map<String, String> properties, Service service){
		this.service = service;
		this.defaultFrom = defaultFrom;
		this.jndiName = jndiName;
		this.host = null;
		this.port = null;
		this.useSsl = false;
		this.username = null;
		this.password = null;
		this.protocol = "smtp";
		this.socketFactoryClass = null;
		this.properties = properties==null?MapUtils.EMPTY_MAP:MapUtils.unmodifiableMap(properties);
	}
	
	
	/**
	 * Gets the default from.
	 *
	 * @return the default from
	 */
	public String getDefaultFrom() {
		return defaultFrom;
	}

	/**
	 * Checks if is valid internet address.
	 *
	 * @param mailAddress the mail address
	 * @return true, if is valid internet address
	 */
	public boolean isValidInternetAddress(String mailAddress){
		try{
			// Any parse failure counts as invalid.
			new InternetAddress(mailAddress);
			return true;
		}catch (final Exception e) {
			return false;
		}
	}
	
	/**
	 * Creates the new text mail message.
	 *
	 * @param encoding the encoding
	 * @return the mail message
	 * @throws RTXException the RTX exception
	 */
	public MailMessage createNewTextMailMessage(String encoding) throws RTXException{
		return new MailMessage(false, true, encoding, this);
	}
	
	
	/**
	 * Creates the new mail message.
	 *
	 * @return the mail message
	 * @throws RTXException the RTX exception
	 */
	public MailMessage createNewMailMessage() throws RTXException{		
		return createNewMailMessage(false, null);
	}

	/**
	 * Creates the new mail message.
	 *
	 * @param encoding the encoding
	 * @return the mail message
	 * @throws RTXException the RTX exception
	 */
	public MailMessage createNewMailMessage(String encoding) throws RTXException{		
		return createNewMailMessage(false, encoding);
	}

	
	/**
	 * Creates the new mail message.
	 *
	 * @param htmlFormat the html format
	 * @param encoding the encoding
	 * @return the mail message
	 * @throws RTXException the RTX exception
	 */
	public MailMessage createNewMailMessage(boolean htmlFormat, String encoding) throws RTXException{		
		return new MailMessage(htmlFormat, false, encoding, this);
	}
	
	/**
	 * Creates the session.
	 *
	 * @return the session
	 * @throws RTXException the RTX exception
	 */
	public Session createSession() throws RTXException{		
		if (!StringUtils.isBlank(jndiName)){
			try {
				Context initCtx = new InitialContext();
				Session session= (Session) initCtx.lookup(jndiName);
				// A lookup that returns null is reported like a missing binding.
				if (session == null){
					throw new RTXException("Could not find a mail session in the JNDI context under name '"+jndiName+"'");
				}
				return session;
			} catch (NamingException e) {
				throw new RTXException("Error retrieving a mail session in the JNDI context under name '"+jndiName+"'", e);
			}
		}else{
			Properties props = new Properties();
			props.put("mail." + protocol + ".host", host);
			if (!StringUtils.isBlank(this.username)){
				props.put("mail." + protocol + ".auth", "true");
			}
			if (!StringUtils.isBlank(this.port)){
				props.put("mail." + protocol + ".port", port);
			}
			if (this.useSsl) {
				props.put("mail." + protocol + ".ssl.enable", "true");
			}
			if (!StringUtils.isBlank(this.socketFactoryClass)) {
				props.put("mail." + protocol + ".socketFactory.class", socketFactoryClass);
			}else if(this.useSsl){
				// With SSL on and no factory configured, the standard SSL socket factory is used.
				props.put("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
			Map.Entry<String, String> prop;
			// Only "mail." keys are copied, after the computed ones, so they override them. Keys
			// such as url or username never reach the session.
			for (Iterator<Map.Entry<String, String>> i=properties.entrySet().iterator(); i.hasNext();){
				prop = i.next();
				if (prop.getKey() != null){
					String name = prop.getKey().toString();
					if (name.startsWith("mail.") && prop.getValue() != null){
						props.put(name, prop.getValue());
					}
				}
			}
			// Each call builds a new, unshared session, and each MailMessage gets its own.
			return Session.getInstance(props, null);
		}

	}
	
	/**
	 * The Class MailMessage.
	 */
	public static final class MailMessage {
		
		/** The html format. */
		private final boolean htmlFormat;
		
		/** The simple text. */
		private final boolean simpleText;
		
		/** The encoding. */
		private final String encoding;
		
		/** The factory. */
		private final SMTPServer factory;
		
		/** The session. */
		private Session session;
		
		/** The from. */
		private String from;
		
		/** The message id. */
		String messageId;
		
		/** The msg. */
		private MimeMessage msg;
		
		/** The multipart. */
		private Multipart multipart;
		
		/** The body part. */
		private BodyPart bodyPart;
		
		/** The from set. */
		private boolean fromSet = false;
		
		/** The recipient added. */
		private boolean recipientAdded = false;
	
		
		/**
		 * Instantiates a new mail message.
		 *
		 * @param htmlFormat the html format
		 * @param simpleText the simple text
		 * @param encoding the encoding
		 * @param factory the factory
		 * @throws RTXException the RTX exception
		 */
		private MailMessage(boolean htmlFormat, boolean simpleText, String encoding, SMTPServer factory) throws RTXException{
			this.htmlFormat = htmlFormat;
			this.simpleText = simpleText;
			this.encoding = encoding;
			this.factory = factory;
			this.session = factory.createSession();
			initMessage();	
		}
		
		
		/**
		 * Inits the message.
		 *
		 * @throws RTXException the RTX exception
		 */
		private void initMessage() throws RTXException{
			try {
				this.msg= new MimeMessage(session){

					@SuppressWarnings("deprecation")
					@Override
					protected synchronized void updateHeaders() throws MessagingException
					{
						super.updateHeaders();
						// Runs on every saveChanges. It overwrites the Message-ID generated by
						// super with the one computed in setFrom, and stamps the current date.
						setHeader("Message-ID", messageId);
						setHeader("Date", new MailDateFormat().format(new Date()));
					}
					
				};
				// Plain-text messages have no multipart, so the body is set on the message itself
				// and attachments are refused.
				if (simpleText){			
				}else{
					// Layout is mixed[ related[ body, inline images ], attachments ]. setBody
					// attaches images to bodyPart's parent (the related part), and addAttachment
					// appends to the outer mixed part.
					this.multipart = new MimeMultipart("mixed");
					msg.setContent(multipart);
					MimeMultipart nestedRelatedMultipart = new MimeMultipart("related");
					MimeBodyPart relatedBodyPart = new MimeBodyPart();
					relatedBodyPart.setContent(nestedRelatedMultipart);
					multipart.addBodyPart(relatedBodyPart );
					this.bodyPart = new MimeBodyPart();
					nestedRelatedMultipart.addBodyPart(bodyPart);
				}
			}catch (final Exception e) {
				throw new RTXException("Unable to create structured MIME message", e);
			}
		}
		
		/**
		 * Sets the from.
		 *
		 * @param mailAddress the mail address
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage setFrom(String mailAddress) throws RTXException{
			this.from = StringUtils.defaultIfEmpty(mailAddress, factory.defaultFrom);
			// The Message-ID is fixed here, so each from change produces a new one.
			this.messageId = factory.getUniqueMessageIDValue(from);
			try {
				msg.setFrom(factory.getInternetAddress(from));
				fromSet = true;
				return this;
			} catch (final Exception e) {
				throw new RTXException("Unable to set 'FROM' mail address '"+from+"'", e);
			}
		}
		
		/**
		 * Adds the to.
		 *
		 * @param mailAddress the mail address
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage addTo(String mailAddress) throws RTXException{
			try {
				msg.addRecipient(Message.RecipientType.TO, factory.getInternetAddress(mailAddress));
				recipientAdded = true;				
				return this;
			} catch (final Exception e) {
				throw new RTXException("Unable to add 'TO' mail adress '"+mailAddress+"'", e);
			}
		}

		/**
		 * Adds the to.
		 *
		 * @param mailAddresses the mail addresses
		 * @return the sets the
		 * @throws RTXException the RTX exception
		 */
		public Set<String> addTo(String[] mailAddresses) throws RTXException{
			return addRecipients(mailAddresses, Message.RecipientType.TO);
		}
		
		/**
		 * Adds the cc.
		 *
		 * @param mailAddress the mail address
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage addCC(String mailAddress) throws RTXException{
			try {
				msg.addRecipient(Message.RecipientType.CC, factory.getInternetAddress(mailAddress));
				recipientAdded = true;				
				return this;
			} catch (final Exception e) {
				throw new RTXException("Unable to add 'CC' mail adress '"+mailAddress+"'", e);
			}
		}
		
		/**
		 * Adds the cc.
		 *
		 * @param mailAddresses the mail addresses
		 * @return the sets the
		 * @throws RTXException the RTX exception
		 */
		public Set<String> addCC(String[] mailAddresses) throws RTXException{
			return addRecipients(mailAddresses, Message.RecipientType.CC);
		}
		
		/**
		 * Adds the bcc.
		 *
		 * @param mailAddress the mail address
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage addBCC(String mailAddress) throws RTXException{
			try {
				msg.addRecipient(Message.RecipientType.BCC, factory.getInternetAddress(mailAddress));
				recipientAdded = true;				
				return this;
			} catch (final Exception e) {
				throw new RTXException("Unable to add 'BCC' mail adress '"+mailAddress+"'", e);
			}
		}

		/**
		 * Adds the bcc.
		 *
		 * @param mailAddresses the mail addresses
		 * @return the sets the
		 * @throws RTXException the RTX exception
		 */
		public Set<String> addBCC(String[] mailAddresses) throws RTXException{
			return addRecipients(mailAddresses, Message.RecipientType.BCC);
		}
		
		/**
		 * Adds the recipients.
		 *
		 * @param mailAddresses the mail addresses
		 * @param type the type
		 * @return the sets the
		 * @throws RTXException the RTX exception
		 */
		private Set<String> addRecipients(String[] mailAddresses, Message.RecipientType type) throws RTXException{
			// Bad addresses are collected and returned instead of thrown. The valid ones are added
			// in one call.
			Set<String> invalidAddresses = new HashSet<String>();
			try {
				List<InternetAddress> internedAddresses = new ArrayList<InternetAddress>();
				for (int i=0;i<mailAddresses.length;i++){
					try {
						internedAddresses.add(factory.getInternetAddress(mailAddresses[i]));
					}catch (final Exception e) {
						invalidAddresses.add(mailAddresses[i]);
					}					
				}
				// With no valid address nothing is added and recipientAdded is left unchanged.
				if (internedAddresses.isEmpty()){
					return invalidAddresses;
				}
				msg.addRecipients(type, internedAddresses.toArray(new InternetAddress[0]));
				recipientAdded = true;				
				return invalidAddresses;
			} catch (final Exception e) {
				// A null array also ends here, wrapped in RTXException.
				throw new RTXException("Unable to add '"+type.toString()+"' mail adress '"+ArrayUtils.toString(mailAddresses)+"'", e);
			}			
		}
		
		
		/**
		 * Sets the subject.
		 *
		 * @param subject the subject
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage setSubject(String subject) throws RTXException {
			try {
				// A null subject fails on toString and is reported as RTXException.
				if (encoding == null){
					msg.setSubject(subject.toString());
				}else{
					msg.setSubject(subject.toString(), encoding);
				}
				return this;
			}
			catch (final Exception e) {
				throw new RTXException("Unable to set mail subject '"+subject+"'", e);
			}
		}


		
		/**
		 * Sets the body.
		 *
		 * @param body the body
		 * @param context the context
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage setBody(String body, NavigationContext context) throws RTXException {
			try {
				Map<String, Integer> images = new HashMap<String, Integer>();
				if (simpleText){
					if (encoding == null){
						msg.setText(body);
					}else{
						msg.setText(body, encoding, "plain");
					}
				}else{
					if (htmlFormat) {
						// Image URLs must be rewritten before the HTML is stored in the part.
						body = factory.processImages(body,images);
						if (encoding == null){
							// HTML defaults to UTF-8 when no encoding is given, while plain text
							// falls back to setText's default.
							bodyPart.setContent(body, "text/html; charset=UTF-8");
						}else{
							bodyPart.setContent(body, "text/html; charset=" + encoding);
						}
						factory.attachImages(images, bodyPart.getParent(), context);
					}
					else {
						if (encoding == null){
							bodyPart.setText(body);
						}else{
							bodyPart.setContent(body, "text/plain; charset=" + encoding);
						}					
					}
				}
				return this;
			}catch (final Exception e) {
				throw new RTXException("Unable to set mail body", e);
			}
		}
		
		/**
		 * Adds the attachment.
		 *
		 * @param attachment the attachment
		 * @param contentType the content type
		 * @param context the context
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage addAttachment(Blob attachment, String contentType, NavigationContext context) throws RTXException {
			// Thrown outside the try, so callers see an unchecked exception, not RTXException.
			if (simpleText){
				throw new UnsupportedOperationException("The attachements are not available in text plain mode");
			}
			try {
				// Empty or zero-length blobs are skipped silently.
				if(!Blobs.isEmpty(attachment) && attachment.getLength()>0){
					if (StringUtils.isBlank(contentType)){
						// Without an explicit type, it is guessed from the file name.
						contentType = javax.activation.FileTypeMap.getDefaultFileTypeMap().getContentType(attachment.getName());
					}
					BlobDataSource bds = new BlobDataSource(attachment, contentType);
					MimeBodyPart bodyPart = new MimeBodyPart();
					bodyPart.setDataHandler(new DataHandler(bds));
					bodyPart.setFileName(attachment.getName());
					multipart.addBodyPart(bodyPart);
				}
				return this;
			}
			catch (final Exception e) {
				throw new RTXException("Unable to append attachment '"+attachment+"'", e);
			}
		}
		
		/**
		 * Adds the attachment.
		 *
		 * @param attachment the attachment
		 * @param context the context
		 * @return the mail message
		 * @throws RTXException the RTX exception
		 */
		public MailMessage addAttachment(Blob attachment, NavigationContext context) throws RTXException {
			return addAttachment(attachment,null,context);
		}
		
		/**
		 * Send.
		 *
		 * @throws RTXException the RTX exception
		 * @throws SendFailedException the send failed exception
		 */
		public void send() throws RTXException, SendFailedException {
			// Without an explicit from, defaultFrom is used. If that is blank too, send fails with
			// IllegalArgumentException.
			if (!fromSet){
				setFrom(null);
			}
			if (!recipientAdded){
				throw new RTXException("No recipient address added");
			}
			try
			{
				// With a username the transport is connected explicitly with credentials.
				// Otherwise Transport.send uses only the session configuration, which covers JNDI
				// sessions, where username is always null.
				if (!StringUtils.isBlank(factory.username)){
					ByteArrayOutputStream debugBAOS = null;
					// Protocol trace is captured only when both the logger and the session have
					// debug on, and it is logged after the transport closes.
					if (LOG.isDebugEnabled() && session.getDebug()) {
						debugBAOS = new ByteArrayOutputStream();
						session.setDebugOut(new PrintStream(debugBAOS));
					}
					Transport transport = session.getTransport(factory.protocol);
					try {
						transport.connect(factory.host, factory.username, factory.password);
						// sendMessage does not call saveChanges itself, so headers, including the
						// overridden Message-ID and Date, must be updated here.
						msg.saveChanges();
						transport.sendMessage(msg, msg.getAllRecipients());
					}finally{
						try {
							// Close failures are swallowed so they cannot hide the exception from
							// the send.
							transport.close();
						} catch (Exception e) {}
						if (debugBAOS != null && LOG.isDebugEnabled()) {
							LOG.debug(debugBAOS);
						}
					}
				}else{
					Transport.send(msg);
				}
			}catch (javax.mail.SendFailedException e){
				Set<String> invalidAddresses = new HashSet<String>();
				Address[] addresses = e.getInvalidAddresses();
				if (addresses != null){
					for (int i=0;i<addresses.length;i++){
						invalidAddresses.add(ObjectUtils.toString(addresses[i]));
					}
				}
				throw new SendFailedException("Unable to send mail", e, invalidAddresses);
			}
			catch (final Exception e){
				throw new SendFailedException("Unable to send mail", e, null);
			}
		}


		/**
		 * Gets the message id.
		 *
		 * @return the message id
		 */
		public String getMessageId() {
			return messageId;
		}
		
   }

	/**
	 * Gets the internet address.
	 *
	 * @param mailAddress the mail address
	 * @return the internet address
	 * @throws RTXException the RTX exception
	 */
	private InternetAddress getInternetAddress(String mailAddress) throws RTXException{
		try {
			return new InternetAddress(mailAddress);
		} catch (Exception e) {
			// The cause is dropped; only the address reaches the message.
			throw new RTXException("Unable to compute the internet address for '"+mailAddress+"'");
		}
	}
	
	
	/**
	 * Gets the unique message id value.
	 *
	 * @param from the from
	 * @return the unique message id value
	 */
	private String getUniqueMessageIDValue(String from) {
		// Blank from is rejected with an unchecked exception. It is thrown before setFrom's try,
		// so it reaches the caller unwrapped.
		if (StringUtils.isBlank(from)){
			throw new IllegalArgumentException("The 'FROM' mail address has not been provided");
		}
		// Only the address between angle brackets is kept, so display names never enter the
		// Message-ID.
		if (from.indexOf("<") != -1 && from.indexOf(">") != -1){
			from = StringUtils.substringBetween(from,"<", ">").trim();
		}
		String messageId = Long.toString(System.currentTimeMillis()) + "." + from;
		messageId = messageId.hashCode() + "." + messageId; 
		
		return '<' + messageId + '>';
	}

	
	/**
	 * Process images.
	 *
	 * @param body the body
	 * @param images the images
	 * @return the string
	 */
	private String processImages(String body, Map<String, Integer> images){
		HTMLURLMatcher m = new HTMLURLMatcher(body);
		Integer cid; 
		int cidIndex = 1;
		String url;
		while (m.find()){
			url = m.getURL();
			if (url.startsWith("http://") || url.startsWith("https://")){
				continue;
			}
			cid = images.get(url);
			// A repeated URL reuses its first cid, and numbering starts at 1. For example, sources
			// a, b, a become cid:1, cid:2, cid:1.
			if (cid == null){
				cid = new Integer(cidIndex);
				images.put(url, cid);
				cidIndex++;
			}
			m.replace("cid:" + cid);
		}
		return m.getProcessedHTML();
	}
	
	/**
	 * Attach images.
	 *
	 * @param images the images
	 * @param multipart the multipart
	 * @param context the context
	 * @throws RTXException the RTX exception
	 */
	private void attachImages(Map<String, Integer> images, Multipart multipart, NavigationContext context) throws RTXException {
		Set<String> wrongImages = new HashSet<String>();
		Integer cid;
		String src;
		MimeBodyPart messageBodyPart;
		for (Iterator<String> i=images.keySet().iterator(); i.hasNext();){
			src = i.next();
			cid = images.get(src);
			messageBodyPart = new MimeBodyPart();
			try {
				if (src.startsWith("data:")) {
					String type = "*/*";
					byte[] data = new byte[0];
					String[] srcInfo = StringUtils.split(src, ";");
					for(int j=0;j<srcInfo.length;j++) {
						if(srcInfo[j].startsWith("data:")) {
							type = srcInfo[j].substring("data:".length());
						} else if(srcInfo[j].startsWith("base64,")) {
							data = BaseEncoding.base64().decode(srcInfo[j].substring("base64,".length()));
						}
					}
					DataSource ds = new ByteArrayDataSource(data, type);
					messageBodyPart.setDataHandler(new DataHandler(ds));
				} else {
					messageBodyPart.setDataHandler(new DataHandler(new WebAppResource(src,context,service)));
				}         
				// "<1>" here pairs with "cid:1" written into the HTML by processImages; both sides
				// must use the same number.
				messageBodyPart.setHeader("Content-ID", "<" + cid + ">");
				multipart.addBodyPart(messageBodyPart);
			}catch (final Throwable e) {
				wrongImages.add(src);
			}
		}
		if (!wrongImages.isEmpty()){
			throw new RTXException("Unable to attach images: "+ ArrayUtils.toString(wrongImages.toArray()));
		}
	}
	
	
	/**
	 * The Class HTMLURLMatcher.
	 */
	private static class HTMLURLMatcher {

		/**
		 * Deals with escape sequences for backslashes in CSS (escpecially URLs).
		 */
		private static final Pattern CSS_UNESCAPE_PATTERN = Pattern.compile("\\\\(.)");

		/**
		 * Pattern to escape quotes, apostrophes and spaces in CSS URLs.
		 */
		private static final Pattern CSS_ESCAPE_PATTERN = Pattern.compile("[\\\"' ]");

		/**
		 * Name of the CSS style tag.
		 */
		private static final String STYLE_TAG = "style";

		/**
		 * Name of the CSS style attribute.
		 */
		private static final String STYLE_ATTRIBUTE = "style";

		/**
		 * Set of valid HTML/CSS attributes to check for the existence of URLs.
		 */
		private static Set<String> htmlAttributes = new HashSet<String>();

		/** The css properties. */
		private static Set<String> cssProperties;

		/**
		 * Pattern that matches all possible CSS URLs within a HTML document. This
		 * Pattern has five groups:
		 * <ul>
		 * <li>1: name of the html tag (if it is not a <code>&lt;style&gt;</code>
		 * tag)</li>
		 * <li>2: name of the html attribute (if it is not within a
		 * <code>&lt;style&gt;</code> tag)</li>
		 * <li>3: value of the attribute (if it is not within a
		 * <code>&lt;style&gt;</code> tag)</li>
		 * <li>4: name of the html tag (if it is a <code>&lt;style&gt;</code> tag)</li>
		 * <li>5: content of the <code>&lt;style&gt;</code> tag (if it is a
		 * <code>&lt;style&gt;</code> tag)</li>
		 * </ul>
		 */
		private static Pattern htmlPattern;

		/**
		 * Pattern that matches all possible CSS URLs within a HTML attribute or a
		 * <code>&lt;style&gt;</code> tag. This Pattern has two groups:
		 * <ul>
		 * <li>1: name of the CSS property</li>
		 * <li>2: value of the CSS property</li>
		 * </ul>
		 */
		private static Pattern cssPattern;

		static {
			// Entries are "tag,attribute" pairs; initPatterns and isValidAttribute both split on
			// the comma.
			htmlAttributes.add("img,src");
			htmlAttributes.add("input,src");
			htmlAttributes.add("body,background");
			htmlAttributes.add("table,background");
			cssProperties = new HashSet<String>();
			cssProperties.add("background");
			cssProperties.add("background-image");
			cssProperties.add("content");
			cssProperties.add("cursor");
			cssProperties.add("list-style-image");

			HTMLURLMatcher.initPatterns(htmlAttributes, STYLE_TAG, STYLE_ATTRIBUTE,
					cssProperties);
		}

		/** The html matcher. */
		private Matcher htmlMatcher;

		/** The processed html. */
		private StringBuffer processedHTML;

		/** The css matcher. */
		private Matcher cssMatcher = null;

		/** The processed css. */
		private StringBuffer processedCSS = null;

		/** The replaced. */
		private boolean replaced = false;

		/**
		 * Initializes patterns in static initialzier.
		 *
		 * @param validHTMLAttributesArr
		 *            set of valid HTML attributes to check for the existence of URLs
		 * @param styleTag
		 *            name of the style tag
		 * @param styleAttribute
		 *            name of the style attribute
		 * @param cssStylesSet
		 *            set of valid css style property existance URL
		 */
		private static void initPatterns(Set<String> validHTMLAttributesArr,
				String styleTag, String styleAttribute, Set<String> cssStylesSet) {
			StringBuffer htmlString = new StringBuffer();
			// Only the attribute half of each "tag,attribute" pair goes into the pattern; the tag
			// half is checked later by isValidAttribute. For example, "img,src" and "input,src"
			// both contribute "src". Group 1 is the tag, group 2 the attribute, group 3 the quoted
			// value, and the lookahead requires the tag to close.
			htmlString.append("<([^>\\s]+)\\s[^>]*?\\b(");
			for (Iterator<String> pairs = validHTMLAttributesArr.iterator(); pairs.hasNext();) {
				String pair = pairs.next();
				String attribute = StringUtils.substringAfter(pair, ",");
				htmlString.append("\\Q" + attribute + "\\E|");
			}
			// Appending the style attribute last means the alternation never ends with a stray
			// "|".
			htmlString.append(styleAttribute);
			htmlString.append(")=\"([^\"]*?)\"(?=[^>]*/?>)|<(");
			htmlString.append(styleTag);
			// The closing tag must repeat group 4. Style content containing "<" or ">" is not
			// matched, so its URLs are left as they are.
			htmlString.append(")(?:\\s[^>]*)?>([^<>]*)</\\4>");
			htmlPattern = Pattern.compile(htmlString.toString(),
					Pattern.CASE_INSENSITIVE);

			StringBuffer cssString = new StringBuffer();
			cssString.append('(');
			for (Iterator<String> pairs = cssStylesSet.iterator(); pairs.hasNext();) {
				String pair = pairs.next();
				cssString.append("\\Q" + pair + "\\E|");
			}
			// Drops the trailing "|" of the last alternative. This relies on cssStylesSet being
			// non-empty; otherwise the "(" would be removed.
			cssString.deleteCharAt(cssString.length() - 1);
			// Group 1 is the property, group 2 the url() value without optional quotes. A ")"
			// preceded by a backslash does not close the value, and the declaration must end at
			// ";", "}" or end of input.
			cssString
					.append(")\\s*:[^;:]*?\\burl\\(['\"]?(.+?)['\"]?(?<!\\\\)\\)(?=[^;:]*(?:;|}|$))");
			cssPattern = Pattern.compile(cssString.toString(),
					Pattern.CASE_INSENSITIVE);
		}

		/**
		 * Starts a new matcher for the given HTML String.
		 *
		 * @param htmlStr
		 *            the given HTML String
		 */
		public HTMLURLMatcher(String htmlStr) {
			this.htmlMatcher = HTMLURLMatcher.htmlPattern.matcher(htmlStr);
			this.processedHTML = new StringBuffer();
		}

		/**
		 * The same as {@link Matcher#find()}.
		 *
		 * @return true, if find
		 */
		public boolean find() {
			// State machine over two matchers. While cssMatcher is set, the matcher is inside a
			// style attribute or style tag and yields each CSS url() in it. Once those are
			// exhausted, the rewritten CSS is put back into the enclosing HTML match before the
			// next HTML match is looked for.
			while (this.htmlMatcher != null) {
				if (this.cssMatcher != null) {
					if (this.cssMatcher.find()) {
						this.replaced = false;
						return true;
					}
					this.cssMatcher.appendTail(this.processedCSS);
					// Group 1 is null only when the HTML match was a style tag, so the CSS goes
					// back into group 5 (tag content) rather than group 3 (attribute value).
					if (this.htmlMatcher.group(1) != null) {
						HTMLURLMatcher.appendGroupReplacement( this.htmlMatcher, 3, this.processedHTML, this.processedCSS.toString());
					} else {
						HTMLURLMatcher.appendGroupReplacement( this.htmlMatcher, 5, this.processedHTML, this.processedCSS.toString());
					}

					this.cssMatcher = null;
					this.processedCSS = null;
				} else if (this.htmlMatcher.find()) {
					if (this.htmlMatcher.group(1) != null) { // HTML attribute
						if (HTMLURLMatcher.isStyleAttribute(this.htmlMatcher.group(2))) {
							this.cssMatcher = cssPattern.matcher( this.htmlMatcher.group(3));
							this.processedCSS = new StringBuffer();
						} else if (HTMLURLMatcher.isValidAttribute( this.htmlMatcher.group(1), this.htmlMatcher.group(2))) {
							this.replaced = false;
							return true;
						}
					} else { // HTML style tag
						if (HTMLURLMatcher.isStyleTag(this.htmlMatcher.group(4))) {
							this.cssMatcher = cssPattern.matcher( this.htmlMatcher.group(5));
							this.processedCSS = new StringBuffer();
						}
					}
				} else {
					// After the last HTML match the rest of the input is copied, and the matcher
					// is nulled to end the loop. getProcessedHTML holds the full document only
					// after find has returned false.
					this.htmlMatcher.appendTail(this.processedHTML);
					this.htmlMatcher = null;
				}
			}
			return false;
		}

		/**
		 * Returns the URL the current located URL string. Returns null if currently
		 * no URL was located.
		 *
		 * @return the uRL
		 */
		public String getURL() {
			// Inside CSS, the url() value is returned unescaped, so callers see the real path.
			if (cssMatcher != null) {
				return unescapeCSSURL(cssMatcher.group(2));
			} else if (htmlMatcher != null) {
				return htmlMatcher.group(3);
			}
			return null;
		}

		/**
		 * Replaces the located URL (if present). If currently no URL was located,
		 * nothing happens. After performing this method the URL String is
		 * consumed, so next call of {@link #getProcessedHTML()} will contain the
		 * replacement String.
		 *
		 * @param replaceStr
		 *            new URL String for the located URL, may be <code>null</code>
		 *            (the empty string is used then)
		 */
		public void replace(String replaceStr) {
			// Replacing twice for the same match does nothing; find resets the flag.
			if (replaced) {
				return;
			}
			if (replaceStr == null) {
				replaceStr = "";
			}
			// Quotes and spaces are escaped in CSS so the new value cannot end the url() early.
			if (cssMatcher != null) {
				HTMLURLMatcher.appendGroupReplacement(this.cssMatcher, 2,
						this.processedCSS, escapeCSSURL(replaceStr));
			} else if (htmlMatcher != null) {
				HTMLURLMatcher.appendGroupReplacement(this.htmlMatcher, 3,
						this.processedHTML, replaceStr);
			}
			replaced = true;
		}

		/**
		 * Returns the replaced HTML processed so far. The returned String will
		 * change after each call of {@link #find()}.
		 *
		 * @return the processed html
		 */
		public String getProcessedHTML() {
			return this.processedHTML.toString();
		}

		/**
		 * Prepares {@link StringBuffer} with replacement for specific group.
		 *
		 * @param m
		 *            the matcher
		 * @param group
		 *            index of the group (only groups on first nesting level!)
		 * @param sb
		 *            the string buffer to append to
		 * @param replacement
		 *            the new content for the group
		 */
		private static void appendGroupReplacement(Matcher m, int group,
				StringBuffer sb, String replacement) {
			// Rebuilds the whole match with only the chosen group swapped, keeping the text before
			// and after it. The whole text is quoted so appendReplacement copies it literally
			// instead of treating backslashes and dollar signs as escapes.
			String r = m.group().substring(0, m.start(group) - m.start())
					+ replacement
					+ m.group().substring(m.end(group) - m.start());
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}

		/**
		 * Checks if is valid attribute.
		 *
		 * @param tag
		 *            the tag
		 * @param attribute
		 *            the attribute
		 * @return true, if is valid attribute
		 */
		private static boolean isValidAttribute(String tag, String attribute) {
			String pair = tag + "," + attribute;
			// Lowercased because the pattern is case-insensitive and the set holds lowercase
			// pairs.
			return htmlAttributes.contains(pair.toLowerCase());
		}

		/**
		 * Checks if is style attribute.
		 *
		 * @param attribute
		 *            the attribute
		 * @return true, if is style attribute
		 */
		private static boolean isStyleAttribute(String attribute) {
			return STYLE_ATTRIBUTE.equalsIgnoreCase(attribute);
		}

		/**
		 * Checks if is style tag.
		 *
		 * @param tag
		 *            the tag
		 * @return true, if is style tag
		 */
		private static boolean isStyleTag(String tag) {
			return STYLE_TAG.equalsIgnoreCase(tag);
		}

		/**
		 * Unescapes the URLs (remove the escape characters).
		 *
		 * @param escpaedURL
		 *            the escpaed url
		 * @return the string
		 */
		private static String unescapeCSSURL(String escpaedURL) {
			// Removes backslash escapes; for example, "a\ b" becomes "a b".
			return CSS_UNESCAPE_PATTERN.matcher(escpaedURL).replaceAll("$1");
		}

		/**
		 * Escapes some characters in the URL (quotes, apostrophes and spaces).
		 *
		 * @param url
		 *            the url
		 * @return the string
		 */
		private static String escapeCSSURL(String url) {
			// Example: "a b" becomes "a\ b".
			return CSS_ESCAPE_PATTERN.matcher(url).replaceAll("\\\\$0");
		}

	}
	
	
	
	/**
	 * The Class BlobDataSource.
	 */
	private static class BlobDataSource implements DataSource{
		
		/** The blob. */
		private final Blob blob;
		
		/** The content type. */
		private final String contentType;
		
		/**
		 * Instantiates a new blob data source.
		 *
		 * @param blob the blob
		 * @param contentType the content type
		 */
		BlobDataSource(Blob blob, String contentType){
			this.blob = blob;
			this.contentType = contentType;
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getInputStream()
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			try {
				return blob.getInputStream();
			}catch (Exception e) {
				// Wrapped because DataSource allows only IOException.
				throw new IOExceptionWithCause("Unable to open file input stream", e);
			}
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getOutputStream()
		 */
		@Override
		public OutputStream getOutputStream() throws IOException {
			// These parts are read-only.
			return null;
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getContentType()
		 */
		@Override
		public String getContentType() {
			return contentType;
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getName()
		 */
		@Override
		public String getName() {
			return blob.getName();
		}
		
	}
	
	/**
	 * The Class WebAppResource.
	 */
	private static class WebAppResource implements DataSource{
		
		/** The service. */
		private Service service;
		
		/** The path. */
		private String path;
		
		/**
		 * Instantiates a new web app resource.
		 *
		 * @param path the path
		 * @param context the context
		 * @param service the service
		 */
		public WebAppResource(String path, NavigationContext context, Service service) { 
			this.path = path; 
			this.service = service; 
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getContentType()
		 */
		@Override
		public String getContentType() {
			javax.activation.FileTypeMap map = javax.activation.FileTypeMap.getDefaultFileTypeMap();
			return map.getContentType(getName());
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getInputStream()
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			// Tries the application resource first, then a blob for the same path. Failures are
			// logged and an empty stream is returned, so a missing image becomes an empty part.
			RTXManager manager = service.getManager();
			InputStream stream = manager.getResourceStream(path);
			if (stream!=null){
				return stream;
			}else{
				try{
					stream = Blobs.of(path, manager).getInputStream();
				}catch (Throwable t) {
					service.logError("Unable to read the resource: '"+path+"'", t);
				}
				if (stream!=null){
					return stream;
				}
			}
			return new NullInputStream(0);
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getName()
		 */
		@Override
		public String getName() { 
			// Returns an empty name for a path without "/", so no content type can be guessed from
			// it.
			return StringUtils.substringAfterLast(path,"/"); 
		}
		
		/* (non-Javadoc)
		 * @see javax.activation.DataSource#getOutputStream()
		 */
		@Override
		public OutputStream getOutputStream() throws IOException { 
			return null; 
		}
	}
}
